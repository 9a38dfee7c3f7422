/*
 * Exercises IniFile on files written to a temporary directory. It covers how sections, comments
 * and spacing are parsed, typed lookups with defaults, and a save that a fresh instance reads
 * back.
 */
package it.zentera.securityutility;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IniFileTest
{
	@TempDir
	Path dir;

	IniFile read(String... lines) throws Exception
	{
		return new IniFile(Files.write(dir.resolve("prova.ini"), List.of(lines)).toString());
	}

	@Test
	void readsSectionsAndValues() throws Exception
	{
		// FUORI comes before any section and is expected in none. The lines starting with ; and #
		// are comments, " A = 1 " is trimmed to key A and value 1, and the second [uno] adds D to
		// the first section instead of replacing it.
		IniFile ini = read("FUORI=1", "[uno]", "; COMMENTO=1", "# NOTA=1", " A = 1 ", "B=x", "[due]", "C=3", "[uno]", "D=4");

		assertEquals(Set.of("uno", "due"), ini.getSections().keySet());
		assertEquals(Set.of("A", "B", "D"), ini.getSection("uno").keySet());
		assertEquals("1", ini.getKeyValue("uno", "A"));
		assertNull(ini.getKeyValue("manca", "A"));
		assertEquals(1, ini.getKeyIntValue("uno", "A", 9));
		assertEquals(9, ini.getKeyIntValue("uno", "Z", 9));
		// B holds x, which is not a number, so the default 9 is returned just as for the missing
		// key Z.
		assertEquals(9, ini.getKeyIntValue("uno", "B", 9));
	}

	@Test
	void savesChangesAndReadsThemBack() throws Exception
	{
		IniFile ini = read("[uno]", "A=1", "[due]", "C=3");
		ini.setKeyValue("due", "C", "30");
		ini.addSection("tre");
		ini.setKeyValue("tre", "E", "5");
		ini.removeSection("uno");
		ini.save(dir.resolve("salvato.ini").toString());

		IniFile back = new IniFile(dir.resolve("salvato.ini").toString());
		assertEquals(Set.of("due", "tre"), back.getSections().keySet());
		assertEquals("30", back.getKeyValue("due", "C"));
		assertEquals("5", back.getKeyValue("tre", "E"));
	}
}
