/*
 * Edits the list of reward JSON objects stored under one definition id in an EditorDocument, with
 * a scrollable column of reward rows on the left and a form for the selected reward on the right.
 * m_7856_ rebuilds every button and field from the document and the screen's state, and each
 * action calls it again after changing that state. Actions that leave or reorder the current
 * reward first call saveCurrent to write the form back into the document, and stop if that fails.
 * Built-in types get one text field per data key, and any other type is edited as raw JSON.
 * Clicks, scrolls and leaving run between beginUndoableEdit and endUndoableEdit, and history
 * requests go to the parent screen, which must implement EditorHistoryContext.
 */
package net.midalix.skillsenhanced.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.midalix.skillsenhanced.editor.EditorDocument;
import net.midalix.skillsenhanced.editor.RewardDefaults;
import org.lwjgl.glfw.GLFW;

public final class SkillRewardsScreen extends Screen implements EditorHistoryContext {
	/**
	 * Order matters: cycleType steps through this array and goes to the raw JSON editor after the
	 * last entry, and indexOf uses it to decide whether a type is built in.
	 */
	private static final String[] TYPES = {
			"midalix_skills:attribute",
			"midalix_skills:command",
			"midalix_skills:points",
			"midalix_skills:scoreboard",
			"midalix_skills:tag"
	};

	private final EditorDocument document;
	private final String definitionId;
	private final Screen parent;
	/**
	 * dataFields, dataKeys and dataLabels are parallel, so index i in each describes the same
	 * input; buildDataFields fills them and m_7856_ clears them before each rebuild.
	 */
	private final List<EditBox> dataFields = new ArrayList<>();
	private final List<String> dataKeys = new ArrayList<>();
	private final List<String> dataLabels = new ArrayList<>();
	/**
	 * Position of the edited reward in the definition's list; m_7856_ clamps it into range on
	 * every rebuild.
	 */
	private int selectedIndex;
		/**
		 * Index of the first reward row shown in the list.
		 */
		private int scrollOffset;
		private String selectedType = "midalix_skills:command";
	private boolean rawMode;
		/**
		 * Keeps a built-in type in the raw editor after cycleType steps past the last type; row
		 * changes, adding, removing and cycling back reset it.
		 */
		private boolean forceRawEditor;
	private boolean required = true;
	private EditBox rawRewardField;
	private String error = "";

	public SkillRewardsScreen(EditorDocument document, String definitionId, Screen parent) {
		super(EditorLanguage.text("技能奖励"));
		this.document = document;
		this.definitionId = definitionId;
		this.parent = parent;
			// Presets the form from the first reward, though m_7856_ derives the same values again
			// from selectedIndex.
			if (!document.getRewardsByDefinitionId(definitionId).isEmpty()) {
			final var first = document.getRewardsByDefinitionId(definitionId).get(0);
			selectedType = stringAt(first, "type", "");
				rawMode = forceRawEditor || !isBuiltIn(selectedType);
			// A missing key means required; a value that is not a boolean also falls back to true
			// through getBoolean.
			required = !first.has("required") || getBoolean(first, "required", true);
		}
	}

