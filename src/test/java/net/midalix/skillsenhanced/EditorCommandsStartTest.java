/*
 * Drives the editor commands as a player and checks the chat replies, the screen opened and the
 * files written to the temporary world's editor data pack. Every test builds its own TestHost over
 * a fresh @TempDir, so categories saved in one test are absent from the others.
 * EditorStore.save(...).join() waits for a write to finish before the next command reads it. The
 * last two tests call SkillsEditorNetwork directly and use run("") to flush output, checking that
 * refused sends produce neither chat nor a datapacks folder.
 */
package net.midalix.skillsenhanced;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.midalix.skillsenhanced.client.SkillsEditorScreen;
import net.midalix.skillsenhanced.editor.EditorDocument;
import net.midalix.skillsenhanced.network.SkillsEditorNetwork;
import net.midalix.skillsenhanced.server.EditorStore;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.resources.ResourceLocation;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The /midalix_skills_enhanced editor commands and the editor channel's guards, from the player's side. */
class EditorCommandsStartTest {
	/**
	 * The trailing space lets tests append a subcommand; CMD.trim() runs the bare command.
	 */
	static final String CMD = "/midalix_skills_enhanced editor ";
	@TempDir
	Path game;

	/**
	 * Folder where the editor pack keeps a namespace's files: data("demo") ends in
	 * datapacks/midalix_skills_enhanced/data/demo/midalix_skills.
	 */
	Path data(String namespace) {
		return game.resolve("saves/world/datapacks/midalix_skills_enhanced/data/" + namespace + "/midalix_skills");
	}

	/**
	 * Casts the current screen, so a test fails with ClassCastException if something other than
	 * SkillsEditorScreen is open; gives "demo:alpha" or, for a draft, "draft " plus namespace:id.
	 */
	static String opened(TestHost host) {
		EditorDocument document = ((SkillsEditorScreen) host.host.client.f_91080_).getEditorDocument();
		return (document.isDraft() ? "draft " : "") + document.getNamespace() + ":" + document.getCategoryId();
	}

	@Test
	void editorOpensADraftWhenThereIsNoCategoryElseTheFirstListed() throws Exception {
		TestHost host = new TestHost(game);
		String out = host.run(CMD.trim());
		assertTrue(out.contains("[chat] 没有找到现有分类，已打开临时草稿"), out);
		assertTrue(opened(host).startsWith("draft midalix_skills_enhanced:draft_"), opened(host));

		// zeta is saved before alpha; expecting alpha shows that the default pick does not follow
		// the order of saving.
		EditorStore.save(EditorDocument.create("demo", "zeta", "Zeta"), host.host.server).join();
		EditorStore.save(EditorDocument.create("demo", "alpha", "Alpha"), host.host.server).join();
		out = host.run(CMD + "open");
		assertTrue(out.contains("[chat] 已打开默认分类 demo:alpha"), out);
		assertEquals("demo:alpha", opened(host));
	}

	@Test
	void categoryCreateWritesThePackReloadsAndOpensItAndRefusesAnExistingOne() throws Exception {
		TestHost host = new TestHost(game);
		// With one argument the namespace is midalix_skills_enhanced, as the checked path and chat
		// line show.
		String out = host.run(CMD + "category create forest");
		assertTrue(Files.isRegularFile(data("midalix_skills_enhanced").resolve("categories/forest/category.json")));
		assertTrue(out.contains("[chat] 已创建并启用分类 midalix_skills_enhanced:forest"), out);
		assertEquals("midalix_skills_enhanced:forest", opened(host));

		host.run(CMD + "category create demo forest");
		// Looked up through server.m_177941_() rather than on disk, so the check shows the server
		// sees the new file right after the command.
		assertTrue(host.host.server.m_177941_().m_213713_(ResourceLocation.m_214293_("demo", "midalix_skills/categories/forest/category.json")).isPresent());
		assertEquals("demo:forest", opened(host));

		// Held so the refusal can be shown to leave the same screen object open.
		var editor = host.host.client.f_91080_;
		out = host.run(CMD + "category create demo forest");
		assertTrue(out.contains("[chat] 编辑器：分类已存在：demo:forest"), out);
		assertSame(editor, host.host.client.f_91080_);
	}

	@Test
	void categoryOpenOpensItAndRefusesAMissingOneOrTheConsole() throws Exception {
		TestHost host = new TestHost(game);
		EditorStore.save(EditorDocument.create("midalix_skills_enhanced", "forest", "Forest"), host.host.server).join();
		EditorStore.save(EditorDocument.create("demo", "cave", "Cave"), host.host.server).join();

		host.run(CMD + "category open forest");
		assertEquals("midalix_skills_enhanced:forest", opened(host));
		host.run(CMD + "category open demo cave");
		assertEquals("demo:cave", opened(host));
		String out = host.run(CMD + "category open demo missing");
		assertTrue(out.contains("[chat] 编辑器：找不到技能数据包文件"), out);
		assertEquals("demo:cave", opened(host));

		var server = host.host.server;
		// A console source gets result 0 and the refusal text as the newest console line, and no
		// editor opens.
		assertEquals(0, server.runCommand("midalix_skills_enhanced editor category open forest", CommandSourceStack.console(server)));
		assertEquals("编辑器：此命令需要由玩家执行", server.console.get(server.console.size() - 1));
	}

	@Test
	void aPlayerBelowLevelTwoCanNeitherRunTheCommandNorSaveThroughTheChannel() throws Exception {
		// Permission level 0; with it the command is reported as unknown and no screen opens.
		TestHost host = new TestHost(game, 0);
		String out = host.run(CMD.trim());
		assertTrue(out.contains("[chat] Unknown or incomplete command"), out);
		assertNull(host.host.client.f_91080_);

		SkillsEditorNetwork.save(EditorDocument.create("demo", "forest", "Forest"));
		SkillsEditorNetwork.createCategory("demo", "cave");
		// An empty string means nothing reached chat in reply to the two sends above.
		assertEquals("", host.run(""));
		assertFalse(Files.exists(game.resolve("saves/world/datapacks")));
	}

	@Test
	void aDocumentOverTheByteLimitIsRefusedBeforeItIsSent() throws Exception {
		TestHost host = new TestHost(game);
		// 400,000 copies of a three-byte UTF-8 character make a 1,200,000-byte title, which save
		// rejects with IllegalArgumentException before anything is sent.
		EditorDocument big = EditorDocument.create("demo", "forest", "技".repeat(400_000));
		assertThrows(IllegalArgumentException.class, () -> SkillsEditorNetwork.save(big));
		assertEquals("", host.run(""));
		assertFalse(Files.exists(game.resolve("saves/world/datapacks")));
	}
}
