/*
 * Edits the frame entry of one skill definition in an EditorDocument, choosing between a preset
 * frame named by one of three names and a custom frame with five per-state texture paths. The
 * constructor reads the stored frame to pick the starting type and preset index, and the
 * widget-building method reads it again to fill five text fields. Saving writes an edited deep
 * copy back through setFrameByDefinitionId and returns to the parent screen. History queries and
 * commands other than the document are forwarded to the parent, which must implement
 * EditorHistoryContext.
 */
package net.midalix.skillsenhanced.client;

import com.google.gson.JsonObject;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.midalix.skillsenhanced.editor.EditorDocument;
import org.lwjgl.glfw.GLFW;

public final class SkillFrameScreen extends Screen implements EditorHistoryContext {
	/**
	 * The order sets the cycle of the preset button: task, goal, challenge, then back to task.
	 */
	private static final String[] FRAME_NAMES = { "task", "goal", "challenge" };
	private final EditorDocument document;
	private final String definitionId;
	private final Screen parent;
	/**
	 * True only when the stored type is "texture"; a missing or any other type counts as the
	 * preset kind.
	 */
	private boolean customFrame;
	/**
	 * Index into FRAME_NAMES; it stays 0 (task) when the stored name is missing or matches none of
	 * the three.
	 */
	private int advancementFrameIndex;
	private EditBox availableField;
	private EditBox affordableField;
	private EditBox unlockedField;
	private EditBox lockedField;
	private EditBox excludedField;
	/**
	 * Message drawn near the bottom of the panel; while blank, nothing is drawn.
	 */
	private String error = "";

	public SkillFrameScreen(EditorDocument document, String definitionId, Screen parent) {
		super(EditorLanguage.text("技能边框"));
		this.document = document;
		this.definitionId = definitionId;
		this.parent = parent;
		var frame = document.getFrameByDefinitionId(definitionId);
		this.customFrame = stringAt(frame, "type", "advancement").equals("texture");
		// A missing or non-object data entry is read as empty, so every lookup below falls back to
		// its default.
		var data = frame.has("data") && frame.get("data").isJsonObject() ? frame.getAsJsonObject("data") : new JsonObject();
		var name = stringAt(data, "frame", "task");
		// The three names are distinct, so at most one matches; for example, a stored "goal" sets
		// the index to 1.
		for (int i = 0; i < FRAME_NAMES.length; i++) {
			if (FRAME_NAMES[i].equals(name)) {
				this.advancementFrameIndex = i;
			}
		}
	}

	@Override
	protected void m_7856_() {
		int left = this.f_96543_ / 2 - 136;
		int x = left + 110;
		// The frame is read from the document each time this method runs, so the fields show the
		// stored paths rather than earlier unsaved input.
		var oldData = document.getFrameByDefinitionId(definitionId).has("data")
				&& document.getFrameByDefinitionId(definitionId).get("data").isJsonObject()
						? document.getFrameByDefinitionId(definitionId).getAsJsonObject("data")
						: new JsonObject();
		this.availableField = this.m_142416_(field(x, 130, 154, stringAt(oldData, "available", "")));
		this.affordableField = this.m_142416_(field(x, 156, 154, stringAt(oldData, "affordable", "")));
		this.unlockedField = this.m_142416_(field(x, 182, 154, stringAt(oldData, "unlocked", "")));
		this.lockedField = this.m_142416_(field(x, 208, 154, stringAt(oldData, "locked", "")));
		this.excludedField = this.m_142416_(field(x, 234, 154, stringAt(oldData, "excluded", "")));
		this.availableField.m_94167_("namespace:textures/gui/skill_available.png");
		this.affordableField.m_94167_("namespace:textures/gui/skill_affordable.png");
		this.unlockedField.m_94167_("namespace:textures/gui/skill_unlocked.png");
		this.lockedField.m_94167_("namespace:textures/gui/skill_locked.png");
		this.excludedField.m_94167_("namespace:textures/gui/skill_excluded.png");
		// Must come after all five fields are assigned, since it passes the current type flag to
		// each of them.
		this.setCustomFieldsActive();
		this.m_142416_(Button.m_253074_(EditorLanguage.text(customFrame ? "类型: 自定义纹理" : "类型: 原版 advancement"), button -> {
			// Toggling only flips the flag and the label; field contents are kept, so nothing
			// typed is lost before saving.
			this.customFrame = !this.customFrame;
			this.setCustomFieldsActive();
			button.m_93666_(EditorLanguage.text(customFrame ? "类型: 自定义纹理" : "类型: 原版 advancement"));
		}).m_252987_(left, 66, 224, 20).m_253136_());
		this.m_142416_(Button.m_253074_(EditorLanguage.text("原版边框: " + FRAME_NAMES[advancementFrameIndex]), button -> {
			// Wraps with modulo: from challenge (index 2), (2 + 1) % 3 gives 0, which is task.
			this.advancementFrameIndex = (this.advancementFrameIndex + 1) % FRAME_NAMES.length;
			button.m_93666_(EditorLanguage.text("原版边框: " + FRAME_NAMES[advancementFrameIndex]));
		}).m_252987_(left, 92, 224, 20).m_253136_());
		this.m_142416_(Button.m_253074_(EditorLanguage.text("保存边框"), button -> this.save())
				.m_252987_(left, 282, 106, 20).m_253136_());
		this.m_142416_(Button.m_253074_(EditorLanguage.text("返回"), button -> this.returnToParent())
				.m_252987_(left + 118, 282, 106, 20).m_253136_());
	}

