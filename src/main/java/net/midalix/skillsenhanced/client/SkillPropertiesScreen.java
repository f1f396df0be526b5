/*
 * Edits one skill in the skill-tree editor, either a placed instance together with the definition
 * it uses, or a definition alone. In node mode two tab buttons switch between an instance tab (id,
 * X/Y, referenced definition, root flag) and a definition tab (id, texts, icon, numeric
 * thresholds). Definition-only screens are fixed to the definition tab. Typed values are held in
 * the edit boxes until applyCurrentTab validates them and writes them to the shared
 * EditorDocument. The parent editor is told about renames and receives status messages. Saving,
 * switching tabs, duplicating and opening sub-screens all apply the current tab first, and each
 * stops if that apply fails.
 */
package net.midalix.skillsenhanced.client;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.midalix.skillsenhanced.editor.EditorDocument;
import org.lwjgl.glfw.GLFW;

/**
 * Gives EditorHistoryShortcuts the document, the canvas and the screen to return to, through the
 * EditorHistoryContext methods.
 */
public final class SkillPropertiesScreen extends Screen implements EditorHistoryContext {
    private final EditorDocument document;
    private final SkillsEditorScreen parent;
    private final Screen returnScreen;
    /**
     * True when editing a placed skill; false for definition-only screens, where skillId is null
     * and the instance tab never appears.
     */
    private final boolean nodeMode;
    private String skillId;
    private String definitionId;
    private Tab activeTab;

    private EditBox skillIdField;
    private EditBox xField;
    private EditBox yField;
    /**
     * Definition chosen by the cycling button on the instance tab; it is written to the document
     * only when the instance tab is applied.
     */
    private String skillDefinitionSelection;
    private EditBox definitionIdField;
    private EditBox titleField;
    private EditBox descriptionField;
    private EditBox iconField;
    private EditBox sizeField;
    private EditBox costField;
    private EditBox requiredSkillsField;
    private EditBox requiredPointsField;
    private EditBox requiredSpentPointsField;
    private EditBox requiredExclusionsField;
    /**
     * Icon kind cycled by the definition tab button; it is stored in the document only when the
     * definition tab is applied.
     */
    private String iconType;
    private boolean isRoot;
    /**
     * Survives widget rebuilds, so the delete button keeps its confirm label after m_7856_ runs
     * again.
     */
    private boolean deleteDefinitionArmed;
    /**
     * Message drawn at the bottom of the panel; blank means no pending validation failure.
     */
    private String error = "";

    private enum Tab {
        INSTANCE,
        DEFINITION
    }

    public SkillPropertiesScreen(EditorDocument document, String skillId, SkillsEditorScreen parent) {
        this(document, skillId, document.getSkillDefinitionId(skillId), parent, parent, true, Tab.INSTANCE);
    }

    public SkillPropertiesScreen(EditorDocument document, String skillId, SkillsEditorScreen parent, Screen returnScreen) {
        this(document, skillId, document.getSkillDefinitionId(skillId), parent, returnScreen, true, Tab.INSTANCE);
    }

    private SkillPropertiesScreen(EditorDocument document, String skillId, String definitionId, SkillsEditorScreen parent,
                                  Screen returnScreen, boolean nodeMode, Tab initialTab) {
        super(EditorLanguage.text("\u6280\u80fd\u5c5e\u6027"));
        this.document = document;
        this.skillId = skillId;
        this.definitionId = definitionId;
        this.parent = parent;
        this.returnScreen = returnScreen;
        this.nodeMode = nodeMode;
        this.activeTab = initialTab;
        this.iconType = document.getIconTypeByDefinitionId(definitionId);
        // Short-circuiting on nodeMode keeps isRootSkill from being called with the null skillId
        // that forDefinition passes.
        this.isRoot = nodeMode && document.isRootSkill(skillId);
    }

    public static SkillPropertiesScreen forDefinition(EditorDocument document, String definitionId, SkillsEditorScreen parent) {
        return forDefinition(document, definitionId, parent, parent);
    }

