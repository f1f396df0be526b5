// Stand-in for Minecraft's GuiGraphics: draws nothing, but keeps the pose stack, counts scissor enables and disables
// and lists the filled rectangles, the wrapped text lines and the texture blits.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

public class GuiGraphics {
	private final PoseStack pose = new PoseStack();
	private int scissors;
	/** Each m_280509_ fill as {x1, y1, x2, y2, argb}. */
	public final List<int[]> fills = new ArrayList<>();
	/** Each m_280648_ line as {x, y, color}. */
	public final List<int[]> lines = new ArrayList<>();
	/** Each m_280163_ blit as "texture x,y widthxheight". */
	public final List<String> blits = new ArrayList<>();

	/** Whether every push was popped and every scissor disabled. */
	public boolean balanced() {
		return pose.depth == 0 && scissors == 0;
	}

	public PoseStack m_280168_() {
		return pose;
	}

	public void m_280262_() {
	}

	public void m_280509_(int x1, int y1, int x2, int y2, int argb) {
		fills.add(new int[] {x1, y1, x2, y2, argb});
	}

	public void m_280430_(Font font, Component text, int x, int y, int color) {
	}

	public void m_280653_(Font font, Component text, int centerX, int y, int color) {
	}

	public void m_280648_(Font font, FormattedCharSequence text, int x, int y, int color) {
		lines.add(new int[] {x, y, color});
	}

	public void m_280056_(Font font, String text, int x, int y, int color, boolean shadow) {
	}

	public void m_280666_(Font font, List<Component> lines, int x, int y) {
	}

	public void m_280588_(int x1, int y1, int x2, int y2) {
		scissors++;
	}

	public void m_280618_() {
		scissors--;
	}

	public void m_280163_(ResourceLocation texture, int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight) {
		blits.add(texture + " " + x + "," + y + " " + width + "x" + height);
	}

	public void m_280411_(ResourceLocation texture, int x, int y, int width, int height, float u, float v, int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
	}

	public void m_280480_(ItemStack stack, int x, int y) {
	}

	public void m_280159_(int x, int y, int blitOffset, int width, int height, TextureAtlasSprite sprite) {
	}
}
