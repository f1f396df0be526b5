/*
 * Exercises EditorDocument without any screen: validation messages, renames that rewrite
 * references, connection rules and hit testing, the undo history, and reward ordering. Most tests
 * start from tree(), a category with one definition and three instances, and read results through
 * the snapshot getters. Here validate() returns its messages in Chinese.
 */
package net.midalix.skillsenhanced.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;

import net.midalix.skillsenhanced.editor.EditorDocument.Connection;
import org.junit.jupiter.api.Test;

class EditorDocumentTest {
	/** Definition "fire" with instances fire (0,0), fire_2 (64,0) and fire_3 (0,64). */
	static EditorDocument tree() {
		// addDefinition turns the title Fire into the id fire; each later instance of it gets the
		// next suffix, _2 and then _3.
		EditorDocument document = EditorDocument.create("demo", "tree", "Tree");
		document.addDefinition("Fire", "Fire");
		document.addSkillInstance("fire", 0, 0);
		document.addSkillInstance("fire", 64, 0);
		document.addSkillInstance("fire", 0, 64);
		return document;
	}

	static JsonObject json(String text) {
		return JsonParser.parseString(text).getAsJsonObject();
	}

	@Test
	void validateListsEveryProblem() {
		EditorDocument valid = tree();
		valid.addConnection("fire", "fire_2", true, false);
		assertEquals(List.of(), valid.validate());

		EditorDocument document = tree();
		document.getCategory().remove("title");
		document.getCategory().add("background", json("{texture:'a:b',width:0,height:16,position:'stretch'}"));
		JsonObject fire = document.getDefinitions().getAsJsonObject("fire");
		fire.addProperty("size", "big");
		fire.add("frame", json("{type:'texture',data:{available:'a:b'}}"));
		fire.add("rewards", JsonParser.parseString("[1,{required:'yes',type:'midalix_skills:tag'},{data:{}},{type:'midalix_skills:points',data:{category:'c',points:1.5}},{type:'other:kind'}]"));
		document.addDefinition("ice", "Ice");
		document.getDefinitions().getAsJsonObject("ice").addProperty("frame", "gold");
		document.getDefinitions().getAsJsonObject("ice").addProperty("rewards", "none");
		document.getSkills().getAsJsonObject("fire_2").remove("x");
		document.getSkills().getAsJsonObject("fire_3").addProperty("definition", "gone");
		document.getSkills().remove("fire");
		document.getSkills().add("fire", json("{x:0,y:0,definition:'fire'}"));
		document.getConnectionData().getAsJsonObject("normal").add("bidirectional", JsonParser.parseString("[['fire','nowhere']]"));

		// Problems come back in one list, ordered category, definitions, skills, connections;
		// fire's fifth reward, of type other:kind with no data, raises nothing, so unknown reward
		// types are not checked.
		assertEquals(List.of(
				"分类缺少标题",
				"自定义背景需要有效的纹理 ID、宽度和高度",
				"自定义背景定位方式无效",
				"技能定义 fire 的 size 必须是有限数值",
				"技能定义 fire 的自定义边框缺少 available 或 unlocked 纹理",
				"技能定义 fire 的第 1 个奖励不是对象",
				"技能定义 fire 的第 2 个奖励 required 必须为布尔值",
				"技能定义 fire 的第 2 个奖励数据不完整",
				"技能定义 fire 的第 3 个奖励缺少 type",
				"技能定义 fire 的第 4 个奖励数据不完整",
				"技能定义 ice 的 advancement 边框类型无效",
				"技能定义 ice 的 rewards 必须是数组",
				"技能 fire_2 缺少位置或定义",
				"技能 fire_3 引用了不存在的定义",
				"连线引用了不存在的技能：fire → nowhere"), document.validate());
	}

	@Test
	void renamesRewriteEveryReferenceAndRefuseTakenIds() {
		EditorDocument document = tree();
		document.addConnection("fire", "fire_2", false, true);
		document.addConnection("fire_3", "fire", true, false);

		document.setSelectedSkillIds(List.of("fire"));
		// 'Root Node' becomes root_node; the selection and both connections follow, and the id
		// list stays sorted.
		assertEquals("root_node", document.renameSkill("fire", "Root Node"));
		assertEquals(List.of("root_node"), document.getSelectedSkillIds());
		assertEquals(List.of(new Connection("root_node", "fire_2", false, true), new Connection("fire_3", "root_node", true, false)),
				document.getConnectionsSnapshot());
		assertEquals(List.of("fire_2", "fire_3", "root_node"), document.getSkillIdsSnapshot());
		assertThrows(IllegalArgumentException.class, () -> document.renameSkill("fire_2", "fire_3"));
		// The trailing space is trimmed, so renaming to the same id returns it instead of
		// throwing.
		assertEquals("fire_2", document.renameSkill("fire_2", "fire_2 "));

		document.addDefinition("ice", "Ice");
		assertEquals("blaze", document.renameDefinition("fire", "Blaze"));
		assertEquals(List.of("blaze", "ice"), document.getDefinitionIds());
		for (String skill : document.getSkillIdsSnapshot()) assertEquals("blaze", document.getSkillDefinitionId(skill));
		assertThrows(IllegalArgumentException.class, () -> document.renameDefinition("blaze", "ice"));
		assertThrows(IllegalArgumentException.class, () -> document.renameDefinition("blaze", " "));
		assertEquals(List.of(), document.validate());
	}