    public static SkillPropertiesScreen forDefinition(EditorDocument document, String definitionId, SkillsEditorScreen parent, Screen returnScreen) {
        // Opens straight on the definition tab with no instance, so applyCurrentTab always takes
        // the definition path here.
        return new SkillPropertiesScreen(document, null, definitionId, parent, returnScreen, false, Tab.DEFINITION);
    }

    @Override
    protected void m_7856_() {
        // m_7856_ runs again on every tab switch, so all widget fields are reassigned for the
        // active tab and those of the other tab go stale.
        m_169413_();

        // Worked layout: with f_96543_ = 400, panelLeft is 50 and the edit boxes start at 162,
        // leaving the 112-pixel gap for labels.
        int panelLeft = f_96543_ / 2 - 150;
        int fieldLeft = panelLeft + 112;

        if (nodeMode) {
            // The label of the active tab gets an extra suffix, so the tab that is open can be
            // told apart.
            m_142416_(Button.m_253074_(EditorLanguage.text(activeTab == Tab.INSTANCE
                            ? "\u5b9e\u4f8b\u8bbe\u7f6e \u00b7"
                            : "\u5b9e\u4f8b\u8bbe\u7f6e"),
                    button -> switchTab(Tab.INSTANCE))
                    .m_252987_(panelLeft, 48, 120, 20)
                    .m_253136_());
            m_142416_(Button.m_253074_(EditorLanguage.text(activeTab == Tab.DEFINITION
                            ? "\u5b9a\u4e49\u8bbe\u7f6e \u00b7"
                            : "\u5b9a\u4e49\u8bbe\u7f6e"),
                    button -> switchTab(Tab.DEFINITION))
                    .m_252987_(panelLeft + 130, 48, 120, 20)
                    .m_253136_());
        }

        // Both checks are needed because a definition-only screen must never build instance
        // widgets, whatever activeTab holds.
        if (activeTab == Tab.INSTANCE && nodeMode) {
            initInstanceTab(panelLeft, fieldLeft);
        } else {
            initDefinitionTab(panelLeft, fieldLeft);
        }
    }

    private void initInstanceTab(int panelLeft, int fieldLeft) {
        // Boxes sit 26 pixels apart; the label rows drawn in m_88315_ use the same y plus 7.
        skillIdField = m_142416_(field(fieldLeft, 76, 164, skillId));
        xField = m_142416_(field(fieldLeft, 102, 164, Integer.toString(document.getSkillX(skillId))));
        yField = m_142416_(field(fieldLeft, 128, 164, Integer.toString(document.getSkillY(skillId))));

        List<String> definitionIds = document.getDefinitionIds();
        skillDefinitionSelection = document.getSkillDefinitionId(skillId);
        // Each click cycles to the next existing definition
        Button definitionButton = Button.m_253074_(EditorLanguage.text(
                "\u5f15\u7528\u5b9a\u4e49: " + skillDefinitionSelection), button -> {
            if (definitionIds.isEmpty()) {
                return;
            }
            // A selection missing from the list gives index -1, so the next click lands on the
            // first definition. Example: ids [a, b, c] with c selected gives (2+1)%3 = 0, which
            // selects a.
            int current = definitionIds.indexOf(skillDefinitionSelection);
            skillDefinitionSelection = definitionIds.get((current + 1) % definitionIds.size());
            button.m_93666_(EditorLanguage.text("\u5f15\u7528\u5b9a\u4e49: " + skillDefinitionSelection));
        }).m_252987_(fieldLeft, 154, 164, 20).m_253136_();
        // With no definitions to cycle through, the button is disabled, since its handler would do
        // nothing.
        if (definitionIds.isEmpty()) {
            definitionButton.f_93623_ = false;
        }
        m_142416_(definitionButton);
        m_142416_(Button.m_253074_(EditorLanguage.text(isRoot
                        ? "\u6839\u6280\u80fd: \u662f"
                        : "\u6839\u6280\u80fd: \u5426"),
                button -> {
                    isRoot = !isRoot;
                    button.m_93666_(EditorLanguage.text(isRoot
                            ? "\u6839\u6280\u80fd: \u662f"
                            : "\u6839\u6280\u80fd: \u5426"));
                })
                .m_252987_(panelLeft, 182, 250, 20)
                .m_253136_());
        // Only offered when the parent has more than one skill selected; it applies the definition
        // currently picked by the cycling button, even if it has not been saved.
        if (parent.getSelectedSkillCount() > 1) {
            int selectedCount = parent.getSelectedSkillCount();
            m_142416_(Button.m_253074_(EditorLanguage.text(
                            "\u5c06\u5b9a\u4e49\u5e94\u7528\u5230\u9009\u4e2d " + selectedCount
                                    + " \u4e2a\u5b9e\u4f8b"), button -> {
                        if (parent.applyDefinitionToSelectedSkills(skillDefinitionSelection)) {
                            error = "";
                        }
                    })
                    .m_252987_(panelLeft, 208, 250, 20)
                    .m_253136_());
        }
        m_142416_(Button.m_253074_(EditorLanguage.text("\u590d\u5236\u6280\u80fd\u5b9e\u4f8b"),
                button -> duplicateSkill())
                .m_252987_(panelLeft, 238, 120, 20)
                .m_253136_());
        // Deletion is left to the parent, which gets this screen passed in.
        m_142416_(Button.m_253074_(EditorLanguage.text("\u5220\u9664\u5b9e\u4f8b"),
                button -> parent.requestDeleteSkillInstance(skillId, this))
                .m_252987_(panelLeft + 130, 238, 120, 20)
                .m_253136_());

        m_142416_(Button.m_253074_(EditorLanguage.text("\u4fdd\u5b58\u5b9e\u4f8b\u8bbe\u7f6e"),
                button -> save())
                .m_252987_(panelLeft, 270, 120, 20)
                .m_253136_());
        m_142416_(Button.m_253074_(EditorLanguage.text("\u8fd4\u56de\u6280\u80fd\u6811"),
                button -> returnToParent())
                .m_252987_(panelLeft + 130, 270, 120, 20)
                .m_253136_());
    }