	@Override
	protected void m_7856_() {
		m_169413_();
		dataFields.clear();
		dataKeys.clear();
		dataLabels.clear();
		final var rewards = document.getRewardsByDefinitionId(definitionId);
		if (rewards.isEmpty()) {
			selectedIndex = 0;
		} else {
			// Clamps a stale index, e.g. index 5 with 3 rewards becomes 2.
			selectedIndex = Math.max(0, Math.min(selectedIndex, rewards.size() - 1));
			final var current = rewards.get(selectedIndex);
			selectedType = stringAt(current, "type", "");
				// Type, mode and required flag are re-read from the stored reward on each rebuild,
				// which is why cycleType writes its new type into the document before rebuilding.
				rawMode = forceRawEditor || !isBuiltIn(selectedType);
			required = !current.has("required") || getBoolean(current, "required", true);
		}
		m_142416_(Button.m_253074_(EditorLanguage.text("返回"), button -> returnToParent())
				.m_252987_(f_96543_ - 74, 8, 64, 20)
				.m_253136_());

		// Rows are 23 pixels apart; with f_96544_ of 300 this gives (300 - 116) / 23 = 8 rows,
		// kept between 1 and 9.
		final int visibleRows = Math.max(1, Math.min(9, (f_96544_ - 116) / 23));
		final int end = Math.min(rewards.size(), scrollOffset + visibleRows);
		for (int index = scrollOffset; index < end; index++) {
			final int rowIndex = index;
			final var rewardType = stringAt(rewards.get(index), "type", "未知奖励");
			final var label = String.format("%02d  %s", index + 1, displayType(rewardType));
			m_142416_(Button.m_253074_(EditorLanguage.text(label), button -> {
				// Clicking the row already selected does nothing, and a failed save keeps the
				// current row selected so its error stays visible.
				if (rowIndex == selectedIndex || !saveCurrent()) {
					return;
				}
					selectedIndex = rowIndex;
					forceRawEditor = false;
				error = "";
				m_7856_();
			}).m_252987_(12, 48 + (index - scrollOffset) * 23, 146, 20).m_253136_());
		}

		m_142416_(Button.m_253074_(EditorLanguage.text("添加奖励"), button -> addReward()).m_252987_(12, f_96544_ - 58, 68, 20).m_253136_());
		m_142416_(Button.m_253074_(EditorLanguage.text("删除"), button -> removeReward()).m_252987_(84, f_96544_ - 58, 74, 20).m_253136_());
		m_142416_(Button.m_253074_(EditorLanguage.text("上移"), button -> moveReward(-1)).m_252987_(12, f_96544_ - 32, 68, 20).m_253136_());
		m_142416_(Button.m_253074_(EditorLanguage.text("下移"), button -> moveReward(1)).m_252987_(84, f_96544_ - 32, 74, 20).m_253136_());
		if (rewards.isEmpty()) {
			return;
		}

		final var current = rewards.get(selectedIndex);
		final int formX = 174;
		m_142416_(Button.m_253074_(EditorLanguage.text(rawMode ? "类型: 自定义 JSON" : "类型: " + displayType(selectedType)), button -> cycleType())
				.m_252987_(formX, 48, 204, 20)
				.m_253136_());

			if (rawMode) {
			// The raw field holds the whole reward object, including type and required, as one
			// line of JSON.
			rawRewardField = m_142416_(field(formX, 104, f_96543_ - formX - 20, current.toString()));
		} else {
			// The toggle only flips the field and its label; the value reaches the document when
			// saveCurrent runs.
			m_142416_(Button.m_253074_(EditorLanguage.text(required ? "加载失败: 报错" : "加载失败: 警告"), button -> {
				required = !required;
				button.m_93666_(EditorLanguage.text(required ? "加载失败: 报错" : "加载失败: 警告"));
			}).m_252987_(formX + 212, 48, 150, 20).m_253136_());
			buildDataFields(current, formX);
		}

		// On success the message starts with 已, which render draws in grey rather than as an
		// error.
		m_142416_(Button.m_253074_(EditorLanguage.text("应用当前奖励"), button -> {
				if (saveCurrent()) {
					error = "已更新当前奖励";
				m_7856_();
			}
		}).m_252987_(formX, f_96544_ - 32, 138, 20).m_253136_());
	}

	private void buildDataFields(JsonObject reward, int formX) {
		// A missing or non-object data entry shows as empty fields.
		final var data = reward.has("data") && reward.get("data").isJsonObject() ? reward.getAsJsonObject("data") : new JsonObject();
		// keys and labels must have equal lengths per type, since labels.get(i) is read for each
		// key index.
		final List<String> keys = switch (selectedType) {
			case "midalix_skills:attribute" -> List.of("attribute", "value", "operation");
			case "midalix_skills:command" -> List.of("command", "unlock_command", "lock_command");
			case "midalix_skills:points" -> List.of("category", "points");
			case "midalix_skills:scoreboard" -> List.of("objective");
			case "midalix_skills:tag" -> List.of("tag");
			default -> List.of();
		};
		final List<String> labels = switch (selectedType) {
			case "midalix_skills:attribute" -> List.of("属性 ID", "数值", "操作方式");
			case "midalix_skills:command" -> List.of("解锁后命令", "解锁命令", "锁定命令");
			case "midalix_skills:points" -> List.of("目标分类 ID", "给予点数");
			case "midalix_skills:scoreboard" -> List.of("记分板目标");
			case "midalix_skills:tag" -> List.of("玩家标签");
			default -> List.of();
		};
		final int inputX = formX + 126;
		final int inputWidth = Math.max(80, f_96543_ - inputX - 22);
		for (int i = 0; i < keys.size(); i++) {
			final var key = keys.get(i);
			// Inputs are 42 pixels apart; render draws each label 12 pixels above its input.
			final int y = 116 + i * 42;
			dataKeys.add(key);
			dataLabels.add(labels.get(i));
			dataFields.add(m_142416_(field(inputX, y, inputWidth, stringAt(data, key, ""))));
		}
	}

