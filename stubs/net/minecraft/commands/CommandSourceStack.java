// Stand-in for Minecraft's CommandSourceStack: who runs a command (a player or the console), with
// what permission level, and where its feedback goes.
package net.minecraft.commands;

import java.util.function.Supplier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class CommandSourceStack {
	private final MinecraftServer server;
	private final ServerPlayer player;
	private final int permissionLevel;

	public CommandSourceStack(MinecraftServer server, ServerPlayer player, int permissionLevel) {
		this.server = server;
		this.player = player;
		this.permissionLevel = permissionLevel;
	}

	public static CommandSourceStack console(MinecraftServer server) {
		return new CommandSourceStack(server, null, 4);
	}

	public boolean m_6761_(int level) {
		return permissionLevel >= level;
	}

	public MinecraftServer m_81377_() {
		return server;
	}

	public ServerPlayer m_230896_() {
		return player;
	}

	public ServerPlayer m_81375_() throws CommandSyntaxException {
		if (player == null) throw new CommandSyntaxException("A player is required to run this command here");
		return player;
	}

	public void m_81352_(Component message) {
		send(message);
	}

	/**
	 * The broadcastToOps flag is ignored here, unlike Minecraft, which also sends the feedback to
	 * other operators when it is true.
	 */
	public void m_288197_(Supplier<Component> message, boolean broadcastToOps) {
		send(message.get());
	}

	private void send(Component message) {
		if (player != null) {
			player.m_5661_(message, false);
		} else {
			server.console.add(message.getString());
		}
	}
}
