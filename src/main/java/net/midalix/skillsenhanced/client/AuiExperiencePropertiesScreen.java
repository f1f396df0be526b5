/*
 * Edits the experience settings of one skill category as a form overlaid on the screen that opened
 * it, reading from and writing back to the shared EditorDocument. The constructor seeds the
 * reset-on-death flag and the curve type from the stored config, and buildForm renders those
 * together with the level limit, the curve text and the sources array as pretty JSON. Button
 * actions toggle or cycle the in-memory flags, or append preset sources to the sources text area.
 * Save re-reads every field, validates it, then writes level_limit, reset_on_death,
 * experience_per_level and sources into the config. It refuses to save while the category also has
 * an exchange config.
 */
package net.midalix.skillsenhanced.client;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sighs.apricityui.init.Document;
import com.sighs.apricityui.init.Element;

import net.midalix.skillsenhanced.editor.EditorDocument;

final class AuiExperiencePropertiesScreen extends AuiEditorFormScreen {
	/**
	 * Pretty printing keeps the sources text area readable, and disabling HTML escaping leaves
	 * characters such as < and = literal in that JSON text. The builder is kept, and create()
	 * builds a new Gson on each use.
	 */
	private static final GsonBuilder PRETTY_JSON = new GsonBuilder()
			.setPrettyPrinting()
			.disableHtmlEscaping();

	private final EditorDocument editor;
	private final AuiEditorFormScreen returnScreen;
	/**
	 * Held here, not in a form field, because its only control is a toggle button. It is written
	 * to the config only by save.
	 */
	private boolean resetOnDeath;
	/**
	 * Always either values or expression after construction. It decides how save reads the curve
	 * field.
	 */
	private String curveType;

	AuiExperiencePropertiesScreen(EditorDocument editor, AuiEditorFormScreen returnScreen) {
		this.editor = editor;
		this.returnScreen = returnScreen;
		this.setOverlayParent(returnScreen);
		var config = editor.getExperienceConfig();
		this.resetOnDeath = booleanAt(config, "reset_on_death", false);
		// A bare array under experience_per_level means the values form. Otherwise the curve
		// object's type is used, with expression as the default. A type such as linear is mapped
		// to expression by the check below.
		this.curveType = config.has("experience_per_level") && config.get("experience_per_level").isJsonArray() ? "values" : stringAt(curve(config), "type", "expression");
		if (!this.curveType.equals("values")) {
			this.curveType = "expression";
		}
	}

	/**
	 * Shows namespace:category in the heading so the user can see which category's experience is
	 * being edited.
	 */
	@Override protected String title() { return "\u7ecf\u9a8c\u8bbe\u7f6e \u00b7 " + this.editor.getNamespace() + ":" + this.editor.getCategoryId(); }
	@Override protected int panelWidth() { return 1050; }

	@Override
	protected void buildForm(Document page) {
		var config = this.editor.getExperienceConfig();
		var curve = curve(config);
		var data = objectAt(curve, "data");
		// The field holds either a comma-separated list or an expression string, chosen by the
		// current curve type.
		String curveValue = this.curveType.equals("values") ? valuesString(config, data): stringAt(data, "expression", "level + 10");
		// A missing sources key, or one that isn't an array, is shown as an empty array.
		var sources = config.has("sources") && config.get("sources").isJsonArray() ? config.getAsJsonArray("sources") : new JsonArray();
		var sourceJson = PRETTY_JSON.create().toJson(sources);
		var content = new StringBuilder("<div class=\"form-columns\"><div class=\"form-column\">");
		content.append(field("experience-level-limit", "\u7b49\u7ea7\u4e0a\u9650\uff08\u7559\u7a7a\u4e0d\u9650\uff09", integerString(config, "level_limit", "")))
		.append("<div class=\"button-row\">")
		.append(button("toggle-reset", "\u6b7b\u4ea1\u65f6\u91cd\u7f6e\u7ecf\u9a8c: " + yesNo(this.resetOnDeath), "", "reset-toggle"))
		.append(button("cycle-curve", "\u6bcf\u7ea7\u7ecf\u9a8c\u7c7b\u578b: " + this.curveType, "", "curve-type"))
		.append("</div>")
		.append(field("experience-curve", this.curveType.equals("values") ? "\u6bcf\u7ea7\u7ecf\u9a8c\u503c\uff08\u9017\u53f7\u5206\u9694\uff09" : "\u6bcf\u7ea7\u7ecf\u9a8c\u8868\u8fbe\u5f0f", curveValue))
		.append("<div class=\"section-title\">\u7ecf\u9a8c\u6765\u6e90\u9884\u8bbe\uff08\u70b9\u51fb\u540e\u8ffd\u52a0\u5230 JSON\uff09</div><div class=\"button-row\">")
		.append(presetButton("kill", "\u51fb\u6740\u751f\u7269 (+5)"))
		.append(presetButton("fish", "\u9493\u9c7c (+5)"))
		.append(presetButton("craft", "\u5408\u6210\u94c1\u5251 (+5)"))
		.append("</div></div><div class=\"form-column\"><div class=\"section-title\">\u7ecf\u9a8c\u6765\u6e90</div><div class=\"experience-source-editor\">")
		.append(textArea("experience-sources", "\u7ecf\u9a8c\u6765\u6e90 JSON \u6570\u7ec4", sourceJson, "code"))
		.append("</div><p class=\"hint\">\u6765\u6e90\u6570\u7ec4\u652f\u6301 Pufferfish \u539f\u751f\u683c\u5f0f\u548c\u5176\u4ed6\u6a21\u7ec4\u63d0\u4f9b\u7684\u6765\u6e90\u7c7b\u578b\u3002</p></div></div>")
		.append("<p class=\"hint\">\u8868\u8fbe\u5f0f\u53ef\u4f7f\u7528 level \u53d8\u91cf\u3002\u6bcf\u7ea7\u7ecf\u9a8c\u503c\u6a21\u5f0f\u4f7f\u7528\u9017\u53f7\u5206\u9694\u7684\u6b63\u6574\u6570\u3002</p>");
		// This is only a notice here. The same exchange check in save is what blocks writing.
		if (this.editor.hasExchangeConfig()) {
			content.append("<p class=\"hint\">\u68c0\u6d4b\u5230 exchange.json\u3002Pufferfish \u4e0d\u5141\u8bb8\u7ecf\u9a8c\u4e0e\u5151\u6362\u914d\u7f6e\u540c\u65f6\u542f\u7528\uff1b\u4fdd\u5b58\u9700\u8981\u5148\u79fb\u9664\u8be5\u5151\u6362\u914d\u7f6e\u3002</p>");
		}
		this.setContent(page, content.toString());
	}

