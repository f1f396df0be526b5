/*
 * Registers a command tree under midalix_skills_enhanced that creates or opens skill-category
 * documents and sends their JSON to a player's editor. The bare editor node and editor open both
 * go to openDefault. The category create and open branches take either an id in the default
 * namespace or a namespace followed by a category id. create persists through EditorStore.save and
 * reports only when that future completes, back on the server thread, while open and openDefault
 * load synchronously. Every caught failure goes through failure, which messages the source and
 * returns 0.
 */
package net.midalix.skillsenhanced.server;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.IOException;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.midalix.skillsenhanced.editor.EditorDocument;
import net.midalix.skillsenhanced.network.SkillsEditorNetwork;

public final class EditorCommands {
	/**
	 * Fills in the namespace when a category command gets a single argument, and is the namespace
	 * given to drafts.
	 */
	private static final String DEFAULT_NAMESPACE = "midalix_skills_enhanced";

	private EditorCommands() {
	}

	public static void register(RegisterCommandsEvent event) {
		CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();

		// With two arguments, the first one is the namespace and the second one the category id.
		var category = Commands.m_82127_("category")
				.then(Commands.m_82127_("create")
						.then(Commands.m_82129_("id", StringArgumentType.word()).executes(context -> create(context.getSource(), DEFAULT_NAMESPACE, StringArgumentType.getString(context, "id")))
								.then(Commands.m_82129_("category_id", StringArgumentType.word()).executes(context -> create(context.getSource(), StringArgumentType.getString(context, "id"), StringArgumentType.getString(context, "category_id")))))
				)
				.then(Commands.m_82127_("open")
						.then(Commands.m_82129_("id", StringArgumentType.word()).executes(context -> open(context.getSource(), DEFAULT_NAMESPACE, StringArgumentType.getString(context, "id")))
								.then(Commands.m_82129_("category_id", StringArgumentType.word()).executes(context -> open(context.getSource(), StringArgumentType.getString(context, "id"), StringArgumentType.getString(context, "category_id")))))
				);
		var editor = Commands.m_82127_("editor")
				.executes(context -> openDefault(context.getSource()))
				.then(Commands.m_82127_("open").executes(context -> openDefault(context.getSource())))
				.then(category);

		dispatcher.register(Commands.m_82127_("midalix_skills_enhanced")
				.requires(source -> source.m_6761_(2))
				.then(editor));
	}

	/**
	 * Returns 1 as soon as the save is started, so a save that fails later is reported only by the
	 * error message in the callback.
	 */
	private static int create(CommandSourceStack source, String namespace, String id) {
		try {
			var server = source.m_81377_();
			var document = EditorStore.create(namespace, id, server);
			// Captured before the asynchronous save and may be null; the null branch reports to
			// the source instead of opening an editor.
			var player = source.m_230896_();
			// The future may complete on another thread, so the callback is handed to
			// server.execute before it touches the source or the player.
			EditorStore.save(document, server).whenComplete((ignored, error) -> server.execute(() -> {
				if (error != null) {
					// Uses the wrapped cause when there is one, so the message shows the
					// underlying error rather than its wrapper.
					var cause = error.getCause() == null ? error : error.getCause();
					source.m_81352_(Component.m_237113_("编辑器创建后重载失败：" + cause.getMessage()));
					return;
				}
				if (player != null) {
					SkillsEditorNetwork.openEditor(player, document.toJson());
					player.m_5661_(Component.m_237113_("已创建并启用分类 " + namespace + ":" + id + "，正在打开编辑器。"), false);
				} else {
					source.m_288197_(() -> Component.m_237113_("已创建并启用分类 " + namespace + ":" + id + "。玩家可在游戏内打开它继续编辑。"), false);
				}
			}));
			return 1;
		} catch (IOException exception) {
			return failure(source, exception);
		}
	}

	private static int open(CommandSourceStack source, String namespace, String id) {
		try {
			var player = source.m_81375_();
			var document = EditorStore.load(namespace, id, player.m_20194_());
			SkillsEditorNetwork.openEditor(player, document.toJson());
			return 1;
		} catch (IOException exception) {
			return failure(source, exception);
		} catch (Exception exception) {
			// A source without a player gets the player-only message; any other error keeps its own.
			return failure(source, new IOException(
					exception instanceof CommandSyntaxException ? "此命令需要由玩家执行" : exception.toString(), exception));
		}
	}

	private static int openDefault(CommandSourceStack source) {
		try {
			var player = source.m_81375_();
			var server = player.m_20194_();
			var categories = EditorStore.listCategories(server);
			EditorDocument document;
			if (categories.isEmpty()) {
				// The hyphen-free UUID has 32 hex characters and only the first 12 are kept, so
				// the id is "draft_" plus 12 characters, 18 in all.
				var draftId = "draft_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
				document = EditorDocument.createDraft(DEFAULT_NAMESPACE, draftId);
				player.m_5661_(Component.m_237113_("没有找到现有分类，已打开临时草稿；请在编辑器中导入或新建分类。"), false);
			} else {
				// Takes the first entry from listCategories, which must have the form
				// namespace:id.
				var selected = categories.get(0);
				var separator = selected.indexOf(':');
				// "a:b" has its separator at 1 and passes; ":b" (0), "a:" (the last index) and a
				// string with no colon (-1) are rejected. Splitting uses the first colon, so
				// "a:b:c" yields namespace "a" and id "b:c".
				if (separator <= 0 || separator == selected.length() - 1) {
					throw new IOException("分类标识格式无效：" + selected);
				}
				var namespace = selected.substring(0, separator);
				var id = selected.substring(separator + 1);
				document = EditorStore.load(namespace, id, server);
				player.m_5661_(Component.m_237113_("已打开默认分类 " + selected + "；可在编辑器顶部切换分类。"), false);
			}
			SkillsEditorNetwork.openEditor(player, document.toJson());
			return 1;
		} catch (IOException exception) {
			return failure(source, exception);
		} catch (Exception exception) {
			return failure(source, new IOException(
					exception instanceof CommandSyntaxException ? "此命令需要由玩家执行" : exception.toString(), exception));
		}
	}

	/**
	 * Returning 0 makes the command count as unsuccessful, and the message carries the exception
	 * text after a fixed prefix.
	 */
	private static int failure(CommandSourceStack source, IOException exception) {
		source.m_81352_(Component.m_237113_("编辑器：" + exception.getMessage()));
		return 0;
	}
}
