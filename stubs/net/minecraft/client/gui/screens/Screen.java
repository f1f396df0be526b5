// Stand-in for Minecraft's Screen: a title, a widget list and Minecraft's default input (a left click goes to the
// widget under the pointer and focuses it, keys and typed characters to the focused EditBox, Escape closes).
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.lwjgl.glfw.GLFW;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

public abstract class Screen {
	protected final Component f_96539_;
	public int f_96543_;
	public int f_96544_;
	protected Minecraft f_96541_;
	protected Font f_96547_;
	private final List<AbstractWidget> widgets = new ArrayList<>();
	private AbstractWidget focused;

	protected Screen(Component title) {
		this.f_96539_ = title;
	}

	/** Opens the screen in client at the given size: drops the old widgets and builds new ones (m_7856_). */
	public void init(Minecraft client, int width, int height) {
		f_96541_ = client;
		f_96547_ = client.f_91062_;
		f_96543_ = width;
		f_96544_ = height;
		m_169413_();
		m_7856_();
	}

	public List<AbstractWidget> widgets() {
		return Collections.unmodifiableList(widgets);
	}

	protected void m_7856_() {
	}

	protected void m_169413_() {
		widgets.clear();
		focus(null);
	}

	protected <T extends AbstractWidget> T m_142416_(T widget) {
		widgets.add(widget);
		return widget;
	}

	protected void m_264313_(AbstractWidget widget) {
		focus(widget);
	}

	private void focus(AbstractWidget widget) {
		if (focused != null) focused.setFocused(false);
		focused = widget;
		if (widget != null) widget.setFocused(true);
	}

	public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
		for (AbstractWidget widget : widgets) widget.m_88315_(graphics, mouseX, mouseY, delta);
	}

	public void m_280273_(GuiGraphics graphics) {
	}

	public boolean m_6375_(double x, double y, int button) {
		for (AbstractWidget widget : widgets) {
			if (button == 0 && widget.f_93623_ && widget.isMouseOver(x, y)) {
				focus(widget);
				widget.onClick();
				return true;
			}
		}
		return false;
	}

	/**
	 * Release, drag and scroll reach no widget here, while Minecraft's Screen passes them on to
	 * its children.
	 */
	public boolean m_6348_(double x, double y, int button) {
		return false;
	}

	public boolean m_7979_(double x, double y, int button, double dragX, double dragY) {
		return false;
	}

	public boolean m_6050_(double x, double y, double amount) {
		return false;
	}

	/**
	 * Escape closes the screen even when m_7043_ returns false, while Minecraft checks it first.
	 * Other keys reach only a focused EditBox, with no Tab navigation.
	 */
	public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
		if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
			m_7379_();
			return true;
		}
		return focused instanceof EditBox box && box.m_7933_(keyCode, scanCode, modifiers);
	}

	public boolean m_5534_(char character, int modifiers) {
		return focused instanceof EditBox box && box.m_5534_(character, modifiers);
	}

	public boolean m_7043_() {
		return true;
	}

	public void m_7379_() {
		f_96541_.m_91152_(null);
	}

	public void m_7861_() {
	}

	public void m_6574_(Minecraft client, int width, int height) {
		init(client, width, height);
	}

	/**
	 * This reads the modifier bits of the last delivered key, while Minecraft polls the live state
	 * of the Shift keys.
	 */
	public static boolean m_96638_() {
		return (Minecraft.m_91087_().modifiers & GLFW.GLFW_MOD_SHIFT) != 0;
	}

	public static boolean m_96639_() {
		return (Minecraft.m_91087_().modifiers & GLFW.GLFW_MOD_ALT) != 0;
	}
}
