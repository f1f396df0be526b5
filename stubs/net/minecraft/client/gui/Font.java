// Stand-in for Minecraft's Font: every character is 6 px wide.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

public class Font {
	private static final int CHAR_WIDTH = 6;

	public int m_92895_(String text) {
		return text.length() * CHAR_WIDTH;
	}

	/** The longest prefix of text that fits in maxWidth. */
	public String m_92834_(String text, int maxWidth) {
		return text.substring(0, Math.min(text.length(), Math.max(0, maxWidth / CHAR_WIDTH)));
	}

	/** Word-wraps text into lines no wider than maxWidth, breaking at spaces, or inside a word too long for a line. */
	public List<FormattedCharSequence> m_92923_(FormattedText text, int maxWidth) {
		int max = Math.max(1, maxWidth / CHAR_WIDTH);
		List<FormattedCharSequence> lines = new ArrayList<>();
		for (String rest : text.getString().split("\n", -1)) {
			while (rest.length() > max) {
				int cut = rest.lastIndexOf(' ', max);
				if (cut <= 0) cut = max;
				String line = rest.substring(0, cut);
				lines.add(() -> line);
				rest = rest.substring(cut).stripLeading();
			}
			String line = rest;
			lines.add(() -> line);
		}
		return lines;
	}
}
