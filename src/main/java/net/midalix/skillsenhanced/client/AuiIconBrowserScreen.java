/*
 * Shows a searchable, scrollable grid of icons from the item or mob-effect registry and passes the
 * chosen id and type to a callback before returning to the parent screen. Each catalog is built
 * once per type, sorted by id and cached in static fields shared by all instances. resetResults
 * filters the active catalog by the search text into matches. renderVisibleResults then builds
 * only the rows near the viewport, inside a spacer sized for all rows. It runs on every frame
 * render and scroll event, but skips rebuilding when the row window and column count are
 * unchanged.
 */
package net.midalix.skillsenhanced.client;

import com.sighs.apricityui.init.Document;
import com.sighs.apricityui.init.Element;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.item.Item;

final class AuiIconBrowserScreen extends AuiEditorFormScreen {
    /**
     * Vertical distance in pixels between grid rows; the spacer height, each row's top offset and
     * the visible row window are all derived from it, so changing it moves them together.
     */
    private static final int GRID_ROW_PITCH = 38;

    /**
     * One registry entry with exactly one of item or effect set by the catalog builders. The id
     * text and its lowercase form are computed eagerly, while the display name and its lowercase
     * form are computed on first use and cached in volatile fields.
     */
    private static final class IconEntry {

        private final ResourceLocation id;

        private final String idText;

        private final String normalizedId;

        private final Item item;

        private final MobEffect effect;

        private volatile String displayName;

        private volatile String normalizedName;

        private IconEntry(ResourceLocation id, Item item, MobEffect effect) {
            this.id = id;
            idText = id.toString();
            normalizedId = idText.toLowerCase(Locale.ROOT);
            this.item = item;
            this.effect = effect;
        }

        private ResourceLocation id() {
            return id;
        }

        private Item item() {
            return item;
        }

        private MobEffect effect() {
            return effect;
        }

        /**
         * When item is null the effect is used, which both catalog builders make non-null for that
         * case; the result is cached so later searches and renders reuse it.
         */
        private String name() {
            String name = displayName;
            if (name == null) {
                name = item != null
                    ? item.m_41466_().getString()
                    : effect.m_19482_().getString();
                displayName = name;
            }
            return name;
        }

        /**
         * The caller must pass a trimmed, lowercased needle; a hit in either the id or the name
         * counts, so "book" matches minecraft:book through its id.
         */
        private boolean matches(String needle) {
            return normalizedId.contains(needle) || normalizedName().contains(needle);
        }

        private String normalizedName() {
            String name = normalizedName;
            if (name == null) {
                name = name().toLowerCase(Locale.ROOT);
                normalizedName = name;
            }
            return name;
        }
    }

    /**
     * Shared by all instances and filled by catalog() with double-checked locking; volatile makes
     * the fully built list visible to other threads.
     */
    private static volatile List<IconEntry> itemCatalog;

    private static volatile List<IconEntry> effectCatalog;

    record IconChoice(String type, String value) {}

    private final Screen parent;

    private final Consumer<IconChoice> onSelected;

    private String type;

    private String query = "";

    /**
     * Current filtered view in catalog order; resetResults replaces it rather than mutating it.
     */
    private List<IconEntry> matches = List.of();

    /**
     * Last rendered half-open row window and column count; -1 means nothing is rendered yet, so
     * the next comparison cannot match.
     */
    private int renderedFirstRow = -1;

    private int renderedLastRow = -1;

    private int renderedColumns = -1;

    AuiIconBrowserScreen(Screen parent, String initialType, Consumer<IconChoice> onSelected) {
        this.parent = parent;
        // Any value other than "effect" falls back to "item".
        type = initialType.equals("effect") ? "effect" : "item";
        this.onSelected = onSelected;
        setOverlayParent(parent);
    }

    @Override
    protected String title() {
        return "图标浏览器 · " + (type.equals("item") ? "物品" : "状态效果");
    }

    @Override
    protected int panelWidth() {
        return 1200;
    }

    @Override
    protected String primaryActionLabel() {
        return "关闭";
    }

    @Override
    public void m_88315_(GuiGraphics context, int mouseX, int mouseY, float delta) {
        // 每帧同步可视行窗口；行窗口未变化时不会重建。
        Document page = getLinkedDocument();
        // Rendering is skipped until the page is linked and the results container exists.
        Element results = page == null ? null : page.getElementById("icon-results");
        if (results != null) {
            renderVisibleResults(page, results, false);
        }
        super.m_88315_(context, mouseX, mouseY, delta);
    }

