// Stand-in for Minecraft's ConfirmScreen: a yes/no dialog whose two buttons answer the callback.
package net.minecraft.client.gui.screens;

import java.util.function.Consumer;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/**
 * Escape closes this screen through Screen without answering, while Minecraft's ConfirmScreen
 * answers false.
 */
public class ConfirmScreen extends Screen {
	private final Consumer<Boolean> callback;
	private final Component yes;
	private final Component no;

	public ConfirmScreen(Consumer<Boolean> callback, Component title, Component message, Component yes, Component no) {
		super(title);
		this.callback = callback;
		this.yes = yes;
		this.no = no;
	}

	@Override
	protected void m_7856_() {
		m_142416_(Button.m_253074_(yes, button -> callback.accept(true)).m_252987_(f_96543_ / 2 - 105, f_96544_ / 2 + 20, 100, 20).m_253136_());
		m_142416_(Button.m_253074_(no, button -> callback.accept(false)).m_252987_(f_96543_ / 2 + 5, f_96544_ / 2 + 20, 100, 20).m_253136_());
	}
}
