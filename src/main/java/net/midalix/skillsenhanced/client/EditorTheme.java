/*
 * Holds the editor's colour theme and UI scale in static state shared by the whole client, and
 * keeps them in a small JSON file under the game directory. loadIfNeeded reads that file at most
 * once. select and adjustUiScale change one value in memory and then rewrite the whole file.
 * Because both setters also set the loaded flag, a change made before the first load keeps a later
 * loadIfNeeded from replacing it. ColorTheme bundles each theme's packed RGB values and turns them
 * into CSS strings or opaque ARGB ints, and unknown ids fall back to GREEN.
 */
package net.midalix.skillsenhanced.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

public final class EditorTheme {
	/**
	 * Relative path; it is always resolved against the game directory passed in by the caller.
	 */
	private static final Path SETTINGS_PATH = Path.of("config", "midalix_skills_enhanced-editor.json");
	private static final System.Logger LOGGER = System.getLogger("midalix_skills_enhanced/editor_theme");
	private static final double MIN_UI_SCALE = 0.7;
	private static final double MAX_UI_SCALE = 1.5;
	private static final double UI_SCALE_STEP = 0.1;

	private static ColorTheme current = ColorTheme.GREEN;
	private static double uiScale = 1.0;
	private static boolean loaded;

	private EditorTheme() {
	}

	public static ColorTheme current() {
		return current;
	}

	public static double uiScale() {
		return uiScale;
	}

	/**
	 * The flag is set before the file check, so a missing, unreadable or malformed file is not
	 * tried again on later calls.
	 */
	public static void loadIfNeeded(Path gameDirectory) {
		if (loaded) {
			return;
		}
		loaded = true;
		Path settings = gameDirectory.resolve(SETTINGS_PATH);
		if (!Files.isRegularFile(settings)) {
			return;
		}
		try {
			JsonObject json = JsonParser.parseString(Files.readString(settings)).getAsJsonObject();
			// A missing theme key becomes "green", and fromId maps unknown ids to GREEN, so a bad
			// id never fails the load.
			current = ColorTheme.fromId(json.has("theme") ? json.get("theme").getAsString() : "green");
			if (json.has("uiScale")) {
				// When the key is absent, the current scale (1.0 by default) is kept.
				uiScale = clampUiScale(json.get("uiScale").getAsDouble());
			}
		} catch (IOException | RuntimeException exception) {
			LOGGER.log(System.Logger.Level.WARNING, "Could not read editor theme settings", exception);
		}
	}

	public static void select(String id, Path gameDirectory) {
		ColorTheme theme = ColorTheme.fromId(id);
		// fromId maps an unknown id to GREEN, so choosing an unknown id while GREEN is current
		// writes nothing.
		if (theme == current) {
			return;
		}
		current = theme;
		loaded = true;
		writeSettings(gameDirectory);
	}

	public static double adjustUiScale(int direction, Path gameDirectory) {
		if (direction == 0) {
			return uiScale;
		}
		// Only the sign of direction counts. Example: at 1.5 with direction +3, 1.6 clamps to 1.5,
		// the check below sees no change, and nothing is written.
		double next = clampUiScale(uiScale + Math.signum(direction) * UI_SCALE_STEP);
		if (Math.abs(next - uiScale) < 0.0001) {
			return uiScale;
		}
		uiScale = next;
		loaded = true;
		writeSettings(gameDirectory);
		return uiScale;
	}

	/**
	 * Non-finite input resets to 1.0. Otherwise the value is rounded to one decimal and clamped:
	 * 1.26 gives 1.3, and 0.64 gives 0.6, which clamps up to 0.7.
	 */
	private static double clampUiScale(double value) {
		if (!Double.isFinite(value)) {
			return 1.0;
		}
		double rounded = Math.round(value * 10.0) / 10.0;
		return Math.max(MIN_UI_SCALE, Math.min(MAX_UI_SCALE, rounded));
	}

	/**
	 * Both keys are always written together. A write failure is only logged, so the new value
	 * stays in memory even though it was not saved.
	 */
	private static void writeSettings(Path gameDirectory) {
		Path settings = gameDirectory.resolve(SETTINGS_PATH);
		JsonObject json = new JsonObject();
		json.addProperty("theme", current.id);
		json.addProperty("uiScale", uiScale);
		try {
			Files.createDirectories(settings.getParent());
			Files.writeString(settings, json + System.lineSeparator());
		} catch (IOException exception) {
			LOGGER.log(System.Logger.Level.WARNING, "Could not save editor theme settings", exception);
		}
	}

