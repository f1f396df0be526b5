// Stand-in for Minecraft's TextureAtlasSprite: an opaque sprite handle (nothing is drawn).
package net.minecraft.client.renderer.texture;

public class TextureAtlasSprite {
}
