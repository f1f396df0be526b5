/*
 * Opens each ApricityUI form from its button or node menu, fills it with typed input, applies it
 * and saves, then checks the data pack files through aui.pack. Typed text is added after what a
 * field already holds, which is why titles, ids and numbers come out as the old value followed by
 * the new one. Forms that refuse input show a message in #form-error and stay open.
 */
package net.midalix.skillsenhanced.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The ApricityUI form dialogs: each opens from its action and writes into the document, seen in the saved data pack. */
class AuiFormsTest {
	@TempDir
	Path game;

	/**
	 * Gson's parseString reads leniently, so expected text may use unquoted names and single
	 * quotes; JsonObject equality ignores member order.
	 */
	static void assertJson(String expected, Object actual) {
		assertEquals(JsonParser.parseString(expected), actual);
	}

	@Test
	void categorySettingsAndTheirExperienceSettingsWriteTheCategory() throws Exception {
		// With curve-type clicked once the experience form refuses to apply; a second click on it
		// below lets the same action succeed.
		AuiHost aui = new AuiHost(game, "click #category-settings", "click #cat-title", "type Woods", "click #cat-icon-type", "click #cat-background-type",
				"click #cat-background-position", "click #cat-unlocked", "click #cat-exclusive", "click #cat-erase", "click #cat-starting-points", "type 3",
				"click #cat-spent-limit", "type 9", "click [data-action=experience]", "click #experience-level-limit", "type 20", "click #reset-toggle",
				"click [data-preset=kill]", "click #curve-type", "click #form-primary-action");
		assertTrue(aui.text("form-error").startsWith("Level limit and experience values must be positive integers"));
		aui.run("click #curve-type", "click #form-primary-action");
		assertEquals("Experience Settings… (Enabled)", aui.page().querySelectorAll("[data-action=experience]").get(0).getTextContent());
		aui.run("click #form-primary-action");
		assertEquals("Updated category settings", aui.text("status"));
		aui.run("key 83 ctrl");
		// "forest" followed by the typed "Woods" gives forestWoods; switching the icon type to
		// effect keeps the minecraft:book id as the effect.
		assertJson("{title:forestWoods,icon:{type:effect,data:{effect:'minecraft:book'}},background:{texture:'minecraft:textures/gui/advancements/backgrounds/stone.png',"
				+ "width:16,height:16,position:fill},unlocked_by_default:false,starting_points:3,exclusive_root:true,spent_points_limit:9,erase_on_death:true}", aui.pack("category.json"));
		assertJson("{experience_per_level:{type:expression,data:{expression:'level + 10'}},sources:[{type:'puffish_skills:kill_entity',data:{experience:'5'}}],"
				+ "level_limit:20,reset_on_death:true}", aui.pack("experience.json"));
	}

	@Test
	void newCategoryNeedsAnIdThenOpensTheCreatedCategory() throws Exception {
		// Saved first so the create form does not stop at an unsaved-changes prompt; an empty id
		// gives the required-field error.
		AuiHost aui = new AuiHost(game, "key 83 ctrl", "click #create-category", "click #form-primary-action");
		assertEquals("Namespace and category ID are required.", aui.text("form-error"));
		String out = aui.run("click #new-category-id", "type lake", "click #form-primary-action");
		assertEquals("[chat] 已创建并打开分类 demo:lake\n[screen] AuiSkillsEditorScreen\n", out);
		assertEquals("lake  [demo:lake]", aui.text("editor-title"));
	}

