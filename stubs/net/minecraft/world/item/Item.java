// Stand-in for Minecraft's Item: an item type with its translation key as display name.
package net.minecraft.world.item;

import net.minecraft.network.chat.Component;

public class Item {
	private final String descriptionId;

	public Item(String descriptionId) {
		this.descriptionId = descriptionId;
	}

	public Component m_41466_() {
		return Component.m_237115_(descriptionId);
	}
}
