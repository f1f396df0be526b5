/*
 * Turns key presses into undo or redo commands and applies them through an EditorHistoryContext.
 * Control must be held: Z gives undo, while Shift+Z or Y gives redo.
 */
package net.midalix.skillsenhanced.client;

import net.minecraft.client.Minecraft;

import org.lwjgl.glfw.GLFW;

public final class EditorHistoryShortcuts {
    private EditorHistoryShortcuts() {
    }

    public enum Command {
        NONE,
        UNDO,
        REDO
    }

    /**
     * Shift is checked only for Z, so Ctrl+Shift+Y is still REDO. Any other key, or any key
     * pressed without Control, yields NONE.
     */
    public static Command commandFor(int keyCode, int modifiers) {
        if ((modifiers & GLFW.GLFW_MOD_CONTROL) == 0) {
            return Command.NONE;
        }

        if (keyCode == GLFW.GLFW_KEY_Z) {
            return (modifiers & GLFW.GLFW_MOD_SHIFT) != 0 ? Command.REDO : Command.UNDO;
        }

        if (keyCode == GLFW.GLFW_KEY_Y) {
            return Command.REDO;
        }

        return Command.NONE;
    }

    public static boolean hasControlModifier(int modifiers) {
        return (modifiers & GLFW.GLFW_MOD_CONTROL) != 0;
    }

    public static boolean handleKeyPress(EditorHistoryContext context, int keyCode, int modifiers) {
        Command command = commandFor(keyCode, modifiers);
        if (command == Command.NONE) {
            return false;
        }

        // A recognised shortcut is consumed even if applying it fails. Only a successful apply
        // switches to the root screen, which leaves any open overlay.
        if (context.applyHistoryCommand(command)) {
            Minecraft.m_91087_().m_91152_(context.historyRootScreen());
        }
        return true;
    }
}
