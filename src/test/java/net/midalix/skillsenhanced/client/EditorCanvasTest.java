/*
 * Drives the built-in skill tree editor through TestHost text commands (clicks, drags, key
 * presses, scrolls) and checks the resulting EditorDocument, selection, labels and saved
 * connections.json. Every test builds its own TestHost over the JUnit temporary game directory and
 * runs OPEN first, so the layout in the class comment holds and nothing carries over between
 * tests. Expected world positions come from subtracting the origin (562, 271) from screen points,
 * and drops and pastes made without Shift land on multiples of 16.
 */
package net.midalix.skillsenhanced.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.sighs.apricityui.event.MouseEvent;
import com.sighs.apricityui.init.Document;
import net.midalix.skillsenhanced.TestHost;
import net.midalix.skillsenhanced.editor.EditorDocument;
import net.midalix.skillsenhanced.editor.EditorDocument.Connection;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

/**
 * The built-in canvas at 960x540: the palette rows start at y 70 (38 px apart), the canvas spans x 164..960,
 * y 34..508, so world (0, 0) sits at screen (562, 271) until the view is panned or zoomed.
 */
class EditorCanvasTest {
	/**
	 * Creates the category demo and opens its editor, which puts the canvas in the state the class
	 * comment describes.
	 */
	static final String OPEN = "/midalix_skills_enhanced editor category create demo";
	@TempDir
	Path game;

	/**
	 * Reads the host client's current screen f_91080_; the cast fails if a form or dialog is on
	 * top instead of the built-in editor.
	 */
	static SkillsEditorScreen editor(TestHost host) {
		return (SkillsEditorScreen) host.host.client.f_91080_;
	}

	static void assertAt(EditorDocument document, String skill, int x, int y) {
		assertEquals(x + "," + y, document.getSkillX(skill) + "," + document.getSkillY(skill), skill);
	}

	@Test
	void addPlaceSelectMoveAndNudgeSkills() throws ReflectiveOperationException {
		TestHost host = new TestHost(game);
		host.run(OPEN, "click 20 15"); // Add Skill
		SkillsEditorScreen editor = editor(host);
		EditorDocument document = editor.getEditorDocument();
		assertEquals(List.of("skill_1"), document.getDefinitionIds());

		// (630, 280) is world (68, 9), which snaps to (64, 16) as instance skill_1; the second
		// drop on the origin is the second instance of the same definition and is named skill_1_2.
		host.run("drag 60 85 630 280", "drag 60 85 562 271"); // palette row 1 onto world (68, 9), then (0, 0)
		assertAt(document, "skill_1", 64, 16);
		assertAt(document, "skill_1_2", 0, 0);
		// Shift keeps the raw 5 by 9 px drag, so skill_1_2 ends at (5, 9) instead of on the 16
		// grid.
		host.run("key 340 shift", "drag 562 271 567 280", "key 340"); // Shift: no snapping
		assertAt(document, "skill_1_2", 5, 9);

		host.run("click 626 287", "key 340 shift", "click 567 280", "key 340");
		assertEquals(List.of("skill_1", "skill_1_2"), editor.getSelectedSkillIdsSnapshot());
		// Dragging one selected node moves every selected node by the same (32, 32), so skill_1_2
		// keeps its off-grid place and ends at (37, 41).
		host.run("drag 626 287 658 319");
		assertAt(document, "skill_1", 96, 48);
		assertAt(document, "skill_1_2", 37, 41);
		host.run("key 263", "key 265"); // left, up
		assertAt(document, "skill_1", 95, 47);
		assertAt(document, "skill_1_2", 36, 40);

		// (410, 390) is empty canvas and clears the selection; a Shift drag begun on empty canvas
		// selects by box, here world (78, 34) to (118, 69), which holds skill_1 at (95, 47) but
		// not skill_1_2 at (36, 40).
		host.run("click 410 390", "key 340 shift", "drag 640 305 680 340", "key 340"); // clear, then a box round skill_1
		assertEquals(List.of("skill_1"), editor.getSelectedSkillIdsSnapshot());
		host.run("key 261");
		assertEquals(List.of("skill_1_2"), document.getSkillIdsSnapshot());

		// The drop at world (52, 54) snaps to (48, 48) and takes the freed id skill_1; the click
		// at world (42, 45) falls inside both skill_1 and skill_1_2 at (36, 40).
		host.run("drag 60 85 614 325", "click 604 316"); // a click where the two squares overlap
		assertAt(document, "skill_1", 48, 48);
		assertEquals(List.of("skill_1_2"), editor.getSelectedSkillIdsSnapshot()); // the one drawn on top
	}