	/**
	 * All four parts are HTML-escaped, so labels and ids can't break the generated markup.
	 */
	private String button(String action, String label, String style, String id) {
		return "<button id=\"" + escapeHtml(id) + "\" type=\"button\" data-action=\"" + escapeHtml(action) + "\" class=\"" + escapeHtml(style) + "\">" + escapeHtml(label) + "</button>";
	}

	/**
	 * The data-preset attribute is read back in handleAction to choose which source createPreset
	 * builds.
	 */
	private String presetButton(String preset, String label) {
		return "<button type=\"button\" data-action=\"add-preset\" data-preset=\"" + escapeHtml(preset) + "\">" + escapeHtml(label) + "</button>";
	}

	@Override
	protected void handleAction(String action, Element target, Document page) {
		switch (action) {
			case "toggle-reset" -> {
				this.resetOnDeath = !this.resetOnDeath;
				this.setText(page, "reset-toggle", "\u6b7b\u4ea1\u65f6\u91cd\u7f6e\u7ecf\u9a8c: " + yesNo(this.resetOnDeath));
			}
			case "cycle-curve" -> {
				// Only the type and the hint change. Text already in the curve field is kept, so
				// switching to values while the field holds level + 10 makes save fail until the
				// field is rewritten as a number list.
				this.curveType = this.curveType.equals("expression") ? "values" : "expression";
				this.setText(page, "curve-type", "\u6bcf\u7ea7\u7ecf\u9a8c\u7c7b\u578b: " + this.curveType);
				this.setText(page, "form-error", this.curveType.equals("values")? "\u6bcf\u7ea7\u7ecf\u9a8c\u503c\u8bf7\u8f93\u5165\u9017\u53f7\u5206\u9694\u7684\u6b63\u6574\u6570\u3002": "\u8868\u8fbe\u5f0f\u652f\u6301\u4f7f\u7528 level \u53d8\u91cf\u3002");
			}
			case "add-preset" -> addPreset(target.getAttribute("data-preset"), page);
			case "save" -> save(page);
			case "back" -> back();
			default -> { }
		}
	}

	/**
	 * Works on the text area's current text, not the stored config, so edits the user has not yet
	 * saved are kept. Malformed JSON, a non-array, or an unknown preset leaves the text area as it
	 * was and shows the reason through setError.
	 */
	private void addPreset(String preset, Document page) {
		try {
			JsonElement parsed = JsonParser.parseString(this.value(page, "experience-sources", "[]"));
			if (!parsed.isJsonArray()) throw new IllegalArgumentException("\u7ecf\u9a8c\u6765\u6e90\u5fc5\u987b\u662f JSON \u6570\u7ec4\u3002");
			parsed.getAsJsonArray().add(createPreset(preset));
			this.setValue(page, "experience-sources", PRETTY_JSON.create().toJson(parsed.getAsJsonArray()));
			this.setError(page, "\u5df2\u6dfb\u52a0\u9884\u8bbe\uff1b\u4f60\u53ef\u4ee5\u7ee7\u7eed\u7f16\u8f91\u6765\u6e90 JSON\u3002");
		} catch (RuntimeException exception) {
			this.setError(page, "\u8bf7\u5148\u4fee\u590d\u7ecf\u9a8c\u6765\u6e90 JSON\uff0c\u518d\u6dfb\u52a0\u9884\u8bbe\uff1a" + exception.getMessage());
		}
	}

