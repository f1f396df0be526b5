/*
 * Decides whether a point falls outside every painted pixel of a skill node by testing each
 * texture layer of the node against NodeHitMaskCache. layers gathers the frame image for the
 * node's state and the icon image, each with a base half size, and outsidePaintedPixels scales
 * that by definition.size() before testing.
 */
package net.midalix.skillsenhanced.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.midalix.skillsmod.api.Skill;
import net.midalix.skillsmod.client.config.ClientFrameConfig;
import net.midalix.skillsmod.client.config.ClientIconConfig;
import net.midalix.skillsmod.client.config.skill.ClientSkillConfig;
import net.midalix.skillsmod.client.config.skill.ClientSkillDefinitionConfig;

public final class MidalixNodeHitTest {
	private static final NodeHitMaskCache MASKS = new NodeHitMaskCache();
	private static final ResourceLocation WIDGETS_TEXTURE = ResourceLocation.m_214293_(
			"minecraft", "textures/gui/advancements/widgets.png");
	private static final int ADVANCEMENT_FRAME_SIZE = 26;
	private static final int ADVANCEMENT_SHEET_SIZE = 256;

	private MidalixNodeHitTest() {
	}

	public static boolean outsidePaintedPixels(
			ClientSkillConfig skill,
			ClientSkillDefinitionConfig definition,
			Skill.State state,
			int worldX,
			int worldY
	) {

		// Returning false treats the point as inside, so with the setting off or no state the
		// whole node square counts.
		if (!SkillHitBoxSettings.skillScreenEnabled() || state == null) {
			return false;
		}

		var paintedLayers = layers(definition, state);
		if (paintedLayers.isEmpty()) {
			return false;
		}

		var client = Minecraft.m_91087_();
		var scale = definition.size();
		var hasUnknownLayer = false;
		for (var layer : paintedLayers) {
			// E.g. the frame's 13 at size 1.5 gives round(19.5) = 20, a 40-pixel square centred on
			// the skill's x and y.
			var halfSize = Math.round(layer.nodeHalf() * scale);
			var result = MASKS.contains(
					client,
					layer.texture(),
					skill.x(),
					skill.y(),
					halfSize,
					worldX,
					worldY);

			if (result == NodeHitMaskCache.Result.HIT) {
				return false;
			}

			if (result == NodeHitMaskCache.Result.UNKNOWN) {
				hasUnknownLayer = true;
			}
		}

		// Only report a miss when every layer's mask could be read.
		return !hasUnknownLayer;
	}

	private static List<Layer> layers(ClientSkillDefinitionConfig definition, Skill.State state) {
		var layers = new ArrayList<Layer>();
		var frame = definition.frame();
		if (frame instanceof ClientFrameConfig.AdvancementFrameConfig advancement) {
			var type = advancement.frame();
			var u = type.m_15551_();
			// v is 128 for UNLOCKED and 154 for every other state, both within the 256-pixel
			// widgets sheet; u comes from m_15551_.
			var v = state == Skill.State.UNLOCKED ? 128 : 154;
			add(layers, NodeHitMaskCache.TextureLayer.sheet(
					WIDGETS_TEXTURE,
					u,
					v,
					ADVANCEMENT_FRAME_SIZE,
					ADVANCEMENT_FRAME_SIZE,
					ADVANCEMENT_SHEET_SIZE,
					ADVANCEMENT_SHEET_SIZE), 13.0f);
		} else if (frame instanceof ClientFrameConfig.TextureFrameConfig texture) {
			var available = texture.availableTexture();
			var resolved = switch (state) {
				case LOCKED -> texture.lockedTexture().orElse(available);
				case AVAILABLE -> available;
				case AFFORDABLE -> texture.affordableTexture().orElse(available);
				// Unlike the other states, UNLOCKED uses unlockedTexture with no fallback to the
				// available texture.
				case UNLOCKED -> texture.unlockedTexture();
				case EXCLUDED -> texture.excludedTexture().orElse(available);
			};

			add(layers, NodeHitMaskCache.TextureLayer.wholeImage(resolved), 13.0f);
		}

		var icon = definition.icon();
		if (icon instanceof ClientIconConfig.TextureIconConfig texture) {
			add(layers, NodeHitMaskCache.TextureLayer.wholeImage(texture.texture()), 8.0f);
		}

		return layers;
	}

	private static void add(
			List<Layer> layers,
			NodeHitMaskCache.TextureLayer texture,
			float nodeHalf
	) {
		// A layer equal to one already in the list is dropped, keeping the first half size, so an
		// image used as both frame and icon is tested once at 13.
		if (texture.texture() == null) {
			return;
		}

		for (var layer : layers) {
			if (layer.texture().equals(texture)) {
				return;
			}
		}

		layers.add(new Layer(texture, nodeHalf));
	}

	private record Layer(NodeHitMaskCache.TextureLayer texture, float nodeHalf) {
	}
}
