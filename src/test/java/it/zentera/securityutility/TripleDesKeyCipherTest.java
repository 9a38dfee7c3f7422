/*
 * Tests TripleDesKeyCipher. It rewrites an object-format key file in place as a JCEKS keystore
 * under the PSWD passphrase, and with -b it also keeps the old file as a .bak copy.
 */
package it.zentera.securityutility;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Key;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TripleDesKeyCipherTest
{
	@TempDir
	Path dir;

	@Test
	void turnsObjectKeyIntoKeystoreKeepingBackup() throws Exception
	{
		Path keyFile = dir.resolve("3des.key");
		Key key = Programs.objectKey(keyFile);
		Path settings = Programs.settings(dir, "PATH_KEY=" + keyFile);

		Programs run = Programs.run(settings, "passphrase", "TripleDesKeyCipher", "-b");
		assertTrue(run.output.contains("File generato con successo."), run.output);
		// The keystore must hold exactly the key bytes that the object file held.
		assertArrayEquals(key.getEncoded(), TripleDesKeyGeneratorTest.keystoreKey(keyFile, "passphrase").getEncoded());
		try (ObjectInputStream in = new ObjectInputStream(Files.newInputStream(dir.resolve("3des.key.bak"))))
		{
			assertArrayEquals(key.getEncoded(), ((Key) in.readObject()).getEncoded());
		}
	}

	@Test
	void rejectsUnknownOption() throws Exception
	{
		Programs run = Programs.run(Programs.settings(dir), "passphrase", "TripleDesKeyCipher", "-x");
		// An unknown option must end with exit status 1 and the usage line.
		assertEquals(1, run.status);
		assertTrue(run.output.contains("Sintassi: TripleDesKeyCipher [-b]"), run.output);
	}
}
