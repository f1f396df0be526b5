/*
 * Covers the built-in editor's forms and side screens: each test opens a category through open(),
 * steers it with clicks, typing and keys at fixed coordinates, and checks either the editor state
 * or the JSON files written to the demo category after Save at (820, 15). The helpers share the
 * host field that open() sets, so open() must run before widgetAt, fill, editNode or label.
 * Expected files are compared as parsed JSON, with json() letting the literals use single quotes,
 * so key order and spacing do not matter.
 */
package net.midalix.skillsenhanced.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import net.midalix.skillsenhanced.TestHost;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The built-in editor (no ApricityUI): its forms, help, unsaved-changes screen, footer, pixel picking, language and
 * refused saves, driven with clicks, keys and typing at 960x540; checked in the data pack after Save or on the screen.
 */
class EditorFormsTest {
	@TempDir
	Path game;
	/**
	 * Set by open() and replaced mid-test when another game directory is needed; every helper acts
	 * on whichever host it holds at the time.
	 */
	TestHost host;

	/** Opens the editor on a new category demo; with a skill, adds skill_1 and drops it at (0, 0). */
	SkillsEditorScreen open(boolean withSkill) throws ReflectiveOperationException {
		host = new TestHost(game);
		host.run("/midalix_skills_enhanced editor category create demo");
		if (withSkill) host.run("click 20 15", "drag 50 85 562 271");
		return (SkillsEditorScreen) host.host.client.f_91080_;
	}

	AbstractWidget widgetAt(int x, int y) {
		// Picks the first widget of the current screen under (x, y), in widgets() order; with none
		// there, orElseThrow fails the test with NoSuchElementException.
		return host.host.client.f_91080_.widgets().stream().filter(widget -> widget.isMouseOver(x, y)).findFirst().orElseThrow();
	}

	/** Clicks the field at (x, y), erases its text with Backspace and types text (' standing for "). */
	void fill(int x, int y, String text) {
		host.run("click " + x + " " + y);
		// Presses key 259 once per character of the field's m_94155_() string, so a field holding
		// 16 takes two presses before typing starts.
		for (int i = ((EditBox) widgetAt(x, y)).m_94155_().length(); i > 0; i--) host.run("key 259");
		host.run("type " + text.replace('\'', '"'));
	}

	Path pack(String name) {
		return game.resolve("saves/world/datapacks/midalix_skills_enhanced/data/midalix_skills_enhanced/midalix_skills/categories/demo/" + name);
	}

	/** Right-clicks the node at (x, y) and picks Edit in its menu. */
	void editNode(int x, int y) {
		// Menu rows start 4 px below the pointer and are 20 px tall, so y + 9 falls in the first
		// row, Edit.
		host.run("click " + x + " " + y + " right", "click " + (x + 8) + " " + (y + 9));
	}

	String label(int x, int y) {
		return widgetAt(x, y).m_6035_().getString();
	}

	Map<Path, String> packFiles() throws IOException {
		Map<Path, String> files = new TreeMap<>();
		// Files.walk lists the directory itself too, hence the regular-file filter; the try block
		// closes the stream, and the TreeMap orders entries by path so two snapshots compare equal
		// when their contents match.
		try (Stream<Path> walk = Files.walk(pack(""))) {
			for (Path file : walk.filter(Files::isRegularFile).toList()) files.put(file, Files.readString(file));
		}
		return files;
	}

	JsonElement file(String name) throws IOException {
		return JsonParser.parseString(Files.readString(pack(name)));
	}

	static JsonElement json(String text) {
		return JsonParser.parseString(text.replace('\'', '"'));
	}