    @Override
    protected void buildForm(Document page) {
        StringBuilder content = new StringBuilder("<div class=\"button-row\">")
            .append(button("show-items", "物品", type.equals("item") ? "primary" : ""))
            .append(button("show-effects", "状态效果", type.equals("effect") ? "primary" : ""))
            .append("</div>")
            .append(field("icon-search", "搜索 ID 或名称", query, "minecraft:book"))
            .append("<p class=\"hint\" id=\"icon-result-count\"></p>")
            .append("<div class=\"icon-browser-results\" id=\"icon-results\"></div>");

        setContent(page, content.toString());

        Element results = element(page, "icon-results");
        if (results != null) {
            // Scroll events rebuild only when the row window moved; resetResults then forces the
            // first window.
            results.addEventListener("scroll", ignored -> renderVisibleResults(page, results, false));
            resetResults(page, results);
        }
    }

    /**
     * The fast path reads the volatile field without locking, and the second null check inside the
     * lock stops two callers from both building. Any type other than "item" gets the effect
     * catalog.
     */
    private static List<IconEntry> catalog(String type) {
        if (type.equals("item")) {
            List<IconEntry> cached = itemCatalog;
            if (cached != null) {
                return cached;
            }
            synchronized (AuiIconBrowserScreen.class) {
                if (itemCatalog == null) {
                    itemCatalog = buildItemCatalog();
                }
                return itemCatalog;
            }
        }

        List<IconEntry> cached = effectCatalog;
        if (cached != null) {
            return cached;
        }
        synchronized (AuiIconBrowserScreen.class) {
            if (effectCatalog == null) {
                effectCatalog = buildEffectCatalog();
            }
            return effectCatalog;
        }
    }

    private static List<IconEntry> buildItemCatalog() {
        ArrayList<IconEntry> entries = new ArrayList<>();
        for (ResourceLocation id : BuiltInRegistries.f_257033_.m_6566_()) {
            Item item = BuiltInRegistries.f_257033_.m_7745_(id);
            entries.add(new IconEntry(id, item, null));
        }
        // Sorting by the full namespace:path string keeps each namespace's entries together;
        // List.copyOf makes the cached list unmodifiable.
        entries.sort(Comparator.comparing(entry -> entry.id().toString()));
        return List.copyOf(entries);
    }

    private static List<IconEntry> buildEffectCatalog() {
        ArrayList<IconEntry> entries = new ArrayList<>();
        for (ResourceLocation id : BuiltInRegistries.f_256974_.m_6566_()) {
            MobEffect effect = BuiltInRegistries.f_256974_.m_7745_(id);
            entries.add(new IconEntry(id, null, effect));
        }
        entries.sort(Comparator.comparing(entry -> entry.id().toString()));
        return List.copyOf(entries);
    }

    private void resetResults(Document page, Element results) {
        // Re-reads the search field so the query survives a page rebuild; the previous query is
        // the default when the field is absent.
        query = value(page, "icon-search", query);
        String needle = query.trim().toLowerCase(Locale.ROOT);
        long filterStarted = EditorRenderDiagnostics.start("icon_filter");
        // An empty or whitespace-only query keeps every entry.
        matches = catalog(type).stream()
            .filter(entry -> needle.isEmpty() || entry.matches(needle))
            .toList();
        EditorRenderDiagnostics.record("icon_filter", filterStarted);
        EditorRenderDiagnostics.setCounter("icons_matched", matches.size());
        EditorRenderDiagnostics.setCounter("icons_window", 0);
        // The old window no longer describes the new matches, so it is cleared.
        renderedFirstRow = -1;
        renderedLastRow = -1;
        renderedColumns = -1;

        // 搜索结果使用固定高度的行窗口，只构建视口附近的行。
        results.setInnerHTML("");
        // Scrolling back to the top makes the first window start at row 0.
        results.setScrollTop(0.0);
        if (matches.isEmpty()) {
            Element empty = page.createElement("p");
            empty.setAttribute("class", "hint");
            empty.setTextContent(EditorLanguage.translate("没有匹配的图标。"));
            results.appendChild(empty);
        } else {
            // The spacer gets the full grid height, so the scrollbar covers all matches while only
            // the rows placed by their top offset exist.
            Element spacer = page.createElement("div");
            spacer.setAttribute("id", "icon-results-spacer");
            spacer.setAttribute("class", "icon-results-spacer");
            results.appendChild(spacer);
            renderVisibleResults(page, results, true);
        }
        setResultCount(page);
    }