	private EditBox field(int x, int y, int width, String value) {
		final var field = new EditBox(f_96547_, x, y, width, 20, EditorLanguage.text(""));
		field.m_94199_(8192);
		field.m_94144_(value);
		return field;
	}

	private void addReward() {
		// The current reward is saved before the new one is appended, so its unsaved edits are
		// kept.
		if (!saveCurrent()) {
			return;
		}
			final var reward = RewardDefaults.create("midalix_skills:command", document.getNamespace(), document.getCategoryId());
		document.addRewardByDefinitionId(definitionId, reward);
			selectedIndex = document.getRewardsByDefinitionId(definitionId).size() - 1;
			forceRawEditor = false;
			// Keeps the new last row inside the visible window; with 9 rows and 12 rewards, index 11
			// gives offset 3, showing rows 3 to 11.
			final int visibleRows = Math.max(1, Math.min(9, (f_96544_ - 116) / 23));
			scrollOffset = Math.max(0, selectedIndex - visibleRows + 1);
			error = "已创建可直接修改的命令奖励模板";
		m_7856_();
	}

	/**
	 * Removes without saving the form, since the edited reward is being discarded.
	 */
	private void removeReward() {
		if (document.getRewardsByDefinitionId(definitionId).isEmpty()) {
			return;
		}
		document.removeRewardByDefinitionId(definitionId, selectedIndex);
			// Selects the previous reward; removing index 0 keeps index 0, which is then the
			// former second reward.
			selectedIndex = Math.max(0, selectedIndex - 1);
			forceRawEditor = false;
			scrollOffset = Math.min(scrollOffset, selectedIndex);
			error = "已删除奖励";
		m_7856_();
	}

	private void moveReward(int offset) {
		final int destination = selectedIndex + offset;
		// Bounds are checked before saving, so moving the first row up returns without touching
		// the document.
		if (destination < 0 || destination >= document.getRewardsByDefinitionId(definitionId).size() || !saveCurrent()) {
			return;
		}
		document.moveRewardByDefinitionId(definitionId, selectedIndex, destination);
		selectedIndex = destination;
			if (selectedIndex < scrollOffset) {
				scrollOffset = selectedIndex;
			}
			// Uses the visible row count, like addReward.
			final int visibleRows = Math.max(1, Math.min(9, (f_96544_ - 116) / 23));
			if (selectedIndex >= scrollOffset + visibleRows) {
				scrollOffset = selectedIndex - visibleRows + 1;
			}
			m_7856_();
	}

	private void cycleType() {
		// Saves without the required-data check so a half-filled reward can still change type.
		if (!saveCurrent(false)) {
			return;
		}
			if (rawMode) {
				rawMode = false;
				forceRawEditor = false;
				selectedType = TYPES[0];
			} else {
				// Cycle example: command goes to points, scoreboard, tag, then raw JSON, and raw
				// JSON goes back to attribute; an unknown type also goes to raw JSON.
				final int index = indexOf(selectedType);
				if (index >= 0 && index != TYPES.length - 1) {
					selectedType = TYPES[index + 1];
				} else {
					// past the last built-in type (or an unknown one) switch to the raw JSON editor
					rawMode = true;
					forceRawEditor = true;
				}
		}
		if (!rawMode) {
			// RewardDefaults.withType works on a copy, and its result replaces the stored entry so
			// the next rebuild reads the new type.
			final var current = document.getRewardsByDefinitionId(definitionId).get(selectedIndex).deepCopy();
			final var reward = RewardDefaults.withType(current, selectedType, document.getNamespace(), document.getCategoryId());
			document.setRewardByDefinitionId(definitionId, selectedIndex, reward);
		}
		m_7856_();
	}

	private int indexOf(String type) {
		for (int i = 0; i < TYPES.length; i++) {
			if (TYPES[i].equals(type)) {
				return i;
			}
		}
		return -1;
	}

	private boolean saveCurrent() {
		return saveCurrent(true);
	}

