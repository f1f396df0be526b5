/*
 * Holds two pieces of static state for overlay screens: which parent is in the middle of opening
 * an overlay, and how deeply parents are being drawn behind overlays. Screens can query these
 * while switching or rendering to adjust their behaviour.
 */
package net.midalix.skillsenhanced.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;

public final class EditorOverlayNavigation {
    private static Screen openingParent;
    private static int parentRenderDepth;

    private EditorOverlayNavigation() {
    }

    /**
     * openingParent is set only during the screen switch. The finally block restores the earlier
     * value, so nested opens unwind correctly even if the switch throws.
     */
    public static void open(Minecraft client, Screen parent, Screen overlay) {
        Screen previousParent = openingParent;
        openingParent = parent;
        try {
            client.m_91152_(overlay);
        } finally {
            openingParent = previousParent;
        }
    }

    public static boolean isOpeningOverlayFrom(Screen screen) {
        return screen != null && screen == openingParent;
    }

    public static boolean isRenderingBehind() {
        return parentRenderDepth > 0;
    }

    public static void renderBehind(
            Screen parent, GuiGraphics context, int mouseX, int mouseY, float delta,
            int width, int height
    ) {
        // Depth counts overlays drawing parents that are themselves overlays. Only the outermost
        // call runs the two trailing calls on the context and the render buffers, once the whole
        // chain has drawn.
        boolean outermost = parentRenderDepth == 0;
        parentRenderDepth++;
        try {
            if (parent != null) {
                parent.m_88315_(context, mouseX, mouseY, delta);
            }
        } finally {
            parentRenderDepth--;
        }

        if (outermost) {
            context.m_280262_();
            Minecraft.m_91087_().m_91269_().m_110104_().m_109911_();
        }
    }
}
