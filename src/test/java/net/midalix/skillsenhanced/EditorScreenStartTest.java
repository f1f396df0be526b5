/*
 * Drives the built-in editor screen by clicking points inside the toolbar buttons listed above,
 * and checks the data pack files, chat replies and whether the resource managers were rebuilt.
 * Reload is detected by identity: the object server.m_177941_() returns is kept and compared after
 * a click. Other tests cover a category taken over from another data pack, the picker and create
 * screens, deletion from Category Settings, and the client switches read from
 * midalix_skills_enhanced-client.toml.
 */
package net.midalix.skillsenhanced;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import net.midalix.skillsenhanced.client.SkillHitBoxSettings;
import net.midalix.skillsenhanced.client.SkillsEditorScreen;
import net.midalix.skillsenhanced.editor.EditorDocument;
import net.midalix.skillsenhanced.server.EditorStore;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.resources.ResourceLocation;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The built-in editor screen (apricityui not loaded), driven by clicks at the 960x540 layout the
 * `screen` listing shows: Add Skill (8,7), Category Settings (80,7), New Category (156,7), the
 * category picker (232,7), Import Category (380,7), Reload Resources (734,7), Save (800,7),
 * Save & Reload (844,7).
 */
class EditorScreenStartTest {
	static final String CMD = "/midalix_skills_enhanced editor category ";
	@TempDir
	Path game;

	/**
	 * Files of the midalix_skills_enhanced namespace inside the editor's own world pack.
	 */
	Path skills(String path) {
		return game.resolve("saves/world/datapacks/midalix_skills_enhanced/data/midalix_skills_enhanced/midalix_skills/" + path);
	}

	/**
	 * assertInstanceOf fails the test with a clear message instead of throwing a
	 * ClassCastException when another screen is open.
	 */
	static EditorDocument opened(TestHost host) {
		return assertInstanceOf(SkillsEditorScreen.class, host.host.client.f_91080_).getEditorDocument();
	}

	/** A reload rebuilds the server's (and the client's) resource manager. */
	@Test
	void saveSaveAndReloadAndReloadResourcesEachReportInChat() throws Exception {
		TestHost host = new TestHost(game);
		// Creating opens the editor on the new category; x 40 falls inside Add Skill at (8,7),
		// adding skill_1.
		host.run(CMD + "create forest", "click 40 17");
		var data = host.host.server.m_177941_();
		// x 875 falls inside Save & Reload at (844,7).
		String out = host.run("click 875 17");
		assertTrue(Files.readString(skills("categories/forest/definitions.json")).contains("skill_1"));
		// data is read for the first argument before the assignment replaces it, so the next check
		// compares against the rebuilt manager.
		assertNotSame(data, data = host.host.server.m_177941_());
		assertTrue(out.contains("[chat] 技能分类已保存并重载：midalix_skills_enhanced:forest"), out);

		// x 820 is inside Save at (800,7); the manager object staying the same shows Save does not
		// reload.
		out = host.run("click 40 17", "click 820 17");
		assertTrue(Files.readString(skills("categories/forest/definitions.json")).contains("skill_2"));
		assertSame(data, host.host.server.m_177941_());
		assertTrue(out.contains("[chat] 技能分类已保存（资源包未重载）：midalix_skills_enhanced:forest"), out);

		// An empty file is enough for the client's resource manager to list it after Reload
		// Resources, clicked at x 765 inside (734,7).
		Path texture = game.resolve("resourcepacks/extra/assets/demo/textures/mark.png");
		Files.createDirectories(texture.getParent());
		Files.write(texture, new byte[0]);
		out = host.run("click 765 17");
		assertNotSame(data, host.host.server.m_177941_());
		assertTrue(host.host.client.m_91098_().m_213713_(ResourceLocation.m_214293_("demo", "textures/mark.png")).isPresent());
		// Both lines must appear in this order, one after the other.
		assertTrue(out.contains("[chat] 资源包已重载（编辑器内容未保存）\n[chat] Client resource packs reloaded\n"), out);
	}

	/** The editor's pack is selected last, so the game serves the edit over another pack's copy. */
	@Test
	void saveAndReloadOverridesACategoryFromAnotherDataPack() throws Exception {
		// Builds a second world data pack, lorepack, that declares lore:tides with empty
		// definitions, skills and connections.
		Path lore = game.resolve("saves/world/datapacks/lorepack");
		Path tides = lore.resolve("data/lore/midalix_skills/categories/tides");
		Files.createDirectories(tides);
		Files.writeString(lore.resolve("pack.mcmeta"), "{\"pack\":{\"pack_format\":15,\"description\":\"lore\"}}");
		Files.writeString(lore.resolve("data/lore/midalix_skills/config.json"), "{\"categories\":[\"tides\"]}");
		Files.writeString(tides.resolve("category.json"), "{\"title\":\"Tides\",\"icon\":{\"type\":\"item\",\"data\":{\"item\":\"minecraft:book\"}},"
				+ "\"background\":\"minecraft:textures/gui/advancements/backgrounds/stone.png\"}");
		for (String file : new String[] {"definitions.json", "skills.json", "connections.json"}) Files.writeString(tides.resolve(file), "{}");
		TestHost host = new TestHost(game);

		// Opens lore:tides, adds skill_1 and clicks Save & Reload.
		String out = host.run(CMD + "open lore tides", "click 40 17", "click 875 17");
		assertTrue(out.contains("[chat] 技能分类已保存并重载：lore:tides"), out);
		// Reading the resource the server serves shows the editor pack's definitions, with
		// skill_1, replacing lorepack's empty object.
		try (var reader = host.host.server.m_177941_().m_213713_(ResourceLocation.m_214293_("lore", "midalix_skills/categories/tides/definitions.json")).orElseThrow().m_215508_()) {
			assertTrue(JsonParser.parseReader(reader).getAsJsonObject().has("skill_1"));
		}
	}