    private void renderVisibleResults(Document page, Element results, boolean force) {
        // Ignores stale calls whose captured container is no longer the page's current one, such
        // as a scroll listener from an earlier build.
        if (element(page, "icon-results") != results || matches.isEmpty()) {
            return;
        }
        Element spacer = element(page, "icon-results-spacer");
        if (spacer == null) {
            return;
        }

        Element.DOMRect bounds = results.getBoundingClientRect();
        // 根据容器边界宽度计算列数。
        int columns = Math.max(1, (int) Math.floor((bounds.right - bounds.left - 12.0) / 154.0));
        // Ceiling division: 13 matches in 6 columns make 3 rows.
        int totalRows = (matches.size() + columns - 1) / columns;
        double visibleHeight = Math.max(0.0, bounds.bottom - bounds.top);
        // One extra row is kept above and below the viewport; scrollTop 100 and height 200 give
        // firstRow floor(100/38)-1 = 1 and lastRow ceil(300/38)+1 = 9, capped at totalRows.
        int firstRow = Math.max(0, (int) Math.floor(results.getScrollTop() / GRID_ROW_PITCH) - 1);
        int lastRow = Math.min(totalRows,
            (int) Math.ceil((results.getScrollTop() + visibleHeight) / GRID_ROW_PITCH) + 1);
        // A matching window and column count means the DOM already shows these rows.
        if (!force && firstRow == renderedFirstRow && lastRow == renderedLastRow && columns == renderedColumns) {
            return;
        }

        long buildStarted = EditorRenderDiagnostics.start("icon_rows");
        spacer.setInlineStyleProperty("height", (totalRows * GRID_ROW_PITCH) + "px");
        // Rows are rebuilt from scratch inside the spacer rather than patched.
        spacer.setInnerHTML("");

        // Removes the same 12 px padding plus 4 px between columns; the id label then gets the
        // card width minus 30 px, at least 1.
        double availableGridWidth = Math.max(0.0, bounds.right - bounds.left - 12.0
            - ((columns - 1) * 4.0));
        double cardWidth = availableGridWidth / columns;
        int idTextWidth = Math.max(1, (int) Math.floor(cardWidth - 30.0));
        // The client is needed only for the effect texture lookup; item entries take the other
        // branch and never read it.
        Minecraft client = type.equals("effect") ? Minecraft.m_91087_() : null;
        int builtEntries = 0;

        for (int rowIndex = firstRow; rowIndex < lastRow; rowIndex++) {
            Element row = page.createElement("div");
            row.setAttribute("class", "icon-result-row");
            row.setInlineStyleProperty("top", (rowIndex * GRID_ROW_PITCH) + "px");
            row.setInlineStyleProperty("grid-template-columns", "repeat(" + columns + ", minmax(0, 1fr))");
            int rowStart = rowIndex * columns;
            int rowEnd = Math.min(matches.size(), rowStart + columns);
            for (int index = rowStart; index < rowEnd; index++) {
                IconEntry entry = matches.get(index);
                Element option = page.createElement("button");
                option.setAttribute("type", "button");
                option.setAttribute("class", "icon-option");
                option.setAttribute("data-action", "select-icon");
                option.setAttribute("data-icon", entry.idText);
                option.setAttribute("data-icon-type", type);

                Element preview = page.createElement("span");
                preview.setAttribute("class", "icon-option-preview");
                if (entry.item() != null) {
                    com.sighs.apricityui.element.Item itemPreview = new com.sighs.apricityui.element.Item(page);
                    itemPreview.setAttribute("class", "icon-option-item");
                    itemPreview.setTextContent(entry.idText);
                    preview.appendChild(itemPreview);
                } else {
                    // The texture path is built from the id, so minecraft:speed maps to
                    // minecraft:textures/mob_effect/speed.png.
                    ResourceLocation textureId = ResourceLocation.m_214293_(
                        entry.id().m_135827_(), "textures/mob_effect/" + entry.id().m_135815_() + ".png");
                    // 效果贴图不存在时回退为药水物品图标。
                    if (client.m_91098_().m_213713_(textureId).isPresent()) {
                        Element effectPreview = page.createElement("texture");
                        effectPreview.setAttribute("class", "icon-option-effect");
                        effectPreview.setAttribute("src", textureId.toString());
                        preview.appendChild(effectPreview);
                        EditorRenderDiagnostics.recordEffectTexture(entry.idText, true);
                    } else {
                        com.sighs.apricityui.element.Item fallbackPreview = new com.sighs.apricityui.element.Item(page);
                        fallbackPreview.setAttribute("class", "icon-option-item");
                        fallbackPreview.setTextContent("minecraft:potion");
                        preview.appendChild(fallbackPreview);
                        EditorRenderDiagnostics.recordEffectTexture(entry.idText, false);
                    }
                }

                Element labels = page.createElement("span");
                labels.setAttribute("class", "icon-option-labels");
                Element name = page.createElement("span");
                name.setAttribute("class", "icon-option-name");
                name.setTextContent(EditorLanguage.translate(entry.name()));
                Element id = page.createElement("span");
                id.setAttribute("class", "icon-option-id");
                // The visible id is cut to fit the card, while title and aria-label keep the full
                // text.
                id.setTextContent(displayId(entry.idText, idTextWidth));
                // 用原生 title 保留完整的 `namespace:path` 文本。
                id.setAttribute("title", entry.idText);
                id.setAttribute("aria-label", entry.idText);
                labels.appendChild(name);
                labels.appendChild(id);
                option.appendChild(preview);
                option.appendChild(labels);
                row.appendChild(option);
                builtEntries++;
            }
            spacer.appendChild(row);
        }

        // Recorded only after building, so the next call can skip an identical window.
        renderedFirstRow = firstRow;
        renderedLastRow = lastRow;
        renderedColumns = columns;
        EditorRenderDiagnostics.setCounter("icons_window", builtEntries);
        EditorRenderDiagnostics.record("icon_rows", buildStarted);
        setResultCount(page);
    }

