package it.zentera.securityutility;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TripleDesKeyGeneratorTest
{
	@TempDir
	Path dir;

	Path keyFile;

	Path settings(boolean shared) throws Exception
	{
		keyFile = dir.resolve("3des.key");
		return Programs.settings(dir, "PATH_KEY=" + keyFile, "USE_CRYPTO_SHARED=" + shared);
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
		assertArrayEquals(before, Files.readAllBytes(keyFile));
	}
}
