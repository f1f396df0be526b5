// Stand-in for Forge's ModList: the ids of the other mods the host says are loaded.
package net.minecraftforge.fml;

import java.util.Collection;
import java.util.Set;

public class ModList {
	private static final ModList LIST = new ModList();
	private Set<String> loaded = Set.of();

	public static ModList get() {
		return LIST;
	}

	public boolean isLoaded(String modId) {
		return loaded.contains(modId);
	}

	public void setLoaded(Collection<String> modIds) {
		loaded = Set.copyOf(modIds);
	}
}