	@Test
	void draggingEmptyCanvasPansAndTheWheelZoomsAroundThePointer() throws ReflectiveOperationException {
		TestHost host = new TestHost(game);
		// The 20 by 10 px pan moves the origin to (582, 281), so the pointer left at (480, 220)
		// reads world (480 - 582, 220 - 281) = (-102, -61).
		host.run(OPEN, "drag 460 210 480 220");
		SkillsEditorScreen editor = editor(host);
		assertEquals("X -102, Y -61", editor.getCursorPositionLabel());
		host.run("scroll 480 220 1");
		// After one notch up to 115% the pointer still reads (-102, -61): the zoom pivots on the
		// pointer, not on the canvas centre.
		assertEquals("115%", editor.getZoomLabel());
		assertEquals("X -102, Y -61", editor.getCursorPositionLabel());
		host.run("scroll 480 220 -20");
		// Twenty notches down stop at 35%, the lower bound of the zoom.
		assertEquals("35%", editor.getZoomLabel());
	}

	@Test
	void guidesShowChangeSpacingMoveWithAltAndReset() throws ReflectiveOperationException {
		TestHost host = new TestHost(game, "apricityui");
		host.run(OPEN, "click #guide-picker-toggle", "click #guide-toggle-vertical");
		// The ApricityUI page wraps the canvas: historyCanvas() gives the SkillsEditorScreen
		// holding the guide state, and getLinkedDocument() the HTML document the test queries and
		// dispatches events on.
		AuiSkillsEditorScreen page = (AuiSkillsEditorScreen) host.host.client.f_91080_;
		SkillsEditorScreen canvas = page.historyCanvas();
		Document html = page.getLinkedDocument();
		assertTrue(canvas.isGuideVerticalVisible());
		html.dispatch("mousedown", html.querySelectorAll(".guide-preset[data-spacing=16]").get(0), new MouseEvent());
		assertEquals("16 px", html.getElementById("guide-spacing-value").getTextContent());

		host.host.client.key(GLFW.GLFW_KEY_LEFT_ALT, GLFW.GLFW_MOD_ALT);
		host.run("drag 400 200 420 210");
		// The '.' in the pattern matches any one character between the X and Y parts; with Alt
		// held, the drag moved the guide by 20 in X and left Y at 0.
		assertTrue(canvas.getStatus().matches("Guide position: X 20.Y 0"), canvas.getStatus());
		host.run("click #guide-reset-offset", "drag 400 200 400 200");
		assertTrue(canvas.getStatus().matches("Guide position: X 0.Y 0"), canvas.getStatus());
	}

	@Test
	void contextMenusOnPaletteRowsAndSkills() throws ReflectiveOperationException {
		TestHost host = new TestHost(game);
		host.run(OPEN, "click 20 15", "drag 60 85 562 271");
		EditorDocument document = editor(host).getEditorDocument();

		// a menu opens at the pointer: rows edit, copy, delete, 20 px each from 4 px below it
		host.run("click 100 90 right", "click 110 120");
		assertEquals(List.of("skill_1", "skill_1_copy"), document.getDefinitionIds());
		// skill_1_copy sits in palette row 2; its menu opened at y 128 has Delete at 172-192.
		host.run("click 100 128 right", "click 110 180");
		assertEquals(List.of("skill_1"), document.getDefinitionIds());
		String form = host.run("click 100 90 right", "click 110 100", "screen", "key 256");
		assertTrue(form.contains("= skill_1") && form.contains("Delete Definition"), form);

		// On the node the Edit row spans 275-295; the instance form shows Delete Instance where
		// the definition form showed Delete Definition.
		form = host.run("click 562 271 right", "click 570 280", "screen", "key 256");
		assertTrue(form.contains("= skill_1") && form.contains("Delete Instance"), form);
		// y 300 is the second row, which duplicates the instance as skill_1_copy at world (16,
		// 32); y 320, the third row, deletes the original.
		host.run("click 562 271 right", "click 570 300");
		assertAt(document, "skill_1_copy", 16, 32);
		host.run("click 562 271 right", "click 570 320");
		assertEquals(List.of("skill_1_copy"), document.getSkillIdsSnapshot());
	}

