/*
 * Edits the experience settings of one EditorDocument category: the level limit, the per-level
 * curve (an expression or a list of values), the reset-on-death flag and a raw JSON array of
 * sources. The constructor reads the flag and curve type, the layout method fills the text fields
 * from the current config, and save checks every input before rebuilding the config and handing it
 * back with setExperienceConfig. As an EditorHistoryContext, it delegates the canvas, the root
 * screen and history commands to returnScreen, and it wraps mouse input in an undoable edit.
 * Saving is refused while the document also has an exchange config.
 */
package net.midalix.skillsenhanced.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.midalix.skillsenhanced.editor.EditorDocument;
import org.lwjgl.glfw.GLFW;

public final class ExperiencePropertiesScreen extends Screen implements EditorHistoryContext {
	private final EditorDocument document;
	private final Screen returnScreen;
	private EditBox levelLimitField;
	private EditBox curveField;
	private EditBox sourcesField;
	private boolean resetOnDeath;
	private String curveType;
	private String error = "";

	public ExperiencePropertiesScreen(EditorDocument document, Screen returnScreen) {
		super(EditorLanguage.text("经验设置"));
		this.document = document;
		this.returnScreen = returnScreen;
		JsonObject config = document.getExperienceConfig();
		this.resetOnDeath = booleanAt(config, "reset_on_death", false);
		// A bare JSON array counts as the values form; otherwise the object's type is read,
		// defaulting to expression.
		this.curveType = config.has("experience_per_level") && config.get("experience_per_level").isJsonArray()
				? "values"
				: stringAt(objectAt(config, "experience_per_level"), "type", "expression");
		// Any other type, such as "linear", is treated as expression.
		if (!curveType.equals("values")) {
			curveType = "expression";
		}
	}

	@Override
	protected void m_7856_() {
		int left = this.f_96543_ / 2 - 230;
		JsonObject config = document.getExperienceConfig();
		JsonObject curve = objectAt(config, "experience_per_level");
		JsonObject data = objectAt(curve, "data");
		// The values form shows a comma list; the expression form defaults to "level + 10" when
		// data has none.
		String curveValue = curveType.equals("values")
				? valuesString(config, data)
				: stringAt(data, "expression", "level + 10");
		// A missing or non-array sources entry shows as "[]".
		JsonArray sources = config.has("sources") && config.get("sources").isJsonArray()
				? config.getAsJsonArray("sources")
				: new JsonArray();

		levelLimitField = this.m_142416_(field(
				left + 124,
				66,
				100,
				integerString(config, "level_limit", "")));
		curveField = this.m_142416_(field(left + 212, 112, 250, curveValue));
		curveField.m_94199_(8192);
		sourcesField = this.m_142416_(field(left + 12, 187, 450, sources.toString()));
		sourcesField.m_94199_(32767);
		// The text is assigned again after the m_94199_(32767) call, because field() assigned it
		// while its 8192 setting was in effect.
		sourcesField.m_94144_(sources.toString());
		// The toggle changes local state only; nothing reaches the document until save.
		this.m_142416_(Button.m_253074_(EditorLanguage.text("死亡时重置经验: " + yesNo(resetOnDeath)), button -> {
			resetOnDeath = !resetOnDeath;
			button.m_93666_(EditorLanguage.text("死亡时重置经验: " + yesNo(resetOnDeath)));
		}).m_252987_(left + 244, 66, 180, 20).m_253136_());
		this.m_142416_(Button.m_253074_(EditorLanguage.text("每级经验类型: " + curveType), button -> {
			// Switching the type does not rewrite curveField, so the user must re-enter text in
			// the new form.
			curveType = curveType.equals("expression") ? "values" : "expression";
			button.m_93666_(EditorLanguage.text("每级经验类型: " + curveType));
		}).m_252987_(left + 12, 92, 194, 20).m_253136_());
		this.m_142416_(Button.m_253074_(EditorLanguage.text("保存经验设置"), button -> save())
				.m_252987_(left + 226, this.f_96544_ - 36, 122, 20)
				.m_253136_());
		this.m_142416_(Button.m_253074_(EditorLanguage.text("返回"), button -> returnToParent())
				.m_252987_(left + 356, this.f_96544_ - 36, 106, 20)
				.m_253136_());
	}

