/*
 * Opens, feeds and closes the skill editor on the client. openEditor parses the JSON document and
 * shows the ApricityUI screen, which is built by reflection when that mod is loaded, and falls
 * back to the built-in SkillsEditorScreen; it then requests the category list. The reply comes
 * back through setCategories, which passes the names to whichever editor screen is current. Both
 * screens share CATEGORY_ACTIONS, which forwards to SkillsEditorNetwork, and the built-in screen
 * also gets reloadResources, which allows one client resource reload at a time through a shared
 * flag.
 */
package net.midalix.skillsenhanced.client;

import com.google.gson.JsonParser;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.fml.ModList;
import net.midalix.skillsenhanced.ForgeClientConfig;
import net.midalix.skillsenhanced.editor.EditorDocument;
import net.midalix.skillsenhanced.network.SkillsEditorNetwork;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ForgeClientHooks {
	private static final Logger LOGGER = LoggerFactory.getLogger("PufferfishSkillsEnhanced");
	/**
	 * Used both to load that screen class and to recognise its instances by name, so this class
	 * never refers to the type directly.
	 */
	private static final String AUI_SCREEN = "net.midalix.skillsenhanced.client.AuiSkillsEditorScreen";
	private static boolean clientResourceReloadInProgress;
	private static final CategoryActions CATEGORY_ACTIONS = new CategoryActions() {
		@Override
		public void requestCategories() {
			SkillsEditorNetwork.requestCategories();
		}

		@Override
		public void importCategory(String namespace, String id) {
			SkillsEditorNetwork.importCategory(namespace, id);
		}

		@Override
		public void createCategory(String namespace, String id) {
			SkillsEditorNetwork.createCategory(namespace, id);
		}

		@Override
		public void deleteCategory(String namespace, String id) {
			SkillsEditorNetwork.deleteCategory(namespace, id);
		}
	};

	private ForgeClientHooks() {
	}

	public static void openEditor(String json) {
		try {
			var document = EditorDocument.fromJson(json);
			var client = Minecraft.m_91087_();
			BooleanSupplier confirmInstanceDeletion = ForgeClientConfig.CONFIRM_INSTANCE_DELETION::get;
			// createAuiScreen returns null on any loading failure, so the built-in screen below is
			// also the fallback.
			Screen screen = ModList.get().isLoaded("apricityui")
					? createAuiScreen(document, confirmInstanceDeletion)
					: null;
			if (screen == null) screen = new SkillsEditorScreen(
					document,
					SkillsEditorNetwork::save,
					SkillsEditorNetwork::saveWithoutReload,
					ForgeClientHooks::reloadResources,
					false,
					CATEGORY_ACTIONS,
					confirmInstanceDeletion);
			client.m_91152_(screen);
			SkillsEditorNetwork.requestCategories();
		} catch (RuntimeException exception) {
			// Any RuntimeException from parsing or building the screen is shown as text through
			// f_91074_ when that field is non-null.
			var client = Minecraft.m_91087_();
			if (client.f_91074_ != null) {
				client.f_91074_.m_5661_(EditorLanguage.text("无法打开技能编辑器：" + exception.getMessage()), false);
			}
		}
	}

	public static void reloadResources() {
		var client = Minecraft.m_91087_();
		if (clientResourceReloadInProgress) {
			if (client.f_91074_ != null) {
				client.f_91074_.m_5661_(EditorLanguage.text("客户端资源包正在重载"), false);
			}

			return;
		}

		// Set before the server request, so the flag stays raised even if that request fails,
		// until the client reload completes.
		clientResourceReloadInProgress = true;

		try {
			SkillsEditorNetwork.reloadResources();
		} catch (RuntimeException exception) {
			LOGGER.error("Could not request server data-pack reload", exception);
			if (client.f_91074_ != null) {
				client.f_91074_.m_5661_(EditorLanguage.text("服务端数据包重载请求失败：" + exception.getMessage()), false);
			}
		}

		try {
			// The completion callback is moved onto the client thread with client.execute before
			// it clears the flag and reports the outcome.
			client.m_91391_().whenComplete((ignored, error) -> {
				if (error != null) {
					LOGGER.error("Could not reload client resource packs", error);
				}

				client.execute(() -> {
					clientResourceReloadInProgress = false;
					if (client.f_91074_ == null) {
						return;
					}

					var message = error == null
							? "客户端资源包已重载"
							: "客户端资源包重载失败：" + error.getMessage();
					client.f_91074_.m_5661_(EditorLanguage.text(message), false);
				});
			});
		} catch (RuntimeException exception) {
			// No completion callback will run if starting the reload throws, so the flag is
			// cleared here.
			clientResourceReloadInProgress = false;
			LOGGER.error("Could not start client resource-pack reload", exception);
			if (client.f_91074_ != null) {
				client.f_91074_.m_5661_(EditorLanguage.text("客户端资源包重载失败：" + exception.getMessage()), false);
			}
		}
	}

	/**
	 * Only string elements are kept, so ["a:b", 3] yields ["a:b"]; input that is not a JSON array
	 * throws inside the try and is only logged.
	 */
	public static void setCategories(String json) {
		try {
			var array = JsonParser.parseString(json).getAsJsonArray();
			var categories = new ArrayList<String>();
			for (var item : array) {
				if (item.isJsonPrimitive() && item.getAsJsonPrimitive().isString()) {
					categories.add(item.getAsString());
				}
			}

			Minecraft.m_91087_().execute(() -> {
				var screen = Minecraft.m_91087_().f_91080_;
				if (screen instanceof SkillsEditorScreen editor) {
					editor.setAvailableCategories(categories);
				} else if (screen != null && screen.getClass().getName().equals(AUI_SCREEN)) {
					try {
						var method = screen.getClass().getMethod("setAvailableCategories", List.class);
						method.invoke(screen, categories);
					} catch (ReflectiveOperationException reflectionError) {
						LOGGER.warn("Could not update the AUI category selector", reflectionError);
					}
				}
			});
		} catch (RuntimeException exception) {
			LOGGER.warn("Could not parse the available skill category list", exception);
		}
	}

	/**
	 * Runs on the client thread and clears the screen only when it is the built-in editor, any
	 * class in the client package whose name starts with Aui, or one of the two named editor
	 * dialogs.
	 */
	public static void closeEditor() {
		Minecraft.m_91087_().execute(() -> {
			var client = Minecraft.m_91087_();
			if (client.f_91080_ instanceof SkillsEditorScreen
					|| client.f_91080_ != null && (client.f_91080_.getClass().getName().startsWith("net.midalix.skillsenhanced.client.Aui")
					|| client.f_91080_.getClass().getName().equals("net.midalix.skillsenhanced.client.CategoryPropertiesScreen")
					|| client.f_91080_.getClass().getName().equals("net.midalix.skillsenhanced.client.EditorUnsavedChangesScreen"))) {
				client.m_91152_(null);
			}
		});
	}

	private static Screen createAuiScreen(EditorDocument document, BooleanSupplier confirmInstanceDeletion) {
		try {
			var screenClass = Class.forName(AUI_SCREEN, true, ForgeClientHooks.class.getClassLoader());
			var constructor = screenClass.getConstructor(EditorDocument.class, Consumer.class,
					CategoryActions.class, BooleanSupplier.class);
			return (Screen) constructor.newInstance(document, (Consumer<EditorDocument>) SkillsEditorNetwork::save,
					CATEGORY_ACTIONS, confirmInstanceDeletion);
		} catch (ReflectiveOperationException | LinkageError exception) {
			// For an InvocationTargetException the constructor's own exception is logged instead
			// of its wrapper.
			var cause = exception instanceof InvocationTargetException invocation && invocation.getCause() != null
					? invocation.getCause()
					: exception;
			LOGGER.warn("ApricityUI editor screen could not be loaded; using the built-in screen instead", cause);
			return null;
		}
	}
}
