/*
 * Shows a modal dialog for a SkillsEditorScreen with unsaved edits, before some pending action
 * runs. Save-and-continue and discard-and-continue both return to the parent screen and then run
 * continueAction. If the save fails, the dialog stays open and shows the canvas status instead.
 * Back, and Escape, return to the parent without saving, discarding or running the action.
 */
package net.midalix.skillsenhanced.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import org.lwjgl.glfw.GLFW;

final class EditorUnsavedChangesScreen extends Screen {
	private static final int PANEL_WIDTH = 390;

	private final Screen parent;
	private final SkillsEditorScreen canvas;
	private final Runnable continueAction;
	/**
	 * Null until a save attempt fails; then it holds the canvas status text shown under the
	 * message.
	 */
	private String error;

	EditorUnsavedChangesScreen(Screen parent, SkillsEditorScreen canvas, Runnable continueAction) {
		super(EditorLanguage.text("有未保存的数据"));
		this.parent = parent;
		this.canvas = canvas;
		this.continueAction = continueAction;
	}

	@Override
	protected void m_7856_() {
		this.m_169413_();
		// Panel geometry keeps a 12-pixel margin on each side and is capped at PANEL_WIDTH.
		// m_88315_ repeats the same formula, so both must change together or the buttons drift off
		// the drawn panel.
		int panelWidth = Math.min(PANEL_WIDTH, this.f_96543_ - 24);
		int left = (this.f_96543_ - panelWidth) / 2;
		int top = (this.f_96544_ - 112) / 2;
		// Each button is capped at a third of the panel's inner width. Example: panel 390 gives
		// (390-40)/3 = 116, so widths are 104, 116 and 68, the row is 300 wide, and it starts at
		// left + 45.
		int actionWidth = Math.min(104, (panelWidth - 40) / 3);
		int discardWidth = Math.min(126, (panelWidth - 40) / 3);
		int backWidth = Math.min(68, (panelWidth - 40) / 3);
		int gap = 6;
		int rowWidth = actionWidth + discardWidth + backWidth + gap * 2;
		int x = left + (panelWidth - rowWidth) / 2;
		int y = top + 78;

		this.m_142416_(Button.m_253074_(EditorLanguage.text("保存并继续"), button -> {
			// Continues only if the canvas reports that the save succeeded.
			if (canvas.saveForContinue()) {
				continueNow();
			} else {
				error = canvas.getStatus();
			}
		}).m_252987_(x, y, actionWidth, 20).m_253136_());
		x += actionWidth + gap;
		this.m_142416_(Button.m_253074_(EditorLanguage.text("不保存并继续"), button -> {
			canvas.discardUnsavedChanges();
			continueNow();
		}).m_252987_(x, y, discardWidth, 20).m_253136_());
		x += discardWidth + gap;
		this.m_142416_(Button.m_253074_(EditorLanguage.text("返回"), button -> back())
				.m_252987_(x, y, backWidth, 20)
				.m_253136_());
	}

	@Override
	public void m_88315_(GuiGraphics context, int mouseX, int mouseY, float delta) {
		// The parent screen is drawn first, so the panel appears on top of it.
		EditorOverlayNavigation.renderBehind(parent, context, mouseX, mouseY, delta, this.f_96543_, this.f_96544_);
		int panelWidth = Math.min(PANEL_WIDTH, this.f_96543_ - 24);
		int left = (this.f_96543_ - panelWidth) / 2;
		int top = (this.f_96544_ - 112) / 2;
		context.m_280509_(left, top, left + panelWidth, top + 112, 0xFF202428);
		context.m_280509_(left, top, left + panelWidth, top + 3, EditorTheme.current().primaryArgb());
		context.m_280509_(left + 12, top + 34, left + panelWidth - 12, top + 35, 0xFF41494E);
		context.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, top + 13, 0xFFFFFFFF);
		context.m_280653_(this.f_96547_,
				EditorLanguage.text("检测到尚未保存的修改。选择如何继续。"), this.f_96543_ / 2, top + 48, 0xFFD5DBDE);
		if (error != null) {
			context.m_280653_(this.f_96547_, EditorLanguage.text(error),
					this.f_96543_ / 2, top + 63, EditorTheme.current().brightArgb());
		}
		super.m_88315_(context, mouseX, mouseY, delta);
	}

	/**
	 * Switches to the parent before running the action, so the action runs with the parent shown
	 * and may switch screens itself; with f_96541_ null, the action is not run.
	 */
	private void continueNow() {
		if (f_96541_ != null) {
			f_96541_.m_91152_(parent);
			continueAction.run();
		}
	}

	private void back() {
		if (f_96541_ != null) {
			f_96541_.m_91152_(parent);
		}
	}

	@Override
	public boolean m_7043_() {
		return false;
	}

	@Override
	public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
		// Escape behaves like Back: nothing is saved or discarded.
		if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
			back();
			return true;
		}
		return super.m_7933_(keyCode, scanCode, modifiers);
	}
}
