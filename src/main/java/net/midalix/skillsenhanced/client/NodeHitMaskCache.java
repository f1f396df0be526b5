/*
 * Tests whether a pixel lands on an opaque part of a texture drawn into a square, using coarse
 * opacity masks read from the texture files. grid loads an image through the client's resource
 * manager, reduces it to at most 128 cells per axis and caches it per texture; contains maps the
 * pixel through the layer's UV range into that grid. Both caches are dropped whenever a different
 * resource manager object is seen, and failed textures are remembered so they are not reread.
 */
package net.midalix.skillsenhanced.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

public final class NodeHitMaskCache {
	/**
	 * A cell is opaque when any of its pixels has alpha of at least 8 out of 255.
	 */
	private static final int ALPHA_THRESHOLD = 8;
	private static final int MAX_GRID_AXIS = 128;

	public enum Result {
		HIT,
		MISS,
		UNKNOWN
	}

	public record TextureLayer(
			ResourceLocation texture,
			float u0,
			float v0,
			float u1,
			float v1
	) {
		/**
		 * Empty or reversed UV ranges are rejected, which also keeps the divisions in cellBounds
		 * away from zero.
		 */
		public TextureLayer {
			if (u1 <= u0 || v1 <= v0) {
				throw new IllegalArgumentException("texture layer UV range must be increasing");
			}
		}

		public static TextureLayer wholeImage(ResourceLocation texture) {
			return new TextureLayer(texture, 0.0f, 0.0f, 1.0f, 1.0f);
		}

		public static TextureLayer sheet(
				ResourceLocation texture,
				int regionU,
				int regionV,
				int regionWidth,
				int regionHeight,
				int sheetWidth,
				int sheetHeight
		) {
			if (sheetWidth <= 0 || sheetHeight <= 0 || regionWidth <= 0 || regionHeight <= 0) {
				throw new IllegalArgumentException("sheet and region sizes must be positive");
			}

			// E.g. region (26, 128, 26, 26) on a 256 by 256 sheet gives u from 0.1016 to 0.2031
			// and v from 0.5 to 0.6016.
			return new TextureLayer(
					texture,
					regionU / (float) sheetWidth,
					regionV / (float) sheetHeight,
					(regionU + regionWidth) / (float) sheetWidth,
					(regionV + regionHeight) / (float) sheetHeight);
		}
	}

	private final Map<ResourceLocation, MaskGrid> grids = new HashMap<>();
	private final Set<ResourceLocation> unreadable = new HashSet<>();
	private ResourceManager owner;

	public Result contains(
			Minecraft client,
			TextureLayer layer,
			int centerX,
			int centerY,
			int halfSize,
			int pixelX,
			int pixelY
	) {
		if (halfSize <= 0) {
			return Result.MISS;
		}

		var minX = centerX - halfSize;
		var minY = centerY - halfSize;
		var size = halfSize * 2;
		// The square spans [center - half, center + half) on each axis; outside it no texture is
		// loaded.
		if (pixelX < minX || pixelX >= minX + size || pixelY < minY || pixelY >= minY + size) {
			return Result.MISS;
		}

		var grid = grid(client, layer.texture());
		if (grid == null) {
			return Result.UNKNOWN;
		}

		// Pixel centres are mapped to 0..1 across the square, then into the UV range. E.g. half 13
		// at center 0 with u 0.1016..0.2031 on a 256-pixel image: pixel -13 gives 0.5 / 26 ≈
		// 0.0192, u ≈ 0.1035, source x 26.
		var horizontal = ((pixelX + 0.5 - minX) / size)
				* (layer.u1() - layer.u0()) + layer.u0();
		var vertical = ((pixelY + 0.5 - minY) / size)
				* (layer.v1() - layer.v0()) + layer.v0();
		var sourceX = (int) Math.floor(horizontal * grid.sourceWidth());
		var sourceY = (int) Math.floor(vertical * grid.sourceHeight());
		if (sourceX < 0 || sourceY < 0
				|| sourceX >= grid.sourceWidth()
				|| sourceY >= grid.sourceHeight()) {
			return Result.MISS;
		}

		var gridX = sourceX / grid.step();
		var gridY = sourceY / grid.step();
		return grid.opaqueAt(gridX, gridY) ? Result.HIT : Result.MISS;
	}