	/**
	 * Returns true when no reward is selected, e.g. with an empty list, so callers go on with
	 * their action.
	 */
	private boolean saveCurrent(boolean validateRequiredData) {
		final var rewards = document.getRewardsByDefinitionId(definitionId);
		if (selectedIndex < 0 || selectedIndex >= rewards.size()) {
			return true;
		}
		final var current = rewards.get(selectedIndex);
			if (rawMode) {
			try {
				// Reads rawRewardField from the last rebuild; any parse error or a non-object top
				// level is caught below and shown with its message.
				final JsonElement parsed = JsonParser.parseString(rawRewardField.m_94155_());
				if (!parsed.isJsonObject()) {
					throw new IllegalArgumentException("JSON 顶层必须是对象");
				}
				document.setRewardByDefinitionId(definitionId, selectedIndex, parsed.getAsJsonObject());
				error = "";
				return true;
			} catch (RuntimeException exception) {
				error = "奖励 JSON 无效：" + exception.getMessage();
				return false;
			}
		}
		// Working on a copy keeps keys the form does not show, both in the reward and in data.
		final var reward = current.deepCopy();
		reward.addProperty("type", selectedType);
		final var data = reward.has("data") && reward.get("data").isJsonObject() ? reward.getAsJsonObject("data") : new JsonObject();
		for (int i = 0; i < dataKeys.size(); i++) {
			final var key = dataKeys.get(i);
			final var value = dataFields.get(i).m_94155_().trim();
			// Input is trimmed, and an empty field removes its key instead of storing an empty
			// string.
			if (value.isBlank()) {
				data.remove(key);
				continue;
			}
			try {
				// points must be an integer, so 5 is stored as a number while 5.0 or abc fails;
				// value is parsed as a double, so 1.5 is accepted.
				if (selectedType.equals("midalix_skills:points") && key.equals("points")) {
					data.addProperty(key, Integer.parseInt(value));
				} else if (selectedType.equals("midalix_skills:attribute") && key.equals("value")) {
					data.addProperty(key, Double.parseDouble(value));
				} else {
					data.addProperty(key, value);
				}
			} catch (NumberFormatException exception) {
				error = "奖励数值格式无效：" + dataLabels.get(i);
				return false;
			}
		}
		reward.add("data", data);
		// Absent means required when the reward is read back, so only false is written out.
		if (required) {
			reward.remove("required");
		} else {
			reward.addProperty("required", false);
		}
		if (validateRequiredData && !validateReward(reward)) {
			return false;
		}
		document.setRewardByDefinitionId(definitionId, selectedIndex, reward);
		error = "";
		return true;
	}

	private boolean validateReward(JsonObject reward) {
		final var data = reward.has("data") && reward.get("data").isJsonObject() ? reward.getAsJsonObject("data") : new JsonObject();
		// attribute also needs an operation from the three listed; command needs at least one of
		// its three commands; unknown types always pass.
		final boolean valid = switch (selectedType) {
			case "midalix_skills:attribute" -> hasText(data, "attribute") && data.has("value")
					&& List.of("addition", "multiply_base", "multiply_total").contains(stringAt(data, "operation", ""));
			case "midalix_skills:command" -> hasText(data, "command") || hasText(data, "unlock_command") || hasText(data, "lock_command");
			case "midalix_skills:points" -> hasText(data, "category") && data.has("points");
			case "midalix_skills:scoreboard" -> hasText(data, "objective");
			case "midalix_skills:tag" -> hasText(data, "tag");
			default -> true;
		};
		if (!valid) {
			error = "请填写该奖励类型必需的数据";
		}
		return valid;
	}

	private boolean hasText(JsonObject object, String key) {
		// Only a non-blank primitive counts; an object or array under the key fails.
		return object.has(key) && object.get(key).isJsonPrimitive() && !object.get(key).getAsString().isBlank();
	}

	@Override
	public void m_88315_(GuiGraphics context, int mouseX, int mouseY, float delta) {
		EditorOverlayNavigation.renderBehind(parent, context, mouseX, mouseY, delta, f_96543_, f_96544_);
		context.m_280509_(8, 34, f_96543_ - 8, f_96544_ - 8, 0xFF202630);
		context.m_280509_(166, 42, 167, f_96544_ - 18, 0xFF4B5664);
		context.m_280653_(f_96547_, EditorLanguage.text("技能奖励：" + definitionId), f_96543_ / 2, 14, 0xFFFFFFFF);
		final var rewards = document.getRewardsByDefinitionId(definitionId);
		if (rewards.isEmpty()) {
			context.m_280430_(f_96547_, EditorLanguage.text("尚无奖励；添加后可以编辑内置或自定义奖励。"), 180, 64, 0xFFE2E6EA);
		} else if (rawMode) {
			context.m_280430_(f_96547_, EditorLanguage.text("编辑完整奖励 JSON（required 也在 JSON 内）"), 174, 88, 0xFFE2E6EA);
		} else {
			for (int i = 0; i < dataLabels.size(); i++) {
				context.m_280430_(f_96547_, EditorLanguage.text(dataLabels.get(i)), 174, 116 + i * 42 - 12, 0xFFE2E6EA);
			}
			if (selectedType.equals("midalix_skills:attribute")) {
				context.m_280430_(f_96547_, EditorLanguage.text("操作: addition / multiply_base / multiply_total"), 174, 250, 0xFFAEB7C2);
			} else if (selectedType.equals("midalix_skills:command")) {
				context.m_280430_(f_96547_, EditorLanguage.text("给予物品示例：命令设置为 give @s minecraft:diamond。"), 174, 250, 0xFFAEB7C2);
			}
		}
		// Empty messages and ones starting with 已 are drawn grey, all others in the error colour.
		context.m_280430_(f_96547_, EditorLanguage.text(error), 174, f_96544_ - 54, error.startsWith("已") || error.isBlank() ? 0xFFAEB7C2 : 0xFFFFB0A6);
		super.m_88315_(context, mouseX, mouseY, delta);
	}