	@Test
	void skillSettingsRenameMoveRootTheInstanceEditItsDefinitionAndDuplicate() throws Exception {
		// Typing appends: instance skill_1 becomes skill_1b and definition skill_1 becomes
		// skill_1x.
		AuiHost aui = new AuiHost(game, "click 562 271 right", "click 570 280", "click #instance-id", "type b", "click #instance-x", "type 5", "click #root-toggle",
				"click [data-action=tab-definition]", "click #definition-id", "type x", "click #definition-cost", "type 2", "click [data-action=tab-instance]");
		assertEquals("skill_1x", aui.page().getElementById("instance-definition").getValue());
		aui.run("click [data-action=duplicate]");
		assertEquals("Duplicated skill instance skill_1b → skill_1b_copy (shared definition)", aui.text("status"));
		aui.run("key 83 ctrl");
		// The copy sits 32 px right and down of its source: 5 + 32 = 37 and 0 + 32 = 32.
		assertJson("{skill_1b:{x:5,y:0,definition:skill_1x,root:true},skill_1b_copy:{x:37,y:32,definition:skill_1x,root:true}}", aui.pack("skills.json"));
		// The cost field held 1, so typing 2 gives 12.
		assertEquals(12, aui.pack("definitions.json").getAsJsonObject("skill_1x").get("cost").getAsInt());
	}

	@Test
	void skillSettingsApplyTheDefinitionToTheSelectionAndDeleteInstanceAndDefinition() throws Exception {
		// Places two skill_2 nodes and selects the one at (562,271) with (658,271), applies
		// skill_2's definition to the selection, then deletes the node at (658,335) from its menu.
		AuiHost aui = new AuiHost(game, "drag 50 123 658 271", "drag 50 123 658 335", "key 340 shift", "click 562 271", "click 658 271", "key 0",
				"click 658 271 right", "click 666 280", "click [data-action=apply-selected-definition]", "click #form-back-action",
				"click 658 335 right", "click 666 344", "click [data-action=delete]");
		assertInstanceOf(AuiSkillsEditorScreen.class, aui.screen());
		aui.run("click [data-definition=skill_1][data-action]", "click #delete-definition");
		// The first click only changes the button text; the second one deletes.
		assertEquals("Click again to delete the definition and its instances", aui.text("delete-definition"));
		aui.run("click #delete-definition", "key 83 ctrl");
		// Both remaining instances now use skill_2, and skill_1's definition is gone.
		assertJson("{skill_1:{x:0,y:0,definition:skill_2},skill_2:{x:96,y:0,definition:skill_2}}", aui.pack("skills.json"));
		assertEquals(List.of("skill_2"), List.copyOf(aui.pack("definitions.json").keySet()));
	}

	@Test
	void frameSettingsNeedTheAvailableAndUnlockedTexturesForACustomFrame() throws Exception {
		AuiHost aui = new AuiHost(game, "click [data-definition=skill_1][data-action]", "click [data-action=open-frame]", "click #frame-name", "click #form-primary-action",
				"click [data-action=open-frame]");
		assertEquals("Vanilla Frame: goal", aui.text("frame-name"));
		aui.run("click #frame-type", "click #frame-available", "type demo:a.png", "click #form-primary-action");
		// Switching to a custom frame with only the Available texture set is refused.
		assertEquals("Custom frames require Available and Unlocked textures.", aui.text("form-error"));
		// The first primary action applies the frame form, the second the definition form.
		aui.run("click #frame-unlocked", "type demo:u.png", "click #form-primary-action", "click #form-primary-action", "key 83 ctrl");
		assertJson("{type:texture,data:{available:'demo:a.png',unlocked:'demo:u.png'}}", aui.pack("definitions.json").getAsJsonObject("skill_1").get("frame"));
	}

	@Test
	void rewardsAddTypeInsertAttributeMoveAndRemove() throws Exception {
		AuiHost aui = new AuiHost(game, "click [data-definition=skill_1][data-action]", "click [data-action=open-rewards]", "click [data-action=add-reward]",
				"click [data-action=add-reward]", "click [data-type=midalix_skills:points]", "click #attribute-menu-toggle");
		// A new points reward is filled with the open category, demo:forest, and 1 point.
		assertJson("{type:'midalix_skills:points',data:{category:'demo:forest',points:1}}", JsonParser.parseString(aui.page().getElementById("reward-json").getValue()));
		assertTrue(aui.page().getElementById("attribute-menu").isVisible);
		aui.run("click [data-attribute=minecraft:generic.armor]");
		assertEquals("Inserted attribute minecraft:generic.armor; save to write it to the data pack.", aui.text("attribute-status"));
		aui.run("click [data-action=move-up]", "click [data-index=1]", "click [data-action=add-reward]", "click [data-action=remove-reward]",
				"click [data-index=0]", "click [data-action=move-down]", "click #form-primary-action", "click #form-primary-action", "key 83 ctrl");
		assertJson("[{type:'midalix_skills:command',data:{command:'give @s minecraft:diamond'}},{type:'midalix_skills:attribute',data:{attribute:'minecraft:generic.armor',value:0.01,operation:addition}}]",
				aui.pack("definitions.json").getAsJsonObject("skill_1").get("rewards"));

		// Typing } after the existing JSON leaves it unparsable, so the form reports the parse
		// error and keeps the rewards unapplied.
		aui.run("click [data-action=edit-definition]", "click [data-action=open-rewards]", "click #reward-json", "type }", "click #form-primary-action");
		assertTrue(aui.text("form-error").startsWith("Invalid reward JSON: "), aui.text("form-error"));
	}

