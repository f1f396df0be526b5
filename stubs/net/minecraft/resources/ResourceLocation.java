// Stand-in for Minecraft's ResourceLocation: a "namespace:path" id, validated as the game validates it.
package net.minecraft.resources;

public final class ResourceLocation implements Comparable<ResourceLocation> {
	private final String namespace;
	private final String path;

	private ResourceLocation(String namespace, String path) {
		this.namespace = namespace;
		this.path = path;
	}

	/** Builds an id, or null when the namespace or path holds characters ids can't have. */
	public static ResourceLocation m_214293_(String namespace, String path) {
		return namespace.matches("[a-z0-9_.-]+") && path.matches("[a-z0-9_./-]+") ? new ResourceLocation(namespace, path) : null;
	}

	/** Parses "namespace:path" ("minecraft" when no namespace is given), or null when invalid. */
	public static ResourceLocation m_135820_(String id) {
		int separator = id.indexOf(':');
		return separator < 0 ? m_214293_("minecraft", id) : m_214293_(separator == 0 ? "minecraft" : id.substring(0, separator), id.substring(separator + 1));
	}

	public String m_135827_() {
		return namespace;
	}

	public String m_135815_() {
		return path;
	}

	@Override
	public String toString() {
		return namespace + ":" + path;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof ResourceLocation location && namespace.equals(location.namespace) && path.equals(location.path);
	}

	@Override
	public int hashCode() {
		return 31 * namespace.hashCode() + path.hashCode();
	}

	@Override
	public int compareTo(ResourceLocation other) {
		return toString().compareTo(other.toString());
	}
}
