// Stand-in for Minecraft's NativeImage: a decoded PNG (javax.imageio), pixels packed ABGR as Minecraft packs them.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public class NativeImage implements AutoCloseable {
	private BufferedImage image;

	private NativeImage(BufferedImage image) {
		this.image = image;
	}

	public static NativeImage m_85058_(InputStream input) throws IOException {
		BufferedImage image = ImageIO.read(input);
		if (image == null) {
			throw new IOException("not a readable image");
		}
		return new NativeImage(image);
	}

	public int m_84982_() {
		return image.getWidth();
	}

	public int m_85084_() {
		return image.getHeight();
	}

	/** The pixel as 0xAABBGGRR. */
	public int m_84985_(int x, int y) {
		int argb = image.getRGB(x, y);
		return argb & 0xFF00FF00 | (argb & 0xFF) << 16 | (argb >> 16) & 0xFF;
	}

	@Override
	public void close() {
		image = null;
	}
}