	@Test
	void categorySettingsReachCategoryJson() throws Exception {
		SkillsEditorScreen editor = open(false);
		host.run("click 100 15");
		fill(460, 55, "Forest");
		fill(460, 81, "Trees");
		host.run("click 360 110");
		fill(460, 107, "minecraft:speed");
		host.run("click 360 135");
		fill(460, 159, "demo:textures/bg.png");
		host.run("click 360 183");
		fill(460, 215, "256");
		fill(540, 215, "128");
		fill(460, 241, "3");
		fill(460, 267, "10");
		host.run("click 360 295", "click 360 320", "click 360 345", "click 460 405");
		assertEquals(editor, host.host.client.f_91080_);
		assertEquals("Updated category settings", editor.getStatus());
		GuiGraphics graphics = new GuiGraphics();
		editor.m_88315_(graphics, 0, 0, 0);
		// m_88315_ with a fresh GuiGraphics collects each m_280163_ call in blits as texture x,y
		// widthxheight; fill scales the 256 by 128 texture to the 474 px canvas height, giving 948
		// by 474 drawn from (-474, -237), centred on (0, 0) and wider than the 796 px canvas.
		assertTrue(graphics.blits.contains("demo:textures/bg.png -474,-237 948x474"), graphics.blits.toString()); // fill keeps 2:1
		host.run("click 820 15");

		assertEquals(json("{'title':'Forest','description':'Trees','icon':{'type':'effect','data':{'effect':'minecraft:speed'}},"
				+ "'background':{'texture':'demo:textures/bg.png','width':256,'height':128,'position':'fill'},'unlocked_by_default':false,"
				+ "'starting_points':3,'exclusive_root':true,'spent_points_limit':10,'erase_on_death':true}"), file("category.json"));
	}

	@Test
	void experienceFormWritesExperienceJsonAndIsRefusedBesideExchange() throws Exception {
		SkillsEditorScreen editor = open(false);
		host.run("click 100 15", "click 360 375");
		// The button at (360, 375) on the category form opens the experience form while no
		// exchange.json exists.
		assertInstanceOf(ExperiencePropertiesScreen.class, host.host.client.f_91080_);
		fill(380, 70, "5");
		host.run("click 500 70", "click 270 97");
		fill(470, 115, "10, 20, 30");
		fill(270, 190, "[{'type':'midalix_skills:mine_block','data':{'experience':2}}]");
		host.run("click 480 510", "click 530 405", "click 820 15");
		assertEquals(json("{'level_limit':5,'reset_on_death':true,'experience_per_level':{'type':'values','data':{'values':[10,20,30]}},"
				+ "'sources':[{'type':'midalix_skills:mine_block','data':{'experience':2}}]}"), file("experience.json"));

		Files.delete(pack("experience.json"));
		Files.writeString(pack("exchange.json"), "{}");
		// Reopening reads the edited pack, where exchange.json now exists, so the same button
		// leaves the category form on screen.
		host.run("/midalix_skills_enhanced editor category open demo", "click 100 15", "click 360 375");
		assertInstanceOf(CategoryPropertiesScreen.class, host.host.client.f_91080_);
		// historyCanvas() returns the editor behind the form, whose status holds the refusal.
		editor = (SkillsEditorScreen) ((CategoryPropertiesScreen) host.host.client.f_91080_).historyCanvas();
		assertEquals("This category already has exchange.json; experience and exchange settings cannot both be enabled.", editor.getStatus());
	}

	@Test
	void instanceFormSwitchesSelectedDefinitionsRenamesMovesRootsDuplicatesAndDeletes() throws Exception {
		SkillsEditorScreen editor = open(true);
		host.run("drag 50 85 626 271", "click 20 15", "key 340 shift", "drag 460 210 660 330");
		// Both instances are selected, so switching the definition in one instance form applies it
		// to every selected instance.
		editNode(562, 271);
		host.run("click 450 160", "click 340 215");
		List<String> selected = editor.getSelectedSkillIdsSnapshot();
		assertEquals(2, selected.size());
		selected.forEach(id -> assertEquals("skill_2", editor.getEditorDocument().getSkillDefinitionId(id)));
		fill(450, 80, "start");
		fill(450, 106, "32");
		fill(450, 132, "-16");
		host.run("click 340 190", "click 340 275");
		// After the rename and move, start sits at world (32, -16), drawn at (594, 255); skill_1_2
		// at (64, 0) is still hit at (626, 265).
		editNode(594, 255);
		host.run("click 340 245");
		editNode(626, 265);
		host.run("click 470 245", "click 820 15");
		// The two edits leave start plus a root copy, start_copy, and no skill_1_2.
		assertEquals(json("{'start':{'x':32,'y':-16,'definition':'skill_2','root':true},"
				+ "'start_copy':{'x':64,'y':16,'definition':'skill_2','root':true}}"), file("skills.json"));
	}

