// Stand-in for the skills mod's ClientFrameConfig: a node frame, either a vanilla advancement frame or textures per state.
package net.midalix.skillsmod.client.config;

import java.util.Optional;

import net.minecraft.advancements.FrameType;
import net.minecraft.resources.ResourceLocation;

public interface ClientFrameConfig {
	record AdvancementFrameConfig(FrameType frame) implements ClientFrameConfig {
	}

	record TextureFrameConfig(
			Optional<ResourceLocation> lockedTexture,
			ResourceLocation availableTexture,
			Optional<ResourceLocation> affordableTexture,
			ResourceLocation unlockedTexture,
			Optional<ResourceLocation> excludedTexture
	) implements ClientFrameConfig {
	}
}