	/**
	 * Each constant holds an id matched by fromId, a display label, and seven 24-bit RGB values in
	 * this order: primary, bright, hover, selected, light, highlight, accentText.
	 */
	public enum ColorTheme {
		GREEN(
				"green",
				"绿色",
				0x3C8527,
				0x65B742,
				0x4B9A32,
				0x29422A,
				0x8BD46A,
				0xA5F36B,
				0xD9E8D2),
		YELLOW(
				"yellow",
				"黄色",
				0x987317,
				0xF0C34E,
				0xC99C2D,
				0x44391E,
				0xF7D875,
				0xFFDF78,
				0xF1E4C4),
		BLUE(
				"blue",
				"蓝色",
				0x1D68B5,
				0x4EA2EF,
				0x3785D3,
				0x213750,
				0x82C5FF,
				0x87C8FF,
				0xD4E7FA),
		CYAN(
				"cyan",
				"青色",
				0x08777B,
				0x43C7C2,
				0x299DA0,
				0x1D3C3F,
				0x74E0DA,
				0x84F1E9,
				0xCEEAE7),
		PURPLE(
				"purple",
				"蓝紫色",
				0x5143A2,
				0x9285F2,
				0x7567D7,
				0x302C50,
				0xB5AAFF,
				0xB9ADFF,
				0xE0DDFA),
		PINK(
				"pink",
				"粉红色",
				0xA13E68,
				0xF071A5,
				0xCF5689,
				0x482C3B,
				0xFFA0C2,
				0xFFB3D1,
				0xF3DBE5);

		private final String id;
		private final String label;
		private final int primary;
		private final int bright;
		private final int hover;
		private final int selected;
		private final int light;
		private final int highlight;
		private final int accentText;

		ColorTheme(
				String id,
				String label,
				int primary,
				int bright,
				int hover,
				int selected,
				int light,
				int highlight,
				int accentText) {
			this.id = id;
			this.label = label;
			this.primary = primary;
			this.bright = bright;
			this.hover = hover;
			this.selected = selected;
			this.light = light;
			this.highlight = highlight;
			this.accentText = accentText;
		}

		public String id() {
			return id;
		}

		public String label() {
			return label;
		}

		public String primaryCss() {
			return css(primary);
		}

		public String brightCss() {
			return css(bright);
		}

		public String hoverCss() {
			return css(hover);
		}

		public String selectedCss() {
			return css(selected);
		}

		public String lightCss() {
			return css(light);
		}

		public String accentTextCss() {
			return css(accentText);
		}

		public String selectionOverlayCss() {
			return rgba(primary, 0.30);
		}

		public String nodeSelectionOverlayCss() {
			return rgba(primary, 0.14);
		}

		public int primaryArgb() {
			// OR-ing in 0xFF000000 makes the colour fully opaque.
			return 0xFF000000 | primary;
		}

		public int brightArgb() {
			return 0xFF000000 | bright;
		}

		public int hoverArgb() {
			return 0xFF000000 | hover;
		}

		public int lightArgb() {
			return 0xFF000000 | light;
		}

		public int selectedArgb(int alpha) {
			// Only the low 8 bits of alpha survive the shift into the top byte; for example, alpha
			// 0x80 gives half-transparent selected colour.
			return (alpha << 24) | selected;
		}

		public int highlightArgb() {
			return 0xFF000000 | highlight;
		}

		private static String css(int color) {
			// Lowercase hex, zero-padded to six digits.
			return String.format(Locale.ROOT, "#%06x", color);
		}

		private static String rgba(int color, double alpha) {
			// Splits the packed RGB into channels. Locale.ROOT keeps a dot as the decimal
			// separator, so 0.30 prints as "0.30".
			return String.format(
					Locale.ROOT,
					"rgba(%d, %d, %d, %.2f)",
					(color >> 16) & 0xFF,
					(color >> 8) & 0xFF,
					color & 0xFF,
					alpha);
		}

		/**
		 * Matching ignores case; null or an unmatched id gives GREEN.
		 */
		public static ColorTheme fromId(String id) {
			if (id != null) {
				for (ColorTheme theme : values()) {
					if (theme.id.equalsIgnoreCase(id)) {
						return theme;
					}
				}
			}
			return GREEN;
		}
	}
}
