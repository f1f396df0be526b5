// Stand-in for Minecraft's LanguageManager: the language chosen by "lang:" in <game dir>/options.txt (en_us when absent).
package net.minecraft.client.resources.language;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class LanguageManager {
	private String code = "en_us";

	public LanguageManager(Path gameDir) {
		Path options = gameDir.resolve("options.txt");
		try {
			if (Files.isRegularFile(options)) {
				for (String line : Files.readAllLines(options)) {
					if (line.startsWith("lang:")) code = line.substring(5).trim();
				}
			}
		} catch (IOException exception) {
			throw new UncheckedIOException(exception);
		}
	}

	public String m_264236_() {
		return code;
	}
}
