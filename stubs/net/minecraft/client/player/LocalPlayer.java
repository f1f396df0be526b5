// Stand-in for Minecraft's LocalPlayer: keeps the text of each message shown to the player.
package net.minecraft.client.player;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public class LocalPlayer {
	public final List<String> messages = new ArrayList<>();

	public void m_5661_(Component message, boolean actionBar) {
		messages.add(message.getString());
	}
}
