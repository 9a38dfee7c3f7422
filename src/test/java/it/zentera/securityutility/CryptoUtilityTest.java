/*
 * Checks CryptoUtility with an object-format key written before each test. It covers the 3DES
 * round trip and the two ways of cleaning input: a whole ini-style stream and a Properties object.
 * In both, only entries whose key and value both carry the {3DES} prefix are decrypted.
 */
package it.zentera.securityutility;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CryptoUtilityTest
{
	@TempDir
	Path dir;

	CryptoUtility crypto;

	@BeforeEach
	void initWithObjectKey() throws Exception
	{
		Path keyFile = dir.resolve("3des.key");
		Programs.objectKey(keyFile);
		crypto = Programs.crypto(keyFile);
	}

	@Test
	void encryptsAndDecryptsBack() throws Exception
	{
		String secret = crypto.cripta3DES("tiger");
		assertNotEquals("tiger", secret);
		assertEquals("tiger", crypto.decripta3DES(secret));
		// The prefixed form must decrypt to the same text as the bare ciphertext.
		assertEquals("tiger", crypto.decripta3DESWithPrefix(CryptoUtility.TRIPLE_DES_PREFIX + secret));

		// long values are encoded over several lines
		String lungo = "x".repeat(100);
		assertEquals(lungo, crypto.decripta3DES(crypto.cripta3DES(lungo)));
	}

	@Test
	void cleanFileDecryptsOnlyPrefixedKeysAndValues() throws Exception
	{
		String secret = "{3DES}" + crypto.cripta3DES("tiger");
		// The input mixes comments starting with # and ;, a prefixed key with a prefixed value, an
		// unprefixed key, a prefixed key with a plain or an empty value, and a line with no equals
		// sign; only the fourth line differs in the expected text.
		String in = "# {3DES}DB_PWD=" + secret + "\n; {3DES}DB_PWD=" + secret + "\n[sqlexecutor.properties]\n"
			+ "{3DES}DB_PWD=" + secret + "\nDB_PWD=" + secret + "\n{3DES}CHIARO=tiger\n{3DES}VUOTO=\nsenza uguale\n";
		String expected = "# {3DES}DB_PWD=" + secret + "\n; {3DES}DB_PWD=" + secret + "\n[sqlexecutor.properties]\n"
			+ "{3DES}DB_PWD=tiger\nDB_PWD=" + secret + "\n{3DES}CHIARO=tiger\n{3DES}VUOTO=\nsenza uguale\n";

		assertEquals(expected, new String(crypto.getCleanFile(new ByteArrayInputStream(in.getBytes())).readAllBytes()));
		// A prefixed value that cannot be decrypted makes the whole call throw instead of passing
		// the line through.
		assertThrows(Exception.class, () -> crypto.getCleanFile(new ByteArrayInputStream("{3DES}X={3DES}AAAA\n".getBytes())));
	}

	@Test
	void cleanPropertiesDecryptOnlyPrefixedKeysAndValues() throws Exception
	{
		String secret = "{3DES}" + crypto.cripta3DES("tiger");
		Properties in = new Properties();
		in.setProperty("{3DES}DB_PWD", secret);
		in.setProperty("DB_PWD", secret);
		in.setProperty("{3DES}CHIARO", "tiger");

		Properties out = crypto.getCleanProperties(in);
		// No entry is dropped or added; only the prefixed key holding a prefixed value changes.
		assertEquals(3, out.size());
		assertEquals("tiger", out.getProperty("{3DES}DB_PWD"));
		assertEquals(secret, out.getProperty("DB_PWD"));
		assertEquals("tiger", out.getProperty("{3DES}CHIARO"));
	}
}
