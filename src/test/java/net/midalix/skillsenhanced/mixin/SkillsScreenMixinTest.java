/*
 * Tests the injector that SkillsScreenMixin places at the head of SkillsScreen.isInsideSkill.
 * Inside a skill's square, that injector turns a click into a miss when neither the state's frame
 * texture nor the icon texture is painted at that point. Each test writes PNGs into a resource
 * pack under a fresh game folder, starts TestHost on it and sets the hitbox switch, then calls
 * click with a skill and a point. click runs the injector and, only when the injector does not
 * cancel, the original check. Its text therefore tells which side decided: "false cancelled" means
 * the injector refused the click.
 */
package net.midalix.skillsenhanced.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiPredicate;

import javax.imageio.ImageIO;

import org.joml.Vector2i;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import net.midalix.skillsenhanced.ForgeClientConfig;
import net.midalix.skillsenhanced.TestHost;
import net.midalix.skillsmod.api.Skill;
import net.midalix.skillsmod.client.config.ClientFrameConfig;
import net.midalix.skillsmod.client.config.ClientIconConfig;
import net.midalix.skillsmod.client.config.skill.ClientSkillConfig;
import net.midalix.skillsmod.client.config.skill.ClientSkillDefinitionConfig;
import net.midalix.skillsmod.client.data.ClientCategoryData;
import net.midalix.skillsmod.client.gui.SkillsScreen;
import net.minecraft.resources.ResourceLocation;

/** Nodes sit at x 100 (LOCKED), 200 (UNLOCKED), 300 (EXCLUDED), y 100, size 1: squares [x-13, x+13). */
class SkillsScreenMixinTest {
	/**
	 * A new folder for each test; the textures and config are written into it before TestHost
	 * starts, and pack puts every texture under its resourcepacks/test.
	 */
	@TempDir
	Path gameDir;
	/**
	 * Only these three skills get a state in click's category data; they sit 100 apart, so their
	 * 26 px squares never overlap.
	 */
	private final ClientSkillConfig locked = new ClientSkillConfig(100, 100), unlocked = new ClientSkillConfig(200, 100),
			excluded = new ClientSkillConfig(300, 100);
	/**
	 * Frames and icon use scale 1; no file is ever written for the texture named missing, and one
	 * frame slot is left empty.
	 */
	private final ClientSkillDefinitionConfig definition = new ClientSkillDefinitionConfig(1f,
			new ClientFrameConfig.TextureFrameConfig(Optional.of(id("locked")), id("available"), Optional.empty(), id("unlocked"),
					Optional.of(id("missing"))),
			new ClientIconConfig.TextureIconConfig(id("icon")));

	@Test
	void onlyPaintedPixelsOfTheStatesFrameOrTheIconAreClickable() throws Exception {
		// Alpha 8 counts as painted, 7 as transparent. locked paints the left half, unlocked the right half.
		png("locked", 26, (x, y) -> x < 13);
		// Both frames are 26 px, one square wide at scale 1, so the frame pixel is the click x
		// minus (centre - 13): with the centre at 100, a click at 90 reads pixel 3 and a click at
		// 110 reads pixel 23.
		png("unlocked", 26, (x, y) -> x >= 13);
		// The 16 px icon is centred too and starts at centre - 8, so its only painted pixel,
		// (15,15), lies at 107,107 for the locked skill, where the locked frame's pixel 20 is
		// clear.
		png("icon", 16, (x, y) -> x == 15 && y == 15);
		Files.createDirectories(gameDir.resolve("config"));
		// Turns the switch on through the config file, written before TestHost starts so that it
		// is read at startup.
		Files.writeString(gameDir.resolve("config/midalix_skills_enhanced-client.toml"), "pixel_accurate_hitboxes_skill_screen = true\n");
		new TestHost(gameDir);
		// 386 is one left of the square's start at 387; the injector refuses it even though the
		// skill at 400 has no state in the category data.
		assertEquals("false cancelled", click(new ClientSkillConfig(400, 100), 386, 100), "left of a square, skill without state");
		assertEquals("true", click(locked, 90, 100), "locked frame paints here");
		assertEquals("false cancelled", click(locked, 110, 100), "locked frame is clear here");
		assertEquals("true", click(locked, 107, 107), "icon pixel (15,15) on a clear frame");
		assertEquals("false cancelled", click(unlocked, 190, 100), "unlocked frame is clear here");
		assertEquals("true", click(unlocked, 210, 100), "unlocked frame paints here");
	}

