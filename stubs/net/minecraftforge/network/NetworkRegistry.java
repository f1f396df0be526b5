// Stand-in for Forge's NetworkRegistry: opens a channel once both sides accept its protocol version.
package net.minecraftforge.network;

import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.simple.SimpleChannel;

public class NetworkRegistry {
	/** Client and server run the same code here, so each side is offered the other's (same) version. */
	public static SimpleChannel newSimpleChannel(ResourceLocation name, Supplier<String> version,
			Predicate<String> clientAccepts, Predicate<String> serverAccepts) {
		if (!clientAccepts.test(version.get()) || !serverAccepts.test(version.get())) {
			throw new IllegalStateException("Channel " + name + " refuses its own version " + version.get());
		}
		return new SimpleChannel();
	}
}
