// Stand-in for Minecraft's PackRepository: "vanilla" and each folder of the world's datapacks/ that
// holds a pack.mcmeta (as "file/<folder>"), and which of them are selected.
package net.minecraft.server.packs.repository;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Stream;

public class PackRepository {
	private final Path datapacks;
	private List<String> available = List.of();
	private List<String> selected = List.of();

	public PackRepository(Path datapacks) {
		this.datapacks = datapacks;
	}

	/** Rescans the datapacks folder. */
	public void m_10506_() {
		List<String> found = new ArrayList<>(List.of("vanilla"));
		if (Files.isDirectory(datapacks)) {
			try (Stream<Path> folders = Files.list(datapacks)) {
				folders.filter(folder -> Files.isRegularFile(folder.resolve("pack.mcmeta"))).sorted()
						.forEach(folder -> found.add("file/" + folder.getFileName()));
			} catch (IOException exception) {
				throw new UncheckedIOException(exception);
			}
		}
		available = found;
	}

	public Collection<String> m_10523_() {
		return selected;
	}

	public Collection<String> m_10514_() {
		return available;
	}

	public void select(Collection<String> ids) {
		selected = List.copyOf(ids);
	}

	/** The folder of a pack, or null for vanilla, which has none. */
	public Path folder(String id) {
		return id.equals("vanilla") ? null : datapacks.resolve(id.substring("file/".length()));
	}
}
