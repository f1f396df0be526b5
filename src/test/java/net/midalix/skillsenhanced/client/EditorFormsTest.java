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
 * refused saves, driven with clicks, keys and typing at 640x360; checked in the data pack after Save or on the screen.
 */
class EditorFormsTest {
	@TempDir
	Path game;
	TestHost host;

	/** Opens the editor on a new category demo; with a skill, adds skill_1 and drops it at (0, 0). */
	SkillsEditorScreen open(boolean withSkill) throws ReflectiveOperationException {
		host = new TestHost(game);
		host.run("/midalix_skills_enhanced editor category create demo");
		if (withSkill) host.run("click 20 15", "drag 50 85 402 181");
		return (SkillsEditorScreen) host.host.client.f_91080_;
	}

	AbstractWidget widgetAt(int x, int y) {
		return host.host.client.f_91080_.widgets().stream().filter(widget -> widget.isMouseOver(x, y)).findFirst().orElseThrow();
	}

	/** Clicks the field at (x, y), erases its text with Backspace and types text (' standing for "). */
	void fill(int x, int y, String text) {
		host.run("click " + x + " " + y);
		for (int i = ((EditBox) widgetAt(x, y)).m_94155_().length(); i > 0; i--) host.run("key 259");
		host.run("type " + text.replace('\'', '"'));
	}

	Path pack(String name) {
		return game.resolve("saves/world/datapacks/midalix_skills_enhanced/data/midalix_skills_enhanced/midalix_skills/categories/demo/" + name);
	}

	/** Right-clicks the node at (x, y) and picks Edit in its menu. */
	void editNode(int x, int y) {
		host.run("click " + x + " " + y + " right", "click " + (x + 8) + " " + (y + 9));
	}

	String label(int x, int y) {
		return widgetAt(x, y).m_6035_().getString();
	}

	Map<Path, String> packFiles() throws IOException {
		Map<Path, String> files = new TreeMap<>();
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
		fill(300, 55, "Forest");
		fill(300, 81, "Trees");
		host.run("click 200 110");
		fill(300, 107, "minecraft:speed");
		host.run("click 200 135");
		fill(300, 159, "demo:textures/bg.png");
		host.run("click 200 183");
		fill(300, 215, "256");
		fill(380, 215, "128");
		fill(300, 241, "3");
		fill(300, 267, "10");
		host.run("click 200 295", "click 200 320", "click 200 345", "click 300 405");
		assertEquals(editor, host.host.client.f_91080_);
		assertEquals("Updated category settings", editor.getStatus());
		host.run("click 500 15");

		assertEquals(json("{'title':'Forest','description':'Trees','icon':{'type':'effect','data':{'effect':'minecraft:speed'}},"
				+ "'background':{'texture':'demo:textures/bg.png','width':256,'height':128,'position':'fill'},'unlocked_by_default':false,"
				+ "'starting_points':3,'exclusive_root':true,'spent_points_limit':10,'erase_on_death':true}"), file("category.json"));
	}

	@Test
	void experienceFormWritesExperienceJsonAndIsRefusedBesideExchange() throws Exception {
		SkillsEditorScreen editor = open(false);
		host.run("click 100 15", "click 200 375");
		assertInstanceOf(ExperiencePropertiesScreen.class, host.host.client.f_91080_);
		fill(220, 70, "5");
		host.run("click 340 70", "click 110 97");
		fill(310, 115, "10, 20, 30");
		fill(110, 190, "[{'type':'midalix_skills:mine_block','data':{'experience':2}}]");
		host.run("click 320 330", "click 370 405", "click 500 15");
		assertEquals(json("{'level_limit':5,'reset_on_death':true,'experience_per_level':{'type':'values','data':{'values':[10,20,30]}},"
				+ "'sources':[{'type':'midalix_skills:mine_block','data':{'experience':2}}]}"), file("experience.json"));

		Files.delete(pack("experience.json"));
		Files.writeString(pack("exchange.json"), "{}");
		host.run("/midalix_skills_enhanced editor category open demo", "click 100 15", "click 200 375");
		assertInstanceOf(CategoryPropertiesScreen.class, host.host.client.f_91080_);
		editor = (SkillsEditorScreen) ((CategoryPropertiesScreen) host.host.client.f_91080_).historyCanvas();
		assertEquals("This category already has exchange.json; experience and exchange settings cannot both be enabled.", editor.getStatus());
	}

	@Test
	void instanceFormSwitchesSelectedDefinitionsRenamesMovesRootsDuplicatesAndDeletes() throws Exception {
		SkillsEditorScreen editor = open(true);
		host.run("drag 50 85 466 181", "click 20 15", "key 340 shift", "drag 300 120 500 240");
		editNode(402, 181);
		host.run("click 290 160", "click 180 215");
		List<String> selected = editor.getSelectedSkillIdsSnapshot();
		assertEquals(2, selected.size());
		selected.forEach(id -> assertEquals("skill_2", editor.getEditorDocument().getSkillDefinitionId(id)));
		fill(290, 80, "start");
		fill(290, 106, "32");
		fill(290, 132, "-16");
		host.run("click 180 190", "click 180 275");
		editNode(434, 165);
		host.run("click 180 245");
		editNode(466, 175);
		host.run("click 310 245", "click 500 15");
		assertEquals(json("{'start':{'x':32,'y':-16,'definition':'skill_2','root':true},"
				+ "'start_copy':{'x':64,'y':16,'definition':'skill_2','root':true}}"), file("skills.json"));
	}

