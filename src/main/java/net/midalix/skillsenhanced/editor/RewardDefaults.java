/*
 * Builds reward JSON objects for the editor, each with a "type" string and a "data" object holding
 * starter values chosen by that type. create makes a new object. withType deep-copies an existing
 * reward, or starts empty for null, then replaces both fields, so any other top-level properties
 * survive a type change.
 */
package net.midalix.skillsenhanced.editor;

import com.google.gson.JsonObject;

public final class RewardDefaults {
	private RewardDefaults() {
	}

	public static JsonObject create(String type, String namespace, String categoryId) {
		JsonObject reward = new JsonObject();
		reward.addProperty("type", type);
		reward.add("data", defaultData(type, namespace, categoryId));
		return reward;
	}

	public static JsonObject withType(JsonObject reward, String type, String namespace, String categoryId) {
		JsonObject result = reward == null ? new JsonObject() : reward.deepCopy();
		result.addProperty("type", type);
		result.add("data", defaultData(type, namespace, categoryId));
		return result;
	}

	private static JsonObject defaultData(String type, String namespace, String categoryId) {
		JsonObject data = new JsonObject();
		// A null type throws NullPointerException from this string switch. Any type not listed
		// here leaves data as an empty object.
		switch (type) {
			case "midalix_skills:attribute" -> {
				data.addProperty("attribute", "minecraft:generic.movement_speed");
				data.addProperty("value", 0.01);
				data.addProperty("operation", "addition");
			}
			case "midalix_skills:command" -> data.addProperty("command", "give @s minecraft:diamond");
			case "midalix_skills:points" -> {
				// With namespace "ns" and categoryId "fire" this stores "ns:fire", so a points
				// reward starts out pointing at the category being edited.
				data.addProperty("category", namespace + ":" + categoryId);
				data.addProperty("points", 1);
			}
			case "midalix_skills:scoreboard" -> data.addProperty("objective", "skills_reward");
			case "midalix_skills:tag" -> data.addProperty("tag", "skill_reward");
			default -> {
			}
		}
		return data;
	}
}