	private EditBox field(int x, int y, int width, String value) {
		EditBox field = new EditBox(this.f_96547_, x, y, width, 20, EditorLanguage.text(""));
		field.m_94199_(8192);
		field.m_94144_(value);
		return field;
	}

	private void save() {
		// Experience and exchange configs cannot both exist for a category, so save stops here.
		if (document.hasExchangeConfig()) {
			error = "此分类已有 exchange.json；Pufferfish 不允许同时启用经验和兑换配置";
			return;
		}
		try {
			JsonObject current = document.getExperienceConfig();
			String limitText = levelLimitField.m_94155_().trim();
			// A blank field means no limit and removes level_limit. Text that is not a number, or
			// a value of 0 or less, ends in the NumberFormatException handler below.
			Integer limit = limitText.isBlank() ? null : Integer.parseInt(limitText);
			if (limit != null && limit <= 0) {
				throw new NumberFormatException("level_limit");
			}
			String curveValue = curveField.m_94155_().trim();
			if (curveValue.isBlank()) {
				throw new IllegalArgumentException("每级经验曲线不能为空");
			}
			// Malformed JSON throws a syntax exception that is not an IllegalArgumentException, so
			// the last catch reports it.
			JsonElement sourcesElement = JsonParser.parseString(sourcesField.m_94155_());
			if (!sourcesElement.isJsonArray()) {
				throw new IllegalArgumentException("经验来源必须是 JSON 数组");
			}
			validateSources(sourcesElement.getAsJsonArray());

			// All parsing and checks above finish before current is changed, so a failed save
			// leaves the config untouched. deepCopy keeps other keys of experience_per_level and
			// data. A bare-array config yields an empty object here, so [10,11] saved as values
			// becomes {"type":"values","data":{"values":[10,11]}}.
			JsonObject perLevel = objectAt(current, "experience_per_level").deepCopy();
			perLevel.addProperty("type", curveType);
			JsonObject data = objectAt(perLevel, "data").deepCopy();
			// Both keys are removed, so no stale key from the other curve form is left behind.
			data.remove("values");
			data.remove("expression");
			if (curveType.equals("values")) {
				data.add("values", parseValues(curveValue));
			} else {
				data.addProperty("expression", curveValue);
			}
			perLevel.add("data", data);
			if (limit == null) {
				current.remove("level_limit");
			} else {
				current.addProperty("level_limit", limit);
			}
			if (resetOnDeath) {
				current.addProperty("reset_on_death", true);
			} else {
				current.remove("reset_on_death");
			}
			current.add("experience_per_level", perLevel);
			current.add("sources", sourcesElement.getAsJsonArray());
			document.setExperienceConfig(current);
			error = "";
			returnToParent();
		} catch (NumberFormatException exception) {
			error = "等级上限须为正整数；每级经验值须为正整数列表";
		} catch (IllegalArgumentException exception) {
			error = exception.getMessage();
		} catch (RuntimeException exception) {
			error = "经验设置 JSON 无效：" + exception.getMessage();
		}
	}

	/**
	 * The -1 limit keeps empty trailing items, so "10, 11," fails instead of dropping the blank.
	 * "10, 11, 12" gives [10,11,12], and 0 or negatives are rejected.
	 */
	private JsonArray parseValues(String input) {
		JsonArray result = new JsonArray();
		for (String item : input.split(",", -1)) {
			int value = Integer.parseInt(item.trim());
			if (value <= 0) {
				throw new NumberFormatException("experience_per_level.values");
			}
			result.add(value);
		}
		return result;
	}

	/**
	 * Only checks that each entry is an object with a non-blank primitive type; the message uses
	 * 1-based positions.
	 */
	private void validateSources(JsonArray sources) {
		for (int i = 0; i < sources.size(); i++) {
			JsonElement entry = sources.get(i);
			if (!entry.isJsonObject()) {
				throw new IllegalArgumentException("第 " + (i + 1) + " 个经验来源必须是对象");
			}
			if (stringAt(entry.getAsJsonObject(), "type", "").isBlank()) {
				throw new IllegalArgumentException("第 " + (i + 1) + " 个经验来源缺少 type");
			}
		}
	}

	private void returnToParent() {
		if (f_96541_ != null) {
			f_96541_.m_91152_(returnScreen);
		}
	}