	@Test
	void definitionFormRenamesForEveryInstanceEditsFieldsAndDeletes() throws Exception {
		SkillsEditorScreen editor = open(true);
		// (140, 90) opens the definition form of palette row 1 directly, without the right-click
		// menu.
		host.run("drag 50 85 626 271", "click 140 90");
		fill(450, 80, "oak");
		fill(450, 106, "Oak");
		fill(450, 132, "Strong");
		host.run("click 340 160");
		fill(450, 158, "minecraft:speed");
		fill(450, 210, "1.5");
		fill(450, 236, "2");
		fill(450, 262, "0");
		fill(450, 288, "4");
		fill(450, 314, "5");
		fill(450, 340, "1");
		// The drop at (498, 271) gives skill_2 one instance at world (-64, 0); the two clicks at
		// (510, 395) in its form delete the definition together with that instance, as the status
		// reports.
		host.run("click 340 395", "click 20 15", "drag 50 123 498 271", "click 140 128", "click 510 395", "click 510 395");
		assertEquals("Deleted skill definition skill_2, and deleted 1 skill instances", editor.getStatus());
		host.run("click 820 15");
		// Renaming the definition to oak rewrote the definition field of both instances.
		assertEquals(json("{'skill_1':{'x':0,'y':0,'definition':'oak'},'skill_1_2':{'x':64,'y':0,'definition':'oak'}}"), file("skills.json"));
		assertEquals(json("{'oak':{'title':'Oak','description':'Strong','icon':{'type':'effect','data':{'effect':'minecraft:speed'}},"
				+ "'frame':{'type':'advancement','data':{'frame':'task'}},'cost':2,'rewards':[],'size':1.5,'required_skills':0,"
				+ "'required_points':4,'required_spent_points':5,'required_exclusions':1}}"), file("definitions.json"));
	}

	@Test
	void frameFormSavesAnAdvancementFrameOrStateTextures() throws Exception {
		SkillsEditorScreen editor = open(true);
		// The two clicks at (350, 96) step the advancement frame twice, ending at challenge; (350,
		// 290) closes the frame form.
		host.run("click 140 90", "click 340 185", "click 350 96", "click 350 96", "click 350 290");
		assertEquals(json("{'type':'advancement','data':{'frame':'challenge'}}"), editor.getEditorDocument().getFrameByDefinitionId("skill_1"));
		host.run("click 340 185", "click 350 70");
		fill(460, 134, "demo:textures/available.png");
		host.run("click 350 290");
		// With only available filled in, the click at (350, 290) leaves the frame form open; it
		// closes once unlocked is set too.
		assertInstanceOf(SkillFrameScreen.class, host.host.client.f_91080_);
		fill(460, 186, "demo:textures/unlocked.png");
		host.run("click 350 290", "click 340 395", "click 820 15");
		assertEquals(json("{'type':'texture','data':{'available':'demo:textures/available.png','unlocked':'demo:textures/unlocked.png'}}"),
				file("definitions.json").getAsJsonObject().getAsJsonObject("skill_1").get("frame"));
	}

	@Test
	void rewardsFormAddsEditsRetypesMovesAndRemoves() throws Exception {
		SkillsEditorScreen editor = open(true);
		host.run("click 140 90", "click 340 370", "click 20 488");
		fill(310, 120, "say hi");
		host.run("click 390 52", "click 180 515", "click 20 488", "click 180 52");
		fill(310, 162, "3");
		host.run("click 180 515", "click 20 515", "click 20 488", "click 180 52", "click 180 52", "click 180 52", "click 180 52");
		fill(180, 108, "{'type':'other:custom','data':{'x':1}}");
		host.run("click 180 515", "click 20 515", "click 90 515", "click 20 488", "click 90 488", "click 890 12", "click 340 395", "click 820 15");
		assertEquals(json("[{'type':'midalix_skills:points','data':{'category':'midalix_skills_enhanced:demo','points':3}},"
				+ "{'type':'midalix_skills:command','data':{'command':'say hi'},'required':false},{'type':'other:custom','data':{'x':1}}]"),
				file("definitions.json").getAsJsonObject().getAsJsonObject("skill_1").get("rewards"));
	}

