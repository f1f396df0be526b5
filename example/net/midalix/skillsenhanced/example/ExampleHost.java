/*
 * Runs a Minecraft client and an integrated server from text lines, so the mod can be driven and
 * its output read without a game window. The constructor sets Forge's game folder and loaded mod
 * ids, builds the server, a player at the given permission level and a 960x540 client, links
 * SimpleChannel's client side to that player, then loads ForgeSkillsEnhanced and posts
 * RegisterCommandsEvent. run turns one line into a command or an input event, then renders and
 * calls report. report prints the chat lines, console lines and screen change that appeared since
 * its previous call, using the three seen counters and shownScreen as its memory between calls.
 */
package net.midalix.skillsenhanced.example;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import com.sighs.apricityui.init.Element;
import com.sighs.apricityui.screen.ApricityScreen;

import net.midalix.skillsenhanced.ForgeSkillsEnhanced;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * The start: plays the host's part. It makes the stand-in client and integrated server over a game
 * folder with one op player, loads the mod as Forge would, then reads input lines (see README).
 */
public final class ExampleHost {
	public final Minecraft client;
	public final MinecraftServer server;
	public final ServerPlayer player;
	private final PrintStream out;
	/**
	 * Index of the first entry in player.messages that report has not printed yet; it only grows,
	 * so a message is printed once.
	 */
	private int serverChatSeen;
	private int clientChatSeen;
	private int consoleSeen;
	/**
	 * Screen last announced by report, compared by identity with client.f_91080_; it starts null,
	 * so the first screen that opens gets a [screen] line.
	 */
	private Screen shownScreen;

