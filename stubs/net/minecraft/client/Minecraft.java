// Stand-in for Minecraft's client: the singleton over a game folder, with its screen, player chat, font,
// language, resource packs, work queued for the next frame and the input the host delivers to the open screen (as Minecraft's default input does).
package net.minecraft.client;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.resources.MobEffectTextureManager;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.server.packs.resources.PackResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;

public class Minecraft {
	private static Minecraft instance;
	public final File f_91069_;
	public final Font f_91062_ = new Font();
	public final Options f_91066_ = new Options();
	public LocalPlayer f_91074_;
	public Screen f_91080_;
	/** GLFW modifier bits of the last key the host delivered; clicks carry none, so they keep them. */
	public int modifiers;
	private final int guiWidth;
	private final int guiHeight;
	private final LanguageManager language;
	private final RenderBuffers renderBuffers = new RenderBuffers();
	private final MobEffectTextureManager effectTextures = new MobEffectTextureManager();
	private final Queue<Runnable> tasks = new ArrayDeque<>();
	private ResourceManager resources;
	private double mouseX;
	private double mouseY;

	public Minecraft(Path gameDir, int guiWidth, int guiHeight) {
		this.f_91069_ = gameDir.toFile();
		this.guiWidth = guiWidth;
		this.guiHeight = guiHeight;
		this.language = new LanguageManager(gameDir);
		m_91391_();
		instance = this;
	}

	public static Minecraft m_91087_() {
		return instance;
	}

	public void m_91152_(Screen screen) {
		if (f_91080_ != null) f_91080_.m_7861_();
		f_91080_ = screen;
		if (screen != null) screen.init(this, guiWidth, guiHeight);
	}

	public ResourceManager m_91098_() {
		return resources;
	}

	/** Re-reads the packs: folders on the classpath that hold assets/, then each folder of resourcepacks/. */
	public CompletableFuture<Void> m_91391_() {
		try {
			List<Path> packs = new ArrayList<>();
			for (URL url : Collections.list(Minecraft.class.getClassLoader().getResources("assets"))) {
				if (url.getProtocol().equals("file")) packs.add(Path.of(url.toURI()).getParent());
			}
			Path folder = f_91069_.toPath().resolve("resourcepacks");
			if (Files.isDirectory(folder)) {
				try (Stream<Path> list = Files.list(folder)) {
					list.filter(Files::isDirectory).sorted().forEach(packs::add);
				}
			}
			resources = new PackResourceManager("assets", packs);
			return CompletableFuture.completedFuture(null);
		} catch (IOException | URISyntaxException exception) {
			return CompletableFuture.failedFuture(exception);
		}
	}

	public LanguageManager m_91102_() {
		return language;
	}

	public RenderBuffers m_91269_() {
		return renderBuffers;
	}

	public MobEffectTextureManager m_91306_() {
		return effectTextures;
	}

	public void execute(Runnable task) {
		task.run();
	}

	/** Queues work for the start of the next frame, as work handed over by the network thread is. */
	public void tell(Runnable task) {
		tasks.add(task);
	}

	public void click(double x, double y, int button) {
		mouseX = x;
		mouseY = y;
		if (f_91080_ != null) f_91080_.m_6375_(x, y, button);
		if (f_91080_ != null) f_91080_.m_6348_(x, y, button);
	}

	/** Press at the start, four drag steps, release at the end (left button). */
	public void drag(double x1, double y1, double x2, double y2) {
		mouseX = x1;
		mouseY = y1;
		if (f_91080_ != null) f_91080_.m_6375_(x1, y1, 0);
		for (int step = 1; step <= 4 && f_91080_ != null; step++) {
			mouseX = x1 + (x2 - x1) * step / 4;
			mouseY = y1 + (y2 - y1) * step / 4;
			f_91080_.m_7979_(mouseX, mouseY, 0, (x2 - x1) / 4, (y2 - y1) / 4);
		}
		if (f_91080_ != null) f_91080_.m_6348_(x2, y2, 0);
	}

	public void scroll(double x, double y, double amount) {
		mouseX = x;
		mouseY = y;
		if (f_91080_ != null) f_91080_.m_6050_(x, y, amount);
	}

	public void key(int glfwKey, int modifiers) {
		this.modifiers = modifiers;
		if (f_91080_ != null) f_91080_.m_7933_(glfwKey, 0, modifiers);
	}

	public void type(String text) {
		for (char c : text.toCharArray()) {
			if (f_91080_ != null) f_91080_.m_5534_(c, 0);
		}
	}

	/** One frame: runs the queued work, then renders the open screen at the last pointer position; fails when it leaves the pose stack or scissor unbalanced. */
	public void render() {
		for (Runnable task = tasks.poll(); task != null; task = tasks.poll()) task.run();
		if (f_91080_ == null) return;
		GuiGraphics graphics = new GuiGraphics();
		f_91080_.m_88315_(graphics, (int) mouseX, (int) mouseY, 0.0F);
		if (!graphics.balanced()) throw new IllegalStateException("pose stack or scissor left unbalanced by " + f_91080_.getClass().getName());
	}
}