	@Test
	void pixelAccuratePickingAndOverlayFollowAResourcePackFrame() throws Exception {
		BufferedImage frame = new BufferedImage(26, 26, BufferedImage.TYPE_INT_ARGB);
		// Only the 14 by 14 block from 6 to 19 is opaque in the 26 px frame; the border around it
		// stays transparent.
		for (int x = 6; x < 20; x++) for (int y = 6; y < 20; y++) frame.setRGB(x, y, 0xFF808080);
		Path png = game.resolve("resourcepacks/art/assets/demo/textures/frame.png");
		Files.createDirectories(png.getParent());
		ImageIO.write(frame, "png", png.toFile());
		Files.createDirectories(game.resolve("config"));
		// Turns on pixel-accurate picking and hit box drawing before the host starts.
		Files.writeString(game.resolve("config/midalix_skills_enhanced-client.toml"), "pixel_accurate_hitboxes_editor = true\nshow_hit_boxes = true\n");
		SkillsEditorScreen editor = open(true);
		host.run("click 140 90", "click 340 185", "click 350 70");
		fill(460, 134, "demo:textures/frame.png");
		fill(460, 186, "demo:textures/frame.png");
		// (551, 260) lies 2 px into the node's 26 px square from (549, 258), on a transparent
		// pixel, so nothing is selected; the centre (562, 271) is opaque and selects.
		host.run("click 350 290", "click 340 395", "click 551 260");
		assertEquals(0, editor.getSelectedSkillCount());
		host.run("click 562 271");
		assertEquals(List.of("skill_1"), editor.getSelectedSkillIdsSnapshot());

		GuiGraphics graphics = new GuiGraphics();
		editor.m_88315_(graphics, 562, 271, 0);
		// Keeps only the fills in the two hit box colours, recorded by m_280509_ as {x1, y1, x2,
		// y2, argb}.
		List<int[]> cells = graphics.fills.stream().filter(fill -> fill[4] == 0x663DD17A || fill[4] == 0x333DD17A).toList();
		// 196 cells, one per opaque pixel, all within x 555-569 and y 264-278, which is the opaque
		// block offset by 6 from the node's corner (549, 258).
		assertEquals(14 * 14, cells.size());
		assertTrue(cells.stream().allMatch(cell -> cell[0] >= 555 && cell[2] <= 569 && cell[1] >= 264 && cell[3] <= 278));
	}

	@Test
	void helpScreenOpensFromTheStarButtonAndClosesBackToTheEditor() throws Exception {
		SkillsEditorScreen editor = open(false);
		assertTrue(host.run("click 720 15").contains("[screen] EditorHelpScreen"));
		// Re-inits the open help screen at 640 by 240 so the text must be cut off before the Close
		// button.
		host.host.client.f_91080_.init(host.host.client, 640, 240); // a short window: the text stops above Close
		GuiGraphics graphics = new GuiGraphics();
		host.host.client.f_91080_.m_88315_(graphics, 0, 0, 0);
		AbstractWidget close = host.host.client.f_91080_.widgets().get(0);
		// lines records each m_280648_ call as {x, y, color}; each line's y plus 9 must stay above
		// Close's top, m_252907_().
		assertTrue(!graphics.lines.isEmpty() && graphics.lines.stream().allMatch(line -> line[1] + 9 < close.m_252907_()));
		assertEquals("Close", close.m_6035_().getString());
		host.run("click " + (close.m_252754_() + 5) + " " + (close.m_252907_() + 5));
		assertSame(editor, host.host.client.f_91080_);
	}

