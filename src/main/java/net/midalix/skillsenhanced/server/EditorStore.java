/*
 * Reads, lists, saves and deletes skill-tree categories stored as JSON files, and builds an
 * EditorDocument from them. Files come from several places: a generated data folder (KubeJS data
 * when that mod is loaded, otherwise a pack folder under the world), the server's loaded
 * resources, KubeJS data and a standalone config folder. Reads look in the generated folder first,
 * then in the other sources. Writes always go to the generated folder. The namespace's config.json
 * lists the category ids. Saving and deleting rewrite that list and then reload the server's packs
 * so the change takes effect.
 */
package net.midalix.skillsenhanced.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.FMLPaths;
import net.midalix.skillsenhanced.editor.EditorDocument;

public final class EditorStore {
	/**
	 * Pretty printing keeps the generated files readable by hand. Disabling HTML escaping writes
	 * characters such as < and = literally instead of as unicode escapes.
	 */
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
	/**
	 * Highest config.json version that writeDocument accepts. It is also the version stamped on a
	 * config that has none.
	 */
	private static final int CONFIG_VERSION = 3;
	/**
	 * Written as pack_format in pack.mcmeta by writePackMetadata.
	 */
	private static final int DATA_PACK_FORMAT = 15;
	private static final String PACK_DIRECTORY = "midalix_skills_enhanced";
	/**
	 * reloadResources looks for this id in the pack repository and moves it to the end of the
	 * enabled list. The id is the prefix file/ followed by the generated pack's folder name.
	 */
	private static final String PACK_ID = "file/" + PACK_DIRECTORY;

	private EditorStore() {
	}

	/** Creates an in-memory draft; saving it is what writes category metadata. */
	public static EditorDocument create(String namespace, String categoryId, MinecraftServer server) throws IOException {
		validateNamespace(namespace);
		validateCategoryId(categoryId);
		// listCategories only returns ids whose category.json exists in some source, so this
		// catches categories that exist anywhere, not only in the generated folder.
		if (listCategories(server).contains(namespace + ":" + categoryId)) {
			throw new IOException("分类已存在：" + namespace + ":" + categoryId + "；请使用 open 编辑它");
		}
		// The category id is passed twice, so it also serves as the draft's initial display value.
		return EditorDocument.create(namespace, categoryId, categoryId);
	}

	public static EditorDocument load(String namespace, String categoryId, MinecraftServer server) throws IOException {
		validateNamespace(namespace);
		validateCategoryId(categoryId);

		ResourceManager resources = server.m_177941_();
		Path generatedDirectory = categoryDirectory(server, namespace, categoryId);
		String directory = "midalix_skills/categories/" + categoryId + "/";
		List<Path> externalDirectories = externalCategoryDirectories(server, namespace, categoryId);

		// Each of the four required files is taken from the first place it exists: the generated
		// folder, then the loaded resource, then the external directories in order. If a file is
		// in none of them, loading fails with an IOException.
		JsonObject category = readObjectOrResource(generatedDirectory.resolve("category.json"), resources.m_213713_(id(namespace, directory + "category.json")), externalDirectories, "category.json");
		JsonObject definitions = readObjectOrResource(generatedDirectory.resolve("definitions.json"), resources.m_213713_(id(namespace, directory + "definitions.json")), externalDirectories, "definitions.json");
		JsonObject skills = readObjectOrResource(generatedDirectory.resolve("skills.json"), resources.m_213713_(id(namespace, directory + "skills.json")), externalDirectories, "skills.json");
		JsonObject connections = readObjectOrResource(generatedDirectory.resolve("connections.json"), resources.m_213713_(id(namespace, directory + "connections.json")), externalDirectories, "connections.json");
		JsonObject optional = new JsonObject();
		// These two files are optional. An entry is added only when the file exists in at least
		// one source, so an absent file stays absent from the document and is not written back on
		// save.
		for (String file : List.of("experience.json", "exchange.json")) {
			Path generatedFile = generatedDirectory.resolve(file);
			Optional<Resource> resource = resources.m_213713_(id(namespace, directory + file));
			if (Files.exists(generatedFile) || resource.isPresent() || hasExternalFile(externalDirectories, file)) {
				optional.add(file, readObjectOrResource(generatedFile, resource, externalDirectories, file));
			}
		}
		return new EditorDocument(namespace, categoryId, category, definitions, skills, connections, optional);
	}