    private void initDefinitionTab(int panelLeft, int fieldLeft) {
        definitionIdField = m_142416_(field(fieldLeft, 76, 164, definitionId));
        // A missing title falls back to the definition id; the other boxes fall back to the
        // literal defaults given here.
        titleField = m_142416_(field(fieldLeft, 102, 164,
                document.getDefinitionStringById(definitionId, "title", definitionId)));
        descriptionField = m_142416_(field(fieldLeft, 128, 164,
                document.getDefinitionStringById(definitionId, "description", "")));
        iconField = m_142416_(field(fieldLeft, 154, 164,
                document.getIconValueByDefinitionId(definitionId)));
        // Must come after iconField is created, because updateIconSuggestion reads that field.
        updateIconSuggestion();
        sizeField = m_142416_(field(fieldLeft, 206, 164,
                Float.toString(document.getDefinitionFloatById(definitionId, "size", 1.0f))));
        costField = m_142416_(field(fieldLeft, 232, 164,
                Integer.toString(document.getDefinitionIntById(definitionId, "cost", 1))));
        requiredSkillsField = m_142416_(field(fieldLeft, 258, 164,
                Integer.toString(document.getDefinitionIntById(definitionId, "required_skills", 1))));
        requiredPointsField = m_142416_(field(fieldLeft, 284, 164,
                Integer.toString(document.getDefinitionIntById(definitionId, "required_points", 0))));
        requiredSpentPointsField = m_142416_(field(fieldLeft, 310, 164,
                Integer.toString(document.getDefinitionIntById(definitionId, "required_spent_points", 0))));
        requiredExclusionsField = m_142416_(field(fieldLeft, 336, 164,
                Integer.toString(document.getDefinitionIntById(definitionId, "required_exclusions", 0))));
        m_142416_(Button.m_253074_(EditorLanguage.text("\u56fe\u6807\u7c7b\u578b: " + iconType), button -> {
                    // Cycles item to effect to texture and back to item; any other stored value
                    // restarts the cycle at item.
                    iconType = switch (iconType) {
                        case "item" -> "effect";
                        case "effect" -> "texture";
                        default -> "item";
                    };
                    button.m_93666_(EditorLanguage.text("\u56fe\u6807\u7c7b\u578b: " + iconType));
                    updateIconSuggestion();
                })
                .m_252987_(panelLeft, 154, 106, 20)
                .m_253136_());
        m_142416_(Button.m_253074_(EditorLanguage.text("\u8fb9\u6846\u4e0e\u72b6\u6001\u7eb9\u7406\u2026"), button -> {
                    // Applying first means the sub-screen gets the current definitionId after any
                    // rename, and invalid input keeps it closed.
                    if (f_96541_ != null && applyDefinitionProperties()) {
                        EditorOverlayNavigation.open(f_96541_, this,
                                new SkillFrameScreen(document, definitionId, this));
                    }
                })
                .m_252987_(panelLeft, 180, 250, 20)
                .m_253136_());
        m_142416_(Button.m_253074_(EditorLanguage.text("\u5956\u52b1\u7f16\u8f91\u2026 ("
                        + document.getRewardsByDefinitionId(definitionId).size() + ")"), button -> {
                    if (f_96541_ != null && applyDefinitionProperties()) {
                        EditorOverlayNavigation.open(f_96541_, this,
                                new SkillRewardsScreen(document, definitionId, this));
                    }
                })
                .m_252987_(panelLeft, 362, 250, 20)
                .m_253136_());
        m_142416_(Button.m_253074_(EditorLanguage.text("\u4fdd\u5b58\u5b9a\u4e49\u8bbe\u7f6e"),
                button -> save())
                .m_252987_(panelLeft, 390, 80, 20)
                .m_253136_());
        m_142416_(Button.m_253074_(EditorLanguage.text("\u8fd4\u56de\u6280\u80fd\u6811"),
                button -> returnToParent())
                .m_252987_(panelLeft + 85, 390, 80, 20)
                .m_253136_());
        // First click arms the deletion, the second click performs it
        m_142416_(Button.m_253074_(EditorLanguage.text(deleteDefinitionArmed
                        ? "\u786e\u8ba4\u5220\u9664"
                        : "\u5220\u9664\u5b9a\u4e49"), button -> {
                    // The first click only arms deletion and posts a status showing how many
                    // instances use this definition; the next click deletes.
                    if (!deleteDefinitionArmed) {
                        deleteDefinitionArmed = true;
                        button.m_93666_(EditorLanguage.text("\u786e\u8ba4\u5220\u9664"));
                        parent.setStatus("\u518d\u6b21\u70b9\u51fb\u5c06\u5220\u9664\u5b9a\u4e49\u53ca\u5176 "
                                + document.getDefinitionUseCount(definitionId) + " \u4e2a\u6280\u80fd\u5b9e\u4f8b");
                        return;
                    }
                    int removedInstances = 0;
                    // Removing the definition and reconciling the parent selection share one
                    // undoable edit, and endUndoableEdit runs in finally even if removal throws.
                    document.beginUndoableEdit();
                    try {
                        removedInstances = document.removeDefinition(definitionId);
                        parent.reconcileSelectionWithDocument();
                    } finally {
                        document.endUndoableEdit();
                    }
                    parent.setStatus("\u5df2\u5220\u9664\u6280\u80fd\u5b9a\u4e49 " + definitionId
                            + "\uff0c\u540c\u65f6\u5220\u9664\u4e86 " + removedInstances + " \u4e2a\u6280\u80fd\u5b9e\u4f8b");
                    // The definition no longer exists, so the screen leaves instead of showing it.
                    returnToParent();
                })
                .m_252987_(panelLeft + 170, 390, 80, 20)
                .m_253136_());
    }

