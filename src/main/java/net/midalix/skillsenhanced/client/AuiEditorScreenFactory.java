/*
 * Creates each kind of editor form screen, so callers receive a plain Screen and never name the
 * concrete form classes. Skill definitions and skill instances share one properties screen and
 * differ only by its final boolean argument. The two delete confirmations share one screen class
 * through its constructors, with and without a skill id.
 */
package net.midalix.skillsenhanced.client;

import net.minecraft.client.gui.screens.Screen;
import net.midalix.skillsenhanced.editor.EditorDocument;

public final class AuiEditorScreenFactory {
    private AuiEditorScreenFactory() {
    }

    public static Screen category(
            EditorDocument document,
            SkillsEditorScreen canvas,
            Screen parent
    ) {
        return new AuiCategoryPropertiesScreen(document, canvas, parent);
    }

    public static Screen categoryCreate(
            EditorDocument document,
            SkillsEditorScreen canvas,
            Screen parent,
            CategoryActions actions
    ) {
        return new AuiCategoryCreateScreen(document, canvas, parent, actions);
    }

    public static Screen definition(
            EditorDocument document,
            String definitionId,
            SkillsEditorScreen canvas,
            Screen parent
    ) {
        // Passes false where skill passes true; all other arguments are forwarded in the same
        // order.
        return new AuiSkillPropertiesScreen(document, definitionId, canvas, parent, false);
    }

    public static Screen skill(
            EditorDocument document,
            String skillId,
            SkillsEditorScreen canvas,
            Screen parent
    ) {
        return new AuiSkillPropertiesScreen(document, skillId, canvas, parent, true);
    }

    public static Screen help(SkillsEditorScreen canvas, Screen parent) {
        // The canvas argument is not passed on; the help screen needs only its parent.
        return new AuiEditorHelpScreen(parent);
    }

    public static Screen deleteSelectionConfirm(SkillsEditorScreen canvas, Screen parent) {
        return new AuiSkillSelectionDeleteConfirmScreen(canvas, parent);
    }

    public static Screen deleteSkillConfirm(SkillsEditorScreen canvas, String skillId, Screen parent) {
        // The skill-id constructor targets a single skill, while deleteSelectionConfirm builds the
        // same screen without an id.
        return new AuiSkillSelectionDeleteConfirmScreen(canvas, skillId, parent);
    }
}
