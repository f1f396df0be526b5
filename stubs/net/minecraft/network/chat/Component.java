// Stand-in for Minecraft's Component: chat and screen text. Translation keys stay as they are.
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;

public interface Component extends Message, FormattedText {
	static MutableComponent m_237113_(String text) {
		return new MutableComponent(String.valueOf(text));
	}

	static MutableComponent m_237115_(String key) {
		return new MutableComponent(key);
	}
}
