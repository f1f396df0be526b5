// Stand-in for the skills mod's ClientIconConfig: a node icon; only the texture kind is read by the mod.
package net.midalix.skillsmod.client.config;

import net.minecraft.resources.ResourceLocation;

public interface ClientIconConfig {
	record TextureIconConfig(ResourceLocation texture) implements ClientIconConfig {
	}
}
