/*
 * Drives the ApricityUI editor through AuiHost, mixing selector clicks on page elements with
 * coordinate clicks, drags, scrolls and keys on the canvas. The tests expect the editor open on
 * demo:forest, whose library holds skill_1 and skill_2, and read results back from element text,
 * the screen in use and the data pack files returned by aui.pack. A new AuiHost over a fresh
 * @TempDir is made per test, so a file saved in one test is not seen by another.
 */
package net.midalix.skillsenhanced.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.sighs.apricityui.init.Document;
import com.sighs.apricityui.screen.ApricityScreen;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.midalix.skillsenhanced.TestHost;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The ApricityUI editor: its page, toolbar, footer, menus and the canvas input it forwards. */
class AuiEditorTest {
	@TempDir
	Path game;
	/**
	 * Set by open; page() and text() read from it, so they work only after open has run.
	 */
	AuiHost aui;

	String open(String... lines) throws ReflectiveOperationException {
		aui = new AuiHost(game);
		return aui.run(lines);
	}

	Document page() {
		return aui.page();
	}

	String text(String id) {
		return aui.text(id);
	}

	@Test
	void opensOverItsCanvasWithTitleLibraryAndFooterFilledIn() throws Exception {
		// The click at (610,291) selects the placed skill_1, as the status line shows.
		open("click 610 291");
		assertInstanceOf(AuiSkillsEditorScreen.class, aui.screen());
		assertEquals("forest  [demo:forest]", text("editor-title"));
		// Rows come back in library order, read from their data-definition attributes.
		assertEquals(List.of("skill_1", "skill_2"), page().querySelectorAll(".palette-row").stream().map(row -> row.getAttribute("data-definition")).toList());
		assertEquals("2", text("library-count"));
		assertFalse(page().getElementById("library-empty").isVisible);
		assertEquals("Placed skill skill_1 (shared definition skill_1)", text("status"));
		assertEquals("100%", text("zoom-label"));
		assertEquals("X 48, Y 20", text("cursor-position"));
		assertEquals("Preview: Available", text("preview-state"));
	}

	@Test
	void withoutItsPageTheBuiltInEditorOpens() throws Exception {
		// Moves the page file in the test resources aside so the editor has no page, and the
		// finally block moves it back so later tests in the same JVM find it.
		Path page = Path.of(ApricityScreen.class.getResource("/assets/apricityui/apricity/screens/skills_editor.html").toURI());
		Path aside = page.resolveSibling("skills_editor.html.aside");
		Files.move(page, aside);
		try {
			// Loads apricityui as a mod, yet the editor that opens is the built-in
			// SkillsEditorScreen.
			String out = new TestHost(game, "apricityui").run("/midalix_skills_enhanced editor");
			assertTrue(out.endsWith("[screen] SkillsEditorScreen\n"), out);
		} finally {
			Files.move(aside, page);
		}
	}

	@Test
	void toolbarSavesReloadsHelpsAndCloses() throws Exception {
		// The first Save runs before the skill is added, then Save & Reload writes it, giving the
		// two chat lines in that order.
		String out = open("click #save-editor", "click #add-skill", "click #save-reload-editor", "click #reload-resources-editor", "click #help-editor");
		assertTrue(out.contains("[chat] 技能分类已保存（资源包未重载）：demo:forest\n[chat] 技能分类已保存并重载：demo:forest"), out);
		assertTrue(out.contains("[chat] 资源包已重载（编辑器内容未保存）"), out);
		assertTrue(out.endsWith("[screen] AuiEditorHelpScreen\n"), out);
		// Three definitions: the two the editor opened with plus the one Add Skill created.
		assertEquals(3, aui.pack("definitions.json").size());
		assertEquals(0, aui.pack("skills.json").getAsJsonObject("skill_1").get("x").getAsInt());
		// The help screen's primary action returns to the editor, then close-editor closes it.
		assertEquals("[screen] AuiSkillsEditorScreen\n[screen] closed\n", aui.run("click #form-primary-action", "click #close-editor"));
	}

	@Test
	void categoryMenuListsTheServersCategoriesAndImportsTheChosenOne() throws Exception {
		// Creating demo:lake opens it, so the menu marks lake with a check mark.
		open("/midalix_skills_enhanced editor category create demo lake", "click #category-picker-toggle");
		assertEquals(List.of("demo:forest", "✓  demo:lake"), page().querySelectorAll(".category-option").stream().map(option -> option.getTextContent()).toList());
		assertTrue(page().getElementById("category-menu").isVisible);
		// Picking an option only closes the menu and changes the picker label; Import Category
		// then opens it.
		aui.run("click [data-category=demo:forest]");
		assertFalse(page().getElementById("category-menu").isVisible);
		assertEquals("demo:forest ▾", text("category-picker-toggle"));
		String out = aui.run("click #import-category");
		assertTrue(out.contains("[chat] 已导入并打开分类 demo:forest\n[screen] AuiSkillsEditorScreen"), out);
		assertEquals("forest  [demo:forest]", text("editor-title"));
	}