    /**
     * Measures with the screen font. When the id is too wide, it keeps the longest prefix that
     * fits in maxWidth minus the ellipsis width, and returns the ellipsis alone if no prefix fits.
     */
    private String displayId(String id, int maxWidth) {
        if (f_96547_.m_92895_(id) <= maxWidth) {
            return id;
        }

        String ellipsis = "…";
        int prefixWidth = Math.max(0, maxWidth - f_96547_.m_92895_(ellipsis));
        String prefix = f_96547_.m_92834_(id, prefixWidth);
        return prefix.isEmpty() ? ellipsis : prefix + ellipsis;
    }

    private void setResultCount(Document page) {
        Element count = element(page, "icon-result-count");
        if (count == null) {
            return;
        }
        String text = "共 " + matches.size() + " 个结果（仅渲染视口附近的图标）";
        count.setTextContent(EditorLanguage.translate(text));
    }

    @Override
    protected void handleAction(String action, Element target, Document page) {
        switch (action) {
            case "show-items" -> setType("item", page);
            case "show-effects" -> setType("effect", page);
            // The type comes from the button's data attribute captured at render time.
            case "select-icon" -> {
                onSelected.accept(new IconChoice(
                    target.getAttribute("data-icon-type"),
                    target.getAttribute("data-icon")));
                back();
            }
            // Both the close button and back leave without choosing an icon.
            case "save", "back" -> back();
            default -> {
            }
        }
    }

    private void setType(String type, Document page) {
        // Keeps the typed query so the rebuilt page for the new type shows it again.
        query = value(page, "icon-search", query);
        this.type = type;
        populatePage(page);
    }

    @Override
    protected void handleInput(Element target, Document page) {
        if (!"icon-search".equals(target.getAttribute("id"))) {
            return;
        }
        // A null input value counts as empty, which lists every entry.
        query = target.getValue() == null ? "" : target.getValue();
        Element results = element(page, "icon-results");
        if (results != null) {
            resetResults(page, results);
        }
    }

    @Override
    protected void back() {
        // Returns without calling onSelected.
        returnTo(parent);
    }
}
