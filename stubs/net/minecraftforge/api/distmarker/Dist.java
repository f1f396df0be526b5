// Stand-in for Forge's Dist: the physical side the code runs on.
package net.minecraftforge.api.distmarker;

public enum Dist {
	CLIENT
}
