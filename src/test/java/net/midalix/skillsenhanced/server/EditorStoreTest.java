/*
 * Tests EditorStore against a MinecraftServer built on a temporary game folder. save checks an
 * EditorDocument, writes its category files and config.json into the world's
 * midalix_skills_enhanced datapack (or under kubejs/data when kubejs is loaded), and by default
 * reloads so that the pack ends up enabled. listCategories merges the config.json lists from every
 * place, load takes each category file from the first place that has it, and deleteCategory
 * removes the id from config.json. A refused document must throw IOException from save itself and
 * leave every file under the game folder unchanged.
 */
package net.midalix.skillsenhanced.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.FMLPaths;
import net.midalix.skillsenhanced.editor.EditorDocument;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EditorStoreTest {
	@TempDir
	Path game;
	/**
	 * The world folder the server gets; pack is where save writes unless kubejs is loaded.
	 */
	Path world;
	Path pack;
	MinecraftServer server;

	@BeforeEach
	void startServer() {
		// Each test starts from this temp game folder with no mods loaded, so kubejs is off unless
		// a test turns it on.
		FMLPaths.setGameDir(game);
		ModList.get().setLoaded(List.of());
		world = game.resolve("saves/world");
		pack = world.resolve("datapacks/midalix_skills_enhanced");
		server = new MinecraftServer(game, world);
	}

	/**
	 * A new document on each call, with one skill, root, at 10, 20.
	 */
	static EditorDocument forest() {
		EditorDocument document = EditorDocument.create("demo", "forest", "Forest");
		document.addSkill("root", "Root", 10, 20);
		return document;
	}

	@Test
	void saveWritesThePackListsLoadsBackAndReloadsItLast() throws IOException {
		EditorDocument document = forest();
		// join waits until save's work, including the reload, has finished.
		EditorStore.save(document, server).join();

		Path data = pack.resolve("data/demo/midalix_skills");
		for (String file : List.of("category.json", "definitions.json", "skills.json", "connections.json")) {
			assertTrue(Files.isRegularFile(data.resolve("categories/forest/" + file)), file);
		}
		// config.json gets version 3 and lists the saved category.
		assertEquals(JsonParser.parseString("{\"version\":3,\"categories\":[\"forest\"]}"), read(data.resolve("config.json")));
		assertEquals(15, read(pack.resolve("pack.mcmeta")).getAsJsonObject("pack").get("pack_format").getAsInt());
		assertEquals(List.of("demo:forest"), EditorStore.listCategories(server));
		assertEquals(document.toJson(), EditorStore.load("demo", "forest", server).toJson());
		// The editor pack's id, file/ plus its folder name, comes after vanilla in the list the
		// server returns, so it is last.
		assertEquals(List.of("vanilla", "file/midalix_skills_enhanced"), List.copyOf(server.m_129891_().m_10523_()));
	}

	@Test
	void saveWithoutReloadWritesButDoesNotReload() throws IOException {
		// false asks for no reload.
		EditorStore.save(forest(), server, false).join();

		assertTrue(Files.isRegularFile(pack.resolve("data/demo/midalix_skills/categories/forest/skills.json")));
		// Without the reload the list holds vanilla alone, and the server's resources still can't
		// find demo's config.json.
		assertEquals(List.of("vanilla"), List.copyOf(server.m_129891_().m_10523_()));
		assertTrue(server.m_177941_().m_213713_(ResourceLocation.m_214293_("demo", "midalix_skills/config.json")).isEmpty());
	}

	@Test
	void refusedDocumentsWriteNothing() throws IOException {
		// Each case is checked against a full snapshot: a draft, an upper-case namespace, ../x and
		// a//b as category ids, and a category with no title.
		assertRefused(EditorDocument.createDraft("demo", "draft_1"));
		assertRefused(EditorDocument.create("A", "forest", "Forest"));
		assertRefused(EditorDocument.create("demo", "../x", "X"));
		assertRefused(EditorDocument.create("demo", "a//b", "X"));
		EditorDocument untitled = forest();
		untitled.getCategory().remove("title");
		assertRefused(untitled);
		// An existing config.json whose version is the string "3", 2.5, 0 or 4 makes even a valid
		// document fail; each pass rewrites that file before the snapshot, so the check is that
		// save leaves it alone.
		for (String version : List.of("\"3\"", "2.5", "0", "4")) {
			write(pack.resolve("data/demo/midalix_skills/config.json"), "{\"version\":" + version + ",\"categories\":[]}");
			assertRefused(forest());
		}
	}

	/**
	 * The snapshot covers every file under the game folder, so a stray write anywhere fails the
	 * check.
	 */
	private void assertRefused(EditorDocument document) throws IOException {
		Map<Path, String> before = snapshot();
		// No join here: the refusal must throw from save directly.
		assertThrows(IOException.class, () -> EditorStore.save(document, server));
		assertEquals(before, snapshot());
	}

	@Test
	void deleteDropsTheIdKeepsTheFilesAndRefusesUnknownIds() throws IOException {
		// Saved without a reload and without join; the cave save then adds its id, so config.json
		// lists both before the delete.
		EditorStore.save(forest(), server, false);
		EditorStore.save(EditorDocument.create("demo", "cave", "Cave"), server).join();

		EditorStore.deleteCategory("demo", "forest", server).join();

		Path data = pack.resolve("data/demo/midalix_skills");
		assertEquals(JsonParser.parseString("[\"cave\"]"), read(data.resolve("config.json")).get("categories"));
		// forest's files stay, yet listCategories drops it, so the listing follows config.json
		// rather than the folders.
		assertTrue(Files.isRegularFile(data.resolve("categories/forest/category.json")));
		assertEquals(List.of("demo:cave"), EditorStore.listCategories(server));
		// An id that config.json doesn't list throws from deleteCategory itself.
		assertThrows(IOException.class, () -> EditorStore.deleteCategory("demo", "nope", server));
	}

	@Test
	void listingMergesEveryPlaceAndLoadTakesEachFileFromTheFirstThatHasIt() throws IOException {
		// Sets up four places: an installed datapack, kubejs data, config/midalix_skills and the
		// editor's pack.
		Path installed = world.resolve("datapacks/installed");
		write(installed.resolve("pack.mcmeta"), "{\"pack\":{\"pack_format\":15,\"description\":\"\"}}");
		category(installed.resolve("data/extra/midalix_skills"), "mine", "category.json");
		// demo:hidden is listed only in the installed pack's config.json, and the expected list
		// leaves it out while keeping demo:forest from the editor's pack.
		category(installed.resolve("data/demo/midalix_skills"), "hidden", "category.json");
		category(game.resolve("kubejs/data/kjs/midalix_skills"), "x", "category.json");
		category(game.resolve("config/midalix_skills"), "y", "category.json", "definitions.json", "skills.json", "connections.json", "experience.json");
		// Category y is listed only under config/midalix_skills, which stands for the
		// midalix_skills namespace; the other places add some of its files without listing it.
		files(installed.resolve("data/midalix_skills/midalix_skills"), "y", "definitions.json", "connections.json");
		files(game.resolve("kubejs/data/midalix_skills/midalix_skills"), "y", "skills.json", "connections.json");
		files(pack.resolve("data/midalix_skills/midalix_skills"), "y", "connections.json");
		category(pack.resolve("data/demo/midalix_skills"), "forest", "category.json");
		// A new server, so that it sees the installed datapack made after setup.
		server = new MinecraftServer(game, world);

		assertEquals(List.of("demo:forest", "extra:mine", "kjs:x", "midalix_skills:y"), EditorStore.listCategories(server));
		// Tracing y: connections.json exists in all four places and comes from the editor's pack;
		// skills.json comes from kubejs over config; definitions.json comes from the installed
		// pack over config; category.json and experience.json exist only in config.
		EditorDocument y = EditorStore.load("midalix_skills", "y", server);
		assertEquals(game.resolve("config/midalix_skills").toString(), from(y.getCategory()));
		assertEquals(installed.resolve("data/midalix_skills/midalix_skills").toString(), from(y.getDefinitions()));
		assertEquals(game.resolve("kubejs/data/midalix_skills/midalix_skills").toString(), from(y.getSkills()));
		assertEquals(pack.resolve("data/midalix_skills/midalix_skills").toString(), from(y.getConnectionData()));
		assertEquals(game.resolve("config/midalix_skills").toString(), from(y.getExperienceConfig()));
	}

	@Test
	void withKubeJsFilesGoUnderKubeJsDataWithoutPackMetadata() throws IOException {
		// With kubejs loaded, files go to kubejs/data/demo/midalix_skills, and neither the pack
		// folder nor pack.mcmeta is written.
		ModList.get().setLoaded(List.of("kubejs"));
		EditorStore.save(forest(), server).join();

		assertTrue(Files.isRegularFile(game.resolve("kubejs/data/demo/midalix_skills/categories/forest/category.json")));
		assertTrue(Files.isRegularFile(game.resolve("kubejs/data/demo/midalix_skills/config.json")));
		assertFalse(Files.exists(pack));
		assertEquals(List.of("demo:forest"), EditorStore.listCategories(server));
	}

	/** Lists the category in root/config.json and writes its files. */
	private static void category(Path root, String id, String... files) throws IOException {
		write(root.resolve("config.json"), "{\"categories\":[\"" + id + "\"]}");
		files(root, id, files);
	}

	/** Writes the category's files, each naming root in "from". */
	private static void files(Path root, String id, String... files) throws IOException {
		for (String file : files) {
			JsonObject content = new JsonObject();
			content.addProperty("from", root.toString());
			write(root.resolve("categories/" + id + "/" + file), content.toString());
		}
	}

	private static String from(JsonObject object) {
		return object.get("from").getAsString();
	}

	private static void write(Path file, String text) throws IOException {
		Files.createDirectories(file.getParent());
		Files.writeString(file, text);
	}

	private static JsonObject read(Path file) throws IOException {
		return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
	}

	private Map<Path, String> snapshot() throws IOException {
		Map<Path, String> files = new TreeMap<>();
		try (Stream<Path> walk = Files.walk(game)) {
			for (Path file : walk.filter(Files::isRegularFile).toList()) files.put(file, Files.readString(file));
		}
		return files;
	}
}