    private void updateIconSuggestion() {
        // Only the texture type gets an example path passed to m_94167_; item and effect get an
        // empty string.
        iconField.m_94167_(iconType.equals("texture") ? "namespace:textures/gui/skill_icon.png" : "");
    }

    private EditBox field(int x, int y, int width, String value) {
        // Every edit box on the screen is built here at height 20, with the same 2048 passed to
        // m_94199_ before the starting value is set.
        EditBox field = new EditBox(f_96547_, x, y, width, 20, EditorLanguage.text(""));
        field.m_94199_(2048);
        field.m_94144_(value);
        return field;
    }

    private void save() {
        // On a validation failure nothing is left: the screen stays open with the error shown and
        // the parent status already set.
        if (applyCurrentTab()) {
            parent.setStatus(activeTab == Tab.INSTANCE
                    ? "\u5df2\u66f4\u65b0\u6280\u80fd\u5b9e\u4f8b " + skillId
                    : "\u5df2\u66f4\u65b0\u6280\u80fd\u5b9a\u4e49 " + definitionId);
            returnToParent();
        }
    }

    private void switchTab(Tab target) {
        // Leaving a tab applies it, so invalid input keeps the user on the current tab; a click on
        // the tab already open does nothing.
        if (activeTab == target || !applyCurrentTab()) {
            return;
        }
        activeTab = target;
        // The error is cleared before rebuilding so a message from the old tab does not carry
        // over.
        error = "";
        m_7856_();
    }