	public static List<String> listCategories(MinecraftServer server) throws IOException {
		// The set removes ids reported by more than one source. Its insertion order does not
		// matter, because the result is sorted at the end.
		LinkedHashSet<String> categories = new LinkedHashSet<>();
		ResourceManager resources = server.m_177941_();

		// player-generated datapacks (highest priority)
		HashSet<String> generatedNamespaces = new HashSet<>();
		Path generatedDataRoot = dataRoot(server);
		if (Files.isDirectory(generatedDataRoot)) {
			try (Stream<Path> namespaces = Files.list(generatedDataRoot)) {
				for (Path namespaceDirectory : namespaces.filter(Files::isDirectory).toList()) {
					Path configPath = namespaceDirectory.resolve("midalix_skills/config.json");
					if (Files.isRegularFile(configPath)) {
						String namespace = namespaceDirectory.getFileName().toString();
						// A namespace with a generated config hides every other source's config
						// for that namespace. With KubeJS loaded, dataRoot is the KubeJS data
						// folder, so the KubeJS loop below finds only namespaces that are already
						// in this set and adds nothing.
						generatedNamespaces.add(namespace);
						addCategories(categories, namespace, readObject(configPath), server);
					}
				}
			}
		}

		// merged resource data from installed datapacks/mods
		for (var entry : resources.m_214159_("midalix_skills", candidate -> candidate.m_135815_().equals("midalix_skills/config.json")).entrySet()) {
			// Keys are resource locations whose path is midalix_skills/config.json, so this skips
			// namespaces already read from the generated folder.
			if (generatedNamespaces.contains(entry.getKey().m_135827_())) {
				continue;
			}
			JsonObject config = readResourceObject(entry.getValue(), "config.json");
			addCategories(categories, entry.getKey().m_135827_(), config, server);
		}

		// KubeJS generated datapacks (kubejs/data/<namespace>/midalix_skills/)
		Path kubeJsData = kubeJsDataDirectory(server);
		if (Files.isDirectory(kubeJsData)) {
			try (Stream<Path> namespaces = Files.list(kubeJsData)) {
				for (Path namespaceDirectory : namespaces.filter(Files::isDirectory).toList()) {
					Path configPath = namespaceDirectory.resolve("midalix_skills/config.json");
					if (Files.isRegularFile(configPath)) {
						String namespace = namespaceDirectory.getFileName().toString();
						if (!generatedNamespaces.contains(namespace)) {
							addCategories(categories, namespace, readObject(configPath), server);
						}
					}
				}
			}
		}

		// Pufferfish's original standalone file configuration
		Path fileConfig = pufferfishConfigDirectory().resolve("config.json");
		// The standalone config is always filed under the fixed namespace midalix_skills.
		if (Files.isRegularFile(fileConfig) && !generatedNamespaces.contains("midalix_skills")) {
			addCategories(categories, "midalix_skills", readObject(fileConfig), server);
		}

		ArrayList<String> result = new ArrayList<>(categories);
		// Sorts in plain string order, so "a:x" comes before "b:a" and uppercase sorts before
		// lowercase.
		result.sort(String::compareTo);
		return result;
	}

