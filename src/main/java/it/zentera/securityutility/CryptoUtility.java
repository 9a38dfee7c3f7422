/*
 * Encrypts and decrypts strings with Triple DES (ECB, PKCS5 padding) under one key held by a
 * process-wide singleton, and Base64-encodes the ciphertext. The key comes either from native
 * shared memory through KeyJNIBridge or from a serialized Key file, chosen by settings passed to
 * init or read by getInstance from the file named by the security_conf_file system property.
 * Encrypted values carry the {3DES} prefix. getCleanFile and getCleanProperties decrypt only
 * entries whose key and value both start with it, and criptaFileEntry writes such values into a
 * text file.
 */
package it.zentera.securityutility;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.PrintWriter;
import java.security.Key;
import java.util.Base64;
import java.util.Enumeration;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

public class CryptoUtility 
{
	public static final String FILE_KEY="PATH_KEY";

	public static final String INDIRIZZO_DINAMICO="USE_DYNAMIC_ADDRESS";
	public static final String FLAG_SHARED_KEY="USE_CRYPTO_SHARED";
	public static final String MEMORY_ADDRESS="INDIRIZZO_KEY";

	public static final String TRIPLE_DES_KEY="DESede";
	public static final String TRIPLE_DES_CHIPER="DESede/ECB/PKCS5Padding";
	public static final String TRIPLE_DES_PREFIX="{3DES}";

	public static final int TRIPLE_DES_KEY_SIZE = 168;
	public static final int INDIRIZZO_STATICO=5625;

	/**
	 * Set by readKey or loadKey during construction, and used by every encrypt and decrypt call.
	 */
	private Key chiave3DES=null;
	/**
	 * volatile so that the double-checked test in getInstance sees a fully built instance
	 * published by another thread.
	 */
	private static volatile CryptoUtility onlyInstance = null;

	private CryptoUtility(Properties config) throws Exception
	{
		String fileChiave=null;
		int  indirizzo;
		// The flag comparison ignores case, and an absent flag selects the key file. With
		// USE_DYNAMIC_ADDRESS true, a missing or non-numeric INDIRIZZO_KEY makes parseInt throw
		// NumberFormatException outside the try below.
		if("true".equalsIgnoreCase(config.getProperty(FLAG_SHARED_KEY)))
		{
			// key kept in shared memory, at a configured or at the fixed address
			indirizzo = ("true".equalsIgnoreCase(config.getProperty(INDIRIZZO_DINAMICO)))
				? Integer.parseInt(config.getProperty(MEMORY_ADDRESS)) : INDIRIZZO_STATICO;

			try
			{				
				readKey(indirizzo);				
			}
			catch (Exception ex)
			{
				System.out.println("Impossibile caricare la chiave dalla ram: verificare che la chiave sia presente.");
				// Any failure in the native read or in building the key surfaces only as this
				// generic exception.
				throw new Exception("Impossibile caricare la chiave dalla ram.");
			}
		}
		else
		{
			fileChiave=(String)config.get(FILE_KEY);
			loadKey(fileChiave);
		}
	}

	/**
	 * Used by getInstance. It applies the same key selection to the main.properties section of the
	 * INI file named by security_conf_file. A file without that section leaves p null, and the
	 * lookup below throws NullPointerException.
	 */
	private CryptoUtility() throws Exception
	{
		String fileChiave=null;
		int indirizzo;
	
		String confFile = System.getProperty("security_conf_file");
		IniFile iniFile = new IniFile(confFile);
		Properties p = iniFile.getSection("main.properties");
	
		if("true".equalsIgnoreCase(p.getProperty(FLAG_SHARED_KEY)))
		{
			indirizzo = ("true".equalsIgnoreCase(p.getProperty(INDIRIZZO_DINAMICO)))
				? Integer.parseInt(p.getProperty(MEMORY_ADDRESS)) : INDIRIZZO_STATICO;

			try
			{
				
				readKey(indirizzo);				
			}
			catch (Exception ex)
			{
				System.out.println("Impossibile caricare la chiave dalla ram: verificare che la chiave sia presente.");
				throw new Exception("Impossibile caricare la chiave dalla ram.");
			}
		}
		else
		{
			fileChiave=(String)p.get(FILE_KEY);
			loadKey(fileChiave);
		}
	}

