// Stand-in for Minecraft's Tooltip: the text shown while hovering a widget; only drawn, so its text is not kept.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public class Tooltip {
	private Tooltip() {
	}

	public static Tooltip m_257550_(Component message) {
		return new Tooltip();
	}
}
