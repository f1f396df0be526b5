// Stand-in for Minecraft's FriendlyByteBuf: a netty ByteBuf with Minecraft's VarInt encoding.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

public class FriendlyByteBuf {
	private final ByteBuf source;

	public FriendlyByteBuf(ByteBuf source) {
		this.source = source;
	}

	/** Writes 7 bits a byte, lowest first, the top bit set on every byte but the last. */
	public FriendlyByteBuf m_130130_(int value) {
		while ((value & -128) != 0) {
			source.writeByte(value & 127 | 128);
			value >>>= 7;
		}
		source.writeByte(value);
		return this;
	}

	public int m_130242_() {
		int value = 0;
		int shift = 0;
		byte read;
		do {
			if (shift == 35) throw new RuntimeException("VarInt too big");
			read = source.readByte();
			value |= (read & 127) << shift;
			shift += 7;
		} while ((read & 128) != 0);
		return value;
	}

	public void writeBytes(byte[] bytes) {
		source.writeBytes(bytes);
	}

	public void readBytes(byte[] bytes) {
		source.readBytes(bytes);
	}

	public int readableBytes() {
		return source.readableBytes();
	}

	public void writeBoolean(boolean value) {
		source.writeBoolean(value);
	}

	public boolean readBoolean() {
		return source.readBoolean();
	}
}
