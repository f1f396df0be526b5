/*
 * Holds three process-wide switches as static suppliers that are asked again on every read, so
 * callers can install live lookups. Each starts as constant false.
 */
package net.midalix.skillsenhanced.client;

import java.util.function.BooleanSupplier;

public final class SkillHitBoxSettings {
	private static BooleanSupplier editorEnabled = () -> false;
	private static BooleanSupplier skillScreenEnabled = () -> false;
	private static BooleanSupplier editorOverlayEnabled = () -> false;

	private SkillHitBoxSettings() {
	}

	public static void setEditorEnabled(BooleanSupplier supplier) {
		// A null supplier resets the switch to constant false, so the getters never see null.
		editorEnabled = supplier == null ? () -> false : supplier;
	}

	public static void setSkillScreenEnabled(BooleanSupplier supplier) {
		skillScreenEnabled = supplier == null ? () -> false : supplier;
	}

	public static boolean editorEnabled() {
		return editorEnabled.getAsBoolean();
	}

	public static boolean skillScreenEnabled() {
		return skillScreenEnabled.getAsBoolean();
	}

	public static void setEditorOverlayEnabled(BooleanSupplier supplier) {
		editorOverlayEnabled = supplier == null ? () -> false : supplier;
	}

	public static boolean editorOverlayEnabled() {
		return editorOverlayEnabled.getAsBoolean();
	}
}
