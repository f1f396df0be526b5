// Stand-in for ApricityUI's ApricityScreen: a Screen showing the page assets/apricityui/apricity/<path>
// from the classpath. Nothing is drawn; the host fires events with Document.dispatch.
package com.sighs.apricityui.screen;

import com.sighs.apricityui.init.Document;
import com.sighs.apricityui.layout.Size;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class ApricityScreen extends Screen {
	private Document document;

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
}
