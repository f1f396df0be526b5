// Stand-in for Minecraft's Items: the item the mod falls back to for an unknown item id (here minecraft:barrier).
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class Items {
	public static final Item f_42127_ = BuiltInRegistries.f_257033_.m_7745_(ResourceLocation.m_214293_("minecraft", "barrier"));

	private Items() {
	}
}
