package it.zentera.securityutility;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Key;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.crypto.KeyGenerator;

/**
 * Runs the project's programs in a child JVM from the project root, as a user would, with
 * stubs/ on PATH and the password helper answering with PSWD.
 */
final class Programs
{
	final int status;
	final String output;

	private Programs(int status, String output)
	{
		this.status = status;
		this.output = output;
	}

	static Programs run(Path settings, String pswd, String program, String... args) throws Exception
	{
		List<String> command = new ArrayList<>(Arrays.asList(
			Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
			"-cp", System.getProperty("java.class.path"),
			"-Dsecurity_conf_file=" + settings,
			"-Djava.library.path=" + Paths.get("target").toAbsolutePath(),
			"it.zentera.securityutility." + program));
		command.addAll(Arrays.asList(args));
		ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
		builder.environment().put("PATH", Paths.get("stubs").toAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
		builder.environment().put("PSWD", pswd);
		Process process = builder.start();
		process.getOutputStream().close();
		String output = new String(process.getInputStream().readAllBytes());
		return new Programs(process.waitFor(), output);
	}

	/** Writes a settings file: [main.properties] followed by the given lines. */
	static Path settings(Path dir, String... mainProperties) throws Exception
	{
		List<String> lines = new ArrayList<>();
		lines.add("[main.properties]");
		lines.addAll(Arrays.asList(mainProperties));
		return Files.write(dir.resolve("security.ini"), lines);
	}

	/** A new 3DES key, stored in object format as TripleDesKeyGenerator does. */
	static Key objectKey(Path file) throws Exception
	{
		KeyGenerator generator = KeyGenerator.getInstance(CryptoUtility.TRIPLE_DES_KEY);
		generator.init(CryptoUtility.TRIPLE_DES_KEY_SIZE);
		Key key = generator.generateKey();
		TripleDesKeyGenerator.storeTripleDesKey(file.toFile(), key, false);
		return key;
	}

	/** CryptoUtility as a caller initializes it with the key file. */
	static CryptoUtility crypto(Path keyFile) throws Exception
	{
		Properties config = new Properties();
		config.setProperty(CryptoUtility.FILE_KEY, keyFile.toString());
		CryptoUtility.init(config);
		return CryptoUtility.getInstance();
	}
}
