/*
 * Edits a category's settings stored in an EditorDocument, using a form drawn over a return
 * screen. The constructor copies the non-text choices (icon type, background mode and position,
 * and three flags) into fields, and m_7856_ fills the text boxes from the document. The buttons
 * change only those local fields until applyCategoryProperties checks the numbers and writes
 * everything back in one setCategoryProperties call. Saving, deleting and opening the experience
 * screen all run that apply step first and stop if it fails. Mouse clicks are wrapped in an
 * undoable edit, and key presses go to EditorHistoryShortcuts before Escape is handled.
 */
package net.midalix.skillsenhanced.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.midalix.skillsenhanced.editor.EditorDocument;
import org.lwjgl.glfw.GLFW;

public final class CategoryPropertiesScreen extends Screen implements EditorHistoryContext {
    private final EditorDocument document;
    /**
     * Receives status messages and the delete request. returnScreen is where this screen goes back
     * to and what it draws behind itself; the two-argument constructor uses parent for both.
     */
    private final SkillsEditorScreen parent;
    private final Screen returnScreen;
    private EditBox titleField;
    private EditBox descriptionField;
    private EditBox iconField;
    private EditBox backgroundField;
    private EditBox backgroundWidthField;
    private EditBox backgroundHeightField;
    private EditBox pointsField;
    private EditBox pointLimitField;
    /**
     * These pending choices live only here until they are applied. m_7856_ reads them back, so
     * rebuilt buttons show the pending values, while the text boxes are filled from the document
     * again each time.
     */
    private String iconType;
    private String backgroundPosition;
    private boolean customBackground;
    private boolean unlockedByDefault;
    private boolean exclusiveRoot;
    private boolean eraseOnDeath;
    /**
     * The first click arms the delete and the second click deletes. Because this is a field, a
     * rebuilt button still shows the armed label.
     */
    private boolean deleteArmed;

    public CategoryPropertiesScreen(EditorDocument document, SkillsEditorScreen parent) {
        this(document, parent, parent);
    }

    public CategoryPropertiesScreen(EditorDocument document, SkillsEditorScreen parent, Screen returnScreen) {
        super(EditorLanguage.text("分类设置"));
        this.document = document;
        this.parent = parent;
        this.returnScreen = returnScreen;
        this.iconType = document.getCategoryIconType();
        this.customBackground = document.isCustomBackground();
        this.backgroundPosition = document.getCategoryBackgroundPosition();
        // Defaults apply when the key is missing: unlocked-by-default is true, and the other two
        // flags are false.
        this.unlockedByDefault = document.getCategoryBoolean("unlocked_by_default", true);
        this.exclusiveRoot = document.getCategoryBoolean("exclusive_root", false);
        this.eraseOnDeath = document.getCategoryBoolean("erase_on_death", false);
    }

