// Stand-in for Forge's ModConfig: only the kind of config the mod registers.
package net.minecraftforge.fml.config;

public class ModConfig {
	public enum Type {
		CLIENT
	}
}
