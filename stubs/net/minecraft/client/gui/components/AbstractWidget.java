// Stand-in for Minecraft's AbstractWidget: a labelled box on a screen that can be active, hovered and focused.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget {
	public boolean f_93623_ = true;
	protected int f_93618_;
	protected int f_93619_;
	private final int x;
	private final int y;
	private Component message;
	private boolean hovered;
	private boolean focused;

	protected AbstractWidget(int x, int y, int width, int height, Component message) {
		this.x = x;
		this.y = y;
		this.f_93618_ = width;
		this.f_93619_ = height;
		this.message = message;
	}

	public int m_252754_() {
		return x;
	}

	public int m_252907_() {
		return y;
	}

	public int getWidth() {
		return f_93618_;
	}

	public int getHeight() {
		return f_93619_;
	}

	public Component m_6035_() {
		return message;
	}

	public void m_93666_(Component message) {
		this.message = message;
	}

	/** A tooltip is only drawn, and nothing is drawn. */
	public void m_257544_(Tooltip tooltip) {
	}

	public boolean m_274382_() {
		return hovered || focused;
	}

	public void setFocused(boolean focused) {
		this.focused = focused;
	}

	public boolean isMouseOver(double mouseX, double mouseY) {
		return mouseX >= x && mouseY >= y && mouseX < x + f_93618_ && mouseY < y + f_93619_;
	}

	/** What a left click on the widget does (the screen has already focused it). */
	public void onClick() {
	}

	public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
		hovered = isMouseOver(mouseX, mouseY);
		m_87963_(graphics, mouseX, mouseY, delta);
	}

	protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
	}
}