	/**
	 * Throws if returnScreen is not an EditorHistoryContext; only the three delegating overrides
	 * below call it.
	 */
	private EditorHistoryContext parentHistoryContext() {
		if (returnScreen instanceof EditorHistoryContext context) {
			return context;
		}
		throw new IllegalStateException("Experience editor has no history context");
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
		// The finally block always closes the undoable edit, even when the handler throws.
		document.beginUndoableEdit();
		try {
			return super.m_6375_(mouseX, mouseY, button);
		} finally {
			document.endUndoableEdit();
		}
	}

	@Override
	public void m_88315_(GuiGraphics context, int mouseX, int mouseY, float delta) {
		EditorOverlayNavigation.renderBehind(returnScreen, context, mouseX, mouseY, delta, this.f_96543_, this.f_96544_);
		int left = this.f_96543_ / 2 - 242;
		context.m_280509_(left, 30, left + 484, this.f_96544_ - 18, 0xFF202630);
		context.m_280653_(this.f_96547_,
				EditorLanguage.text("experience.json · " + document.getNamespace() + ":" + document.getCategoryId()),
				this.f_96543_ / 2, 38, 0xFFFFFFFF);
		label(context, "最高等级（留空不限）", left + 12, 70);
		label(context, "每级经验表达式或数值列表", left + 12, 116);
		label(context, "经验来源 JSON 数组（单行）", left + 12, 176);
		context.m_280430_(this.f_96547_, EditorLanguage.text("表达式可用 level；sources 可配置 type、data、team_sharing，支持其他模组提供的来源。"),
				left + 12, 216, 0xFFAEB7C2);
		// Warns while drawing, before the user tries to save.
		if (document.hasExchangeConfig()) {
			context.m_280430_(this.f_96547_, EditorLanguage.text("注意：此分类还包含 exchange.json，经验和兑换不能同时启用。"),
					left + 12, 236, 0xFFFFB0A6);
		}
		if (!error.isBlank()) {
			context.m_280430_(this.f_96547_, EditorLanguage.text(error), left + 12, this.f_96544_ - 57, 0xFFFFB0A6);
		}
		super.m_88315_(context, mouseX, mouseY, delta);
	}

	private void label(GuiGraphics context, String text, int x, int y) {
		context.m_280430_(this.f_96547_, EditorLanguage.text(text), x, y, 0xFFE2E6EA);
	}

	private static JsonObject objectAt(JsonObject object, String key) {
		return object.has(key) && object.get(key).isJsonObject() ? object.getAsJsonObject(key) : new JsonObject();
	}

	private static String stringAt(JsonObject object, String key, String fallback) {
		return object.has(key) && object.get(key).isJsonPrimitive() ? object.get(key).getAsString() : fallback;
	}

	/**
	 * Falls back when the value cannot be read as a boolean, for example an object or array.
	 */
	private static boolean booleanAt(JsonObject object, String key, boolean fallback) {
		try {
			return object.has(key) ? object.get(key).getAsBoolean() : fallback;
		} catch (RuntimeException exception) {
			return fallback;
		}
	}

	private static String integerString(JsonObject object, String key, String fallback) {
		// A primitive is shown as its text, so 50 becomes "50"; anything else gives the fallback.
		return object.has(key) && object.get(key).isJsonPrimitive() ? object.get(key).getAsString() : fallback;
	}

	/**
	 * A bare array wins over data.values; with neither, the field is prefilled with "10, 11, 12".
	 */
	private static String valuesString(JsonObject config, JsonObject data) {
		if (config.has("experience_per_level") && config.get("experience_per_level").isJsonArray()) {
			return arrayString(config.getAsJsonArray("experience_per_level"));
		}
		if (data.has("values") && data.get("values").isJsonArray()) {
			return arrayString(data.getAsJsonArray("values"));
		}
		return "10, 11, 12";
	}

	private static String arrayString(JsonArray array) {
		StringBuilder values = new StringBuilder();
		for (JsonElement value : array) {
			if (values.length() > 0) {
				values.append(", ");
			}
			values.append(value.getAsString());
		}
		return values.toString();
	}

	private static String yesNo(boolean value) {
		return value ? "是" : "否";
	}

	@Override
	public boolean m_7043_() {
		return false;
	}

	@Override
	public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
		// History shortcuts are checked first, so they take priority over Escape and the default
		// key handling.
		if (EditorHistoryShortcuts.handleKeyPress(this, keyCode, modifiers)) {
			return true;
		}
		if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
			returnToParent();
			return true;
		}
		return super.m_7933_(keyCode, scanCode, modifiers);
	}
}