	@Test
	void leavingWithChangesAsksToGoBackDiscardOrSave() throws Exception {
		SkillsEditorScreen editor = open(false);
		host.run("click 20 15");
		// Adding a skill marks the document changed, so the button at (920, 15) asks first instead
		// of leaving.
		assertTrue(host.run("click 920 15").contains("[screen] EditorUnsavedChangesScreen"));
		host.run("click 570 300");
		assertSame(editor, host.host.client.f_91080_);
		// (450, 300) discards: the screen closes, the document drops the unsaved definition and
		// definitions.json stays {}.
		host.run("click 920 15", "click 450 300");
		assertNull(host.host.client.f_91080_);
		assertEquals(List.of(), editor.getEditorDocument().getDefinitionIds());
		assertEquals(json("{}"), file("definitions.json"));
		// (340, 300) saves before closing, so definitions.json gains skill_1.
		host.run("/midalix_skills_enhanced editor category open demo", "click 20 15", "click 920 15", "click 340 300");
		assertNull(host.host.client.f_91080_);
		assertTrue(file("definitions.json").getAsJsonObject().has("skill_1"));
	}

	@Test
	void previewButtonCyclesTheStateAndTheThemeSwatchIsKeptInTheEditorConfig() throws Exception {
		open(false);
		host.run("click 180 525");
		assertEquals("Preview: Affordable", label(180, 525));
		host.run("click 180 525");
		assertEquals("Preview: Unlocked", label(180, 525));
		// (945, 523) picks the pink swatch; the choice is written to the editor config along with
		// uiScale 1.0.
		host.run("click 945 523");
		assertEquals(EditorTheme.ColorTheme.PINK, EditorTheme.current());
		assertEquals(json("{'theme':'pink','uiScale':1.0}"), JsonParser.parseString(Files.readString(game.resolve("config/midalix_skills_enhanced-editor.json"))));
	}

	@Test
	void editorSpeaksEnglishForEnUsAndChineseForZhCn() throws Exception {
		SkillsEditorScreen editor = open(false);
		assertTrue(host.run("click 780 15").contains("[chat] Client resource packs reloaded"));
		assertEquals("Add Skill", label(20, 15));
		assertEquals("Save", label(820, 15));
		assertEquals("Resource reload requested; unsaved editor changes will not be written to the data pack.", editor.getStatus());

		// A second game directory with lang:zh_cn in options.txt gives a host whose editor shows
		// Chinese text.
		Path chinese = game.resolve("zh");
		Files.createDirectories(chinese);
		Files.writeString(chinese.resolve("options.txt"), "lang:zh_cn\n");
		host = new TestHost(chinese);
		host.run("/midalix_skills_enhanced editor category create demo");
		editor = (SkillsEditorScreen) host.host.client.f_91080_;
		assertTrue(host.run("click 780 15").contains("[chat] 客户端资源包已重载"));
		assertEquals("新增技能", label(20, 15));
		assertEquals("保存", label(820, 15));
		assertEquals("资源包重载请求已发送；未保存的编辑内容不会写入数据包", editor.getStatus());
	}

	@Test
	void savingADocumentThatFailsValidationReportsWhyAndWritesNothing() throws Exception {
		SkillsEditorScreen editor = open(true);
		host.run("click 820 15");
		// A snapshot of the pack after a successful save, compared at the end to show the failed
		// save wrote nothing.
		Map<Path, String> saved = packFiles();
		host.run("click 140 90", "click 340 370", "click 20 488", "click 180 52", "click 180 52", "click 180 52", "click 180 52");
		fill(180, 108, "{'type':'midalix_skills:tag','data':{}}");
		// A tag reward with empty data fails validation; Save then posts nothing to chat and the
		// status names the first problem.
		assertFalse(host.run("click 890 12", "click 425 395", "click 820 15").contains("[chat]"));
		assertEquals("Cannot save: Skill definition skill_1: reward 1 has incomplete data", editor.getStatus());
		// Choosing save on the unsaved-changes screen fails the same way, so that screen stays
		// instead of closing.
		host.run("click 920 15", "click 340 300");
		assertInstanceOf(EditorUnsavedChangesScreen.class, host.host.client.f_91080_);
		assertEquals(saved, packFiles());
	}
}
