// Stand-in for Minecraft's FrameType: the advancement frame kinds and their u offset in
// textures/gui/advancements/widgets.png (26 px frames side by side).
package net.minecraft.advancements;

public enum FrameType {
	TASK(0),
	CHALLENGE(26),
	GOAL(52);

	private final int u;

	FrameType(int u) {
		this.u = u;
	}

	public int m_15551_() {
		return u;
	}
}
