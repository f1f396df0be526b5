/*
 * Asks the user to confirm deleting skill instances on the SkillsEditorScreen canvas, either the
 * current selection or one named instance. The mode is fixed at construction: a null skillId means
 * the whole selection. The count shown is read once at construction, not when the page renders.
 * Confirming deletes through the matching canvas method. The selection path then returns to the
 * parent screen, while the single-instance path hands control back through canvas.returnToEditor.
 * Back leaves without deleting anything.
 */
package net.midalix.skillsenhanced.client;

import com.sighs.apricityui.init.Document;
import com.sighs.apricityui.init.Element;

import net.minecraft.client.gui.screens.Screen;

final class AuiSkillSelectionDeleteConfirmScreen extends AuiEditorFormScreen {
    private final SkillsEditorScreen canvas;
    private final Screen parent;
    private final String skillId;
    private final int selectedCount;

    AuiSkillSelectionDeleteConfirmScreen(SkillsEditorScreen canvas, Screen parent) {
        this(canvas, null, parent);
    }

    AuiSkillSelectionDeleteConfirmScreen(SkillsEditorScreen canvas, String skillId, Screen parent) {
        this.canvas = canvas;
        this.parent = parent;
        this.skillId = skillId;
        this.selectedCount = skillId == null ? canvas.getSelectedSkillCount() : 1;
        setOverlayParent(parent);
    }

    @Override
    protected String title() {
        return "删除技能实例";
    }

    @Override
    protected int panelWidth() {
        return 560;
    }

    @Override
    protected String primaryActionLabel() {
        return "确认删除";
    }

    @Override
    protected String primaryActionClass() {
        return "danger";
    }

    @Override
    protected String primaryAction() {
        return "delete-selected";
    }

    @Override
    protected void buildForm(Document page) {
        if (skillId == null) {
            setContent(page, "<p class=\"hint accent-hint\">确认删除选中的 " + selectedCount
                    + " 个技能实例及其相关连线？</p>"
                    + "<p class=\"hint\">未被其他实例引用的技能定义也会一并移除。</p>");
        } else {
            // The instance id is escaped because it is inserted into markup.
            setContent(page, "<p class=\"hint accent-hint\">确认删除技能实例 "
                    + escapeHtml(skillId) + " 及其相关连线？</p>"
                    + "<p class=\"hint\">未被其他实例引用的技能定义也会一并移除。</p>");
        }
    }

    @Override
    protected void handleAction(String action, Element target, Document page) {
        if (action.equals("delete-selected")) {
            if (skillId == null) {
                canvas.deleteSelectedSkills();
                returnTo(parent);
            } else {
                canvas.deleteSkillInstance(skillId);
                canvas.returnToEditor();
            }
        } else if (action.equals("back")) {
            back();
        }
    }

    @Override
    protected void back() {
        returnTo(parent);
    }
}