	/**
	 * Each call parses the fixed text again, so every added preset is a separate object. The
	 * default branch throws, and addPreset catches that as a RuntimeException.
	 */
	private JsonObject createPreset(String preset) {
		String json = switch (preset) {
			case "kill" -> """
				{"type":"puffish_skills:kill_entity","data":{"experience":"5"}}
				""";
			case "fish" -> """
				{"type":"puffish_skills:fish_item","data":{"variables":{"is_fish":{"operations":[{"type":"get_fished_item_stack"},{"type":"puffish_skills:test","data":{"item":"#fishes"}}]}},"experience":[{"condition":"is_fish","expression":"5"}]}}
				""";
			case "craft" -> """
				{"type":"puffish_skills:craft_item","data":{"variables":{"is_iron_sword":{"operations":[{"type":"get_crafted_item_stack"},{"type":"puffish_skills:test","data":{"item":"minecraft:iron_sword"}}]}},"experience":[{"condition":"is_iron_sword","expression":"5"}]}}
				""";
			default -> throw new IllegalArgumentException("\u672a\u77e5\u7ecf\u9a8c\u6765\u6e90\u9884\u8bbe");
		};
		return JsonParser.parseString(json).getAsJsonObject();
	}

	private void save(Document page) {
		if (this.editor.hasExchangeConfig()) {
			this.setError(page, "\u6b64\u5206\u7c7b\u5df2\u6709 exchange.json\uff1bPufferfish \u4e0d\u5141\u8bb8\u540c\u65f6\u542f\u7528\u7ecf\u9a8c\u548c\u5151\u6362\u914d\u7f6e\u3002");
			return;
		}
		// Every parse and check below runs before the first write to current, so a
		// rejected save leaves current unchanged. NumberFormatException extends
		// IllegalArgumentException, so its catch must stay first or it would never be reached.
		try {
			var current = this.editor.getExperienceConfig();
			String limitText = this.value(page, "experience-level-limit", "").trim();
			// An input such as abc throws NumberFormatException, and a blank field means no limit.
			Integer limit = limitText.isBlank() ? null : Integer.parseInt(limitText);
			// Zero and negative limits are sent to the same catch as unparseable text, e.g. 0 or
			// -3.
			if (limit != null && limit <= 0) throw new NumberFormatException("level_limit");
			String rawCurve = this.value(page, "experience-curve", "").trim();
			if (rawCurve.isBlank()) throw new IllegalArgumentException("\u7ecf\u9a8c\u66f2\u7ebf\u4e0d\u80fd\u4e3a\u7a7a\u3002");
			// Malformed JSON throws a Gson parse exception, which only the final RuntimeException
			// catch handles.
			JsonElement sourcesElement = JsonParser.parseString(this.value(page, "experience-sources", "[]"));
			if (!sourcesElement.isJsonArray()) throw new IllegalArgumentException("\u7ecf\u9a8c\u6765\u6e90\u5fc5\u987b\u662f JSON \u6570\u7ec4\u3002");
			validateSources(sourcesElement.getAsJsonArray());
			// If experience_per_level was a bare array, curve() yields an empty object, so saving
			// rewrites it in object form with type and data. Other keys of an existing curve
			// object and its data are kept. Copies are edited so current is not touched until the
			// writes below.
			var experiencePerLevel = curve(current).deepCopy();
			experiencePerLevel.addProperty("type", this.curveType);
			var curveData = objectAt(experiencePerLevel, "data").deepCopy();
			curveData.remove("values");
			curveData.remove("expression");
			if (this.curveType.equals("values")) {
				curveData.add("values", parseValues(rawCurve));
			} else {
				curveData.addProperty("expression", rawCurve);
			}
			experiencePerLevel.add("data", curveData);
			// A blank limit removes the key, so no stale value survives from an earlier save.
			if (limit == null) current.remove("level_limit");
			else current.addProperty("level_limit", limit);
			// A false flag is written by removing the key, not by storing false.
			if (this.resetOnDeath) current.addProperty("reset_on_death", true);
			else current.remove("reset_on_death");
			current.add("experience_per_level", experiencePerLevel);
			current.add("sources", sourcesElement.getAsJsonArray());
			this.editor.setExperienceConfig(current);
			// Only a category properties screen is told to refresh its experience button. Other
			// return screens just get back().
			if (this.returnScreen instanceof AuiCategoryPropertiesScreen categoryScreen) categoryScreen.refreshExperienceButton();
			this.back();
		} catch (NumberFormatException exception) {
			this.setError(page, "\u7b49\u7ea7\u4e0a\u9650\u987b\u4e3a\u6b63\u6574\u6570\uff1b\u6bcf\u7ea7\u7ecf\u9a8c\u503c\u987b\u4e3a\u6b63\u6574\u6570\u5217\u8868\u3002");
		} catch (IllegalArgumentException exception) {
			this.setError(page, exception.getMessage());
		} catch (RuntimeException exception) {
			this.setError(page, "\u7ecf\u9a8c\u8bbe\u7f6e JSON \u65e0\u6548\uff1a" + exception.getMessage());
		}
	}