	@Test
	void connectionModeConnectsTwoClickedSkillsAndRightClickRemovesAConnection() throws ReflectiveOperationException, IOException {
		TestHost host = new TestHost(game);
		// Instances dropped at world (0, 0), (64, 0) and (0, 64) get the ids skill_1, skill_1_2
		// and skill_1_3.
		host.run(OPEN, "click 20 15", "drag 60 85 562 271", "drag 60 85 626 271", "drag 60 85 562 335");
		host.run("click 30 525", "click 562 271", "click 626 271"); // Connection Mode
		// The footer clicks at x 90 and 140 flip both flags before the second pair is clicked, so
		// skill_1_3 to skill_1 is stored as (true, false) instead of (false, true).
		host.run("click 90 525", "click 140 525", "click 562 335", "click 562 271");
		EditorDocument document = editor(host).getEditorDocument();
		assertEquals(List.of(new Connection("skill_1", "skill_1_2", false, true), new Connection("skill_1_3", "skill_1", true, false)),
				document.getConnectionsSnapshot());

		// (594, 273) is world (32, 2), 2 units off the line from (0, 0) to (64, 0), so that
		// connection goes and only the exclusive one is saved.
		host.run("click 594 273 right", "click 820 15"); // near the line skill_1 - skill_1_2; Save
		Path saved = game.resolve("saves/world/datapacks/midalix_skills_enhanced/data/midalix_skills_enhanced/midalix_skills/categories/demo/connections.json");
		assertEquals(JsonParser.parseString("{normal:{bidirectional:[],unidirectional:[]},exclusive:{bidirectional:[],unidirectional:[[skill_1_3,skill_1]]}}"),
				JsonParser.parseString(Files.readString(saved)));
	}

	@Test
	void copyPasteConfirmedDeleteUndoAndRedoAlsoFromAForm() throws ReflectiveOperationException, IOException {
		Files.createDirectories(game.resolve("config"));
		// The client config is written before the TestHost starts, so deleting instances asks for
		// confirmation.
		Files.writeString(game.resolve("config/midalix_skills_enhanced-client.toml"), "confirm_instance_deletion = true\n");
		TestHost host = new TestHost(game);
		host.run(OPEN, "click 20 15", "drag 60 85 562 271", "drag 60 85 626 271", "click 30 525", "click 562 271", "click 626 271", "click 30 525");
		SkillsEditorScreen editor = editor(host);
		EditorDocument document = editor.getEditorDocument();

		// the paste centres the copies on the pointer, snapped: (88, 19) -> (96, 16)
		host.run("key 340 shift", "drag 540 250 650 290", "key 340", "key 67 ctrl", "key 86 ctrl");
		List<String> all = List.of("skill_1", "skill_1_2", "skill_1_2_copy", "skill_1_copy");
		assertEquals(all, document.getSkillIdsSnapshot());
		assertAt(document, "skill_1_copy", 64, 16);
		assertEquals(new Connection("skill_1_copy", "skill_1_2_copy", false, true), document.getConnectionsSnapshot().get(1));
		assertEquals(List.of("skill_1_copy", "skill_1_2_copy"), editor.getSelectedSkillIdsSnapshot());

		assertTrue(host.run("key 261").contains("[screen] ConfirmScreen"));
		host.run("click 510 295"); // Cancel
		assertEquals(all, document.getSkillIdsSnapshot());
		// (390, 295) confirms, removing both copies and the connection between them.
		host.run("key 261", "click 390 295");
		List<String> originals = List.of("skill_1", "skill_1_2");
		assertEquals(originals, document.getSkillIdsSnapshot());
		assertEquals(1, document.getConnectionsSnapshot().size());

		host.run("key 90 ctrl");
		assertEquals(all, document.getSkillIdsSnapshot());
		host.run("key 90 ctrl shift");
		assertEquals(originals, document.getSkillIdsSnapshot());
		host.run("key 90 ctrl", "key 89 ctrl");
		assertEquals(originals, document.getSkillIdsSnapshot());

		// Undo also applies while the definition form from the palette menu is open, and the form
		// gives way to the editor screen.
		assertTrue(host.run("click 100 90 right", "click 110 100", "key 90 ctrl").endsWith("[screen] SkillsEditorScreen\n"));
		assertEquals(all, document.getSkillIdsSnapshot());
		host.run("click 100 90 right", "click 110 100", "key 89 ctrl");
		assertEquals(originals, document.getSkillIdsSnapshot());
		assertEquals(editor, host.host.client.f_91080_);
	}
}
