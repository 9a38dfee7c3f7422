/*
 * SecUtility: native side of it.zentera.securityutility.KeyJNIBridge.
 * Keeps the 3DES key in a System V shared memory segment whose IPC key is the address,
 * so that the key written by KeyManager outlives it and CryptoUtility can read it later.
 */
#include <jni.h>
#include <sys/ipc.h>
#include <sys/shm.h>

static void throwException(JNIEnv *env, const char *message)
{
	jclass cls = (*env)->FindClass(env, "java/lang/IllegalStateException");

	if (cls != NULL)
		(*env)->ThrowNew(env, cls, message);
}

JNIEXPORT void JNICALL Java_it_zentera_securityutility_KeyJNIBridge_writeKey(JNIEnv *env, jobject obj, jint address, jbyteArray key)
{
	jsize length = (*env)->GetArrayLength(env, key);
	int id = shmget((key_t) address, length, IPC_CREAT | 0600);
	void *segment = (id == -1) ? (void *) -1 : shmat(id, NULL, 0);

	if (segment == (void *) -1)
	{
		throwException(env, "Impossibile scrivere la chiave in memoria condivisa.");
		return;
	}
	(*env)->GetByteArrayRegion(env, key, 0, length, (jbyte *) segment);
	shmdt(segment);
}

JNIEXPORT jbyteArray JNICALL Java_it_zentera_securityutility_KeyJNIBridge_readKey(JNIEnv *env, jobject obj, jint address)
{
	struct shmid_ds info;
	jbyteArray key;
	int id = shmget((key_t) address, 0, 0);
	void *segment = (id == -1 || shmctl(id, IPC_STAT, &info) == -1) ? (void *) -1 : shmat(id, NULL, SHM_RDONLY);

	if (segment == (void *) -1)
	{
		throwException(env, "Nessuna chiave in memoria condivisa a questo indirizzo.");
		return NULL;
	}
	key = (*env)->NewByteArray(env, (jsize) info.shm_segsz);
	if (key != NULL)
		(*env)->SetByteArrayRegion(env, key, 0, (jsize) info.shm_segsz, (jbyte *) segment);
	shmdt(segment);
	return key;
}
