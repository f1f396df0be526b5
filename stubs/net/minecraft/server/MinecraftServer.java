// Stand-in for Minecraft's integrated server over a game folder and a world folder: its command
// dispatcher, its data packs and the resource manager built from the selected ones. Every task
// runs at once on the calling thread.
package net.minecraft.server;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.resources.PackResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.storage.LevelResource;

public class MinecraftServer implements Executor {
	public final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
	/** Feedback sent to the console source. */
	public final List<String> console = new ArrayList<>();
	private final Path gameDir;
	private final Path worldDir;
	private final PackRepository packs;
	private ResourceManager resources;

	/** Like a new world: every pack found at start is selected, vanilla first. */
	public MinecraftServer(Path gameDir, Path worldDir) {
		this.gameDir = gameDir;
		this.worldDir = worldDir;
		this.packs = new PackRepository(m_129843_(LevelResource.f_78180_));
		packs.m_10506_();
		m_129861_(packs.m_10514_());
	}

	public ResourceManager m_177941_() {
		return resources;
	}

	public File m_6237_() {
		return gameDir.toFile();
	}

	public Path m_129843_(LevelResource resource) {
		return worldDir.resolve(resource.path);
	}

	public PackRepository m_129891_() {
		return packs;
	}

	/** Selects these packs, in this order (lowest priority first), and rebuilds the resource manager. */
	public CompletableFuture<Void> m_129861_(Collection<String> selected) {
		List<Path> folders = new ArrayList<>();
		for (String id : selected) {
			if (!packs.m_10514_().contains(id)) {
				return CompletableFuture.failedFuture(new IllegalArgumentException("Missing data pack " + id));
			}
			Path folder = packs.folder(id);
			if (folder != null) folders.add(folder);
		}
		packs.select(selected);
		resources = new PackResourceManager("data", folders);
		return CompletableFuture.completedFuture(null);
	}

	@Override
	public void execute(Runnable task) {
		task.run();
	}

	/** Runs a command typed without its slash; a syntax error is reported to the source and gives 0. */
	public int runCommand(String command, CommandSourceStack source) {
		try {
			return dispatcher.execute(command, source);
		} catch (CommandSyntaxException exception) {
			source.m_81352_(Component.m_237113_(exception.getMessage()));
			return 0;
		}
	}
}
