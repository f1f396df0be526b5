// Stand-in for ApricityUI's ApricityScreen: a Screen showing the page assets/apricityui/apricity/<path>
// from the classpath. Nothing is drawn. Mouse input goes to the page as DOM events, aimed by a plain hit test
// (the last shown element with an inline position under the pointer); typed characters and Backspace go to the
// focused field.
package com.sighs.apricityui.screen;

import com.sighs.apricityui.event.Event;
import com.sighs.apricityui.event.MouseEvent;
import com.sighs.apricityui.init.Document;
import com.sighs.apricityui.init.Element;
import com.sighs.apricityui.layout.Size;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

public class ApricityScreen extends Screen {
	private Document document;
	private Element focused;

	public ApricityScreen(String path) {
		super(Component.m_237113_(path));
		try (InputStream in = ApricityScreen.class.getClassLoader().getResourceAsStream("assets/apricityui/apricity/" + path)) {
			if (in != null) {
				document = new Document(new String(in.readAllBytes(), StandardCharsets.UTF_8), () -> new Size(f_96543_, f_96544_));
			}
		} catch (IOException ignored) {
		}
	}

	public Document getLinkedDocument() {
		return document;
	}

	@Override
	public boolean m_6375_(double x, double y, int button) {
		return pointer("mousedown", x, y, button, 0, 0, 0);
	}

	@Override
	public boolean m_6348_(double x, double y, int button) {
		return pointer("mouseup", x, y, button, 0, 0, 0);
	}

	@Override
	public boolean m_7979_(double x, double y, int button, double dragX, double dragY) {
		return pointer("mousemove", x, y, button, dragX, dragY, 0);
	}

	@Override
	public boolean m_6050_(double x, double y, double amount) {
		return pointer("wheel", x, y, 0, 0, 0, -amount);
	}

	@Override
	public boolean m_5534_(char character, int modifiers) {
		if (focused == null) return false;
		focused.setValue(focused.getValue() + character);
		document.dispatch("input", focused, new Event());
		return true;
	}

	@Override
	public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
		if (keyCode != GLFW.GLFW_KEY_BACKSPACE || focused == null) return super.m_7933_(keyCode, scanCode, modifiers);
		String value = focused.getValue();
		focused.setValue(value.substring(0, Math.max(0, value.length() - 1)));
		document.dispatch("input", focused, new Event());
		return true;
	}

	/** Host side: a left click (mousedown, then mouseup) on the first element the CSS selector finds, e.g. "#save-editor". */
	public boolean click(String selector) {
		List<Element> found = document == null ? List.of() : document.querySelectorAll(selector);
		if (found.isEmpty()) return false;
		Element element = found.get(0);
		Element.DOMRect box = element.getBoundingClientRect();
		fire("mousedown", element, 0, box.left, box.top, 0, 0, 0);
		fire("mouseup", element, 0, box.left, box.top, 0, 0, 0);
		return true;
	}

	private boolean pointer(String type, double x, double y, int button, double dragX, double dragY, double deltaY) {
		if (document == null) return false;
		double scale = document.getViewportScaleX();
		double clientX = x / scale, clientY = y / scale;
		Element target = null;
		for (Element element : document.querySelectorAll("[style*=left], [style*=top]")) {
			Element.DOMRect box = element.getBoundingClientRect();
			if (element.isVisible && clientX >= box.left && clientX < box.right && clientY >= box.top && clientY < box.bottom) {
				target = element;
			}
		}
		if (target == null) target = document.querySelectorAll("body").get(0);
		fire(type, target, button, clientX, clientY, dragX / scale, dragY / scale, deltaY);
		return true;
	}

	private void fire(String type, Element target, int button, double x, double y, double dx, double dy, double deltaY) {
		if (type.equals("mousedown")) {
			focused = document.querySelectorAll("input, textarea").contains(target) ? target : null;
		}
		MouseEvent event = new MouseEvent();
		event.button = button;
		event.clientX = x;
		event.clientY = y;
		event.movementX = dx;
		event.movementY = dy;
		event.deltaY = deltaY;
		document.dispatch(type, target, event);
		if (type.equals("mousedown") && button == 1) document.dispatch("contextmenu", target, new MouseEvent());
	}
}