	@Test
	void definitionFormRenamesForEveryInstanceEditsFieldsAndDeletes() throws Exception {
		SkillsEditorScreen editor = open(true);
		host.run("drag 50 85 466 181", "click 140 90");
		fill(290, 80, "oak");
		fill(290, 106, "Oak");
		fill(290, 132, "Strong");
		host.run("click 180 160");
		fill(290, 158, "minecraft:speed");
		fill(290, 210, "1.5");
		fill(290, 236, "2");
		fill(290, 262, "0");
		fill(290, 288, "4");
		fill(290, 314, "5");
		fill(290, 340, "1");
		host.run("click 180 395", "click 20 15", "drag 50 123 338 181", "click 140 128", "click 350 395", "click 350 395");
		assertEquals("Deleted skill definition skill_2, and deleted 1 skill instances", editor.getStatus());
		host.run("click 500 15");
		assertEquals(json("{'skill_1':{'x':0,'y':0,'definition':'oak'},'skill_1_2':{'x':64,'y':0,'definition':'oak'}}"), file("skills.json"));
		assertEquals(json("{'oak':{'title':'Oak','description':'Strong','icon':{'type':'effect','data':{'effect':'minecraft:speed'}},"
				+ "'frame':{'type':'advancement','data':{'frame':'task'}},'cost':2,'rewards':[],'size':1.5,'required_skills':0,"
				+ "'required_points':4,'required_spent_points':5,'required_exclusions':1}}"), file("definitions.json"));
	}

	@Test
	void frameFormSavesAnAdvancementFrameOrStateTextures() throws Exception {
		SkillsEditorScreen editor = open(true);
		host.run("click 140 90", "click 180 185", "click 190 96", "click 190 96", "click 190 290");
		assertEquals(json("{'type':'advancement','data':{'frame':'challenge'}}"), editor.getEditorDocument().getFrameByDefinitionId("skill_1"));
		host.run("click 180 185", "click 190 70");
		fill(300, 134, "demo:textures/available.png");
		host.run("click 190 290");
		assertInstanceOf(SkillFrameScreen.class, host.host.client.f_91080_);
		fill(300, 186, "demo:textures/unlocked.png");
		host.run("click 190 290", "click 180 395", "click 500 15");
		assertEquals(json("{'type':'texture','data':{'available':'demo:textures/available.png','unlocked':'demo:textures/unlocked.png'}}"),
				file("definitions.json").getAsJsonObject().getAsJsonObject("skill_1").get("frame"));
	}

	@Test
	void rewardsFormAddsEditsRetypesMovesAndRemoves() throws Exception {
		SkillsEditorScreen editor = open(true);
		host.run("click 140 90", "click 180 370", "click 20 308");
		fill(310, 120, "say hi");
		host.run("click 390 52", "click 180 335", "click 20 308", "click 180 52");
		fill(310, 162, "3");
		host.run("click 180 335", "click 20 335", "click 20 308", "click 180 52", "click 180 52", "click 180 52", "click 180 52");
		fill(180, 108, "{'type':'other:custom','data':{'x':1}}");
		host.run("click 180 335", "click 20 335", "click 90 335", "click 20 308", "click 90 308", "click 570 12", "click 180 395", "click 500 15");
		assertEquals(json("[{'type':'midalix_skills:points','data':{'category':'midalix_skills_enhanced:demo','points':3}},"
				+ "{'type':'midalix_skills:command','data':{'command':'say hi'},'required':false},{'type':'other:custom','data':{'x':1}}]"),
				file("definitions.json").getAsJsonObject().getAsJsonObject("skill_1").get("rewards"));
	}

