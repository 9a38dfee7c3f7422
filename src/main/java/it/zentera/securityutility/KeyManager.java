/*
 * Loads the encryption key into native shared memory. It reads flat settings from the file named
 * by security_conf_file, gets a passphrase from a helper process, and opens the JCEKS keystore at
 * PATH_KEY with it. It then writes the encoded key of entry "alias" through KeyJNIBridge to the
 * address that CryptoUtility.readKey reads later. Any failure is printed, and nothing is written
 * to memory.
 */
package it.zentera.securityutility;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.Key;
import java.security.KeyStore;
import java.util.Properties;

public class KeyManager
{
    public static void main(String[] args)
    {
        FileInputStream in = null;
        Properties config = null;
		KeyStore store = null;
		Key encryptionKey = null;
		String passphrase = null;
		int indirizzo;
		KeyJNIBridge bridge;
		
		String confFile = System.getProperty("security_conf_file");

        try
        {            
			System.out.println("Inizio caricamento chiave.");
			
			in = new FileInputStream(confFile);
			config = new Properties();
			
			// Properties.load reads the file flat, so a header such as [main.properties] becomes a
			// key of its own and the entries of all sections share one namespace.
			config.load(in);
			in.close();

			// the passphrase is taken from the first line printed by the helper program
			passphrase="";
			Process proc=Runtime.getRuntime().exec("pswd.so");
			BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
			passphrase=reader.readLine();

			if(passphrase==null || passphrase.length()==0)
			{
				System.out.println("Specificare la passphrase");
				System.exit(1);	
			}

			in = new FileInputStream(config.getProperty("PATH_KEY"));

			store = KeyStore.getInstance("JCEKS");
			store.load(in, passphrase.toCharArray());
			// The same passphrase unlocks both the store and the key entry. If the alias is
			// missing, getKey returns null and getEncoded throws below.
			encryptionKey = store.getKey("alias", passphrase.toCharArray());

			indirizzo = ("true".equalsIgnoreCase(config.getProperty("USE_DYNAMIC_ADDRESS")))
                		? Integer.parseInt(config.getProperty("INDIRIZZO_KEY")) : CryptoUtility.INDIRIZZO_STATICO;
			
			// store the raw key in shared memory for later use by CryptoUtility
			bridge = new KeyJNIBridge();
			bridge.writeKey(indirizzo,encryptionKey.getEncoded());

			System.out.println("Caricamento chiave terminato con successo.");            
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
		finally
		{
			if(in != null)
			{
				try
				{
					in.close();
				}
				catch(IOException exs)
				{}
			}
		}
    }
}
