/*
 * Shows a paged list of category names over the parent screen, as one button per name and eight
 * names per page. Pressing a name gives it to the selection handler and returns to the parent.
 * m_7856_ builds only the current page's buttons, plus page arrows and a back button, and the
 * arrows change the page and call m_7856_ again. m_88315_ sizes its backdrop with the same page
 * arithmetic and shows a message when the list is empty. m_7379_ also returns to the parent,
 * without calling the handler.
 */
package net.midalix.skillsenhanced.client;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;

final class CategoryPickerScreen extends Screen {
    private static final int PAGE_SIZE = 8;
    private final Screen parent;
    private final List<String> categories;
    /**
     * Used only to put a check mark beside the entry equal to it; it may match no entry.
     */
    private final String selected;
    private final Consumer<String> selectionHandler;
    /**
     * Zero-based page index, clamped into range on every m_7856_ call.
     */
    private int page;

    CategoryPickerScreen(Screen parent, List<String> categories, String selected, Consumer<String> selectionHandler) {
        super(EditorLanguage.text("选择技能分类"));
        this.parent = parent;
        // List.copyOf means later changes to the caller's list do not affect this screen. It
        // throws if any element is null.
        this.categories = List.copyOf(categories);
        this.selected = selected;
        this.selectionHandler = selectionHandler;
    }

    @Override
    protected void m_7856_() {
        this.m_169413_();
        int panelWidth = Math.min(360, this.f_96543_ - 24);
        int left = (this.f_96543_ - panelWidth) / 2;
        int top = Math.max(28, (this.f_96544_ - 220) / 2);
        // Ceiling division: 17 names give (17 + 7) / 8 = 3 pages. An empty list still counts as
        // one page, so the clamp below never gives a negative index.
        int pageCount = Math.max(1, (this.categories.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        // An index beyond the last page falls back to the last page. For example, page 5 with 3
        // pages becomes page 2.
        this.page = Math.max(0, Math.min(this.page, pageCount - 1));
        int start = this.page * PAGE_SIZE;
        // The last page may be partial: with 17 names, page 2 has start 16 and end 17, which is
        // one row.
        int end = Math.min(this.categories.size(), start + PAGE_SIZE);
        for (int i = start; i < end; i++) {
            String category = this.categories.get(i);
            // Unselected entries get spaces in place of the check mark so that all the names line
            // up.
            String label = (category.equals(this.selected) ? "✓  " : "    ") + category;
            int row = i - start;
            // Each lambda captures its own category local. The handler runs before the screen
            // switches back to the parent.
            this.m_142416_(Button.m_253074_(EditorLanguage.text(label), button -> {
                        this.selectionHandler.accept(category);
                        if (this.f_96541_ != null) {
                            this.f_96541_.m_91152_(this.parent);
                        }
                    })
                    .m_252987_(left + 12, top + 30 + row * 24, panelWidth - 24, 22)
                    .m_253136_());
        }
        // The arrows appear only when there is more than one page. They always sit below eight row
        // slots, at top + 222, even when the page has fewer rows.
        if (pageCount > 1) {
            this.m_142416_(Button.m_253074_(EditorLanguage.text("‹"), button -> {
                        this.page = Math.max(0, this.page - 1);
                        // Runs m_7856_ again so the rows are rebuilt for the new page. The clamp
                        // in m_7856_ keeps the index valid.
                        this.m_7856_();
                    })
                    .m_252987_(left + 12, top + 30 + PAGE_SIZE * 24, 32, 20)
                    .m_253136_());
            this.m_142416_(Button.m_253074_(EditorLanguage.text("›"), button -> {
                        this.page = Math.min(pageCount - 1, this.page + 1);
                        this.m_7856_();
                    })
                    .m_252987_(left + 48, top + 30 + PAGE_SIZE * 24, 32, 20)
                    .m_253136_());
        }
        this.m_142416_(Button.m_253074_(EditorLanguage.text("返回"), button -> {
                    if (this.f_96541_ != null) {
                        this.f_96541_.m_91152_(this.parent);
                    }
                })
                .m_252987_(left + panelWidth - 88, top + 30 + Math.min(PAGE_SIZE, end - start) * 24, 76, 20)
                .m_253136_());
    }

    @Override
    public void m_88315_(GuiGraphics context, int mouseX, int mouseY, float delta) {
        EditorOverlayNavigation.renderBehind(this.parent, context, mouseX, mouseY, delta, this.f_96543_, this.f_96544_);
        int panelWidth = Math.min(360, this.f_96543_ - 24);
        int left = (this.f_96543_ - panelWidth) / 2;
        int top = Math.max(28, (this.f_96544_ - 220) / 2);
        // Matches the row count built in m_7856_. The panel is 60 + rows × 24 tall, with at least
        // one row's space: an empty list gives 84 and a full page gives 252.
        int rowCount = Math.min(PAGE_SIZE, Math.max(0, this.categories.size() - this.page * PAGE_SIZE));
        int panelHeight = 60 + Math.max(1, rowCount) * 24;
        context.m_280509_(left, top, left + panelWidth, top + panelHeight, 0xFF20262D);
        context.m_280509_(left, top, left + panelWidth, top + 2, EditorTheme.current().brightArgb());
        context.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, top + 9, 0xFFFFFFFF);
        if (this.categories.isEmpty()) {
            context.m_280653_(this.f_96547_, EditorLanguage.text("没有找到可用分类"), this.f_96543_ / 2, top + 36, 0xFFB4BDC1);
        }
        super.m_88315_(context, mouseX, mouseY, delta);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public void m_7379_() {
        if (this.f_96541_ != null) {
            this.f_96541_.m_91152_(this.parent);
        }
    }
}
