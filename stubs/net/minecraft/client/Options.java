// Stand-in for Minecraft's Options: the one client option the mod reads.
package net.minecraft.client;

public class Options {
	/** Advanced tooltips (F3+H). */
	public boolean f_92125_;
}
