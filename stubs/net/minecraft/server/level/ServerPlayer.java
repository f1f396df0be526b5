// Stand-in for Minecraft's ServerPlayer: a player with a permission level, the chat it receives and its server.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

public class ServerPlayer {
	/** The text of each message sent to this player, in order. */
	public final List<String> messages = new ArrayList<>();
	private final MinecraftServer server;
	private final int permissionLevel;

	public ServerPlayer(MinecraftServer server, int permissionLevel) {
		this.server = server;
		this.permissionLevel = permissionLevel;
	}

	public boolean m_20310_(int level) {
		return permissionLevel >= level;
	}

	public MinecraftServer m_20194_() {
		return server;
	}

	public void m_5661_(Component message, boolean actionBar) {
		messages.add(message.getString());
	}

	public CommandSourceStack createCommandSourceStack() {
		return new CommandSourceStack(server, this, permissionLevel);
	}
}
