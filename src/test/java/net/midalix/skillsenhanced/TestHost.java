package net.midalix.skillsenhanced;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import net.midalix.skillsenhanced.example.ExampleHost;

/** The host as the example sets it up, over a test's temporary game folder; run() returns what it printed. */
public final class TestHost {
	public final ExampleHost host;
	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

	public TestHost(Path gameDir, int permissionLevel, String... mods) throws ReflectiveOperationException {
		host = new ExampleHost(gameDir, List.of(mods), permissionLevel, new PrintStream(printed, true, StandardCharsets.UTF_8));
	}

	public TestHost(Path gameDir, String... mods) throws ReflectiveOperationException {
		this(gameDir, 4, mods);
	}

	public String run(String... lines) {
		printed.reset();
		for (String line : lines) host.run(line);
		return printed.toString(StandardCharsets.UTF_8);
	}
}
