// Stand-in for Minecraft's ResourceManager: the files of the selected packs, later packs over earlier ones.
package net.minecraft.server.packs.resources;

import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;

public interface ResourceManager {
	Optional<Resource> m_213713_(ResourceLocation id);

	Map<ResourceLocation, Resource> m_214159_(String folder, Predicate<ResourceLocation> filter);
}
