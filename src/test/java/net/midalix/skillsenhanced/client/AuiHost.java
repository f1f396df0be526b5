package net.midalix.skillsenhanced.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sighs.apricityui.init.Document;
import com.sighs.apricityui.screen.ApricityScreen;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.midalix.skillsenhanced.TestHost;

/** A host with apricityui loaded and the editor open over demo:forest: definitions skill_1 and skill_2, an instance of skill_1 at (0, 0). */
final class AuiHost {
	final Path game;
	final TestHost host;

	AuiHost(Path game, String... lines) throws ReflectiveOperationException {
		this.game = game;
		host = new TestHost(game, "apricityui");
		host.run("/midalix_skills_enhanced editor category create demo forest", "click #add-skill", "click #add-skill", "drag 50 85 562 271");
		host.run(lines);
	}

	String run(String... lines) {
		return host.run(lines);
	}

	Object screen() {
		return host.host.client.f_91080_;
	}

	Document page() {
		return ((ApricityScreen) screen()).getLinkedDocument();
	}

	String text(String id) {
		return page().getElementById(id).getTextContent().trim();
	}

	/** A file of demo:forest in the world's data pack. */
	JsonObject pack(String file) throws IOException {
		return JsonParser.parseString(Files.readString(game.resolve("saves/world/datapacks/midalix_skills_enhanced/data/demo/midalix_skills/categories/forest/" + file))).getAsJsonObject();
	}
}
