// Stand-in for Forge's SimpleChannel: messages by id, encoded into a FriendlyByteBuf, decoded and
// handed to the other side's handler in this same JVM, as an integrated server does.
package net.minecraftforge.network.simple;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import io.netty.buffer.Unpooled;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class SimpleChannel {
	/** The player whose client is this JVM's client (set by the host). */
	public static ServerPlayer clientConnection;

	private final Map<Class<?>, Integer> ids = new HashMap<>();
	private final Map<Integer, Message<?>> messages = new HashMap<>();

	private record Message<M>(BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
			BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
	}

	public <M> void registerMessage(int id, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
			Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> handler,
			Optional<NetworkDirection> direction) {
		ids.put(type, id);
		messages.put(id, new Message<>(encoder, decoder, handler));
	}

	public void sendToServer(Object message) {
		deliver(message, clientConnection);
	}

	/** Only this JVM's client can be reached, so a message for another player goes nowhere. */
	public void send(PacketDistributor.PacketTarget target, Object message) {
		if (target.target() == clientConnection) deliver(message, null);
	}

	@SuppressWarnings("unchecked")
	private void deliver(Object message, ServerPlayer sender) {
		FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
		int id = ids.get(message.getClass());
		buffer.m_130130_(id);
		((Message<Object>) messages.get(id)).encoder().accept(message, buffer);
		Message<Object> received = (Message<Object>) messages.get(buffer.m_130242_());
		NetworkEvent.Context context = new NetworkEvent.Context(sender);
		received.handler().accept(received.decoder().apply(buffer), () -> context);
	}
}
