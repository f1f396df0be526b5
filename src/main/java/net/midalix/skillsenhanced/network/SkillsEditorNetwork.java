/*
 * Forge network channel between the skills editor on the client and EditorStore on the server.
 * Client calls such as save, requestCategories and the category actions send C2S records. Their
 * handlers run on the server thread, ignore senders for whom m_20310_(2) is false, and report
 * results to the player as chat messages. Store operations that return futures finish through
 * server.execute before replying. S2C records open the editor, deliver the category list, or close
 * the editor through ForgeClientHooks on the client only. Every string field uses the same
 * length-prefixed UTF-8 framing with a shared size cap.
 */
package net.midalix.skillsenhanced.network;

import com.google.gson.JsonArray;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;
import net.midalix.skillsenhanced.client.ForgeClientHooks;
import net.midalix.skillsenhanced.editor.EditorDocument;
import net.midalix.skillsenhanced.server.EditorStore;

public final class SkillsEditorNetwork {
	/**
	 * The cap counts UTF-8 bytes, not characters, and applies to each string field separately,
	 * when writing and when reading.
	 */
	private static final int MAX_DOCUMENT_BYTES = 1_000_000;
	/**
	 * Both version predicates accept only this exact string, so a side reporting any other
	 * protocol value fails the channel handshake.
	 */
	private static final String PROTOCOL = "4";
	private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
			Objects.requireNonNull(ResourceLocation.m_214293_("midalix_skills_enhanced", "main")),
			() -> PROTOCOL,
			clientVersion -> PROTOCOL.equals(clientVersion),
			serverVersion -> PROTOCOL.equals(serverVersion)
	);
	/**
	 * Makes repeated register calls do nothing, so each discriminator is registered on the channel
	 * only once.
	 */
	private static boolean registered;

	private SkillsEditorNetwork() {
	}

	public static void register() {
		if (registered) return;
		registered = true;
		// Discriminators 0 to 6 are written on the wire, so client and server must register the
		// same record under the same number and direction.
		CHANNEL.registerMessage(0, OpenEditorS2C.class, OpenEditorS2C::encode, OpenEditorS2C::decode,
				OpenEditorS2C::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
		CHANNEL.registerMessage(1, SaveEditorC2S.class, SaveEditorC2S::encode, SaveEditorC2S::decode,
				SaveEditorC2S::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
		CHANNEL.registerMessage(2, RequestCategoriesC2S.class, RequestCategoriesC2S::encode, RequestCategoriesC2S::decode,
				RequestCategoriesC2S::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
		CHANNEL.registerMessage(3, CategoryListS2C.class, CategoryListS2C::encode, CategoryListS2C::decode,
				CategoryListS2C::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
		CHANNEL.registerMessage(4, CategoryActionC2S.class, CategoryActionC2S::encode, CategoryActionC2S::decode,
				CategoryActionC2S::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
		CHANNEL.registerMessage(5, EditorClosedS2C.class, EditorClosedS2C::encode, EditorClosedS2C::decode,
				EditorClosedS2C::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
		CHANNEL.registerMessage(6, ReloadResourcesC2S.class, ReloadResourcesC2S::encode, ReloadResourcesC2S::decode,
				ReloadResourcesC2S::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
	}

	/**
	 * Sends only to the given player, never to everyone online.
	 */
	public static void openEditor(ServerPlayer player, String documentJson) {
		CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new OpenEditorS2C(documentJson));
	}

	/**
	 * The flag true asks the server to reload resources after writing; saveWithoutReload sends the
	 * same document with false.
	 */
	public static void save(EditorDocument document) {
		CHANNEL.sendToServer(new SaveEditorC2S(document.toJson(), true));
	}

	public static void saveWithoutReload(EditorDocument document) {
		CHANNEL.sendToServer(new SaveEditorC2S(document.toJson(), false));
	}

	public static void reloadResources() {
		CHANNEL.sendToServer(new ReloadResourcesC2S());
	}

	public static void requestCategories() {
		CHANNEL.sendToServer(new RequestCategoriesC2S());
	}

	/**
	 * These action strings must match exactly the ones CategoryActionC2S.handle checks; any other
	 * value ends in an error chat message.
	 */
	public static void importCategory(String namespace, String categoryId) {
		CHANNEL.sendToServer(new CategoryActionC2S("import", namespace, categoryId));
	}

	public static void createCategory(String namespace, String categoryId) {
		CHANNEL.sendToServer(new CategoryActionC2S("create", namespace, categoryId));
	}

	public static void deleteCategory(String namespace, String categoryId) {
		CHANNEL.sendToServer(new CategoryActionC2S("delete", namespace, categoryId));
	}

	/**
	 * Writes a length prefix with m_130130_ and then the raw bytes. It throws before writing
	 * anything if the text is too long: for example, 400,000 three-byte characters make 1,200,000
	 * bytes, which is over the cap.
	 */
	private static void writeText(FriendlyByteBuf buffer, String text) {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		if (bytes.length > MAX_DOCUMENT_BYTES) {
			throw new IllegalArgumentException("Editor document exceeds the network limit");
		}
		buffer.m_130130_(bytes.length);
		buffer.writeBytes(bytes);
	}

	/**
	 * Mirrors writeText by reading the prefix with m_130242_. It rejects negative lengths, lengths
	 * over the cap, and lengths longer than the bytes left in the buffer before allocating, so a
	 * bad prefix cannot request a huge array or read past the frame.
	 */
	private static String readText(FriendlyByteBuf buffer) {
		int length = buffer.m_130242_();
		if (length < 0 || length > MAX_DOCUMENT_BYTES || length > buffer.readableBytes()) {
			throw new IllegalArgumentException("Invalid editor document length");
		}
		byte[] bytes = new byte[length];
		buffer.readBytes(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	/**
	 * The handler queues the work on the main thread, and DistExecutor keeps the ForgeClientHooks
	 * call to the client side.
	 */
	private record OpenEditorS2C(String json) {
		private static void encode(OpenEditorS2C message, FriendlyByteBuf buffer) {
			writeText(buffer, message.json());
		}

		private static OpenEditorS2C decode(FriendlyByteBuf buffer) {
			return new OpenEditorS2C(readText(buffer));
		}

		private static void handle(OpenEditorS2C message, Supplier<NetworkEvent.Context> supplier) {
			NetworkEvent.Context context = supplier.get();
			context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
					() -> () -> ForgeClientHooks.openEditor(message.json())));
			context.setPacketHandled(true);
		}
	}

	/**
	 * encode writes the json and then the flag, and decode must read them back in that same order.
	 */
	private record SaveEditorC2S(String json, boolean reloadResources) {
		private static void encode(SaveEditorC2S message, FriendlyByteBuf buffer) {
			writeText(buffer, message.json());
			buffer.writeBoolean(message.reloadResources());
		}

		private static SaveEditorC2S decode(FriendlyByteBuf buffer) {
			return new SaveEditorC2S(readText(buffer), buffer.readBoolean());
		}

		private static void handle(SaveEditorC2S message, Supplier<NetworkEvent.Context> supplier) {
			NetworkEvent.Context context = supplier.get();
			context.enqueueWork(() -> {
				ServerPlayer player = context.getSender();
				// Packets with no sending player, or from a player for whom m_20310_(2) is false,
				// are dropped without any reply.
				if (player == null || !player.m_20310_(2)) {
					return;
				}
				try {
					// Parse and store errors raised here, before the future exists, are reported
					// by the catch below.
					EditorDocument document = EditorDocument.fromJson(message.json());
					MinecraftServer server = player.m_20194_();
					// The completion callback can run on another thread, so the chat reply is sent
					// from inside server.execute on the server thread.
					EditorStore.save(document, server, message.reloadResources()).whenComplete((ignored, error) -> {
						server.execute(() -> {
							if (error == null) {
								String result = message.reloadResources() ? "\u5df2\u4fdd\u5b58\u5e76\u91cd\u8f7d\uff1a" : "\u5df2\u4fdd\u5b58\uff08\u8d44\u6e90\u5305\u672a\u91cd\u8f7d\uff09\uff1a";
								player.m_5661_(Component.m_237113_("\u6280\u80fd\u5206\u7c7b" + result
										+ document.getNamespace() + ":" + document.getCategoryId()), false);
							} else {
								// Takes the direct cause when there is one, so a wrapped future
								// failure shows its inner message; only one level is unwrapped.
								Throwable cause = error.getCause() == null ? error : error.getCause();
								player.m_5661_(Component.m_237113_("\u6570\u636e\u5305\u5df2\u5199\u5165\uff0c\u4f46\u8d44\u6e90\u5305\u91cd\u8f7d\u5931\u8d25\uff1a" + cause.getMessage()), false);
							}
						});
					});
				} catch (IOException | RuntimeException exception) {
					player.m_5661_(Component.m_237113_("\u7f16\u8f91\u5668\u4fdd\u5b58\u5931\u8d25\uff1a" + exception.getMessage()), false);
				}
			});
			// Marked handled right away, before the queued work has run.
			context.setPacketHandled(true);
		}
	}

	/**
	 * Carries no payload, and only reloads resources; nothing from the editor is saved.
	 */
	private record ReloadResourcesC2S() {
		private static void encode(ReloadResourcesC2S message, FriendlyByteBuf buffer) {
		}

		private static ReloadResourcesC2S decode(FriendlyByteBuf buffer) {
			return new ReloadResourcesC2S();
		}

		private static void handle(ReloadResourcesC2S message, Supplier<NetworkEvent.Context> supplier) {
			NetworkEvent.Context context = supplier.get();
			context.enqueueWork(() -> {
				ServerPlayer player = context.getSender();
				if (player == null || !player.m_20310_(2)) {
					return;
				}
				// Same permission gate and future handling as SaveEditorC2S, but errors thrown
				// synchronously by reloadResources get the same failure message as async ones.
				MinecraftServer server = player.m_20194_();
				try {
					EditorStore.reloadResources(server).whenComplete((ignored, error) -> {
						server.execute(() -> {
							if (error == null) {
								player.m_5661_(Component.m_237113_("\u8d44\u6e90\u5305\u5df2\u91cd\u8f7d\uff08\u7f16\u8f91\u5668\u5185\u5bb9\u672a\u4fdd\u5b58\uff09"), false);
							} else {
								Throwable cause = error.getCause() == null ? error : error.getCause();
								player.m_5661_(Component.m_237113_("\u8d44\u6e90\u5305\u91cd\u8f7d\u5931\u8d25\uff1a" + cause.getMessage()), false);
							}
						});
					});
				} catch (IOException | RuntimeException exception) {
					player.m_5661_(Component.m_237113_("\u8d44\u6e90\u5305\u91cd\u8f7d\u5931\u8d25\uff1a" + exception.getMessage()), false);
				}
			});
			context.setPacketHandled(true);
		}
	}

	private record RequestCategoriesC2S() {
		private static void encode(RequestCategoriesC2S message, FriendlyByteBuf buffer) {
		}

		private static RequestCategoriesC2S decode(FriendlyByteBuf buffer) {
			return new RequestCategoriesC2S();
		}

		private static void handle(RequestCategoriesC2S message, Supplier<NetworkEvent.Context> supplier) {
			NetworkEvent.Context context = supplier.get();
			context.enqueueWork(() -> {
				ServerPlayer player = context.getSender();
				if (player == null || !player.m_20310_(2)) {
					return;
				}
				try {
					JsonArray categories = new JsonArray();
					// Each category name becomes a JSON string element, and the array goes back as
					// text through CategoryListS2C.
					for (String category : EditorStore.listCategories(player.m_20194_())) {
						categories.add(category);
					}
					// The list is sent only to the player who asked for it.
					CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new CategoryListS2C(categories.toString()));
				} catch (IOException | RuntimeException exception) {
					player.m_5661_(Component.m_237113_("\u8bfb\u53d6\u6280\u80fd\u5206\u7c7b\u5931\u8d25\uff1a" + exception.getMessage()), false);
				}
			});
			context.setPacketHandled(true);
		}
	}

	private record CategoryListS2C(String json) {
		private static void encode(CategoryListS2C message, FriendlyByteBuf buffer) {
			writeText(buffer, message.json());
		}

		private static CategoryListS2C decode(FriendlyByteBuf buffer) {
			return new CategoryListS2C(readText(buffer));
		}

		private static void handle(CategoryListS2C message, Supplier<NetworkEvent.Context> supplier) {
			NetworkEvent.Context context = supplier.get();
			context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
					() -> () -> ForgeClientHooks.setCategories(message.json())));
			context.setPacketHandled(true);
		}
	}

	private record EditorClosedS2C() {
		private static void encode(EditorClosedS2C message, FriendlyByteBuf buffer) {
		}

		private static EditorClosedS2C decode(FriendlyByteBuf buffer) {
			return new EditorClosedS2C();
		}

		private static void handle(EditorClosedS2C message, Supplier<NetworkEvent.Context> supplier) {
			NetworkEvent.Context context = supplier.get();
			// The method reference is the supplier's result, which has the same effect as the
			// nested lambdas in the other client handlers.
			context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> ForgeClientHooks::closeEditor));
			context.setPacketHandled(true);
		}
	}

	/**
	 * Each of the three strings is length-prefixed and capped on its own.
	 */
	private record CategoryActionC2S(String action, String namespace, String categoryId) {
		private static void encode(CategoryActionC2S message, FriendlyByteBuf buffer) {
			writeText(buffer, message.action());
			writeText(buffer, message.namespace());
			writeText(buffer, message.categoryId());
		}

		private static CategoryActionC2S decode(FriendlyByteBuf buffer) {
			// Java evaluates arguments left to right, so the reads follow the written order:
			// action, namespace, categoryId.
			return new CategoryActionC2S(readText(buffer), readText(buffer), readText(buffer));
		}

		private static void handle(CategoryActionC2S message, Supplier<NetworkEvent.Context> supplier) {
			NetworkEvent.Context context = supplier.get();
			context.enqueueWork(() -> {
				ServerPlayer player = context.getSender();
				if (player == null || !player.m_20310_(2)) {
					return;
				}
				MinecraftServer server = player.m_20194_();
				try {
					// Import loads the category and opens it at once, with no save or reload.
					if (message.action().equals("import")) {
						EditorDocument target = EditorStore.load(message.namespace(), message.categoryId(), server);
						openEditor(player, target.toJson());
						player.m_5661_(Component.m_237113_("\u5df2\u5bfc\u5165\u5e76\u6253\u5f00\u5206\u7c7b " + target.getNamespace() + ":" + target.getCategoryId()), false);
					} else if (message.action().equals("create")) {
						// Create builds the document and then saves it with the two-argument save.
						// The editor opens only after that save finishes without error, so a
						// failed write never opens an unsaved document.
						EditorDocument target = EditorStore.create(message.namespace(), message.categoryId(), server);
						EditorStore.save(target, server).whenComplete((saved, actionError) -> {
							server.execute(() -> {
								if (actionError != null) {
									sendCategoryError(player, "\u65b0\u5206\u7c7b\u5199\u5165\u6570\u636e\u5305\u540e\u91cd\u8f7d\u5931\u8d25", actionError);
									return;
								}
								openEditor(player, target.toJson());
								player.m_5661_(Component.m_237113_("\u5df2\u521b\u5efa\u5e76\u6253\u5f00\u5206\u7c7b " + target.getNamespace() + ":" + target.getCategoryId()), false);
							});
						});
					} else if (message.action().equals("delete")) {
						// On success the client editor is told to close, since the category it may
						// be showing no longer exists on the server.
						EditorStore.deleteCategory(message.namespace(), message.categoryId(), server)
								.whenComplete((ignored, actionError) -> {
									server.execute(() -> {
										if (actionError != null) {
											sendCategoryError(player, "\u5220\u9664\u5206\u7c7b\u540e\u6570\u636e\u5305\u91cd\u8f7d\u5931\u8d25", actionError);
											return;
										}
										CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new EditorClosedS2C());
										player.m_5661_(Component.m_237113_("\u5df2\u4ece\u5f53\u524d\u4e16\u754c\u7684\u7f16\u8f91\u5668\u6570\u636e\u5305\u4e2d\u79fb\u9664\u5206\u7c7b " + message.namespace() + ":" + message.categoryId()), false);
									});
								});
					} else {
						// Throwing here sends an unknown action to the same catch and chat message
						// as any other failure.
						throw new IOException("\u672a\u77e5\u7684\u5206\u7c7b\u64cd\u4f5c");
					}
				} catch (IOException | RuntimeException exception) {
					player.m_5661_(Component.m_237113_("\u5206\u7c7b\u64cd\u4f5c\u5931\u8d25\uff1a" + exception.getMessage()), false);
				}
			});
			context.setPacketHandled(true);
		}
	}

	/**
	 * Shared by the create and delete callbacks: it unwraps one cause level, like the other
	 * handlers, and adds a prefix to the message.
	 */
	private static void sendCategoryError(ServerPlayer player, String prefix, Throwable error) {
		Throwable cause = error.getCause() == null ? error : error.getCause();
		player.m_5661_(Component.m_237113_(prefix + "\uff1a" + cause.getMessage()), false);
	}
}