    private boolean applyCurrentTab() {
        return activeTab == Tab.INSTANCE && nodeMode
                ? applyInstanceProperties()
                : applyDefinitionProperties();
    }

    private boolean applyInstanceProperties() {
        try {
            // Both coordinates are parsed, and the referenced definition is checked, before any
            // change, so bad input leaves the document untouched.
            int nextX = Integer.parseInt(xField.m_94155_().trim());
            int nextY = Integer.parseInt(yField.m_94155_().trim());
            String nextDefinition = skillDefinitionSelection;
            if (!document.getDefinitions().has(nextDefinition)) {
                throw new IllegalArgumentException("\u6280\u80fd\u5b9a\u4e49\u4e0d\u5b58\u5728\uff1a" + nextDefinition);
            }

            String previousSkillId = skillId;
            document.beginUndoableEdit();
            try {
                // The rename returns the id actually used, which can differ from the typed text;
                // the later calls and the parent notification use that returned id.
                skillId = document.renameSkill(previousSkillId, skillIdField.m_94155_());
                parent.onSkillRenamed(previousSkillId, skillId);
                document.moveSkill(skillId, nextX, nextY);
                document.setRoot(skillId, isRoot);
                document.setSkillDefinition(skillId, nextDefinition);
            } finally {
                document.endUndoableEdit();
            }
            // The instance now points at the new definition, so the definition tab and the title
            // shown later read that definition's data and icon type.
            definitionId = nextDefinition;
            iconType = document.getIconTypeByDefinitionId(definitionId);
            skillIdField.m_94144_(skillId);
            error = "";
            return true;
        } catch (NumberFormatException exception) {
            error = "X \u548c Y \u5750\u6807\u5fc5\u987b\u662f\u6574\u6570";
            parent.setStatus(error);
            return false;
        } catch (IllegalArgumentException exception) {
            error = exception.getMessage();
            parent.setStatus(error);
            return false;
        }
    }

