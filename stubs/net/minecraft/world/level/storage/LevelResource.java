// Stand-in for Minecraft's LevelResource: a named folder inside the world folder.
package net.minecraft.world.level.storage;

public class LevelResource {
	public static final LevelResource f_78180_ = new LevelResource("datapacks");

	public final String path;

	private LevelResource(String path) {
		this.path = path;
	}
}
