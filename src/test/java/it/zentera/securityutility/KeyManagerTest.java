/*
 * Tests loading a 3DES key into shared memory. TripleDesKeyGenerator writes a JCEKS keystore under
 * a passphrase, and KeyManager loads that key at a test address. CryptoUtility, configured for a
 * shared key at a dynamic address, must then encrypt exactly as the same key read from a file.
 */
package it.zentera.securityutility;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KeyManagerTest
{
	/** Shared memory addresses of this test's own, away from INDIRIZZO_STATICO. */
	static final int ADDRESS = 0x5EC7E51;
	static final int EMPTY_ADDRESS = ADDRESS + 1;

	@TempDir
	Path dir;

	/**
	 * Runs before and after each test so that a segment left by an earlier run or a failed test
	 * cannot change the result; the output is discarded because the segment is often absent.
	 */
	@BeforeEach
	@AfterEach
	void removeSegments() throws Exception
	{
		for (int address : new int[] { ADDRESS, EMPTY_ADDRESS })
			new ProcessBuilder("ipcrm", "-M", String.valueOf(address)).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
	}

	/**
	 * Makes CryptoUtility take its key from shared memory at the given address instead of from a
	 * key file.
	 */
	static Properties sharedConfig(int address)
	{
		Properties config = new Properties();
		config.setProperty(CryptoUtility.FLAG_SHARED_KEY, "true");
		config.setProperty(CryptoUtility.INDIRIZZO_DINAMICO, "true");
		config.setProperty(CryptoUtility.MEMORY_ADDRESS, String.valueOf(address));
		return config;
	}

	@Test
	void loadsKeystoreKeyIntoSharedMemory() throws Exception
	{
		Path keyFile = dir.resolve("3des.jceks");
		Path settings = Programs.settings(dir, "PATH_KEY=" + keyFile, "USE_CRYPTO_SHARED=true",
			"USE_DYNAMIC_ADDRESS=true", "INDIRIZZO_KEY=" + ADDRESS);
		Programs.run(settings, "passphrase", "TripleDesKeyGenerator");

		Programs run = Programs.run(settings, "passphrase", "KeyManager");
		assertTrue(run.output.contains("Caricamento chiave terminato con successo."), run.output);

		CryptoUtility.init(sharedConfig(ADDRESS));
		String secret = CryptoUtility.getInstance().cripta3DES("tiger");
		assertEquals("tiger", CryptoUtility.getInstance().decripta3DES(secret));

		Path objectFile = dir.resolve("3des.key");
		TripleDesKeyGenerator.storeTripleDesKey(objectFile.toFile(), TripleDesKeyGeneratorTest.keystoreKey(keyFile, "passphrase"), false);
		// Equal ciphertexts prove that the key in memory is the one in the keystore; this relies
		// on encryption giving the same output for the same key and text.
		assertEquals(secret, Programs.crypto(objectFile).cripta3DES("tiger"));
	}

	@Test
	void failsWithNoKeyAtAddress()
	{
		// The segment at this address was removed before the test, so init must fail with this
		// message.
		Exception ex = assertThrows(Exception.class, () -> CryptoUtility.init(sharedConfig(EMPTY_ADDRESS)));
		assertEquals("Impossibile caricare la chiave dalla ram.", ex.getMessage());
	}
}
