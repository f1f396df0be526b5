// Stand-in for Forge's ModLoadingContext: the mod being constructed and the configs it registers.
// A CLIENT config is loaded at once from <config dir>/<mod id>-client.toml.
package net.minecraftforge.fml;

import java.io.IOException;
import java.io.UncheckedIOException;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.loading.FMLPaths;

public class ModLoadingContext {
	private static final ModLoadingContext CONTEXT = new ModLoadingContext();
	private String modId;

	public static ModLoadingContext get() {
		return CONTEXT;
	}

	/** Constructs an @Mod class as Forge does, with its mod id as the active one. */
	public static void load(Class<?> modClass) throws ReflectiveOperationException {
		CONTEXT.modId = modClass.getAnnotation(Mod.class).value();
		modClass.getConstructor().newInstance();
	}

	public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec) {
		try {
			spec.load(FMLPaths.CONFIGDIR.get().resolve(modId + "-" + type.name().toLowerCase() + ".toml"));
		} catch (IOException exception) {
			throw new UncheckedIOException(exception);
		}
	}
}