	/**
	 * Encrypts the default-charset bytes of value. PKCS5 pads up to the next multiple of 8 and
	 * adds a full block when the length is already a multiple. A 10-byte value gives 16 cipher
	 * bytes and 24 Base64 characters, and an 8-byte value also gives 16.
	 */
	public String cripta3DES(String value) throws Exception
	{
		byte[] res=null;

		Cipher cipher=Cipher.getInstance(TRIPLE_DES_CHIPER);
		cipher.init(Cipher.ENCRYPT_MODE,chiave3DES);
		byte[] val=value.getBytes();
		res=new byte[cipher.getOutputSize(val.length)];
		int size = cipher.update(val,0,val.length,res,0);
		size+=cipher.doFinal(res,size);
		return toString(res, res.length);
	}

	/**
	 * value is encrypted before the file is opened, and the new text is built fully in memory
	 * before the file is overwritten, so a failure while encrypting or reading leaves the file
	 * unchanged. Every matching line is replaced.
	 */
	public void criptaFileEntry(String file,String key, String value)  throws Exception
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		PrintWriter writer = new PrintWriter(baos);
		BufferedReader reader=null;
		FileOutputStream out=null;
		String linea=null;

		String pwd=TRIPLE_DES_PREFIX+cripta3DES(value);

		try
		{
			// rewrite the file, replacing the lines of the given key with the encrypted value
			reader=new BufferedReader(new FileReader(file));
			while ((linea=reader.readLine())!=null)
			{
				// For key pass, the line "pass = old" becomes "pass={3DES}" plus the Base64 text.
				// "password=x" (rest "word=x") and the indented " pass=x" are copied unchanged.
				if(linea.startsWith(key) && linea.substring(key.length()).trim().startsWith("="))
					writer.println(key+"="+pwd);
				else
					writer.println(linea);
			}
			// Closing the writer flushes its buffered text into baos. Lines end with the platform
			// line separator.
			writer.close();
			reader.close();
			reader=null;
			baos.flush();
			// The file is truncated only here, after reading has finished and the reader is
			// closed.
			out = new FileOutputStream(file);
			baos.writeTo(out);
			out.close();
			out=null;
		}
		finally
		{
			if(reader != null)
			{
				try
				{
					reader.close();
				}
				catch(IOException ex)
				{
				}
			}
			if(out != null)
				out.close();
		}

	}

	/**
	 * Reverses cripta3DES. value is the Base64 text without the prefix, and the plaintext is
	 * decoded with the platform default charset.
	 */
	public String decripta3DES(String value) throws Exception
	{
		Cipher cipher=Cipher.getInstance(TRIPLE_DES_CHIPER);
		cipher.init(Cipher.DECRYPT_MODE,chiave3DES);
		return new String(cipher.doFinal(toByteArray(value)));
	}

	/**
	 * value must start with the six-character {3DES} prefix, which is cut off without a check.
	 */
	public String decripta3DESWithPrefix(String value) throws Exception
	{
		return decripta3DES(value.substring(TRIPLE_DES_PREFIX.length()));
	}

	/**
	 * Returns the stream's text with encrypted values decrypted. Lines starting with ; or #, and
	 * lines without '=', pass unchanged, and every output line ends with \n. The key is split at
	 * the first '=' and not trimmed. For example, "{3DES}DB_PWD={3DES}<cipher>" becomes
	 * "{3DES}DB_PWD=" plus the plaintext.
	 */
	public InputStream getCleanFile(InputStream in) throws Exception
	{
		ByteArrayInputStream bin = null; 
		String read=null;
		BufferedReader input =  new BufferedReader(new InputStreamReader(in));   
		String key=null,value=null,cleanValue=null;
		StringBuffer stringOutput = new StringBuffer();
		byte[] b = null;
		int idx = -1;

		while ((read = input.readLine()) != null)
		{
			if (!read.startsWith(";") && !read.startsWith("#"))
			{

				idx=read.indexOf("=");
				if (idx==-1)
				{
					stringOutput.append (read+"\n");
				}
				else
				{
					key=read.substring(0,idx);
					if (idx<read.length())
						value=read.substring(idx+1,read.length());
					else value="";
					cleanValue=value;

					// only keys marked with the prefix carry encrypted values
					if (key.startsWith(TRIPLE_DES_PREFIX)&&value!=null&&value.length()>0)
					{
						try
						{	
							// A value without the prefix is kept as it is, even under a prefixed
							// key.
							if (value.startsWith(TRIPLE_DES_PREFIX))
								cleanValue=decripta3DES(value.substring(TRIPLE_DES_PREFIX.length()));
						}
						catch (Exception ex)
						{
							System.out.println("Errore durante il decript della chiave:"+key);
							ex.printStackTrace();
							// Rethrown, so one entry that cannot be decrypted aborts the whole
							// conversion; only the key name is printed.
							throw ex;
						}
					}
					stringOutput.append (key+"="+cleanValue+"\n");
				}
			}
			else
			{
				stringOutput.append (read+"\n");
			}
		}

		// getBytes uses the default charset, matching the InputStreamReader that read the input.
		b=stringOutput.toString().getBytes();
		bin=new ByteArrayInputStream(b);
		return bin;
	}

	/**
	 * Applies the getCleanFile rule to a Properties object and returns a new one, leaving
	 * inProperties unchanged. Null or empty input gives an empty result, and a key or value that
	 * is not a String throws ClassCastException.
	 */
	public Properties getCleanProperties(Properties inProperties) throws Exception
	{
		String key=null,value=null,cleanValue=null;
		Properties outProperties=new Properties();

		if(inProperties==null||inProperties.size()==0)
		{
			return outProperties;
		}

		Enumeration e=inProperties.keys();
		while (e.hasMoreElements())
		{
			key=(String)e.nextElement();
			value=(String)inProperties.get(key);
			cleanValue=value;

			if (key.startsWith(TRIPLE_DES_PREFIX)&&value!=null&&value.length()>0)
			{
				try
				{	
					if (value.startsWith(TRIPLE_DES_PREFIX))
						cleanValue=decripta3DES(value.substring(TRIPLE_DES_PREFIX.length()));
				}
				catch (Exception ex)
				{
					System.out.println("Errore durante il decript della chiave:"+key);
					ex.printStackTrace();
					throw ex;
				}
			}

			outProperties.put(key,cleanValue);
		}
		return outProperties;
	}

	/**
	 * Builds the instance lazily on first use; the second null check inside the lock stops two
	 * threads from both constructing it. If construction throws, onlyInstance stays null and the
	 * next call tries again.
	 */
	public static CryptoUtility getInstance() throws Exception
	{
		if (onlyInstance == null)
		{
			synchronized (CryptoUtility.class)
			{
				if (onlyInstance == null)
					onlyInstance = new CryptoUtility();
			}
		}
		return onlyInstance;
	}

	/**
	 * Replaces any existing instance with one built from secConfig, which later getInstance calls
	 * return. If construction throws, the previous instance is kept.
	 */
	public static void init(Properties secConfig) throws Exception
	{
		onlyInstance = new CryptoUtility(secConfig);
	}


	/**
	 * Reads a Java-serialized Key object from the file. A null name or a missing file throws
	 * before chiave3DES is assigned.
	 */
	private void loadKey(String fileChiave) throws Exception
	{
		ObjectInputStream in=null;
		try
		{
			in=new ObjectInputStream(new FileInputStream(fileChiave));
			chiave3DES=(Key)in.readObject();
		}
		finally
		{
			if(in != null)
			{
				try
				{
					in.close();
				}
				catch(IOException ex)
				{
					ex.printStackTrace();
				}				
			}
		}
	}

	/**
	 * Builds the key from the raw bytes the native library returns for the address. DESedeKeySpec
	 * uses the first 24 bytes and throws InvalidKeyException when fewer are returned.
	 */
	private void readKey(int indirizzo) throws Exception
	{
		DESedeKeySpec spec=null;			
		KeyJNIBridge bridge = new KeyJNIBridge();

		spec = new DESedeKeySpec(bridge.readKey(indirizzo));
		chiave3DES=SecretKeyFactory.getInstance(TRIPLE_DES_KEY).generateSecret(spec);		
	}
	/**
	 * The MIME decoder ignores line separators and other characters outside the Base64 alphabet,
	 * so wrapped text decodes.
	 */
	private static final byte[] toByteArray(String string) throws Exception
	{
		byte[] raw =  Base64.getMimeDecoder().decode(string);
		return raw;
	}

	/**
	 * MIME encoding inserts CRLF after every 76 output characters, so a ciphertext longer than 57
	 * bytes yields text of several lines.
	 */
	private static final String toString(byte[] bytes, int length)
	{
		String base64 = Base64.getMimeEncoder().encodeToString(bytes);                
		return base64;
	}
}
