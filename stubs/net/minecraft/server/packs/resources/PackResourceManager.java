// Stand-in for Minecraft's multi-pack resource manager: reads <pack>/<type>/<namespace>/<path> from
// each pack folder in order, the last pack that has a file winning.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;

public class PackResourceManager implements ResourceManager {
	private final List<Path> typeRoots;

	/** @param type "data" or "assets"; @param packs pack folders, lowest priority first */
	public PackResourceManager(String type, List<Path> packs) {
		this.typeRoots = packs.stream().map(pack -> pack.resolve(type)).toList();
	}

	@Override
	public Optional<Resource> m_213713_(ResourceLocation id) {
		for (int i = typeRoots.size() - 1; i >= 0; i--) {
			Path file = typeRoots.get(i).resolve(id.m_135827_()).resolve(id.m_135815_());
			if (Files.isRegularFile(file)) {
				return Optional.of(new Resource(file));
			}
		}
		return Optional.empty();
	}

	@Override
	public Map<ResourceLocation, Resource> m_214159_(String folder, Predicate<ResourceLocation> filter) {
		Map<ResourceLocation, Resource> found = new TreeMap<>();
		for (Path root : typeRoots) {
			if (!Files.isDirectory(root)) continue;
			try (Stream<Path> namespaces = Files.list(root)) {
				for (Path namespace : namespaces.filter(Files::isDirectory).toList()) {
					Path start = namespace.resolve(folder);
					if (!Files.isDirectory(start)) continue;
					try (Stream<Path> files = Files.walk(start)) {
						for (Path file : files.filter(Files::isRegularFile).toList()) {
							String path = namespace.relativize(file).toString().replace('\\', '/');
							ResourceLocation id = ResourceLocation.m_214293_(namespace.getFileName().toString(), path);
							if (id != null && filter.test(id)) found.put(id, new Resource(file));
						}
					}
				}
			} catch (IOException exception) {
				throw new UncheckedIOException(exception);
			}
		}
		return found;
	}
}
