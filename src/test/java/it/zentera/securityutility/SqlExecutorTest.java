/*
 * Runs SqlExecutor with one shell script configured as both the sqlplus and the sqlldr wrapper,
 * after the database password has been encrypted into the settings file. The script prints its
 * arguments, env1 on stderr and 200 numbered lines, and exits with 3 on fallisci. The tests check
 * the built command line, the password passed in the environment, that no output is lost, and how
 * a failure is reported.
 */
package it.zentera.securityutility;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SqlExecutorTest
{
	@TempDir
	Path dir;

	Path settings;

	@BeforeEach
	void settings() throws Exception
	{
		// a wrapper that prints much on both streams, and fails when asked to
		Path wrapper = Files.write(dir.resolve("wrapper.sh"), List.of("#!/bin/sh",
			"echo \"argomenti: $*\"",
			"echo \"env1: $env1\" >&2",
			"i=0; while [ $i -lt 200 ]; do echo \"riga $i\"; i=$((i+1)); done",
			"case \"$*\" in *fallisci*) exit 3;; esac"));
		// Owner-only rwx lets the script be executed directly by its path.
		Files.setPosixFilePermissions(wrapper, PosixFilePermissions.fromString("rwx------"));
		Path keyFile = dir.resolve("3des.key");
		Programs.objectKey(keyFile);
		settings = Programs.settings(dir, "PATH_KEY=" + keyFile, "[sqlexecutor.properties]",
			"PATH_SQLPLUS_SH=" + wrapper, "PATH_SQLLRD_SH=" + wrapper, "DB_USER=scott", "DB_INSTANCE=ORCL", "{3DES}DB_PWD=");

		// Stores the encrypted form of tiger under {3DES}DB_PWD; SqlExecutor must decrypt it and
		// pass it to the script as env1.
		Programs.crypto(keyFile).criptaFileEntry(settings.toString(), "{3DES}DB_PWD", "tiger");
	}

	/** Runs SqlExecutor and checks the wrapper got the command line and the password, and all it printed is shown. */
	String run(String commandLine, String... args) throws Exception
	{
		String output = Programs.run(settings, "", "SqlExecutor", args).output;
		assertTrue(output.contains("argomenti: " + commandLine + "\n"), output);
		assertTrue(output.contains("env1: tiger\n"), output);
		// Exactly 200 lines shows nothing of the long output was dropped; Programs.run merges
		// stderr into the same stream.
		assertEquals(200, output.lines().filter(l -> l.startsWith("riga ")).count(), output);
		return output;
	}

	@Test
	void runsWrappersShowingAllTheyPrint() throws Exception
	{
		// The -sqlplusOption value goes before scott@ORCL, the script name gets an @ prefix, and
		// the extra arguments follow in order.
		assertFalse(run("-S scott@ORCL @script.sql a b", "-sqlplus", "script.sql", "a", "b", "-sqlplusOption", "-S").contains("Errore"));
		assertFalse(run("userid=scott@ORCL control=dati.ctl", "-sqlldr", "control=dati.ctl").contains("Errore"));
	}

	@Test
	void reportsFailingWrapper() throws Exception
	{
		assertTrue(run("userid=scott@ORCL fallisci", "-sqlldr", "fallisci").contains("Errore nell'esecuzione dello script"));
	}

	@Test
	void printsSyntaxOnWrongArguments() throws Exception
	{
		// A missing script after -sqlplus and an unknown mode must both print the syntax.
		for (String[] args : new String[][] { { "-sqlplus" }, { "-altro", "script.sql" } })
			assertTrue(Programs.run(settings, "", "SqlExecutor", args).output.contains("Sintassi: SqlExecutor -sqlplus"));
	}
}