    private boolean applyDefinitionProperties() {
        try {
            // Float.parseFloat accepts "NaN" and "Infinity"; NaN passes the size < 0 test, so the
            // isFinite check is what rejects both.
            float size = Float.parseFloat(sizeField.m_94155_());
            int cost = Integer.parseInt(costField.m_94155_());
            int requiredSkills = Integer.parseInt(requiredSkillsField.m_94155_());
            int requiredPoints = Integer.parseInt(requiredPointsField.m_94155_());
            int requiredSpentPoints = Integer.parseInt(requiredSpentPointsField.m_94155_());
            int requiredExclusions = Integer.parseInt(requiredExclusionsField.m_94155_());
            if (!Float.isFinite(size) || size < 0.0f || cost < 0 || requiredSkills < 0
                    || requiredPoints < 0 || requiredSpentPoints < 0 || requiredExclusions < 0) {
                // Out-of-range values are thrown as NumberFormatException so they get the same
                // range message as text that fails to parse.
                throw new NumberFormatException("out of range");
            }

            String previousDefinitionId = definitionId;
            // Unlike the instance path, the rename and property write here are not bracketed in an
            // undoable edit by this method; when reached through a button click, m_6375_ supplies
            // the bracket.
            definitionId = document.renameDefinition(previousDefinitionId, definitionIdField.m_94155_());
            parent.onDefinitionRenamed(previousDefinitionId, definitionId);
            definitionIdField.m_94144_(definitionId);
            document.setDefinitionPropertiesById(
                    definitionId,
                    titleField.m_94155_(),
                    descriptionField.m_94155_(),
                    iconType,
                    iconField.m_94155_(),
                    document.getFrameByDefinitionId(definitionId),
                    size,
                    cost,
                    requiredSkills,
                    requiredPoints,
                    requiredSpentPoints,
                    requiredExclusions
            );
            error = "";
            return true;
        } catch (NumberFormatException exception) {
            error = "size \u987b\u4e3a\u6709\u9650\u7684\u975e\u8d1f\u6570\uff1b\u6280\u80fd\u95e8\u69db\u548c\u82b1\u8d39\u987b\u4e3a\u975e\u8d1f\u6574\u6570";
            parent.setStatus(error);
            return false;
        } catch (IllegalArgumentException exception) {
            error = exception.getMessage();
            parent.setStatus(error);
            return false;
        }
    }

    private void duplicateSkill() {
        // Applying first means the copy is made from the saved instance under its possibly renamed
        // id; if validation fails, nothing is duplicated.
        if (!applyInstanceProperties()) {
            return;
        }
        // The copy is offset 32 pixels on both axes, so a skill at (100, 40) is duplicated at
        // (132, 72).
        int nextX = document.getSkillX(skillId) + 32;
        int nextY = document.getSkillY(skillId) + 32;
        String duplicatedSkillId = document.duplicateSkill(skillId, nextX, nextY);
        // A null id from duplicateSkill means the copy failed; the screen returns to the parent in
        // either case.
        if (duplicatedSkillId == null) {
            parent.setStatus("\u590d\u5236\u5931\u8d25\uff1a\u627e\u4e0d\u5230\u6280\u80fd\u5b9a\u4e49");
        } else {
            parent.setStatus("\u5df2\u590d\u5236\u6280\u80fd\u5b9e\u4f8b " + skillId + " \u2192 " + duplicatedSkillId
                    + "\uff08\u5171\u7528\u5b9a\u4e49\uff09");
        }
        returnToParent();
    }

    /**
     * Goes to returnScreen, which may differ from parent, and does nothing while f_96541_ is null.
     */
    private void returnToParent() {
        if (f_96541_ != null) {
            f_96541_.m_91152_(returnScreen);
        }
    }

    @Override
    public EditorDocument historyDocument() {
        return document;
    }

    @Override
    public SkillsEditorScreen historyCanvas() {
        return parent;
    }

