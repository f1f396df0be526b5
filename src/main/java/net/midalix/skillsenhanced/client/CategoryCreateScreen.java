/*
 * Collects a namespace and a category ID in a modal panel drawn over the parent screen, then
 * passes the trimmed pair to CategoryActions.createCategory and goes back to the parent. m_7856_
 * builds two edit boxes and two buttons, and m_88315_ repeats the same panel arithmetic so that
 * the backdrop and labels line up with those widgets. Escape and the cancel button both return to
 * the parent without creating anything. The namespace box starts with the current document's
 * namespace, and the category box starts empty.
 */
package net.midalix.skillsenhanced.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.midalix.skillsenhanced.editor.EditorDocument;
import org.lwjgl.glfw.GLFW;

final class CategoryCreateScreen extends Screen {
    /**
     * Read only once, to fill the namespace box with its starting value.
     */
    private final EditorDocument currentDocument;
    private final Screen parent;
    private final CategoryActions categoryActions;
    private EditBox namespaceField;
    private EditBox categoryField;

    CategoryCreateScreen(EditorDocument currentDocument, Screen parent, CategoryActions categoryActions) {
        super(EditorLanguage.text("新建技能分类"));
        this.currentDocument = currentDocument;
        this.parent = parent;
        this.categoryActions = categoryActions;
    }

    @Override
    protected void m_7856_() {
        this.m_169413_();
        // The panel is at most 420 wide and keeps 12 pixels free on each side of narrow screens.
        // With f_96543_ = 300 it is 276 wide at left = 12; with 1000 it is 420 wide at left = 290.
        // m_88315_ recomputes these values the same way, so any change must be made in both
        // places.
        int panelWidth = Math.min(420, this.f_96543_ - 24);
        int left = (this.f_96543_ - panelWidth) / 2;
        int top = (this.f_96544_ - 152) / 2;

        this.namespaceField = this.m_142416_(new EditBox(this.f_96547_, left + 154, top + 48, panelWidth - 172, 20, EditorLanguage.text("命名空间")));
        this.namespaceField.m_94199_(64);
        this.namespaceField.m_94144_(this.currentDocument.getNamespace());

        this.categoryField = this.m_142416_(new EditBox(this.f_96547_, left + 154, top + 78, panelWidth - 172, 20, EditorLanguage.text("分类 ID")));
        this.categoryField.m_94199_(128);
        this.categoryField.m_94167_(EditorLanguage.translate("例如 combat/weapon"));
        this.m_264313_(this.categoryField);

        // Both buttons are (panelWidth - 92) / 2 wide with a 12-pixel gap between them. With
        // panelWidth 420 each is 164 wide, placed at left + 40 and left + 216.
        this.m_142416_(Button.m_253074_(EditorLanguage.text("创建并打开"), button -> this.create())
                .m_252987_(left + 40, top + 116, (panelWidth - 92) / 2, 20)
                .m_253136_());
        this.m_142416_(Button.m_253074_(EditorLanguage.text("取消"), button -> this.returnToParent())
                .m_252987_(left + 52 + (panelWidth - 92) / 2, top + 116, (panelWidth - 92) / 2, 20)
                .m_253136_());
    }

    /**
     * If either value is blank after trimming, the screen stays open and shows no message. Only a
     * non-blank pair reaches createCategory, and only then does the screen return.
     */
    private void create() {
        String namespace = this.namespaceField.m_94155_().trim();
        String categoryId = this.categoryField.m_94155_().trim();
        if (namespace.isBlank() || categoryId.isBlank()) {
            return;
        }
        this.categoryActions.createCategory(namespace, categoryId);
        this.returnToParent();
    }

    /**
     * If f_96541_ is null, nothing happens and this screen stays in place.
     */
    private void returnToParent() {
        if (this.f_96541_ != null) {
            this.f_96541_.m_91152_(this.parent);
        }
    }

    @Override
    public void m_88315_(GuiGraphics context, int mouseX, int mouseY, float delta) {
        // The parent is drawn first and the panel fill over it. super is called last so the
        // widgets are drawn on top of the panel.
        EditorOverlayNavigation.renderBehind(this.parent, context, mouseX, mouseY, delta, this.f_96543_, this.f_96544_);
        int panelWidth = Math.min(420, this.f_96543_ - 24);
        int left = (this.f_96543_ - panelWidth) / 2;
        int top = (this.f_96544_ - 152) / 2;
        context.m_280509_(left, top, left + panelWidth, top + 152, 0xFF20262D);
        context.m_280509_(left, top, left + panelWidth, top + 2, EditorTheme.current().brightArgb());
        context.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, top + 12, 0xFFFFFFFF);
        context.m_280430_(this.f_96547_, EditorLanguage.text("命名空间"), left + 12, top + 54, 0xFFD4DADD);
        context.m_280430_(this.f_96547_, EditorLanguage.text("分类 ID"), left + 12, top + 84, 0xFFD4DADD);
        super.m_88315_(context, mouseX, mouseY, delta);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Escape is checked before super, so it always returns to the parent instead of reaching
        // the default handling.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            this.returnToParent();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