	public ExampleHost(Path gameDir, Collection<String> loadedMods, int permissionLevel, PrintStream out) throws ReflectiveOperationException {
		this.out = out;
		// Folder and mod ids are set before the mod is loaded and its commands registered, so both
		// steps run against this game folder and mod list.
		FMLPaths.setGameDir(gameDir);
		ModList.get().setLoaded(loadedMods);
		// The world lives at gameDir/saves/world; the tests look there for
		// datapacks/midalix_skills_enhanced.
		server = new MinecraftServer(gameDir, gameDir.resolve("saves").resolve("world"));
		player = new ServerPlayer(server, permissionLevel);
		client = new Minecraft(gameDir, 960, 540);
		// report reads client.f_91074_.messages, so this player has to exist before the first run
		// or report call.
		client.f_91074_ = new LocalPlayer();
		// Ties the channel's client connection to this server player, so what the client sends
		// through SimpleChannel reaches this server.
		SimpleChannel.clientConnection = player;
		ModLoadingContext.load(ForgeSkillsEnhanced.class);
		// Posted after the mod is loaded, so listeners it put on the event bus during loading get
		// the chance to add commands to server.dispatcher.
		MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(server.dispatcher));
	}

	/** Runs one input line, then draws a frame and prints what the player got. */
	public void run(String line) {
		// A blank line splits to a single empty word, so words[0] is "" and none of the named
		// branches match.
		String[] words = line.trim().split("\\s+");
		// Tested on the untrimmed line: " /foo" is not run as a command and ends up printed as "?
		// /foo".
		if (line.startsWith("/")) {
			server.runCommand(line.substring(1), player.createCommandSourceStack());
		} else if (words[0].equals("click") && words.length > 1 && words[1].matches("[#.\\[].*")) {
			// Prints "no element" both when no ApricityScreen is open and when page.click returns
			// false.
			if (!(client.f_91080_ instanceof ApricityScreen page && page.click(words[1]))) out.println("no element " + words[1]);
		} else if (words[0].equals("click")) {
			// Button is 1 when the fourth word is "right", else 0: "click 562 271 right" calls
			// click(562.0, 271.0, 1).
			client.click(number(words, 1), number(words, 2), words.length > 3 && words[3].equals("right") ? 1 : 0);
		} else if (words[0].equals("drag")) {
			client.drag(number(words, 1), number(words, 2), number(words, 3), number(words, 4));
		} else if (words[0].equals("scroll")) {
			client.scroll(number(words, 1), number(words, 2), number(words, 3));
		} else if (words[0].equals("key")) {
			List<String> rest = Arrays.asList(words);
			// Modifier bits are shift 1 and ctrl 2, so "key 83 ctrl" calls key(83, 2) and naming
			// both gives 3; the code is parsed as a double and cast, so "key 83.9" sends 83.
			client.key((int) number(words, 1), (rest.contains("shift") ? 1 : 0) | (rest.contains("ctrl") ? 2 : 0));
		} else if (words[0].equals("type")) {
			// Drops the four letters of "type" and the spaces after them: "type gamma" sends
			// "gamma", and a bare "type" sends "".
			client.type(line.trim().substring(4).trim());
		} else if (words[0].equals("screen")) {
			describeScreen();
		} else if (!line.isBlank()) {
			out.println("? " + line);
		}
		// Runs after every line, blank ones included, so run("") draws one frame and flushes
		// pending output.
		client.render();
		report();
	}

	/**
	 * Throws ArrayIndexOutOfBoundsException when the word is absent and NumberFormatException when
	 * it is not a number; run does not catch either.
	 */
	private static double number(String[] words, int index) {
		return Double.parseDouble(words[index]);
	}

	private void report() {
		List<String> serverChat = player.messages;
		// Continues from the saved index, so only messages added since the last report are
		// printed.
		for (; serverChatSeen < serverChat.size(); serverChatSeen++) out.println("[chat] " + serverChat.get(serverChatSeen));
		List<String> clientChat = client.f_91074_.messages;
		for (; clientChatSeen < clientChat.size(); clientChatSeen++) out.println("[chat] " + clientChat.get(clientChatSeen));
		for (; consoleSeen < server.console.size(); consoleSeen++) out.println("[console] " + server.console.get(consoleSeen));
		// Identity comparison: reopening a new screen of the same class still prints a [screen]
		// line.
		if (client.f_91080_ != shownScreen) {
			shownScreen = client.f_91080_;
			out.println("[screen] " + (shownScreen == null ? "closed" : shownScreen.getClass().getSimpleName()));
		}
	}

	private void describeScreen() {
		Screen screen = client.f_91080_;
		if (screen == null) {
			out.println("no screen");
			return;
		}
		out.println(screen.getClass().getSimpleName());
		// Lists visible elements that carry an id or data-action, as "#id [action]" followed by "
		// = value" for inputs and textareas, or by the text with whitespace runs collapsed to
		// single spaces.
		if (screen instanceof ApricityScreen page && page.getLinkedDocument() != null) {
			// Queried once so that contains() can tell form fields apart from other listed
			// elements.
			List<Element> fields = page.getLinkedDocument().querySelectorAll("input, textarea");
			for (Element element : page.getLinkedDocument().querySelectorAll("[id], [data-action]")) {
				if (!element.isVisible) continue;
				String id = element.getAttribute("id"), action = element.getAttribute("data-action");
				out.println("  " + (id == null ? "" : "#" + id) + (action == null ? "" : " [" + action + "]") + " "
						+ (fields.contains(element) ? " = " + element.getValue() : element.getTextContent().replaceAll("\\s+", " ").trim()));
			}
			// Returns so a page screen is not also listed by widget.
			return;
		}
		for (AbstractWidget widget : screen.widgets()) {
			// Prints m_6035_().getString(), then the m_252754_() and m_252907_() numbers, then
			// width x height, and for an EditBox " = " plus m_94155_(); tests match fragments such
			// as " demo:alpha (312,190 ".
			out.println("  " + widget.m_6035_().getString() + " (" + widget.m_252754_() + "," + widget.m_252907_() + " " + widget.getWidth() + "x" + widget.getHeight() + ")"
					+ (widget instanceof EditBox box ? " = " + box.m_94155_() : ""));
		}
	}

	public static void main(String[] args) throws IOException, ReflectiveOperationException {
		// First argument is the game folder unless absent or blank, in which case "run" is used.
		Path gameDir = Path.of(args.length > 0 && args[0] != null && !args[0].isBlank() ? args[0] : "run");
		// Second argument is a comma list of mod ids with blank entries dropped: "apricityui,,x"
		// becomes [apricityui, x].
		List<String> mods = args.length > 1 && args[1] != null ? Arrays.stream(args[1].split(",")).filter(id -> !id.isBlank()).toList() : List.of();
		// Level 4, above the level-2 check that EditorCommandsStartTest exercises with a level-0
		// player.
		ExampleHost host = new ExampleHost(gameDir, mods, 4, System.out);
		// Called once before reading input so that anything the load produced is printed.
		host.report();
		BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		// Reads until readLine returns null at end of input.
		for (String line = input.readLine(); line != null; line = input.readLine()) {
			host.run(line);
		}
	}
}
