/*
 * Tests TripleDesKeyGenerator, which writes a new key to PATH_KEY. It writes a serialized key
 * object when USE_CRYPTO_SHARED is false and a JCEKS keystore under the PSWD passphrase when it is
 * true. keystoreKey is also used by the cipher and key manager tests to read such keystores.
 */
package it.zentera.securityutility;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Key;
import java.security.KeyStore;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TripleDesKeyGeneratorTest
{
	@TempDir
	Path dir;

	Path keyFile;

	/**
	 * Sets keyFile as a side effect, so it must run before any check that uses keyFile.
	 */
	Path settings(boolean shared) throws Exception
	{
		keyFile = dir.resolve("3des.key");
		return Programs.settings(dir, "PATH_KEY=" + keyFile, "USE_CRYPTO_SHARED=" + shared);
	}

	static Key keystoreKey(Path file, String passphrase) throws Exception
	{
		KeyStore store = KeyStore.getInstance("JCEKS");
		try (InputStream in = Files.newInputStream(file))
		{
			store.load(in, passphrase.toCharArray());
		}
		// Reads the entry under the fixed alias "alias", using the passphrase as both the store
		// and the key password.
		return store.getKey("alias", passphrase.toCharArray());
	}

	@Test
	void writesObjectKeyOnlyOnce() throws Exception
	{
		Path settings = settings(false);

		Programs first = Programs.run(settings, "", "TripleDesKeyGenerator");
		assertTrue(first.output.contains("File generato con successo."), first.output);
		CryptoUtility crypto = Programs.crypto(keyFile);
		assertEquals("tiger", crypto.decripta3DES(crypto.cripta3DES("tiger")));

		byte[] before = Files.readAllBytes(keyFile);
		Programs second = Programs.run(settings, "", "TripleDesKeyGenerator");
		assertTrue(second.output.contains("Impossibile generare file, file gia' presente."), second.output);
		// A second run must not overwrite the existing file, checked byte for byte.
		assertArrayEquals(before, Files.readAllBytes(keyFile));
	}

	@Test
	void writesKeystoreUnderPassphrase() throws Exception
	{
		Programs run = Programs.run(settings(true), "passphrase", "TripleDesKeyGenerator");
		assertTrue(run.output.contains("File generato con successo."), run.output);
		Key key = keystoreKey(keyFile, "passphrase");
		assertEquals("DESede", key.getAlgorithm());
		// A DESede key is 24 bytes long: three 8-byte DES keys.
		assertEquals(24, key.getEncoded().length);
	}

	@Test
	void refusesShortPassphrase() throws Exception
	{
		Programs run = Programs.run(settings(true), "corta", "TripleDesKeyGenerator");
		assertEquals(1, run.status, run.output);
		assertTrue(run.output.contains("MIN. 8, MAX. 16 caratteri"), run.output);
		// The five-character passphrase is below the minimum of 8, so the program exits with 1
		// before creating any file.
		assertFalse(Files.exists(keyFile));
	}
}
