// Stand-in for Forge's NetworkEvent: the context a message handler gets.
package net.minecraftforge.network;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.ServerPlayer;

public class NetworkEvent {
	public static class Context {
		/** Work handlers queued for the main thread; the host runs it after each input, as the next tick would. */
		private static final Queue<Runnable> QUEUE = new ArrayDeque<>();
		private final ServerPlayer sender;

		/** @param sender the sending player on the server side, null on the client */
		public Context(ServerPlayer sender) {
			this.sender = sender;
		}

		public CompletableFuture<Void> enqueueWork(Runnable work) {
			CompletableFuture<Void> done = new CompletableFuture<>();
			QUEUE.add(() -> {
				work.run();
				done.complete(null);
			});
			return done;
		}

		/** Runs the queued work, and the work it queues, until none is left. */
		public static void runQueuedWork() {
			for (Runnable work = QUEUE.poll(); work != null; work = QUEUE.poll()) work.run();
		}

		public void setPacketHandled(boolean handled) {
		}

		public ServerPlayer getSender() {
			return sender;
		}
	}
}