	@Test
	void iconBrowserFiltersItemsAndEffectsAndSetsTheChosenIcon() throws Exception {
		AuiHost aui = new AuiHost(game, "click [data-definition=skill_1][data-action]", "click [data-action=browse-icon]", "click #icon-search", "type ion");
		// The search "ion" matches one item; switching to effects lists two.
		assertEquals("Total 1 results (only nearby icons are rendered)", aui.text("icon-result-count"));
		aui.run("click [data-action=show-effects]");
		assertEquals(List.of("minecraft:night_vision", "minecraft:regeneration"), aui.page().querySelectorAll(".icon-option").stream().map(option -> option.getAttribute("data-icon")).toList());
		aui.run("click [data-icon=minecraft:regeneration]");
		assertEquals("minecraft:regeneration", aui.page().getElementById("definition-icon").getValue());
		aui.run("click #form-primary-action", "key 83 ctrl");
		assertJson("{type:effect,data:{effect:'minecraft:regeneration'}}", aui.pack("definitions.json").getAsJsonObject("skill_1").get("icon"));
	}

	@Test
	void leavingWithChangesAsksToSaveOrDiscardFirst() throws Exception {
		// Closing with unsaved changes shows the prompt, and its back action keeps the editor
		// open.
		AuiHost aui = new AuiHost(game, "click #close-editor", "click #form-back-action");
		assertInstanceOf(AuiSkillsEditorScreen.class, aui.screen());
		// After the key press, the secondary action closes the editor without writing, so the pack
		// holds no definitions.
		assertEquals("[screen] AuiUnsavedChangesScreen\n[screen] closed\n", aui.run("key 256", "click #form-secondary-action"));
		assertEquals(0, aui.pack("definitions.json").size());

		// Confirming here saves the added skill first, writing one definition, and then opens the
		// create form.
		aui.run("/midalix_skills_enhanced editor category open demo forest", "click #add-skill", "click #create-category", "click #form-primary-action");
		assertInstanceOf(AuiCategoryCreateScreen.class, aui.screen());
		assertEquals(1, aui.pack("definitions.json").size());
	}

	@Test
	void deletingInstancesAsksFirstWhenConfirmationIsOn() throws Exception {
		Files.createDirectories(game.resolve("config"));
		// Written before the host starts, so deleting instances asks first.
		Files.writeString(game.resolve("config/midalix_skills_enhanced-client.toml"), "confirm_instance_deletion = true\n");
		AuiHost aui = new AuiHost(game, "click 562 271", "key 261", "click #form-back-action", "key 261");
		assertEquals("Confirm deleting 1 selected skill instances and their connections?Skill definitions with no remaining instances are also removed.", aui.text("form-content"));
		// After confirming, a node is placed again and deleted from its menu, which also opens the
		// confirm screen.
		aui.run("click #form-primary-action", "drag 50 85 562 271", "click 562 271 right", "click 570 280", "click [data-action=delete]");
		assertInstanceOf(AuiSkillSelectionDeleteConfirmScreen.class, aui.screen());
		aui.run("click #form-primary-action");
		assertTrue(aui.text("status").startsWith("Deleted skill instance skill_1"));
		aui.run("key 83 ctrl");
		assertEquals(0, aui.pack("skills.json").size());
	}
}
