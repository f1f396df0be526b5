// Stand-in for Minecraft's Resource: one file of a resource or data pack.
package net.minecraft.server.packs.resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class Resource {
	private final Path file;

	public Resource(Path file) {
		this.file = file;
	}

	public InputStream m_215507_() throws IOException {
		return Files.newInputStream(file);
	}

	public BufferedReader m_215508_() throws IOException {
		return new BufferedReader(new InputStreamReader(m_215507_(), StandardCharsets.UTF_8));
	}
}
