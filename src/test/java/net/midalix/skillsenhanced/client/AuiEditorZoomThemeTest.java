/*
 * Checks that the editor's UI zoom and theme are written to
 * config/midalix_skills_enhanced-editor.json, and that choosing a theme replaces the editor screen
 * without losing the open document. The two sleeps give the theme change time to swap the screen
 * before the checks.
 */
package net.midalix.skillsenhanced.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** UI zoom and theme outlive the screen (EditorTheme statics), so they get a JVM of their own. */
class AuiEditorZoomThemeTest {
	@TempDir
	Path game;

	@Test
	void uiZoomIsKeptInTheSettingsFileAndAThemeFadesIn() throws Exception {
		// Zoom in twice and out once leaves 110%, stored as uiScale 1.1.
		AuiHost editor = new AuiHost(game, "click #ui-zoom-in", "click #ui-zoom-in", "click #ui-zoom-out");
		Path settings = game.resolve("config/midalix_skills_enhanced-editor.json");
		assertEquals(1.1, JsonParser.parseString(Files.readString(settings)).getAsJsonObject().get("uiScale").getAsDouble());
		// The page viewport is the 960-pixel window divided by the scale, 960 / 1.1 ≈ 872.7.
		assertEquals(960 / 1.1, editor.page().getViewportSize().width(), 0.001);
		assertEquals("Zoom In Editor UI (110%)", editor.page().getElementById("ui-zoom-in").getAttribute("title"));

		Object before = editor.screen();
		// Add Skill right after the theme click still reaches the current page and raises the
		// count to 2.
		editor.run("click #theme-blue", "click #add-skill");
		assertEquals("2", editor.text("library-count"));
		Thread.sleep(200);
		assertTrue(editor.run("screen").startsWith("AuiSkillsEditorScreen"));
		assertNotSame(before, editor.screen());
		Thread.sleep(200);
		// The third skill, added after the screen was replaced, gives 3, so the document carried
		// over to the new screen.
		editor.run("", "click #add-skill");
		assertEquals("3", editor.text("library-count"));
		assertEquals("theme-swatch selected", editor.page().getElementById("theme-blue").getAttribute("class"));
		assertTrue(Files.readString(settings).contains("\"theme\":\"blue\""));
	}
}