    @Override
    protected void m_7856_() {
        // The columns are centred on f_96543_ / 2. The fields start 108 pixels right of the labels
        // and use fixed y positions that do not depend on f_96544_.
        int left = this.f_96543_ / 2 - 130;
        int fieldX = left + 108;
        // The title falls back to the category ID when the document has no title.
        this.titleField = this.m_142416_(this.field(fieldX, 52, 152, this.document.getCategoryString("title", this.document.getCategoryId())));
        this.descriptionField = this.m_142416_(this.field(fieldX, 78, 152, this.document.getCategoryString("description", "")));
        this.iconField = this.m_142416_(this.field(fieldX, 104, 152, this.document.getCategoryIconValue()));
        this.updateIconSuggestion();
        this.backgroundField = this.m_142416_(this.field(fieldX, 156, 152, this.document.getCategoryBackgroundTexture("minecraft:textures/gui/advancements/backgrounds/stone.png")));
        this.backgroundField.m_94167_("namespace:textures/gui/category_background.png");
        this.backgroundWidthField = this.m_142416_(this.field(fieldX, 212, 68, Integer.toString(this.document.getCategoryBackgroundWidth())));
        this.backgroundHeightField = this.m_142416_(this.field(fieldX + 78, 212, 68, Integer.toString(this.document.getCategoryBackgroundHeight())));
        this.pointsField = this.m_142416_(this.field(fieldX, 238, 152, Integer.toString(this.document.getCategoryInt("starting_points", 0))));
        this.pointLimitField = this.m_142416_(this.field(fieldX, 264, 152, this.document.getCategoryString("spent_points_limit", "")));
        // These two boxes follow customBackground, both here and in the background-format toggle,
        // so they always match the current mode.
        this.backgroundWidthField.m_94186_(this.customBackground);
        this.backgroundHeightField.m_94186_(this.customBackground);

        this.m_142416_(Button.m_253074_(EditorLanguage.text("图标类型: " + this.iconType), button -> {
            // Cycles item → effect → texture → item. Any other stored value moves to item on the
            // first click.
            this.iconType = switch (this.iconType) {
                case "item" -> "effect";
                case "effect" -> "texture";
                default -> "item";
            };
            button.m_93666_(EditorLanguage.text("图标类型: " + this.iconType));
            this.updateIconSuggestion();
        }).m_252987_(left, 104, 102, 20).m_253136_());
        this.m_142416_(Button.m_253074_(EditorLanguage.text(this.customBackground ? "背景格式: 自定义" : "背景格式: 原版平铺"), button -> {
            this.customBackground = !this.customBackground;
            this.backgroundWidthField.m_94186_(this.customBackground);
            this.backgroundHeightField.m_94186_(this.customBackground);
            button.m_93666_(EditorLanguage.text(this.customBackground ? "背景格式: 自定义" : "背景格式: 原版平铺"));
        }).m_252987_(left, 130, 102, 20).m_253136_());
        this.m_142416_(Button.m_253074_(EditorLanguage.text("背景定位: " + this.positionLabel(this.backgroundPosition)), button -> {
            // Cycles none → tile → fill → fill_width → fill_height → none. An unrecognised value
            // moves to none.
            this.backgroundPosition = switch (this.backgroundPosition) {
                case "none" -> "tile";
                case "tile" -> "fill";
                case "fill" -> "fill_width";
                case "fill_width" -> "fill_height";
                default -> "none";
            };
            button.m_93666_(EditorLanguage.text("背景定位: " + this.positionLabel(this.backgroundPosition)));
        }).m_252987_(left, 178, 194, 20).m_253136_());

        this.addToggle(left, 290, "默认解锁", this.unlockedByDefault, value -> this.unlockedByDefault = value);
        this.addToggle(left, 316, "根技能互斥", this.exclusiveRoot, value -> this.exclusiveRoot = value);
        this.addToggle(left, 342, "死亡时清空", this.eraseOnDeath, value -> this.eraseOnDeath = value);
        this.m_142416_(Button.m_253074_(EditorLanguage.text(this.experienceButtonLabel()), button -> this.openExperience())
                .m_252987_(left, 368, 194, 20)
                .m_253136_());

        // Draft documents get no delete button.
        if (!this.document.isDraft()) {
            this.m_142416_(Button.m_253074_(EditorLanguage.text(this.deleteArmed ? "确认删除" : "删除分类"), button -> {
                        if (!this.deleteArmed) {
                            this.deleteArmed = true;
                            button.m_93666_(EditorLanguage.text("确认删除"));
                        } else {
                            this.deleteCategory();
                        }
                    })
                    .m_252987_(left, 398, 92, 20)
                    .m_253136_());
        }
        this.m_142416_(Button.m_253074_(EditorLanguage.text("保存设置"), button -> this.save())
                .m_252987_(left + 98, 398, 74, 20)
                .m_253136_());
        this.m_142416_(Button.m_253074_(EditorLanguage.text("返回"), button -> this.returnToParent())
                .m_252987_(left + 178, 398, 58, 20)
                .m_253136_());
    }

    private void updateIconSuggestion() {
        // The placeholder path is shown only for the texture type; the other types get an empty
        // hint.
        this.iconField.m_94167_(this.iconType.equals("texture") ? "namespace:textures/gui/category_icon.png" : "");
    }

    private String experienceButtonLabel() {
        return this.document.hasExperienceConfig() ? "经验设置… (已启用)" : "配置经验… (未启用)";
    }

    private void openExperience() {
        // Refuses to open only when an exchange config exists and there is no experience config
        // yet. An existing experience config can always be reopened.
        if (this.document.hasExchangeConfig() && !this.document.hasExperienceConfig()) {
            this.parent.setStatus("此分类已有 exchange.json；Pufferfish 的经验与兑换配置不能同时启用");
            return;
        }
        // The form is applied first, so the experience screen starts from the edited values. If
        // validation fails, the status shows the error and this screen stays open.
        if (this.applyCategoryProperties() && this.f_96541_ != null) {
            EditorOverlayNavigation.open(this.f_96541_, this,
                    new ExperiencePropertiesScreen(this.document, this));
        }
    }

    /**
     * Any value without its own case, including none, is shown with the original-size label.
     */
    private String positionLabel(String position) {
        return switch (position) {
            case "tile" -> "平铺";
            case "fill" -> "覆盖";
            case "fill_width" -> "填充宽度";
            case "fill_height" -> "填充高度";
            default -> "原始尺寸";
        };
    }

    private void addToggle(int x, int y, String label, boolean initial, BooleanSetter setter) {
        // A one-element array gives the lambda mutable state. The button label follows this copy,
        // and the setter mirrors each change into the matching field.
        boolean[] state = {initial};
        this.m_142416_(Button.m_253074_(EditorLanguage.text(label + ": " + this.onOff(initial)), button -> {
                    state[0] = !state[0];
                    setter.set(state[0]);
                    button.m_93666_(EditorLanguage.text(label + ": " + this.onOff(state[0])));
                })
                .m_252987_(x, y, 194, 20)
                .m_253136_());
    }

    private String onOff(boolean value) {
        return value ? "是" : "否";
    }