    @Override
    public Screen historyRootScreen() {
        return returnScreen;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // A whole mouse press, including any button handler it triggers, runs between
        // beginUndoableEdit and endUndoableEdit; the finally keeps the pair balanced if a handler
        // throws.
        document.beginUndoableEdit();
        try {
            return super.m_6375_(mouseX, mouseY, button);
        } finally {
            document.endUndoableEdit();
        }
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // History shortcuts are checked before anything else, so their keys are never passed on to
        // the focused edit box.
        if (EditorHistoryShortcuts.handleKeyPress(this, keyCode, modifiers)) {
            return true;
        }
        // Escape returns without applying the open tab, so typed but unapplied values are dropped;
        // values applied earlier by a tab switch remain.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            returnToParent();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public void m_88315_(GuiGraphics context, int mouseX, int mouseY, float delta) {
        // The return screen is drawn first, and this panel is filled over it.
        EditorOverlayNavigation.renderBehind(returnScreen, context, mouseX, mouseY, delta, f_96543_, f_96544_);
        // The panel is 12 pixels wider on each side than panelLeft in m_7856_; with f_96543_ = 400
        // it spans x 38 to 362.
        int panelLeft = f_96543_ / 2 - 162;
        int panelTop = 24;
        int panelBottom = 454;
        context.m_280509_(panelLeft, panelTop, panelLeft + 324, panelBottom, 0xFF202630);
        context.m_280653_(f_96547_,
                EditorLanguage.text(activeTab == Tab.INSTANCE && nodeMode
                        ? "\u6280\u80fd\u5b9e\u4f8b\u8bbe\u7f6e\uff1a" + skillId
                        : "\u6280\u80fd\u5b9a\u4e49\u8bbe\u7f6e\uff1a" + definitionId),
                f_96543_ / 2, 31, 0xFFFFFFFF);

        if (activeTab == Tab.INSTANCE && nodeMode) {
            label(context, "\u5b9e\u4f8b ID", 83);
            label(context, "X \u5750\u6807", 109);
            label(context, "Y \u5750\u6807", 135);
            label(context, "\u5f15\u7528\u5b9a\u4e49 ID", 161);
            context.m_280430_(f_96547_, EditorLanguage.text("\u70b9\u51fb\u5f15\u7528\u5b9a\u4e49\u6309\u94ae\u5207\u6362\u5df2\u6709\u5b9a\u4e49\uff1b\u6279\u9009\u65f6\u53ef\u5e94\u7528\u5230\u6240\u6709\u9009\u4e2d\u5b9e\u4f8b"),
                    f_96543_ / 2 - 150, 300, 0xFFAEB7C2);
            context.m_280430_(f_96547_, EditorLanguage.text("\u5750\u6807\u4e3a\u6574\u6570\uff1b\u6309\u4f4f Shift \u62d6\u52a8\u53ef\u53d6\u6d88 16 \u683c\u5438\u9644"),
                    f_96543_ / 2 - 150, 310, 0xFFAEB7C2);
        } else {
            label(context, "\u5b9a\u4e49 ID", 83);
            label(context, "\u6807\u9898", 109);
            label(context, "\u8bf4\u660e", 135);
            // The icon row label follows iconType; any value other than item or effect gets the
            // third label.
            label(context, iconType.equals("item")
                    ? "\u7269\u54c1"
                    : iconType.equals("effect")
                    ? "\u6548\u679c"
                    : "\u7eb9\u7406", 161);
            label(context, "\u539f\u751f size", 213);
            label(context, "\u82b1\u8d39", 239);
            label(context, "\u9700\u8981\u6280\u80fd\u6570", 265);
            label(context, "\u9700\u8981\u70b9\u6570", 291);
            label(context, "\u9700\u8981\u5df2\u82b1\u70b9\u6570", 317);
            label(context, "\u9700\u8981\u6392\u65a5\u6570", 343);
            context.m_280430_(f_96547_, EditorLanguage.text("\u5b9a\u4e49\u6539\u540d\u4f1a\u540c\u6b65\u66f4\u65b0\u6240\u6709\u6280\u80fd\u5b9e\u4f8b\u7684 definition \u5f15\u7528"),
                    f_96543_ / 2 - 150, 426, 0xFFAEB7C2);
        }

        // A pending error takes the place of the definition hint line. The hint checks only
        // activeTab, which also holds for definition-only screens.
        if (!error.isBlank()) {
            context.m_280430_(f_96547_, EditorLanguage.text(error), panelLeft + 12, 444, 0xFFFF7777);
        } else if (activeTab == Tab.DEFINITION) {
            context.m_280430_(f_96547_, EditorLanguage.text("Pufferfish \u539f\u751f size \u540c\u65f6\u7f29\u653e\u8fb9\u6846\u4e0e\u56fe\u6807"),
                    panelLeft + 12, 442, 0xFFAEB7C2);
        }
        super.m_88315_(context, mouseX, mouseY, delta);
    }

    private void label(GuiGraphics context, String text, int y) {
        // Labels share the x of panelLeft from m_7856_, so they line up with the tab and action
        // buttons.
        context.m_280430_(f_96547_, EditorLanguage.text(text), f_96543_ / 2 - 150, y, 0xFFE2E6EA);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