	@Test
	void connectionsSkipDuplicatesAndSelfLinksAndAreRemovedNearTheirLine() {
		EditorDocument document = tree();
		document.addConnection("fire", "fire_2", false, true);
		// The reverse of a normal pair already stored counts as a duplicate, as do the self link
		// and the link to the unknown ghost.
		document.addConnection("fire_2", "fire", false, true);
		document.addConnection("fire", "fire", false, true);
		document.addConnection("fire", "ghost", false, true);
		document.addConnection("fire", "fire_3", true, false);
		// For exclusive pairs direction matters: fire_3 to fire is kept beside fire to fire_3, but
		// a repeat of the latter is not.
		document.addConnection("fire_3", "fire", true, false);
		document.addConnection("fire", "fire_3", true, false);
		assertEquals(List.of(new Connection("fire", "fire_2", false, true),
				new Connection("fire", "fire_3", true, false), new Connection("fire_3", "fire", true, false)), document.getConnectionsSnapshot());

		// (32, 8) is 8 units from the line (0, 0)-(64, 0), beyond radius 7, while (32, 7) at
		// exactly 7 counts; (-5, 30) is 5 from the fire-fire_3 line shared by two connections, and
		// only the first in order is removed.
		assertFalse(document.removeConnectionAt(32, 8, 7));
		assertTrue(document.removeConnectionAt(32, 7, 7));
		assertTrue(document.removeConnectionAt(-5, 30, 7));
		assertEquals(List.of(new Connection("fire_3", "fire", true, false)), document.getConnectionsSnapshot());
		// Removing a skill drops the connections that touch it.
		document.removeSkill("fire");
		assertEquals(List.of(), document.getConnectionsSnapshot());
	}

	@Test
	void undoKeepsTheLastEightyStepsAndRecordsOnlyRealChanges() {
		EditorDocument document = tree();
		document.beginUndoableEdit();
		// A move to the position the skill already has records no undo step.
		document.moveSkill("fire", 0, 0);
		document.endUndoableEdit();
		assertFalse(document.canUndo());

		for (int step = 1; step <= 85; step++) {
			document.beginUndoableEdit();
			// A nested begin joins the outer edit; undo is refused while an edit is open, even
			// once earlier steps exist, and each loop records one step.
			document.beginUndoableEdit();
			document.moveSkill("fire", step, 0);
			document.endUndoableEdit();
			assertFalse(document.undo());
			document.endUndoableEdit();
		}
		int undone = 0;
		while (document.undo()) undone++;
		// With 85 steps and 80 kept, undoing everything leaves fire at x 5; redo then replays step
		// 6.
		assertEquals(80, undone);
		assertEquals(5, document.getSkillX("fire"));
		document.redo();
		assertEquals(6, document.getSkillX("fire"));
		document.beginUndoableEdit();
		document.moveSkill("fire_2", 1, 1);
		// A new edit after an undo clears the redo history.
		document.endUndoableEdit();
		assertFalse(document.redo());
		// Ending with no edit open throws IllegalStateException.
		assertThrows(IllegalStateException.class, document::endUndoableEdit);
	}

	@Test
	void rewardsMoveToTheirNewPlace() {
		EditorDocument document = tree();
		for (String tag : List.of("a", "b", "c")) document.addReward("fire_2", json("{type:'midalix_skills:tag',data:{tag:'" + tag + "'}}"));
		// The target is a gap index in the list before the move: moving a from 0 to 2 puts it
		// before c, giving [b, a, c], and 1 to 3 sends a to the end, giving [b, c, a]; rewards
		// added through fire_2 belong to definition fire.
		document.moveReward("fire_2", 0, 2);
		document.moveRewardByDefinitionId("fire", 1, 3);
		assertEquals(List.of("b", "c", "a"), tags(document));
		document.moveRewardByDefinitionId("fire", 2, 0);
		assertEquals(List.of("a", "b", "c"), tags(document));
	}

	static List<String> tags(EditorDocument document) {
		return document.getRewardsByDefinitionId("fire").stream().map(reward -> reward.getAsJsonObject("data").get("tag").getAsString()).toList();
	}
}
