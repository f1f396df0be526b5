// Stand-in for Minecraft's Registry: values by id, in registration order.
package net.minecraft.core;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public class Registry<T> {
	private final Map<ResourceLocation, T> entries;

	public Registry(Map<ResourceLocation, T> entries) {
		this.entries = entries;
	}

	public Set<ResourceLocation> m_6566_() {
		return Collections.unmodifiableSet(entries.keySet());
	}

	/**
	 * An unknown id gives null here, unlike Minecraft's defaulted registries, such as items, which
	 * give their default entry.
	 */
	public T m_7745_(ResourceLocation id) {
		return entries.get(id);
	}

	public Optional<T> m_6612_(ResourceLocation id) {
		return Optional.ofNullable(entries.get(id));
	}
}