	@Test
	void unreadableTextureLeavesTheOriginalCheckInCharge() throws Exception {
		// The points lie outside the icon's square, so only the frame is read.
		Files.writeString(pack("unlocked"), "not a png");
		new TestHost(gameDir);
		// Switched on directly once TestHost has started, since this test writes no config file.
		ForgeClientConfig.PIXEL_ACCURATE_HITBOXES_SKILL_SCREEN.set(true);
		// Nothing is written for the excluded frame, so at 310 it can't be read and the injector
		// leaves the click to the original check.
		assertEquals("true", click(excluded, 310, 100), "excluded frame file is missing");
		// The unlocked file holds text, not a PNG, and gives the same outcome.
		assertEquals("true", click(unlocked, 210, 100), "unlocked frame file is no image");
		// 186 is left of the square's start at 187, and that refusal still holds when the texture
		// can't be read.
		assertEquals("false cancelled", click(unlocked, 186, 100), "outside the square still refused");
	}

	@Test
	void switchOffLeavesTheOriginalCheckInCharge() throws Exception {
		png("locked", 26, (x, y) -> x < 13);
		png("icon", 16, (x, y) -> x == 15 && y == 15);
		new TestHost(gameDir);
		// With no config written or set, the switch stays off: the first test refuses this same
		// click, but here the injector lets it pass and the original square check accepts it.
		assertEquals("true", click(locked, 110, 100));
	}

	/** The injector at the head of isInsideSkill, then the original check unless it cancelled. */
	private String click(ClientSkillConfig skill, int x, int y) throws Exception {
		// Gives each of the three field skills its state; any other skill, such as the one at 400,
		// has none.
		Map<ClientSkillConfig, Skill.State> states = Map.of(locked, Skill.State.LOCKED, unlocked, Skill.State.UNLOCKED,
				excluded, Skill.State.EXCLUDED);
		Optional<ClientCategoryData> category = Optional.of(new ClientCategoryData(states));
		SkillsScreenMixin mixin = new SkillsScreenMixin();
		// The mixin is built as a plain object rather than applied to a screen, so the category
		// data is put straight into its optActiveCategoryData field.
		Field field = SkillsScreenMixin.class.getDeclaredField("optActiveCategoryData");
		field.setAccessible(true);
		field.set(mixin, category);
		// Cancellable, so the injector can settle the result by cancelling with a return value.
		CallbackInfoReturnable<Boolean> info = new CallbackInfoReturnable<>("isInsideSkill", true);
		Method inject = SkillsScreenMixin.class.getDeclaredMethod("skillsEnhanced$shrinkToPaintedPixels", Vector2i.class,
				ClientSkillConfig.class, ClientSkillDefinitionConfig.class, CallbackInfoReturnable.class);
		inject.setAccessible(true);
		inject.invoke(mixin, new Vector2i(x, y), skill, definition, info);
		// A cancelled call never reaches the original, as under Mixin; the suffix keeps the two
		// outcomes apart.
		if (info.isCancelled()) return info.getReturnValue() + " cancelled";
		Method original = SkillsScreen.class.getDeclaredMethod("isInsideSkill", Vector2i.class, ClientSkillConfig.class,
				ClientSkillDefinitionConfig.class);
		original.setAccessible(true);
		// A screen holding the same category data answers with the plain square check.
		return String.valueOf(original.invoke(new SkillsScreen(category), new Vector2i(x, y), skill, definition));
	}

	private static ResourceLocation id(String name) {
		// Each id is built from "test" and textures/<name>.png, the same pair that pack turns into
		// assets/test/textures/<name>.png.
		return ResourceLocation.m_214293_("test", "textures/" + name + ".png");
	}

	private Path pack(String name) throws Exception {
		// Creates only the folders; the caller writes the file.
		Path file = gameDir.resolve("resourcepacks/test/assets/test/textures/" + name + ".png");
		Files.createDirectories(file.getParent());
		return file;
	}

	private void png(String name, int size, BiPredicate<Integer, Integer> painted) throws Exception {
		BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
		for (int x = 0; x < size; x++) {
			// RGB stays white, so only alpha tells the two states apart, for example 0x08FFFFFF
			// painted and 0x07FFFFFF clear.
			for (int y = 0; y < size; y++) image.setRGB(x, y, (painted.test(x, y) ? 8 : 7) << 24 | 0xFFFFFF);
		}
		ImageIO.write(image, "png", pack(name).toFile());
	}
}