	@Test
	void thePickerListsTheServersCategoriesImportOpensOneAndNewCategoryCreatesOne() throws Exception {
		TestHost host = new TestHost(game);
		EditorStore.save(EditorDocument.create("demo", "alpha", "Alpha"), host.host.server).join();
		EditorStore.save(EditorDocument.create("demo", "beta", "Beta"), host.host.server).join();
		host.run("/midalix_skills_enhanced editor category open demo alpha");

		// x 300 lies in the category picker at (232,7); the listing puts demo:alpha at y 190 and
		// demo:beta 24 lower at 214.
		String listing = host.run("click 300 17", "screen");
		assertTrue(listing.contains("[screen] CategoryPickerScreen") && listing.contains(" demo:alpha (312,190 ") && listing.contains(" demo:beta (312,214 "), listing);
		// The first click chooses demo:beta, as the import that follows shows; x 385 is inside
		// Import Category at (380,7).
		String out = host.run("click 460 225", "click 385 17");
		assertTrue(out.contains("[chat] 已导入并打开分类 demo:beta"), out);
		assertEquals("beta", opened(host).getCategoryId());

		// x 190 is inside New Category at (156,7); the new category is made in demo, the namespace
		// of the open category.
		out = host.run("click 190 17", "click 460 280", "type gamma", "click 360 318");
		assertTrue(out.contains("[screen] CategoryCreateScreen") && out.contains("[chat] 已创建并打开分类 demo:gamma"), out);
		assertEquals("gamma", opened(host).getCategoryId());
		assertTrue(Files.isRegularFile(game.resolve("saves/world/datapacks/midalix_skills_enhanced/data/demo/midalix_skills/categories/gamma/category.json")));
	}

	@Test
	void deletingTheCategoryFromCategorySettingsClosesTheEditor() throws Exception {
		TestHost host = new TestHost(game);
		host.run(CMD + "create forest", CMD + "create cave");
		// x 100 is inside Category Settings at (80,7); the same point is clicked twice before the
		// click that ends on the unsaved-changes screen and closes the editor.
		String out = host.run("click 100 17", "click 360 408", "click 360 408", "click 490 302");
		assertTrue(out.contains("[screen] EditorUnsavedChangesScreen") && out.contains("[screen] closed"), out);
		assertTrue(out.contains("[chat] 已从当前世界的编辑器数据包中移除分类 midalix_skills_enhanced:cave"), out);
		assertNull(host.host.client.f_91080_);
		// Only the deleted category leaves config.json; forest stays listed.
		assertEquals(JsonParser.parseString("[\"forest\"]"), JsonParser.parseString(Files.readString(skills("config.json"))).getAsJsonObject().get("categories"));
	}

	@Test
	void theFourClientSwitchesComeFromTheFileAndAreReadWhenUsed() throws Exception {
		Path config = game.resolve("config/midalix_skills_enhanced-client.toml");
		Files.createDirectories(config.getParent());
		// Written before the host starts, so the switches are read from the file at startup.
		Files.writeString(config, "confirm_instance_deletion = true\npixel_accurate_hitboxes_editor = true\n"
				+ "pixel_accurate_hitboxes_skill_screen = true\nshow_hit_boxes = true\n");
		TestHost host = new TestHost(game);
		assertTrue(SkillHitBoxSettings.editorEnabled() && SkillHitBoxSettings.skillScreenEnabled() && SkillHitBoxSettings.editorOverlayEnabled());

		// Drags from the point at (24,85) onto the canvas to place one instance, then clicks it to
		// select it.
		host.run(CMD + "create forest", "click 40 17", "drag 24 85 460 240", "click 460 240");
		assertEquals(1, opened(host).getSkillIds().size());
		// With confirmation on, the key press asks through a ConfirmScreen instead of deleting.
		host.run("key 261");
		assertInstanceOf(ConfirmScreen.class, host.host.client.f_91080_);
		// The count stays 1, so this click on the ConfirmScreen does not delete.
		host.run("click 530 300");
		assertEquals(1, opened(host).getSkillIds().size());

		// Changed while the game runs; the next key press and the SkillHitBoxSettings checks
		// already follow the new values.
		ForgeClientConfig.CONFIRM_INSTANCE_DELETION.set(false);
		ForgeClientConfig.PIXEL_ACCURATE_HITBOXES_EDITOR.set(false);
		ForgeClientConfig.PIXEL_ACCURATE_HITBOXES_SKILL_SCREEN.set(false);
		ForgeClientConfig.SHOW_HIT_BOXES.set(false);
		host.run("key 261");
		assertEquals(0, opened(host).getSkillIds().size());
		assertFalse(SkillHitBoxSettings.editorEnabled() || SkillHitBoxSettings.skillScreenEnabled() || SkillHitBoxSettings.editorOverlayEnabled());
	}
}
