// Stand-in for Forge's FMLPaths: the config folder inside the game folder the host sets.
package net.minecraftforge.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
	CONFIGDIR;

	private static Path gameDir;

	public static void setGameDir(Path dir) {
		gameDir = dir;
	}

	public Path get() {
		return gameDir.resolve("config");
	}
}
