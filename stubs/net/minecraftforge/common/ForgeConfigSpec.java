// Stand-in for Forge's ForgeConfigSpec: commented boolean settings kept in a file of
// "key = value" lines, written with the defaults and the comments when it is missing.
package net.minecraftforge.common;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class ForgeConfigSpec {
	private final List<ConfigValue<?>> values;

	private ForgeConfigSpec(List<ConfigValue<?>> values) {
		this.values = values;
	}

	/** Sets every value from the file, or to its default when the file lacks it. */
	public void load(Path file) throws IOException {
		if (!Files.exists(file)) {
			StringBuilder text = new StringBuilder();
			for (ConfigValue<?> value : values) {
				for (String line : value.comment) text.append("#").append(line).append("\n");
				text.append(value.path).append(" = ").append(value.defaultValue).append("\n\n");
			}
			Files.createDirectories(file.getParent());
			Files.writeString(file, text);
		}
		values.forEach(ConfigValue::reset);
		for (String line : Files.readAllLines(file)) {
			int equals = line.indexOf('=');
			if (line.trim().startsWith("#") || equals < 0) continue;
			String key = line.substring(0, equals).trim();
			for (ConfigValue<?> value : values) {
				// Any text other than true, in any case, reads as false here, unlike Forge, which
				// resets a value it can't parse to its default and writes the corrected file.
				if (value.path.equals(key) && value instanceof BooleanValue flag) flag.set(Boolean.parseBoolean(line.substring(equals + 1).trim()));
			}
		}
	}

	public static class Builder {
		private final List<ConfigValue<?>> values = new ArrayList<>();
		private String[] comment = {};

		public Builder comment(String... lines) {
			comment = lines;
			return this;
		}

		public BooleanValue define(String path, boolean defaultValue) {
			BooleanValue value = new BooleanValue(path, defaultValue, comment);
			comment = new String[0];
			values.add(value);
			return value;
		}

		public ForgeConfigSpec build() {
			return new ForgeConfigSpec(List.copyOf(values));
		}
	}

	public static class ConfigValue<T> {
		private final String path;
		private final T defaultValue;
		private final String[] comment;
		private T value;

		ConfigValue(String path, T defaultValue, String[] comment) {
			this.path = path;
			this.defaultValue = defaultValue;
			this.comment = comment;
			this.value = defaultValue;
		}

		public T get() {
			return value;
		}

		public void set(T value) {
			this.value = value;
		}

		void reset() {
			value = defaultValue;
		}
	}

	public static class BooleanValue extends ConfigValue<Boolean> {
		BooleanValue(String path, boolean defaultValue, String[] comment) {
			super(path, defaultValue, comment);
		}
	}
}
