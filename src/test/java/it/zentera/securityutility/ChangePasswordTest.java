/*
 * Tests the ChangePassword program, run in a child JVM. Before each test it writes a new
 * object-format key and a settings file. The password, passed through the PSWD variable, must then
 * be stored encrypted under one key of the sqlexecutor.properties section.
 */
package it.zentera.securityutility;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ChangePasswordTest
{
	@TempDir
	Path dir;

	Path keyFile;
	Path settings;

	@BeforeEach
	void settings() throws Exception
	{
		keyFile = dir.resolve("3des.key");
		Programs.objectKey(keyFile);
		// The comment line and DB_PWD_VECCHIA also carry the {3DES} name, so the checks below show
		// that only the exact key given on the command line is rewritten.
		settings = Programs.settings(dir, "PATH_KEY=" + keyFile, "# {3DES}DB_PWD di prova",
			"[sqlexecutor.properties]", "DB_USER=scott", "{3DES}DB_PWD=", "{3DES}DB_PWD_VECCHIA=resta", "DB_INSTANCE=ORCL");
	}

	@Test
	void writesEncryptedPassword() throws Exception
	{
		List<String> before = Files.readAllLines(settings);
		Programs.run(settings, "tiger", "ChangePassword", settings.toString(), "{3DES}DB_PWD");

		List<String> after = Files.readAllLines(settings);
		assertEquals(before.size(), after.size());
		// Every line other than the empty target line must come back unchanged and in the same
		// order.
		for (int i = 0; i < before.size(); i++)
			if (!before.get(i).equals("{3DES}DB_PWD="))
				assertEquals(before.get(i), after.get(i));
		String line = after.get(before.indexOf("{3DES}DB_PWD="));
		assertTrue(line.startsWith("{3DES}DB_PWD={3DES}"), line);

		// Decrypts through IniFile and CryptoUtility to prove the value was encrypted with this
		// key file.
		assertEquals("tiger", Programs.crypto(keyFile).decripta3DESWithPrefix(new IniFile(settings.toString()).getKeyValue("sqlexecutor.properties", "{3DES}DB_PWD")));
	}

	@Test
	void refusesEmptyPassword() throws Exception
	{
		byte[] before = Files.readAllBytes(settings);
		Programs run = Programs.run(settings, "", "ChangePassword", settings.toString(), "{3DES}DB_PWD");
		assertTrue(run.output.contains("Password vuota!!!"), run.output);
		// An empty password must leave the file exactly as it was.
		assertEquals(new String(before), new String(Files.readAllBytes(settings)));
	}
}