	@Test
	void pixelAccuratePickingAndOverlayFollowAResourcePackFrame() throws Exception {
		BufferedImage frame = new BufferedImage(26, 26, BufferedImage.TYPE_INT_ARGB);
		for (int x = 6; x < 20; x++) for (int y = 6; y < 20; y++) frame.setRGB(x, y, 0xFF808080);
		Path png = game.resolve("resourcepacks/art/assets/demo/textures/frame.png");
		Files.createDirectories(png.getParent());
		ImageIO.write(frame, "png", png.toFile());
		Files.createDirectories(game.resolve("config"));
		Files.writeString(game.resolve("config/midalix_skills_enhanced-client.toml"), "pixel_accurate_hitboxes_editor = true\nshow_hit_boxes = true\n");
		SkillsEditorScreen editor = open(true);
		host.run("click 140 90", "click 180 185", "click 190 70");
		fill(300, 134, "demo:textures/frame.png");
		fill(300, 186, "demo:textures/frame.png");
		host.run("click 190 290", "click 180 395", "click 391 170");
		assertEquals(0, editor.getSelectedSkillCount());
		host.run("click 402 181");
		assertEquals(List.of("skill_1"), editor.getSelectedSkillIdsSnapshot());

		GuiGraphics graphics = new GuiGraphics();
		editor.m_88315_(graphics, 402, 181, 0);
		List<int[]> cells = graphics.fills.stream().filter(fill -> fill[4] == 0x663DD17A || fill[4] == 0x333DD17A).toList();
		assertEquals(14 * 14, cells.size());
		assertTrue(cells.stream().allMatch(cell -> cell[0] >= 395 && cell[2] <= 409 && cell[1] >= 174 && cell[3] <= 188));
	}

	@Test
	void helpScreenOpensFromTheStarButtonAndClosesBackToTheEditor() throws Exception {
		SkillsEditorScreen editor = open(false);
		// At 640 wide the Import Category button lies over the help button, so the window is widened.
		host.host.client.resize(960, 540);
		assertTrue(host.run("click 720 15").contains("[screen] EditorHelpScreen"));
		AbstractWidget close = host.host.client.f_91080_.widgets().get(0);
		assertEquals("Close", close.m_6035_().getString());
		host.run("click " + (close.m_252754_() + 5) + " " + (close.m_252907_() + 5));
		assertSame(editor, host.host.client.f_91080_);
	}

	@Test
	void leavingWithChangesAsksToGoBackDiscardOrSave() throws Exception {
		SkillsEditorScreen editor = open(false);
		host.run("click 20 15");
		assertTrue(host.run("click 600 15").contains("[screen] EditorUnsavedChangesScreen"));
		host.run("click 410 210");
		assertSame(editor, host.host.client.f_91080_);
		host.run("click 600 15", "click 290 210");
		assertNull(host.host.client.f_91080_);
		assertEquals(List.of(), editor.getEditorDocument().getDefinitionIds());
		assertEquals(json("{}"), file("definitions.json"));
		host.run("/midalix_skills_enhanced editor category open demo", "click 20 15", "click 600 15", "click 180 210");
		assertNull(host.host.client.f_91080_);
		assertTrue(file("definitions.json").getAsJsonObject().has("skill_1"));
	}

	@Test
	void previewButtonCyclesTheStateAndTheThemeSwatchIsKeptInTheEditorConfig() throws Exception {
		open(false);
		host.run("click 180 345");
		assertEquals("Preview: Affordable", label(180, 345));
		host.run("click 180 345");
		assertEquals("Preview: Unlocked", label(180, 345));
		host.run("click 625 343");
		assertEquals(EditorTheme.ColorTheme.PINK, EditorTheme.current());
		assertEquals(json("{'theme':'pink','uiScale':1.0}"), JsonParser.parseString(Files.readString(game.resolve("config/midalix_skills_enhanced-editor.json"))));
	}

	@Test
	void editorSpeaksEnglishForEnUsAndChineseForZhCn() throws Exception {
		SkillsEditorScreen editor = open(false);
		assertTrue(host.run("click 460 15").contains("[chat] Client resource packs reloaded"));
		assertEquals("Add Skill", label(20, 15));
		assertEquals("Save", label(500, 15));
		assertEquals("Resource reload requested; unsaved editor changes will not be written to the data pack.", editor.getStatus());

		Path chinese = game.resolve("zh");
		Files.createDirectories(chinese);
		Files.writeString(chinese.resolve("options.txt"), "lang:zh_cn\n");
		host = new TestHost(chinese);
		host.run("/midalix_skills_enhanced editor category create demo");
		editor = (SkillsEditorScreen) host.host.client.f_91080_;
		assertTrue(host.run("click 460 15").contains("[chat] 客户端资源包已重载"));
		assertEquals("新增技能", label(20, 15));
		assertEquals("保存", label(500, 15));
		assertEquals("资源包重载请求已发送；未保存的编辑内容不会写入数据包", editor.getStatus());
	}

	@Test
	void savingADocumentThatFailsValidationReportsWhyAndWritesNothing() throws Exception {
		SkillsEditorScreen editor = open(true);
		host.run("click 500 15");
		Map<Path, String> saved = packFiles();
		host.run("click 140 90", "click 180 370", "click 20 308", "click 180 52", "click 180 52", "click 180 52", "click 180 52");
		fill(180, 108, "{'type':'midalix_skills:tag','data':{}}");
		assertFalse(host.run("click 570 12", "click 265 395", "click 500 15").contains("[chat]"));
		assertEquals("Cannot save: Skill definition skill_1: reward 1 has incomplete data", editor.getStatus());
		host.run("click 600 15", "click 180 210");
		assertInstanceOf(EditorUnsavedChangesScreen.class, host.host.client.f_91080_);
		assertEquals(saved, packFiles());
	}
}