	/**
	 * Example: 10, 11, 12 gives [10,11,12]. Both 10,,12 (an empty item) and 5,0 (a non-positive
	 * value) throw NumberFormatException, which save reports with its number-list message.
	 */
	private JsonArray parseValues(String input) {
		var result = new JsonArray();
		for (String item : input.split(",", -1)) {
			int value = Integer.parseInt(item.trim());
			if (value <= 0) throw new NumberFormatException("experience_per_level.values");
			result.add(value);
		}
		if (result.isEmpty()) throw new NumberFormatException("experience_per_level.values");
		return result;
	}

	/**
	 * Checks only that each entry is an object with a non-blank type. The rest of each source is
	 * left unchecked. The index in the message is 1-based.
	 */
	private void validateSources(JsonArray sources) {
		for (int i = 0; i < sources.size(); i++) {
			JsonElement entry = sources.get(i);
			if (!entry.isJsonObject())throw new IllegalArgumentException("\u7b2c " + (i + 1) + " \u4e2a\u7ecf\u9a8c\u6765\u6e90\u5fc5\u987b\u662f\u5bf9\u8c61\u3002");
			JsonObject source = entry.getAsJsonObject();
			if (stringAt(source, "type", "").isBlank()) throw new IllegalArgumentException("\u7b2c " + (i + 1) + " \u4e2a\u7ecf\u9a8c\u6765\u6e90\u7f3a\u5c11 type\u3002");
		}
	}

	private static JsonObject curve(JsonObject config) {
		return objectAt(config, "experience_per_level");
	}

	/**
	 * When the key is absent or not an object, a new detached object is returned, and changes to
	 * it don't reach the parent. This is why save attaches its results with add().
	 */
	private static JsonObject objectAt(JsonObject object, String key) {
		return object.has(key) && object.get(key).isJsonObject() ? object.getAsJsonObject(key) : new JsonObject();
	}

	/**
	 * Numbers and booleans come back as their text. JSON null, arrays and objects give the
	 * fallback.
	 */
	private static String stringAt(JsonObject object, String key, String fallback) {
		return object.has(key) && object.get(key).isJsonPrimitive() ? object.get(key).getAsString() : fallback;
	}

	/**
	 * A value that can't be read as a boolean, such as an object, falls back rather than failing
	 * construction.
	 */
	private static boolean booleanAt(JsonObject object, String key, boolean fallback) {
		try {
			return object.has(key) ? object.get(key).getAsBoolean(): fallback;
		}
		catch (RuntimeException exception) {
			return fallback;
		}
	}

	/**
	 * Used for level_limit. A stored value such as 20 comes back as the text 20 for the form
	 * field.
	 */
	private static String integerString(JsonObject object, String key, String fallback) {
		return object.has(key) && object.get(key).isJsonPrimitive() ? object.get(key).getAsString() : fallback;
	}

	/**
	 * A bare array takes priority over data.values. With neither present, a sample list is shown
	 * so the field isn't empty.
	 */
	private static String valuesString(JsonObject config, JsonObject data) {
		if (config.has("experience_per_level") && config.get("experience_per_level").isJsonArray()) {
			return arrayString(config.getAsJsonArray("experience_per_level"));
		}
		if (data.has("values") && data.get("values").isJsonArray()) {
			return arrayString(data.getAsJsonArray("values"));
		}
		return "10, 11, 12";
	}

	/**
	 * Joins with a comma and space, for example [10,11,12] gives 10, 11, 12. That is the same
	 * format parseValues accepts, so the text survives a round trip.
	 */
	private static String arrayString(JsonArray array) {
		var values = new StringBuilder();
		for (JsonElement value : array) {
			if (!values.isEmpty()) values.append(", ");
			values.append(value.getAsString());
		}
		return values.toString();
	}

	private static String yesNo(boolean value) { return value ? "\u662f" : "\u5426"; }
	/**
	 * Used both by the back action and after a successful save.
	 */
	@Override protected void back() { this.returnTo(this.returnScreen); }
}
