// Stand-in for Forge's DistExecutor: runs code only on one side. This host is the client.
package net.minecraftforge.fml;

import java.util.function.Supplier;

import net.minecraftforge.api.distmarker.Dist;

public class DistExecutor {
	private static final Dist SIDE = Dist.CLIENT;

	public static void unsafeRunWhenOn(Dist dist, Supplier<Runnable> toRun) {
		if (dist == SIDE) toRun.get().run();
	}
}
