// Stand-in for Forge's NetworkEvent: the context a message handler gets.
package net.minecraftforge.network;

import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;

public class NetworkEvent {
	public static class Context {
		private final ServerPlayer sender;

		/** @param sender the sending player on the server side, null on the client */
		public Context(ServerPlayer sender) {
			this.sender = sender;
		}

		/** On the server the work runs at once; on the client it waits for the client's next frame, as work from a packet does. */
		public CompletableFuture<Void> enqueueWork(Runnable work) {
			if (sender == null) Minecraft.m_91087_().tell(work);
			else work.run();
			return CompletableFuture.completedFuture(null);
		}

		public void setPacketHandled(boolean handled) {
		}

		public ServerPlayer getSender() {
			return sender;
		}
	}
}
