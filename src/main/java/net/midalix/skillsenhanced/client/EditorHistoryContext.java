/*
 * Lets editor screens and overlays share one undo/redo target. If the root screen is a different
 * context, a command is forwarded to it; otherwise it goes straight to the canvas.
 */
package net.midalix.skillsenhanced.client;

import net.minecraft.client.gui.screens.Screen;
import net.midalix.skillsenhanced.editor.EditorDocument;

interface EditorHistoryContext {
    EditorDocument historyDocument();

    SkillsEditorScreen historyCanvas();

    Screen historyRootScreen();

    default boolean applyHistoryCommand(EditorHistoryShortcuts.Command command) {
        Screen root = this.historyRootScreen();
        if (root != this && root instanceof EditorHistoryContext rootContext) {
            return rootContext.applyHistoryCommand(command);
        }
        return this.historyCanvas().applyHistoryCommand(command);
    }
}
