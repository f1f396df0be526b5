// Stand-in for Minecraft's EditBox: a one-line text field; typing (when focused and editable) appends at the end,
// Backspace removes the last character.
package net.minecraft.client.gui.components;

import org.lwjgl.glfw.GLFW;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
	private String value = "";
	private int maxLength = 32;
	private boolean editable = true;

	public EditBox(Font font, int x, int y, int width, int height, Component message) {
		super(x, y, width, height, message);
	}

	public void m_94199_(int maxLength) {
		this.maxLength = maxLength;
		m_94144_(value);
	}

	public void m_94144_(String value) {
		this.value = value.length() > maxLength ? value.substring(0, maxLength) : value;
	}

	public String m_94155_() {
		return value;
	}

	/** The hint is only drawn, and nothing is drawn. */
	public void m_94167_(String suggestion) {
	}

	public void m_94186_(boolean editable) {
		this.editable = editable;
	}

	public boolean m_5534_(char character, int modifiers) {
		if (!editable) return false;
		if (value.length() < maxLength) value += character;
		return true;
	}

	public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
		if (keyCode != GLFW.GLFW_KEY_BACKSPACE) return false;
		if (editable && !value.isEmpty()) value = value.substring(0, value.length() - 1);
		return true;
	}
}
