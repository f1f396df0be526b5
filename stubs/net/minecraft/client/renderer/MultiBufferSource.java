// Stand-in for Minecraft's MultiBufferSource: batches of geometry; nothing is drawn, so a flush has nothing to end.
package net.minecraft.client.renderer;

public interface MultiBufferSource {
	class BufferSource implements MultiBufferSource {
		public void m_109911_() {
		}
	}
}