	/**
	 * Silently skips a categories value that is not an array, entries that are not strings, ids
	 * that fail validation, and ids with no category.json anywhere. This keeps one broken external
	 * listing from making the whole list fail.
	 */
	private static void addCategories(LinkedHashSet<String> categories, String namespace, JsonObject config, MinecraftServer server) {
		if (!config.has("categories") || !config.get("categories").isJsonArray()) {
			return;
		}
		for (JsonElement element : config.getAsJsonArray("categories")) {
			if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
				String categoryId = element.getAsString();
				try {
					validateNamespace(namespace);
					validateCategoryId(categoryId);
					if (hasCategoryData(namespace, categoryId, server)) {
						categories.add(namespace + ":" + categoryId);
					}
				} catch (IOException ignored) {
					// Leave invalid external listings out of commands and menus.
				}
			}
		}
	}

	/**
	 * Checks the loaded resource first, then the KubeJS and standalone directories, then the
	 * generated folder. It returns true as soon as any of them has category.json.
	 */
	private static boolean hasCategoryData(String namespace, String categoryId, MinecraftServer server) {
		String resourcePath = "midalix_skills/categories/" + categoryId + "/category.json";
		if (server.m_177941_().m_213713_(id(namespace, resourcePath)).isPresent()) {
			return true;
		}
		for (Path directory : externalCategoryDirectories(server, namespace, categoryId)) {
			if (Files.isRegularFile(directory.resolve("category.json"))) {
				return true;
			}
		}
		return Files.isRegularFile(categoryDirectory(server, namespace, categoryId).resolve("category.json"));
	}

	/** Other places that may hold category files: KubeJS data and the original Pufferfish config. */
	private static List<Path> externalCategoryDirectories(MinecraftServer server, String namespace, String categoryId) {
		ArrayList<Path> directories = new ArrayList<>();
		directories.add(kubeJsDataDirectory(server)
				.resolve(namespace)
				.resolve("midalix_skills")
				.resolve("categories")
				.resolve(categoryId));
		// The standalone config folder is only searched for the midalix_skills namespace, matching
		// how listCategories assigns it.
		if (namespace.equals("midalix_skills")) {
			directories.add(pufferfishConfigDirectory().resolve("categories").resolve(categoryId));
		}
		return directories;
	}

	private static boolean hasExternalFile(List<Path> directories, String fileName) {
		for (Path directory : directories) {
			if (Files.isRegularFile(directory.resolve(fileName))) {
				return true;
			}
		}
		return false;
	}

	private static Path kubeJsDataDirectory(MinecraftServer server) {
		// Resolved from the server's base directory (the m_6237_ result) rather than from the
		// world folder, so it is the same for every world.
		return server.m_6237_().toPath().resolve("kubejs").resolve("data");
	}

	private static boolean isKubeJsLoaded() {
		return ModList.get().isLoaded("kubejs");
	}

	// KubeJS: kubejs/data/<namespace>/midalix_skills/
	// Standalone: <world>/datapacks/midalix_skills_enhanced/data/<namespace>/midalix_skills/
	private static Path dataRoot(MinecraftServer server) {
		// Every read of the generated folder and every write depends on this switch. Loading or
		// unloading KubeJS therefore moves where categories are saved.
		return isKubeJsLoaded()
				? kubeJsDataDirectory(server)
				: server.m_129843_(LevelResource.f_78180_).resolve(PACK_DIRECTORY).resolve("data");
	}

	// Only returns a path in standalone mode; KubeJS writes directly into kubejs/data/
	private static Path generatedPackRoot(MinecraftServer server) {
		// The null result is relied on by writePackMetadata, which skips pack.mcmeta when it gets
		// null.
		return isKubeJsLoaded() ? null : server.m_129843_(LevelResource.f_78180_).resolve(PACK_DIRECTORY);
	}

	private static Path pufferfishConfigDirectory() {
		return FMLPaths.CONFIGDIR.get().resolve("midalix_skills");
	}

	/** Saves the document and reloads the server's data packs. */
	public static CompletableFuture<Void> save(EditorDocument document, MinecraftServer server) throws IOException {
		return save(document, server, true);
	}

	/** Saves several documents without reloading after each one; call reloadResources once afterwards. */
	public static CompletableFuture<Void> save(EditorDocument document, MinecraftServer server,
									boolean reloadResources) throws IOException {
		// A draft cannot be saved. Validation runs before any file is touched, so an invalid
		// document leaves disk state unchanged. The document's error messages are joined into a
		// single IOException.
		if (document.isDraft()) {
			throw new IOException("这是临时草稿；请先导入分类或创建新分类后再保存");
		}
		validateNamespace(document.getNamespace());
		validateCategoryId(document.getCategoryId());

		List<String> errors = document.validate();
		if (!errors.isEmpty()) {
			throw new IOException(String.join("；", errors));
		}

		writeDocument(document, server);
		// With reloadResources false, the caller receives an already completed future and must
		// reload later itself.
		return reloadResources ? reloadResources(server) : CompletableFuture.completedFuture(null);
	}

	public static CompletableFuture<Void> reloadResources(MinecraftServer server) throws IOException {
		PackRepository packManager = server.m_129891_();
		packManager.m_10506_();
		// With KubeJS loaded, the enabled pack list is passed back unchanged. The generated files
		// live in KubeJS data, not in a separate pack.
		if (isKubeJsLoaded()) {
			// With KubeJS, reload with the current selection
			return server.m_129861_(new ArrayList<>(packManager.m_10523_()));
		}
		// Fails when the repository does not list the generated pack's id, which happens if
		// pack.mcmeta is missing or unreadable.
		if (!packManager.m_10514_().contains(PACK_ID)) {
			throw new IOException("Minecraft 未能识别编辑器数据包；请检查 pack.mcmeta");
		}
		// The pack id is removed before it is added last (highest priority), so the list holds it
		// exactly once. Without KubeJS, pack.mcmeta must already have been written, or the check
		// above throws.
		ArrayList<String> enabled = new ArrayList<>(packManager.m_10523_());
		enabled.remove(PACK_ID);
		enabled.add(PACK_ID);
		return server.m_129861_(enabled);
	}

	/** Removes one category from config.json so it is no longer loaded after a reload. */
	public static CompletableFuture<Void> deleteCategory(String namespace, String categoryId,
														 MinecraftServer server) throws IOException {
		validateNamespace(namespace);
		validateCategoryId(categoryId);
		// Null when KubeJS is loaded. writePackMetadata then skips pack.mcmeta.
		Path root = generatedPackRoot(server);

		Path configPath = dataRoot(server).resolve(namespace).resolve("midalix_skills").resolve("config.json");
		// The merged config is used, so an id listed only by a loaded resource or by KubeJS can
		// also be removed. The result is written to the generated config, which shadows those
		// sources from then on.
		JsonObject config = readMergedPackConfig(server, namespace, configPath);
		JsonArray categories = config.has("categories") && config.get("categories").isJsonArray()
			? config.getAsJsonArray("categories")
			: new JsonArray();
		boolean removed = false;
		// Walks backwards so removing index i does not shift the entries still to be checked.
		// Every copy is removed; for example, [a, b, a] minus a becomes [b].
		for (int i = categories.size() - 1; i >= 0; i--) {
			JsonElement entry = categories.get(i);
			if (entry.isJsonPrimitive() && entry.getAsJsonPrimitive().isString()
				&& entry.getAsString().equals(categoryId)) {
				categories.remove(i);
				removed = true;
			}
		}
		if (!removed) {
			throw new IOException("找不到分类：" + namespace + ":" + categoryId);
		}
		config.add("categories", categories);
		if (!config.has("version")) {
			config.addProperty("version", CONFIG_VERSION);
		}
		// Only the list changes. The category's JSON files stay on disk, so saving the same id
		// again lists it once more.
		writeAtomic(configPath, GSON.toJson(config));
		writePackMetadata(root);
		return reloadResources(server);
	}

	private static void writeDocument(EditorDocument document, MinecraftServer server) throws IOException {
		Path root = generatedPackRoot(server);

		Path configPath = dataRoot(server)
			.resolve(document.getNamespace())
			.resolve("midalix_skills")
			.resolve("config.json");
		JsonObject config = readMergedPackConfig(server, document.getNamespace(), configPath);
		// A missing version becomes CONFIG_VERSION. A present one must be a whole number from 1 to
		// CONFIG_VERSION: 2 or 2.0 gives 2, while 2.5, 0 and 4 are rejected with an IOException.
		int version = CONFIG_VERSION;
		if (config.has("version")) {
			JsonElement versionElement = config.get("version");
			if (!versionElement.isJsonPrimitive() || !versionElement.getAsJsonPrimitive().isNumber()) {
				throw new IOException("config.json 的 version 必须是整数");
			}
			try {
				double numericVersion = versionElement.getAsDouble();
				if (!Double.isFinite(numericVersion) || numericVersion != Math.rint(numericVersion)
					|| numericVersion > Integer.MAX_VALUE) {
					throw new IOException("config.json 的 version 必须是整数");
				}
				version = (int) numericVersion;
			} catch (NumberFormatException exception) {
				throw new IOException("config.json 的 version 必须是整数", exception);
			}
		}

		if (version < 1) {
			throw new IOException("config.json 的版本号无效");
		}
		if (version > CONFIG_VERSION) {
			throw new IOException("该命名空间的数据包配置版本高于当前编辑器支持的版本");
		}
		config.addProperty("version", version);
		// readMergedPackConfig always sets categories to an array, so this cast cannot meet a
		// non-array value. A new id is appended at the end, and an existing id keeps its position.
		JsonArray categories = config.has("categories") ? config.getAsJsonArray("categories") : new JsonArray();
		if (!contains(categories, document.getCategoryId())) {
			categories.add(document.getCategoryId());
		}
		config.add("categories", categories);

		Path categoryDirectory = categoryDirectory(server, document.getNamespace(), document.getCategoryId());
		Files.createDirectories(categoryDirectory);
		writeAtomic(categoryDirectory.resolve("category.json"), GSON.toJson(document.getCategory()));
		writeAtomic(categoryDirectory.resolve("definitions.json"), GSON.toJson(document.getDefinitions()));
		writeAtomic(categoryDirectory.resolve("skills.json"), GSON.toJson(document.getSkills()));
		writeAtomic(categoryDirectory.resolve("connections.json"), GSON.toJson(document.getConnectionData()));

		for (String file : List.of("experience.json", "exchange.json")) {
			Path target = categoryDirectory.resolve(file);
			// Optional files the document lacks are not deleted. An older file already in the
			// folder is left as it is.
			if (document.getOptionalFiles().has(file)) {
				writeAtomic(target, GSON.toJson(document.getOptionalFiles().get(file)));
			}
		}

		// Write global settings and category order last; a failed category write leaves them untouched.
		writeAtomic(configPath, GSON.toJson(config));
		writePackMetadata(root);
	}

	// root is null when KubeJS is loaded (data goes into kubejs/data/, not into our pack)
	private static void writePackMetadata(Path root) throws IOException {
		// Null means KubeJS mode. No pack.mcmeta is needed there.
		if (root == null) {
			return;
		}
		JsonObject packMetadata = new JsonObject();
		JsonObject pack = new JsonObject();
		pack.addProperty("pack_format", DATA_PACK_FORMAT);
		pack.addProperty("description", "可视化技能树编辑器生成的数据包");
		packMetadata.add("pack", pack);
		writeAtomic(root.resolve("pack.mcmeta"), GSON.toJson(packMetadata));
	}

	/**
	 * Chooses a base config from the first source found: the loaded resource, then the KubeJS
	 * file, then the standalone Pufferfish file (only for the midalix_skills namespace). If the
	 * generated config exists, its keys override the base and its list alone becomes "categories".
	 * Otherwise the lists of all sources are merged in that order without duplicates.
	 */
	private static JsonObject readMergedPackConfig(MinecraftServer server, String namespace,
												   Path generatedConfig) throws IOException {
		Optional<Resource> resource = server.m_177941_().m_213713_(id(namespace, "midalix_skills/config.json"));
		Path kubeJsConfig = kubeJsDataDirectory(server).resolve(namespace).resolve("midalix_skills/config.json");
		// Null for every namespace except midalix_skills, which disables both standalone-file
		// branches below.
		Path standaloneConfig = namespace.equals("midalix_skills") ? pufferfishConfigDirectory().resolve("config.json") : null;
		JsonObject config;
		if (resource.isPresent()) {
			config = readResourceObject(resource.get(), "config.json");
		} else if (Files.isRegularFile(kubeJsConfig)) {
			config = readObject(kubeJsConfig);
		} else if (standaloneConfig != null && Files.isRegularFile(standaloneConfig)) {
			config = readObject(standaloneConfig);
		} else {
			config = new JsonObject();
		}
		// show_warnings is dropped only when the base was read from the standalone file, or when
		// no source existed and the object is empty anyway.
		if (standaloneConfig != null && resource.isEmpty() && !Files.isRegularFile(kubeJsConfig)) {
			config.remove("show_warnings");
		}
		JsonArray categories = new JsonArray();
		// Example: the resource lists [a, b] and KubeJS lists [b, c]. With no generated config,
		// the result is [a, b, c]. With a generated config listing [c], the result is [c] alone,
		// while the generated file's other keys replace the base's keys.
		if (Files.exists(generatedConfig)) {
			JsonObject generated = readObject(generatedConfig);
			appendCategories(categories, generated);
			for (var entry : generated.entrySet()) {
				if (!entry.getKey().equals("categories")) {
					// Deep copies keep the returned config from sharing JSON nodes with the object
					// just parsed.
					config.add(entry.getKey(), entry.getValue().deepCopy());
				}
			}
		} else {
			appendCategories(categories, config);
			if (Files.isRegularFile(kubeJsConfig)) {
				appendCategories(categories, readObject(kubeJsConfig));
			}
			if (standaloneConfig != null && Files.isRegularFile(standaloneConfig)) {
				appendCategories(categories, readObject(standaloneConfig));
			}
		}
		config.add("categories", categories);
		return config;
	}

	/**
	 * Unlike addCategories, this fails on malformed lists instead of skipping them, so a save or
	 * delete stops before writing. Duplicates already in target are not added again.
	 */
	private static void appendCategories(JsonArray target, JsonObject config) throws IOException {
		if (!config.has("categories")) {
			return;
		}
		if (!config.get("categories").isJsonArray()) {
			throw new IOException("config.json 的 categories 必须是数组");
		}
		for (JsonElement category : config.getAsJsonArray("categories")) {
			if (!category.isJsonPrimitive() || !category.getAsJsonPrimitive().isString()) {
				throw new IOException("config.json 的分类 ID 必须是字符串");
			}
			String value = category.getAsString();
			if (!contains(target, value)) {
				target.add(value);
			}
		}
	}

	private static boolean contains(JsonArray array, String value) {
		for (JsonElement element : array) {
			// Only primitive elements are compared, as strings; arrays and objects in the list
			// never match.
			if (element.isJsonPrimitive() && element.getAsString().equals(value)) {
				return true;
			}
		}
		return false;
	}

	private static JsonObject readResourceObject(Resource resource, String fileName) throws IOException {
		try (var reader = resource.m_215508_()) {
			JsonElement element = JsonParser.parseReader(reader);
			if (!element.isJsonObject()) {
				throw new IOException("配置必须是 JSON 对象：" + fileName);
			}
			return element.getAsJsonObject();
		} catch (RuntimeException exception) {
			throw new IOException("无法解析数据包文件：" + fileName, exception);
		}
	}

	private static JsonObject readObject(Path path) throws IOException {
		try (BufferedReader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
			JsonElement element = JsonParser.parseReader(reader);
			if (!element.isJsonObject()) {
				throw new IOException("配置必须是 JSON 对象：" + path.getFileName());
			}
			return element.getAsJsonObject();
		} catch (RuntimeException exception) {
			throw new IOException("无法解析配置文件：" + path.getFileName(), exception);
		}
	}

	/**
	 * An existing local path that cannot be parsed throws at once; no later source is tried in its
	 * place.
	 */
	private static JsonObject readObjectOrResource(Path local, Optional<Resource> resource,
												   List<Path> externalDirectories, String fileName) throws IOException {
		if (Files.exists(local)) {
			return readObject(local);
		}
		if (resource.isPresent()) {
			return readResourceObject(resource.get(), fileName);
		}
		for (Path directory : externalDirectories) {
			Path externalFile = directory.resolve(fileName);
			if (Files.isRegularFile(externalFile)) {
				return readObject(externalFile);
			}
		}
		throw new IOException("找不到技能数据包文件：" + fileName);
	}

	private static void writeAtomic(Path target, String contents) throws IOException {
		Files.createDirectories(target.getParent());
		// The temporary file sits beside the target, so the move stays on one file system. The
		// random UUID keeps concurrent writes from sharing a temporary name.
		Path temporary = target.resolveSibling(target.getFileName() + "." + UUID.randomUUID() + ".tmp");
		Files.writeString(temporary, contents + System.lineSeparator(), StandardCharsets.UTF_8);
		try {
			Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException exception) {
			// If the atomic move fails for any IOException, a plain replacing move is tried once.
			// A failure there propagates and leaves the temporary file behind.
			Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
		}
	}

	private static ResourceLocation id(String namespace, String path) {
		// A null result becomes a NullPointerException here instead of failing later at lookup.
		return Objects.requireNonNull(ResourceLocation.m_214293_(namespace, path));
	}

	private static Path categoryDirectory(MinecraftServer server, String namespace, String categoryId) {
		return dataRoot(server).resolve(namespace).resolve("midalix_skills").resolve("categories").resolve(categoryId);
	}

	private static void validateNamespace(String namespace) throws IOException {
		// Allows 1 to 64 characters, each a lowercase letter, digit, underscore, dot or hyphen.
		// For example, my_pack passes, while My-Pack or an empty string fails.
		if (namespace == null || !namespace.matches("[a-z0-9_.-]{1,64}")) {
			throw new IOException("命名空间只能包含小写字母、数字、下划线、点和连字符");
		}
	}

	private static void validateCategoryId(String categoryId) throws IOException {
		// The id becomes both a resource path and part of a file path. Rejecting a leading slash,
		// backslashes, empty segments, "." and ".." keeps it under the categories folder.
		if (categoryId == null || categoryId.length() > 128 || categoryId.startsWith("/") || categoryId.contains("\\")) {
			throw new IOException("分类 ID 格式无效");
		}
		// The -1 limit keeps trailing empty segments, so "combat/" splits into "combat" and "" and
		// is rejected. "trees/combat" passes, while "a//b" fails on its empty middle segment.
		for (String segment : categoryId.split("/", -1)) {
			if (segment.isEmpty() || segment.equals(".") || segment.equals("..") || !segment.matches("[a-z0-9_.-]+")) {
				throw new IOException("分类 ID 只能包含小写字母、数字、下划线、点、连字符和路径分隔符");
			}
		}
	}
}