	private void setCustomFieldsActive() {
		this.availableField.m_94186_(customFrame);
		this.affordableField.m_94186_(customFrame);
		this.unlockedField.m_94186_(customFrame);
		this.lockedField.m_94186_(customFrame);
		this.excludedField.m_94186_(customFrame);
	}

	private EditBox field(int x, int y, int width, String value) {
		var field = new EditBox(this.f_96547_, x, y, width, 20, EditorLanguage.text(""));
		field.m_94199_(2048);
		field.m_94144_(value);
		return field;
	}

	private void save() {
		var current = this.document.getFrameByDefinitionId(this.definitionId);
		if (!this.customFrame) {
			// Works on a deep copy, so the stored frame changes only at setFrameByDefinitionId;
			// keys in data other than the texture keys are kept.
			var frame = current.deepCopy();
			frame.addProperty("type", "advancement");
			var data = frame.has("data") && frame.get("data").isJsonObject() ? frame.getAsJsonObject("data")
					: new JsonObject();
			// All five texture keys are dropped, so a frame switched back from custom keeps no
			// stale paths.
			for (String key : new String[] { "available", "affordable", "unlocked", "locked", "excluded" }) {
				data.remove(key);
			}
			data.addProperty("frame", FRAME_NAMES[this.advancementFrameIndex]);
			frame.add("data", data);
			this.document.setFrameByDefinitionId(this.definitionId, frame);
			returnToParent();
			return;
		}
		// Only available and unlocked are required; on failure the message is set, nothing is
		// written and the screen stays open.
		if (this.availableField.m_94155_().isBlank() || this.unlockedField.m_94155_().isBlank()) {
			this.error = "自定义边框必须提供可用和已解锁状态纹理";
			return;
		}
		var frame = current.deepCopy();
		frame.addProperty("type", "texture");
		var data = frame.has("data") && frame.get("data").isJsonObject() ? frame.getAsJsonObject("data")
				: new JsonObject();
		// The preset name is removed because it belongs only to the preset kind.
		data.remove("frame");
		setTexture(data, "available", this.availableField.m_94155_());
		setTexture(data, "affordable", this.affordableField.m_94155_());
		setTexture(data, "unlocked", this.unlockedField.m_94155_());
		setTexture(data, "locked", this.lockedField.m_94155_());
		setTexture(data, "excluded", this.excludedField.m_94155_());
		frame.add("data", data);
		this.document.setFrameByDefinitionId(this.definitionId, frame);
		returnToParent();
	}

