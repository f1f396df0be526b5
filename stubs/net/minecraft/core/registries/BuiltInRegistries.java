// Stand-in for Minecraft's BuiltInRegistries: a few vanilla items, effects and attributes.
package net.minecraft.core.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.item.Item;

public final class BuiltInRegistries {
	/**
	 * Only these eight items are registered, and an unknown id gives null here, unlike Minecraft's
	 * item registry, which gives air.
	 */
	public static final Registry<Item> f_257033_ = registry(path -> new Item("item.minecraft." + path),
			"apple", "barrier", "book", "bow", "diamond", "diamond_sword", "iron_sword", "potion");
	public static final Registry<MobEffect> f_256974_ = registry(path -> new MobEffect("effect.minecraft." + path),
			"speed", "strength", "regeneration", "night_vision");
	public static final Registry<Attribute> f_256951_ = registry(path -> new Attribute("attribute.name." + path),
			"generic.max_health", "generic.movement_speed", "generic.attack_damage", "generic.armor");

	private BuiltInRegistries() {
	}

	private static <T> Registry<T> registry(Function<String, T> create, String... paths) {
		Map<ResourceLocation, T> entries = new LinkedHashMap<>();
		for (String path : paths) entries.put(ResourceLocation.m_214293_("minecraft", path), create.apply(path));
		return new Registry<>(entries);
	}
}
