package it.zentera.securityutility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.util.Properties;

import javax.crypto.KeyGenerator;

/**
 * Classe che permette di generare le chiavi TripleDes. Le chiavi vengono
 * salvate in un file in formato oggetto oppure in un keystore protetto da
 * passphrase.
 */
public class TripleDesKeyGenerator {

	/**
	 * Costruttore di default.
	 */
	public TripleDesKeyGenerator() {
	}

	/**
	 * Genera una chiave TripleDes da utilizzare all'interno di un algoritmo di
	 * criptazione.
	 */
	private static Key generateTripleDesKey() throws NoSuchAlgorithmException {
		KeyGenerator generator = KeyGenerator.getInstance("DESede");
		// 168 bits is three 56-bit DES keys.
		generator.init(CryptoUtility.TRIPLE_DES_KEY_SIZE);
		Key encryptionKey = generator.generateKey();
		return (encryptionKey);
	}

	public static Properties initProperties() {
		String confFile = System.getProperty("security_conf_file");

		System.out.println("FILE SEC: " + confFile);

		IniFile iniFile = null;

		try {
			iniFile = new IniFile(confFile);
		} catch (FileNotFoundException ifnfe) {
			System.out.println("File security properties non trovato");
			System.exit(1);
		}

		// A missing file makes the program exit above, so iniFile is never null here.
		return iniFile.getSection("main.properties");
	}
	
	
	/**
	 * Genera un nuovo file di chiavi nel path indicato nel file di properties,
	 * se non gia' presente.
	 */
	public static void main(String args[]) {
		Key encryptionKey = null;
		String filename = null;
		boolean useShared = false;

		// Caricamento delle properties dal file di configurazione di sicurezza
		Properties p = initProperties();
		filename = (String) p.get("PATH_KEY"); 
		// Any value other than "true" in any letter case, or a missing key, selects the object
		// format.
		useShared = "true".equalsIgnoreCase(p.getProperty("USE_CRYPTO_SHARED"));

		try {
			File file = new File(filename);

			// An existing key file is never overwritten.
			if (!file.exists()) {
				encryptionKey = generateTripleDesKey();
				System.out.println("Genero il file: " + file);

				storeTripleDesKey(file, encryptionKey,useShared);

				System.out.println("File generato con successo.");
			} else {
				System.out.println("Impossibile generare file, file gia' presente.");
			}

		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	/**
	 * Salva una chiave TripleDes in un file.
	 * 
	 * @param file
	 *            file da utilizzare.
	 * @param encryptionKey
	 *            chiave da salvare.
	 * @param useShared
	 *            se true la chiave viene salvata in un keystore JCEKS protetto
	 *            dalla passphrase letta dall'output di pswd.so, altrimenti in
	 *            formato oggetto.
	 * @throws Exception
	 */
	public static void storeTripleDesKey(File file, Key encryptionKey, boolean useShared) throws Exception {
		ObjectOutput objOut = null;
		FileOutputStream out = null;
		KeyStore store = null;
		String passphrase = null;

		try {
			if (useShared) {
				passphrase = "";

				Process proc = Runtime.getRuntime().exec("pswd.so");

				BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getInputStream()));

				passphrase = reader.readLine();
				reader.close();
				proc.waitFor();

				// Only the first line of the command's output is used, and no output gives null.
				// Outside 8 to 16 characters the program exits before the file is opened, so
				// nothing is written.
				if (passphrase == null || passphrase.length() < 8 || passphrase.length() > 16) {
					System.out.println("Specificare la passphrase di MIN. 8, MAX. 16 caratteri");
					System.exit(1);
				}

				store = KeyStore.getInstance("JCEKS");
				// Loading with null creates an empty keystore, which must be done before entries
				// can be set.
				store.load(null, null);
				
				// The same passphrase protects both the entry and the keystore file.
				store.setKeyEntry("alias", encryptionKey, passphrase.toCharArray(), null);

				// No file is created or truncated before this point, so earlier failures leave the
				// path as it was.
				out = new FileOutputStream(file);
			
				store.store(out, passphrase.toCharArray());
			}else {
				objOut = new ObjectOutputStream(new FileOutputStream(file));
				objOut.writeObject(encryptionKey);
			}
		} catch (Exception e) {
			// Errors go back to the caller, while failures when closing are ignored.
			throw (e);
		} finally {
			if (out != null)
				try {
					out.close();
				} catch (IOException ie) {
				}
			
			if (objOut != null)
				try {
					objOut.close();
				} catch (IOException ie) {
				}
		}
	}
}