	@Override
	public boolean m_6050_(double mouseX, double mouseY, double amount) {
		// Saving during a scroll is grouped as one undoable edit, and a failed save still consumes
		// the scroll without moving.
		document.beginUndoableEdit();
		try {
				if (!saveCurrent(false)) {
				return true;
			}
				final int visibleRows = Math.max(1, Math.min(9, (f_96544_ - 116) / 23));
				final int maxOffset = Math.max(0, document.getRewardsByDefinitionId(definitionId).size() - visibleRows);
				// Each event moves one row whatever its size; with 12 rewards and 8 visible rows
				// the offset stays between 0 and 4, and a positive amount scrolls up.
				scrollOffset = Math.max(0, Math.min(maxOffset, scrollOffset - (int) Math.signum(amount)));
				m_7856_();
			return true;
		} finally {
			document.endUndoableEdit();
		}
	}

	private void returnToParent() {
		document.beginUndoableEdit();
		try {
			// A failed save keeps the screen open so the error can be corrected.
			if (!saveCurrent()) {
				return;
			}
			if (f_96541_ != null) {
				f_96541_.m_91152_(parent);
			}
		} finally {
			document.endUndoableEdit();
		}
	}

	private boolean isBuiltIn(String type) {
		return indexOf(type) >= 0;
	}

	private String displayType(String type) {
		return switch (type) {
			case "midalix_skills:attribute" -> "属性奖励";
			case "midalix_skills:command" -> "命令奖励";
			case "midalix_skills:points" -> "技能点奖励";
			case "midalix_skills:scoreboard" -> "记分板奖励";
			case "midalix_skills:tag" -> "标签奖励";
			default -> type.isBlank() ? "奖励" : type;
		};
	}

	private static String stringAt(JsonObject object, String key, String fallback) {
		return object.has(key) && object.get(key).isJsonPrimitive() ? object.get(key).getAsString() : fallback;
	}

	private static boolean getBoolean(JsonObject object, String key, boolean fallback) {
		try {
			return object.has(key) ? object.get(key).getAsBoolean() : fallback;
		} catch (RuntimeException ignored) {
			return fallback;
		}
	}

	@Override
	public boolean m_7043_() {
		return false;
	}

	/**
	 * Throws when the parent does not implement EditorHistoryContext; every history method except
	 * historyDocument depends on it.
	 */
	private EditorHistoryContext parentHistoryContext() {
		if (parent instanceof EditorHistoryContext context) {
			return context;
		}
		throw new IllegalStateException("Rewards editor has no history context");
	}

	@Override
	public EditorDocument historyDocument() {
		return document;
	}

	@Override
	public SkillsEditorScreen historyCanvas() {
		return parentHistoryContext().historyCanvas();
	}

	@Override
	public Screen historyRootScreen() {
		return parentHistoryContext().historyRootScreen();
	}

	@Override
	public boolean applyHistoryCommand(EditorHistoryShortcuts.Command command) {
		return parentHistoryContext().applyHistoryCommand(command);
	}

	@Override
	public boolean m_6375_(double mouseX, double mouseY, int button) {
		// Document changes made by any button handler during this click fall between
		// beginUndoableEdit and endUndoableEdit.
		document.beginUndoableEdit();
		try {
			return super.m_6375_(mouseX, mouseY, button);
		} finally {
			document.endUndoableEdit();
		}
	}

	@Override
	public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
		// History shortcuts are checked first, so they work while a text field has focus.
		if (EditorHistoryShortcuts.handleKeyPress(this, keyCode, modifiers)) {
			return true;
		}
		// Escape saves before leaving; if the save fails the screen stays open but the key is
		// still reported as handled.
		if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
			returnToParent();
			return true;
		}
		return super.m_7933_(keyCode, scanCode, modifiers);
	}
}