	@Test
	void guideMenuTogglesGuidesSetsSpacingAndClosesOnAnOutsideClick() throws Exception {
		open("click #guide-picker-toggle", "click #guide-toggle-vertical");
		assertTrue(page().getElementById("guide-menu").isVisible);
		assertEquals("✓ Vertical Guides", text("guide-toggle-vertical"));
		assertEquals("toolbar-button active", page().getElementById("guide-picker-toggle").getAttribute("class"));
		// Spacing preset 16 plus two steps of 4 gives 24 px.
		aui.run("click [data-spacing=16]", "click [data-delta=4]", "click [data-delta=4]");
		assertEquals("24 px", text("guide-spacing-value"));
		aui.run("click [data-spacing=64]");
		assertEquals("guide-preset active", page().querySelectorAll("[data-spacing=64]").get(0).getAttribute("class"));
		// Turning horizontal on and vertical off leaves horizontal guides only, as the status
		// says.
		aui.run("click #guide-toggle-horizontal", "click #guide-toggle-vertical", "click #guide-reset-offset");
		assertTrue(text("status").startsWith("Guides: horizontal only"), text("status"));
		// A canvas click outside the menu closes it.
		aui.run("click 610 290");
		assertFalse(page().getElementById("guide-menu").isVisible);
	}

	@Test
	void footerTogglesConnectionTypeDirectionPreviewAndMode() throws Exception {
		open("click #connection-type", "click #connection-direction", "click #preview-state", "click #connection-mode");
		assertEquals(List.of("Exclusive", "One-way", "Preview: Affordable"), List.of(text("connection-type"), text("connection-direction"), text("preview-state")));
		assertTrue(page().getElementById("connection-mode").getAttribute("style").contains("background:var(--bedrock-green)"));
	}

	@Test
	void canvasPlacesSelectsMovesAndConnectsSkills() throws Exception {
		// Dragging from the library onto (658,271) places a second node; clicking the node at
		// (562,271) selects it alone.
		open("drag 50 123 658 271", "click 562 271");
		assertEquals(1, page().querySelectorAll(".canvas-node-outline.selected").size());
		// Moves that node 64 px down, connects the two nodes in connection mode, then saves with
		// ctrl.
		aui.run("drag 562 271 562 335", "click #connection-mode", "click 562 335", "click 658 271", "key 83 ctrl");
		JsonObject skills = aui.pack("skills.json");
		assertEquals("skill_2", skills.getAsJsonObject("skill_2").get("definition").getAsString());
		// 658 - 562 = 96 at 100% zoom, so skill_2 is saved at x 96 next to skill_1 at x 0.
		assertEquals(96, skills.getAsJsonObject("skill_2").get("x").getAsInt());
		assertEquals(64, skills.getAsJsonObject("skill_1").get("y").getAsInt());
		assertEquals("[[\"skill_1\",\"skill_2\"]]", aui.pack("connections.json").getAsJsonObject("normal").get("bidirectional").toString());

		// Leaves connection mode, then a box drag from (460,190) to (760,390) with shift selects
		// both nodes.
		aui.run("click #connection-mode", "key 340 shift", "drag 460 190 760 390", "key 0");
		assertEquals(2, page().querySelectorAll(".canvas-node-outline.selected").size());
	}

	@Test
	void wheelZoomsAndARightClickOpensTheNodeMenu() throws Exception {
		// One scroll step raises the zoom from 100% to 115%.
		open("scroll 562 271 1");
		assertEquals("115%", text("zoom-label"));
		// The node menu stays inside the page, so the right click prints nothing.
		assertEquals("", aui.run("click 562 271 right"));
		assertEquals("[screen] AuiSkillPropertiesScreen\n", aui.run("click 570 280"));
		// After the second right click, the key press dismisses the menu, so the click at
		// (570,280) opens no properties screen.
		aui.run("click #form-back-action", "click 562 271 right", "key 256", "click 570 280");
		assertInstanceOf(AuiSkillsEditorScreen.class, aui.screen());
	}

	@Test
	void keysCopyPasteSaveUndoRedoAndToggleDiagnostics() throws Exception {
		// Copies the selected node and pastes at (658,335), adding one library row.
		open("click 562 271", "key 67 ctrl", "click 658 335", "key 86 ctrl");
		assertEquals(2, page().querySelectorAll(".palette-row").size());
		assertEquals("Pasted 1 skill instances and 0 internal connections", text("status"));
		aui.run("key 90 ctrl");
		assertEquals("Undone", text("status"));
		aui.run("key 83 ctrl");
		// Undo removed the pasted node, so one instance is saved; redo brings it back and the next
		// save holds two.
		assertEquals(1, aui.pack("skills.json").size());
		aui.run("key 89 ctrl", "key 83 ctrl");
		assertEquals(2, aui.pack("skills.json").size());

		// Two presses of this key make the editor write its render diagnostics summary to the log
		// file.
		String out = aui.run("key 297", "key 297");
		assertTrue(out.contains("[chat] 渲染诊断汇总已保存到 logs/midalix-skills-enhanced-render-debug.log"), out);
		assertTrue(Files.readString(game.resolve("logs/midalix-skills-enhanced-render-debug.log")).contains("stage.aui_sync="));
	}
}
