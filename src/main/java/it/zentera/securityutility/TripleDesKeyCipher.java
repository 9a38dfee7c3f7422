package it.zentera.securityutility;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.security.Key;
import java.util.Properties;

/**
 * Classe che permette di cifrare le chiavi TripleDes. Tale classe legge un
 * file di chiavi gia' esistente, salvato in formato oggetto, e lo riscrive in
 * un keystore protetto da passphrase.
 */
public class TripleDesKeyCipher {
	/**
	 * Costruttore di default.
	 */
	public TripleDesKeyCipher() {
	}

	/**
	 * Effettua il backup di un file rinominandolo con estensione ".bak".
	 */
	private static boolean backupFile(File oldFile) {
		File newFile = null;
		boolean ret;
		try {
			newFile = new File(oldFile.getAbsolutePath() + ".bak");
			ret = oldFile.renameTo(newFile);

		} catch (Exception e) {
			e.printStackTrace();
			ret = false;
		}
		return ret;
	}

	/**
	 * Carica una chiave TripleDes da un file di chiavi generato dalla classe
	 * TripleDesKeyGenerator.
	 */
	private static Key loadTripleDesKey(File fileChiave) throws Exception {
		ObjectInputStream in = null;
		Key chiave3DES = null;
		try {
			in = new ObjectInputStream(new FileInputStream(fileChiave));
			chiave3DES = (Key) in.readObject();
		} catch (Exception e) {
			System.out.println("Impossibile caricare la chiave dal file "
					+ fileChiave);
			e.printStackTrace();
			throw (e);
		} finally {
			if (in != null)
				try {
					in.close();
				} catch (IOException ie) {
					ie.printStackTrace();
				}
		}

		return (chiave3DES);
	}

	/**
	 * Legge il file di chiavi indicato nel file di properties e lo riscrive
	 * nello stesso path come keystore cifrato, eventualmente dopo averne fatto
	 * il backup (opzione -b).
	 */
	public static void main(String args[]) {
		Key encryptionKey = null;

		boolean backup = false;

		// Only the first argument is checked; any later ones are ignored.
		if (args.length == 0) {
			backup = false;
		} else if (args[0].equalsIgnoreCase("-b")) {
			backup = true;
		} else {
			System.out.println("Sintassi: TripleDesKeyCipher [-b] ");
			System.out.println("          -b Backup dei file");
			System.exit(1);
		}

		Properties p = TripleDesKeyGenerator.initProperties();

		String filekey = (String) p.get("PATH_KEY");
		
		try {

			File file = new File(filekey);

			System.out.println("Leggo il file" + file);

			if (file.exists()) {

				// The key is read before the backup because the rename moves the file away from
				// this path.
				encryptionKey = loadTripleDesKey(file);

				if (backup) {
					System.out.println("Backup del file " + file);

					// If the rename fails the program exits before writing, so the original file
					// is not overwritten.
					if (backupFile(file)) {
						System.out.println("Backup eseguito con successo");
					} else {
						System.out.println("Impossibile eseguire il backup del file");
						System.exit(1);
					}
				}
				System.out.println("Genero il file: " + filekey);
				// This always writes the keystore form, whatever USE_CRYPTO_SHARED says, to the
				// same path that was just read.
				TripleDesKeyGenerator.storeTripleDesKey(file, encryptionKey, true);
				System.out.println("File generato con successo.");

			} else {
				// A missing file only prints this message; the program still ends normally.
				System.out.println("Impossibile cifrare la chiave, file non presente.");
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