	private void setTexture(JsonObject data, String key, String value) {
		// Blank input removes the key instead of storing an empty string; other input is trimmed,
		// so "  a:b.png " is stored as "a:b.png".
		if (value.isBlank()) {
			data.remove(key);
		} else {
			data.addProperty(key, value.trim());
		}
	}

	private void returnToParent() {
		// When f_96541_ is null, nothing happens and this screen stays shown.
		if (this.f_96541_ != null) {
			this.f_96541_.m_91152_(this.parent);
		}
	}

	@Override
	public void m_88315_(GuiGraphics context, int mouseX, int mouseY, float delta) {
		// The parent is drawn first, then a panel 296 wide (centre ±148, y 30 to 324) covers it;
		// the super call at the end draws the widgets on top.
		EditorOverlayNavigation.renderBehind(parent, context, mouseX, mouseY, delta, this.f_96543_, this.f_96544_);
		context.m_280509_(this.f_96543_ / 2 - 148, 30, this.f_96543_ / 2 + 148, 324, 0xFF202630);
		context.m_280653_(this.f_96547_, EditorLanguage.text("边框与状态纹理：" + definitionId), this.f_96543_ / 2, 38, 0xFFFFFFFF);
		// Each label sits 5 below the top of its field (fields at 130, 156, 182, 208, 234).
		label(context, "可用状态纹理", 135);
		label(context, "可购买纹理", 161);
		label(context, "已解锁纹理", 187);
		label(context, "锁定状态纹理", 213);
		label(context, "排斥状态纹理", 239);
		context.m_280430_(this.f_96547_, EditorLanguage.text("留空状态会沿用 Pufferfish 的回退规则"), this.f_96543_ / 2 - 136, 260, 0xFFAEB7C2);
		if (!this.error.isBlank()) {
			context.m_280430_(this.f_96547_, EditorLanguage.text(error), this.f_96543_ / 2 - 136, 308, 0xFFFFB0A6);
		}
		super.m_88315_(context, mouseX, mouseY, delta);
	}

	private void label(GuiGraphics context, String text, int y) {
		context.m_280430_(this.f_96547_, EditorLanguage.text(text), this.f_96543_ / 2 - 136, y, 0xFFE2E6EA);
	}

	private static String stringAt(JsonObject object, String key, String fallback) {
		// Returns the fallback when the key is absent or holds an object, array or null; a number
		// or boolean is returned in string form.
		return object.has(key) && object.get(key).isJsonPrimitive() ? object.get(key).getAsString() : fallback;
	}

	@Override
	public boolean m_7043_() {
		return false;
	}

	private EditorHistoryContext parentHistoryContext() {
		if (this.parent instanceof EditorHistoryContext context) {
			return context;
		}
		// Thrown on use, not at construction, so this screen can open under any parent until a
		// history call reaches here.
		throw new IllegalStateException("Frame editor has no history context");
	}

	@Override
	public EditorDocument historyDocument() {
		return this.document;
	}

	@Override
	public SkillsEditorScreen historyCanvas() {
		return this.parentHistoryContext().historyCanvas();
	}

	@Override
	public Screen historyRootScreen() {
		return this.parentHistoryContext().historyRootScreen();
	}

	@Override
	public boolean applyHistoryCommand(EditorHistoryShortcuts.Command command) {
		return this.parentHistoryContext().applyHistoryCommand(command);
	}

	@Override
	public boolean m_6375_(double mouseX, double mouseY, int button) {
		// The click and anything it triggers, such as a save, are bracketed as one undoable edit;
		// finally ends the edit even if handling throws.
		this.document.beginUndoableEdit();
		try {
			return super.m_6375_(mouseX, mouseY, button);
		} finally {
			this.document.endUndoableEdit();
		}
	}

	@Override
	public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
		// History shortcuts are checked first, so they take priority over Escape and over the
		// focused text box.
		if (EditorHistoryShortcuts.handleKeyPress(this, keyCode, modifiers)) {
			return true;
		}
		if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
			// Escape leaves without saving, so unsaved changes on this screen are dropped.
			returnToParent();
			return true;
		}
		return super.m_7933_(keyCode, scanCode, modifiers);
	}

}
