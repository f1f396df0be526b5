// Stand-in for Minecraft's MobEffectTextureManager: hands out the sprite of an effect icon (nothing is drawn).
package net.minecraft.client.resources;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.world.effect.MobEffect;

public class MobEffectTextureManager {
	public TextureAtlasSprite m_118732_(MobEffect effect) {
		return new TextureAtlasSprite();
	}
}