    private EditBox field(int x, int y, int width, String value) {
        EditBox field = new EditBox(this.f_96547_, x, y, width, 20, EditorLanguage.text(""));
        field.m_94199_(2048);
        field.m_94144_(value);
        return field;
    }

    private void save() {
        if (this.applyCategoryProperties()) {
            this.returnToParent();
        }
    }

    private void deleteCategory() {
        if (this.applyCategoryProperties()) {
            // Deletion runs through the parent's requestBeforeLeaving with deleteCurrentCategory
            // as the callback. It starts only after the current edits have been applied
            // successfully.
            this.parent.requestBeforeLeaving(this.parent::deleteCurrentCategory);
        }
    }

    private boolean applyCategoryProperties() {
        try {
            // Points must be 0 or more, and both background sizes must be above 0. The limit must
            // be blank or a non-negative integer, but it is passed on as its raw text. For
            // example, a width of "0", the text "abc" or a value past int range all end in the
            // catch block, and nothing is written to the document.
            int points = Integer.parseInt(this.pointsField.m_94155_());
            int backgroundWidth = Integer.parseInt(this.backgroundWidthField.m_94155_());
            int backgroundHeight = Integer.parseInt(this.backgroundHeightField.m_94155_());
            if (points < 0 || backgroundWidth <= 0 || backgroundHeight <= 0) {
                throw new NumberFormatException("out of range");
            }
            if (!this.pointLimitField.m_94155_().isBlank() && Integer.parseInt(this.pointLimitField.m_94155_()) < 0) {
                throw new NumberFormatException("negative limit");
            }
            this.document.setCategoryProperties(this.titleField.m_94155_(), this.descriptionField.m_94155_(),
                    this.iconType, this.iconField.m_94155_(), this.customBackground,
                    this.backgroundField.m_94155_(), this.backgroundPosition, backgroundWidth,
                    backgroundHeight, points, this.unlockedByDefault, this.exclusiveRoot,
                    this.pointLimitField.m_94155_(), this.eraseOnDeath);
            // The success status is set before returning true, so save, delete and the experience
            // screen all report it.
            this.parent.setStatus("已更新分类设置");
            return true;
        } catch (NumberFormatException exception) {
            this.parent.setStatus("点数及背景尺寸需为有效整数；纹理尺寸需大于 0");
            return false;
        }
    }

    private void returnToParent() {
        if (this.f_96541_ != null) {
            this.f_96541_.m_91152_(this.returnScreen);
        }
    }

    @Override
    public EditorDocument historyDocument() {
        return this.document;
    }

    @Override
    public SkillsEditorScreen historyCanvas() {
        return this.parent;
    }

    @Override
    public Screen historyRootScreen() {
        return this.returnScreen;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // The finally block makes endUndoableEdit run even if the click handling throws.
        // Everything one click changes is therefore grouped into a single undoable edit.
        this.document.beginUndoableEdit();
        try {
            return super.m_6375_(mouseX, mouseY, button);
        } finally {
            this.document.endUndoableEdit();
        }
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // History shortcuts are checked first, so they take priority over Escape and over the
        // default key handling.
        if (EditorHistoryShortcuts.handleKeyPress(this, keyCode, modifiers)) {
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            this.returnToParent();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public void m_88315_(GuiGraphics context, int mouseX, int mouseY, float delta) {
        // The backdrop is a fixed 284 by 402 rectangle from y 30 to 432, centred horizontally. It
        // does not adapt to f_96544_.
        EditorOverlayNavigation.renderBehind(this.returnScreen, context, mouseX, mouseY, delta, this.f_96543_, this.f_96544_);
        context.m_280509_(this.f_96543_ / 2 - 142, 30, this.f_96543_ / 2 + 142, 432, 0xFF202630);
        context.m_280653_(this.f_96547_, EditorLanguage.text("分类设置：" + this.document.getNamespace() + ":" + this.document.getCategoryId()),
                this.f_96543_ / 2, 36, 0xFFFFFFFF);
        this.label(context, "标题", 57);
        this.label(context, "说明", 83);
        this.label(context, "分类图标 ID", 109);
        this.label(context, "背景纹理 ID", 161);
        context.m_280430_(this.f_96547_, EditorLanguage.text("宽"), this.f_96543_ / 2 - 22, 201, 0xFFE2E6EA);
        context.m_280430_(this.f_96547_, EditorLanguage.text("高"), this.f_96543_ / 2 + 56, 201, 0xFFE2E6EA);
        this.label(context, "起始点数", 243);
        this.label(context, "点数上限", 269);
        context.m_280430_(this.f_96547_,
                EditorLanguage.text("experience.json 可设置等级曲线、上限、来源和死亡重置"),
                this.f_96543_ / 2 - 130, 428, 0xFFAEB7C2);
        super.m_88315_(context, mouseX, mouseY, delta);
    }

    private void label(GuiGraphics context, String label, int y) {
        context.m_280430_(this.f_96547_, EditorLanguage.text(label), this.f_96543_ / 2 - 130, y, 0xFFE2E6EA);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    private interface BooleanSetter {
        void set(boolean value);
    }
}