	public MaskGrid grid(Minecraft client, ResourceLocation texture) {
		if (client == null || texture == null) {
			return null;
		}

		var resources = client.m_91098_();
		if (resources == null) {
			return null;
		}

		// A different resource manager object clears both caches, so masks are rebuilt from the
		// current one.
		if (owner != resources) {
			owner = resources;
			grids.clear();
			unreadable.clear();
		}

		if (unreadable.contains(texture)) {
			return null;
		}

		var cached = grids.get(texture);
		if (cached != null) {
			return cached;
		}

		// Failures are remembered, so later calls return null without rereading until the manager
		// changes.
		var built = read(resources, texture);
		if (built == null) {
			unreadable.add(texture);
			return null;
		}

		grids.put(texture, built);
		return built;
	}

	/**
	 * Gives the cell as fractions of the layer's square (left, top, right, bottom), the inverse of
	 * the mapping in contains; the last cell is clipped to the image edge.
	 */
	public double[] cellBounds(
			TextureLayer layer,
			MaskGrid grid,
			int gridX,
			int gridY
	) {
		var u0 = (double) (gridX * grid.step()) / grid.sourceWidth();
		var u1 = (double) Math.min(grid.sourceWidth(), (gridX + 1) * grid.step()) / grid.sourceWidth();
		var v0 = (double) (gridY * grid.step()) / grid.sourceHeight();
		var v1 = (double) Math.min(grid.sourceHeight(), (gridY + 1) * grid.step()) / grid.sourceHeight();

		return new double[] {
				(u0 - layer.u0()) / (layer.u1() - layer.u0()),
				(v0 - layer.v0()) / (layer.v1() - layer.v0()),
				(u1 - layer.u0()) / (layer.u1() - layer.u0()),
				(v1 - layer.v0()) / (layer.v1() - layer.v0())
		};
	}

	private static MaskGrid read(ResourceManager resources, ResourceLocation texture) {
		var resource = resources.m_213713_(texture);
		if (resource.isEmpty()) {
			return null;
		}

		try (var input = resource.get().m_215507_()) {
			var image = NativeImage.m_85058_(input);
			try {
				var sourceWidth = image.m_84982_();
				var sourceHeight = image.m_85084_();
				if (sourceWidth <= 0 || sourceHeight <= 0) {
					return null;
				}

				// The smallest step giving at most 128 cells on the longer side: a 300 by 100
				// image gets step 3 and a 100 by 34 grid.
				var step = Math.max(1,
						(int) Math.ceil(Math.max(sourceWidth, sourceHeight) / (double) MAX_GRID_AXIS));
				var width = (sourceWidth + step - 1) / step;
				var height = (sourceHeight + step - 1) / step;
				var opaque = new boolean[width * height];
				var opaqueCount = 0;
				for (var gridY = 0; gridY < height; gridY++) {
					for (var gridX = 0; gridX < width; gridX++) {
						var found = false;
						for (var y = gridY * step;
								y < Math.min(sourceHeight, (gridY + 1) * step) && !found;
								y++) {
							for (var x = gridX * step;
									x < Math.min(sourceWidth, (gridX + 1) * step);
									x++) {
								if ((image.m_84985_(x, y) >>> 24) >= ALPHA_THRESHOLD) {
									found = true;
									break;
								}
							}
						}

						opaque[gridY * width + gridX] = found;
						if (found) {
							opaqueCount++;
						}
					}
				}

				// A fully transparent image yields null and is therefore cached as unreadable, so
				// contains reports UNKNOWN for it.
				return opaqueCount == 0
						? null
						: new MaskGrid(sourceWidth, sourceHeight, step, width, height, opaque);
			} finally {
				// Closed even when the scan throws; any exception while opening or reading yields
				// null.
				image.close();
			}
		} catch (Exception exception) {
			return null;
		}
	}

	public record MaskGrid(
			int sourceWidth,
			int sourceHeight,
			int step,
			int width,
			int height,
			boolean[] opaque
	) {
		/**
		 * Cells outside the grid read as transparent instead of throwing.
		 */
		public boolean opaqueAt(int gridX, int gridY) {
			return gridX >= 0
					&& gridY >= 0
					&& gridX < width
					&& gridY < height
					&& opaque[gridY * width + gridX];
		}
	}
}
