/*
 * Shows a modal panel listing the editor's controls, drawn over its parent screen, which keeps
 * rendering underneath. The panel height comes from the number of wrapped help lines, clamped to
 * the screen. Button placement and drawing both use that height, so the close button stays in the
 * panel's 35 px footer. Closing by the button or by Escape switches back to the exact parent
 * screen passed in.
 */
package net.midalix.skillsenhanced.client;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.util.FormattedCharSequence;

import org.lwjgl.glfw.GLFW;

final class EditorHelpScreen extends Screen {
    /**
     * Screen drawn behind the panel every frame and restored when the help closes.
     */
    private final Screen parent;

    /**
     * Each entry gets a bullet prefix and wraps at 336 px, both here and in panelHeight. Adding an
     * entry therefore grows the panel until the screen-height cap is reached, after which the last
     * lines are dropped.
     */
    private static final List<String> HELP = List.of(
            "从技能库拖动技能到画布，可创建该定义的实例。",
            "拖动画布空白处可平移；滚动鼠标滚轮可缩放。",
            "按住 Shift 并在画布空白处拖动，可框选多个实例；拖动选中实例可整体移动。",
            "已有选中实例时，按住 Shift 再框选会把新实例加入当前选择。",
            "选中技能实例后按方向键，可将所有选中实例的 X 或 Y 坐标每次调整 1。",
            "Ctrl+S 仅保存数据包，不会重载资源包。",
            "Ctrl+Z 撤销上一步编辑；Ctrl+Y 或 Ctrl+Shift+Z 重做。",
            "按 Ctrl+C 复制选中实例，Ctrl+V 粘贴；仅复制选中实例之间的连线。",
            "右键技能节点可编辑实例；点击技能库条目的 … 可编辑技能定义。",
            "开启连线模式后依次点击两个节点创建连线；右键连线可删除。",
            "双击画布空白处会将技能树居中到坐标 0,0，并重置为 100%。",
            "开启像素命中后，节点只在当前边框或贴图图标的不透明像素上响应；纹理可读但像素透明时不会退回方框，重叠节点也能点到后方节点。命中区可视化与两项开关都在客户端配置里。",
            "该像素命中默认关闭，需在客户端配置中分别开启编辑器与原技能树界面两项开关。",
            "鼠标位于画布时，右下角显示坐标；顶部 + / - 调整并记住编辑器界面缩放，独立于游戏缩放。",
            "技能设置可搜索物品和状态效果图标；经验设置提供击杀、钓鱼和合成预设。",
            "分类设置可从当前世界编辑器数据包配置中移除分类引用；相关文件会保留，便于恢复。",
            "“保存”只写入数据包；“保存并重载”写入后立即重载资源包；“资源包重载”不会保存当前编辑。关闭编辑器不会自动保存。"
    );

    EditorHelpScreen(Screen parent) {
        super(EditorLanguage.text("编辑器操作说明"));
        this.parent = parent;
    }

    @Override
    protected void m_7856_() {
        // The button is 84 px wide and centred, and its top sits 29 px above the panel bottom.
        // With a 20 px height it ends 9 px above the bottom edge, inside the footer that the text
        // loop keeps clear.
        int h = panelHeight();
        this.m_142416_(Button.m_253074_(EditorLanguage.text("关闭"), b -> back())
                .m_252987_(this.f_96543_ / 2 - 42, this.f_96544_ / 2 + h / 2 - 29, 84, 20)
                .m_253136_());
    }

    @Override
    public void m_88315_(GuiGraphics context, int mouseX, int mouseY, float delta) {
        // The parent is drawn first so that the dark frame and panel drawn below cover it.
        EditorOverlayNavigation.renderBehind(parent, context, mouseX, mouseY, delta,
                this.f_96543_, this.f_96544_);

        // The panel is 352 px wide and centred. Text starts 16 px in and wraps at 336 px, so it
        // reaches the right edge.
        int left = this.f_96543_ / 2 - 176;
        int h = panelHeight();
        int top = this.f_96544_ / 2 - h / 2;
        int right = this.f_96543_ / 2 + 176;
        int bottom = top + h;
        // Drawing order is a translucent 4 px frame, the opaque body, a 3 px accent strip in the
        // theme colour, and a 1 px divider under the title.
        context.m_280509_(left - 4, top - 4, right + 4, bottom + 4, 0x99000000);
        context.m_280509_(left, top, right, bottom, 0xff202428);
        context.m_280509_(left, top, right, top + 3, EditorTheme.current().primaryArgb());
        context.m_280509_(left + 12, top + 34, right - 12, top + 35, 0xff41494e);
        context.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, top + 12, 0xffffffff);

        // Text starts just below the divider at top+34, and each wrapped line advances 11 px. On a
        // capped panel the lines that would reach the 35 px button area are not drawn.
        int y = top + 38;
        for (String line : HELP) {
            List<FormattedCharSequence> wrapped = this.f_96547_.m_92923_(
                    EditorLanguage.text("• " + line), 336
            );
            for (var text : wrapped) {
                // Once a line does not fit, y stops advancing, so every later line and entry fails
                // the same test and is skipped.
                if (y + 11 > bottom - 35) break;
                context.m_280648_(
                        this.f_96547_, text,
                        left + 16, y, 0xffe2e6ea
                );
                y += 11;
            }
        }
        // Drawn last so the close button sits on top of the panel.
        super.m_88315_(context, mouseX, mouseY, delta);
    }

    /**
     * Every entry counts at least one line. The 58 px covers the header and margins, and 35 px is
     * the footer. For example, 20 lines give 58 + 220 + 35 = 313 px, which is floored at 150. On a
     * 240 px tall screen the cap is max(160, 216) = 216, so the panel is 216 px.
     */
    private int panelHeight() {
        int lines = 0;
        for (String line : HELP) {
            lines += Math.max(1, this.f_96547_.m_92923_(
                    EditorLanguage.text("• " + line), 336
            ).size());
        }
        return Math.min(Math.max(150, 58 + lines * 11 + 35), Math.max(160, this.f_96544_ - 24));
    }

    private void back() {
        // The switch happens only when the screen holds a client reference.
        if (this.f_96541_ != null) {
            this.f_96541_.m_91152_(parent);
        }
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Escape returns to the parent instead of the default handling, and the key is reported as
        // consumed.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            back();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
