/*
 * Hosts the skills editor as an HTML page loaded from screens/skills_editor.html, with a
 * SkillsEditorScreen canvas drawn underneath it, and routes page mouse events, key presses and
 * data-action buttons to that canvas. Each frame draws the canvas scaled by the page's viewport
 * scale, syncs overlay markup and labels from canvas state, draws the document at a higher z, then
 * adds canvas overlays and the theme fade. Many last* fields cache what was last written to the
 * page so that DOM writes happen only on change, and bindPageEvents and applyHistoryCommand clear
 * some of them to force a rewrite. Actions that leave the current work go through
 * requestBeforeLeaving, which shows an unsaved-changes dialog when the canvas reports unsaved
 * edits. A theme change fades to black, replaces this screen with a new one sharing the same
 * canvas, and the new screen fades back in.
 */
package net.midalix.skillsenhanced.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.sighs.apricityui.event.Event;
import com.sighs.apricityui.event.MouseEvent;
import com.sighs.apricityui.init.Document;
import com.sighs.apricityui.init.Element;
import com.sighs.apricityui.layout.Size;
import com.sighs.apricityui.screen.ApricityScreen;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.midalix.skillsenhanced.editor.EditorDocument;
import net.midalix.skillsenhanced.network.SkillsEditorNetwork;
import org.lwjgl.glfw.GLFW;

/**
 * Implements EditorHistoryContext by exposing the document, the canvas and itself as the root
 * screen, while most editing state is read back from the canvas rather than kept here.
 */
public final class AuiSkillsEditorScreen extends ApricityScreen implements EditorHistoryContext {
    /**
     * Z offset applied before the document is drawn so page panels sit above the canvas pass;
     * THEME_FADE_Z is larger, so the fade rectangle gets a higher offset than both.
     */
    private static final float AUI_DOCUMENT_Z = 400.0f;
    private static final float THEME_FADE_Z = 950.0f;
    /**
     * Length of each fade half; with the smoothstep in renderThemeTransition, 80 ms in gives
     * progress 0.5 and alpha 128.
     */
    private static final long THEME_FADE_DURATION_MS = 160L;

    private final EditorDocument document;
    private final Consumer<EditorDocument> saveHandler;
    private final CategoryActions categoryActions;
    /**
     * Passed to every canvas and fallback screen built here; the main constructor replaces null
     * with a supplier that answers false.
     */
    private final BooleanSupplier confirmInstanceDeletion;
    /**
     * Canvas that does the editing and drawing; a theme switch hands this same instance to the
     * replacement screen, so whatever state it holds carries over.
     */
    private final SkillsEditorScreen canvas;

    /**
     * True while a press that the canvas accepted is in progress; mouse moves and the release
     * reach the canvas only while it is set.
     */
    private boolean graphInputCaptured;
    /**
     * Page whose listeners are registered, compared by identity so the same page never gets
     * listeners twice.
     */
    private Document boundDocument;
    /**
     * The last* fields hold values last written to the page; null means unknown, which forces the
     * next refresh to write.
     */
    private String lastStatus;
    private String lastZoom;
    private String lastTitle;
    private String lastConnectionMode;
    private Boolean lastConnectionActive;
    private String lastPreview;
    /**
     * Open state is kept here as well as in the page's inline display style, because the hit tests
     * and outside-click handling read these flags.
     */
    private boolean categoryMenuOpen;
    private boolean guideMenuOpen;
    private Boolean lastGuideVerticalUi;
    private Boolean lastGuideHorizontalUi;
    private Integer lastGuideSpacingUi;
    private Boolean lastGuideToggleActive;
    /**
     * Identity pairs used by applyTheme and refreshThemeButtons to skip restyling while both the
     * page and the theme are the same objects as last time.
     */
    private Document lastThemedDocument;
    private EditorTheme.ColorTheme lastAppliedTheme;
    private Document lastThemeButtonDocument;
    private EditorTheme.ColorTheme lastThemeButtonSelection;
    /**
     * 0 means idle, 1 fading to black before the theme switch, 2 fading back in on the replacement
     * screen.
     */
    private int themeTransitionPhase;
    private long themeTransitionStartedAt;
    /**
     * Theme chosen by the click, applied only once the fade-out completes.
     */
    private String pendingThemeId;
    /**
     * Overlay markup last pushed into canvas-overlays; null forces syncCanvasOverlays to rebuild
     * it.
     */
    private String lastCanvasOverlayHtml;
    /**
     * Highlight opacity last applied to highlighted outlines, in the form Float.toString produces.
     */
    private String lastHighlightOpacity;

    public AuiSkillsEditorScreen(EditorDocument document, Consumer<EditorDocument> saveHandler,
            CategoryActions categoryActions) {
        // Without a prompt supplier, instance deletion confirmation answers false.
        this(document, saveHandler, categoryActions, () -> false);
    }

    public AuiSkillsEditorScreen(EditorDocument document, Consumer<EditorDocument> saveHandler,
            CategoryActions categoryActions, BooleanSupplier confirmInstanceDeletion) {
        this(document, saveHandler, categoryActions, null, false, confirmInstanceDeletion);
    }

    /**
     * The private constructors let a theme switch reuse an existing canvas; a null canvas means a
     * new one is built.
     */
    private AuiSkillsEditorScreen(EditorDocument document, Consumer<EditorDocument> saveHandler,
            CategoryActions categoryActions, SkillsEditorScreen existingCanvas) {
        this(document, saveHandler, categoryActions, existingCanvas, false, () -> false);
    }

    private AuiSkillsEditorScreen(EditorDocument document, Consumer<EditorDocument> saveHandler,
            CategoryActions categoryActions, SkillsEditorScreen existingCanvas, boolean fadeIn) {
        this(document, saveHandler, categoryActions, existingCanvas, fadeIn, () -> false);
    }

    private AuiSkillsEditorScreen(EditorDocument document, Consumer<EditorDocument> saveHandler,
            CategoryActions categoryActions, SkillsEditorScreen existingCanvas, boolean fadeIn,
            BooleanSupplier confirmInstanceDeletion) {
        super("screens/skills_editor.html");
        this.document = document;
        this.saveHandler = saveHandler;
        this.categoryActions = categoryActions;
        this.confirmInstanceDeletion = confirmInstanceDeletion == null ? () -> false : confirmInstanceDeletion;
        // The embedded canvas is built with true as its fifth argument, whereas the fallback
        // screen in m_7856_ passes false.
        this.canvas = existingCanvas == null
                ? new SkillsEditorScreen(document, saveHandler, SkillsEditorNetwork::saveWithoutReload,
                        ForgeClientHooks::reloadResources, true, categoryActions, this.confirmInstanceDeletion)
                : existingCanvas;
        // A replacement screen created by a theme fade starts in phase 2, so its first frames are
        // fully black and then fade in.
        if (fadeIn) {
            this.themeTransitionPhase = 2;
            this.themeTransitionStartedAt = System.currentTimeMillis();
        }
    }

    /**
     * Resets capture, loads the theme from the client's f_91069_ path if needed, then either hands
     * off to a fallback screen or lays out, fills and binds the page.
     */
    @Override
    protected void m_7856_() {
        super.m_7856_();
        // A press captured before this point would have no matching release on the rebuilt page,
        // so capture is dropped.
        graphInputCaptured = false;
        Minecraft client = Minecraft.m_91087_();
        EditorTheme.loadIfNeeded(client.f_91069_.toPath());
        Document page = getLinkedDocument();
        // With no linked page, a plain SkillsEditorScreen on the same document is passed to
        // m_91152_ and the method stops, so nothing below runs on a null page.
        if (page == null) {
            canvas.prepareExternalScreen(client, f_96543_, f_96544_, this);
            Minecraft.m_91087_().m_91152_(new SkillsEditorScreen(
                    document,
                    saveHandler,
                    SkillsEditorNetwork::saveWithoutReload,
                    ForgeClientHooks::reloadResources,
                    false,
                    categoryActions,
                    confirmInstanceDeletion));
            return;
        }

        // The viewport is set up before populatePage, so the canvas is sized from the page layout
        // before rows and labels that read canvas state are filled.
        prepareCanvasViewport(page, client);
        populatePage(page);
        bindPageEvents(page);
    }

    /**
     * Repeats layout, population and binding for the new width and height; bindPageEvents returns
     * early when the page is the one already bound, so listeners are not doubled.
     */
    @Override
    public void m_6574_(Minecraft client, int width, int height) {
        super.m_6574_(client, width, height);
        Document page = getLinkedDocument();
        if (page == null) {
            canvas.prepareExternalScreen(client, width, height, this);
        } else {
            prepareCanvasViewport(page, client);
            populatePage(page);
            bindPageEvents(page);
        }
    }

    /**
     * Sizes the canvas in page units: f_96543_ and f_96544_ divided by the viewport scales,
     * widened to reach the editor-canvas element's right edge and 32 past its bottom. Width 854 at
     * scale 1.25 gives 683.2; a canvas right edge at 700 raises it to 700, and ceil keeps 700.
     */
    private void prepareCanvasViewport(Document page, Minecraft client) {
        page.setViewportZoom(EditorTheme.uiScale());
        // Clamping to 0.0001 keeps a zero scale from causing a division by zero here and in every
        // later mouse conversion.
        double scaleX = Math.max(0.0001, page.getViewportScaleX());
        double scaleY = Math.max(0.0001, page.getViewportScaleY());
        Element canvasElement = page.getElementById("editor-canvas");
        Element.DOMRect canvasBounds = canvasElement == null ? null : canvasElement.getBoundingClientRect();
        double logicalWidth = f_96543_ / scaleX;
        double logicalHeight = f_96544_ / scaleY;
        if (canvasBounds != null) {
            logicalWidth = Math.max(logicalWidth, canvasBounds.right);
            logicalHeight = Math.max(logicalHeight, canvasBounds.bottom + 32.0);
        }
        // Math.max(1, ...) keeps both sizes at least 1 even when the computed size rounds down to
        // 0.
        canvas.prepareExternalScreen(client, Math.max(1, (int) Math.ceil(logicalWidth)),
                Math.max(1, (int) Math.ceil(logicalHeight)), this);
        // The canvas viewport is only set when the editor-canvas element exists; otherwise no
        // viewport call is made.
        if (canvasBounds != null) {
            canvas.setExternalCanvasViewport(canvasBounds.left, canvasBounds.top,
                    canvasBounds.right, canvasBounds.bottom, scaleX, scaleY);
        }
    }

    /**
     * Skips super while EditorOverlayNavigation reports an overlay being opened from this screen,
     * so super's handling does not run during that hand-off.
     */
    @Override
    public void m_7861_() {
        if (EditorOverlayNavigation.isOpeningOverlayFrom(this)) {
            return;
        }
        super.m_7861_();
    }

    /**
     * Draw order per frame: opaque background, scaled canvas, overlay and label sync, document at
     * AUI_DOCUMENT_Z, canvas overlays, theme fade, then diagnostics, each later layer drawn over
     * the earlier ones.
     */
    @Override
    public void m_88315_(GuiGraphics context, int mouseX, int mouseY, float delta) {
        long frameStarted = EditorRenderDiagnostics.start("frame");
        // 0xFF202428 has alpha FF, so the fill fully replaces the previous frame's pixels under
        // the canvas.
        context.m_280509_(0, 0, f_96543_, f_96544_, 0xFF202428);
        context.m_280262_();
        Document page = getLinkedDocument();
        // Mouse coordinates are divided by the same scale the pose is multiplied by, so the canvas
        // works in page units: mouseX 500 at scale 1.25 becomes 400.
        double viewportScaleX = page == null ? 1.0 : Math.max(0.0001, page.getViewportScaleX());
        double viewportScaleY = page == null ? 1.0 : Math.max(0.0001, page.getViewportScaleY());
        PoseStack matrices = context.m_280168_();
        matrices.m_85836_();
        matrices.m_85841_((float) viewportScaleX, (float) viewportScaleY, 1.0f);
        try {
            canvas.renderCanvas(context, (int) Math.round(mouseX / viewportScaleX),
                    (int) Math.round(mouseY / viewportScaleY));
            canvas.flushRenderBuffers(context);
            canvas.renderExternalPaletteIcons(context, (int) Math.round(mouseX / viewportScaleX),
                    (int) Math.round(mouseY / viewportScaleY));
        } finally {
            // The m_85849_ in finally pairs with the m_85836_ above, so a throw while drawing the
            // canvas cannot leave the scale on the PoseStack.
            matrices.m_85849_();
        }

        // Overlay markup and labels are synced after the canvas pass, so the document drawn next
        // shows this frame's canvas state.
        if (page != null) {
            long syncStarted = EditorRenderDiagnostics.start("aui_sync");
            syncCanvasOverlays(page);
            refreshLabels(page);
            EditorRenderDiagnostics.record("aui_sync", syncStarted);
        }
        // AUI panels render through Minecraft's flat GUI layers; keep them above canvas text/gizmos.
        matrices.m_85836_();
        matrices.m_85837_(0.0, 0.0, AUI_DOCUMENT_Z);
        var documentStarted = EditorRenderDiagnostics.start("aui_document");
        try {
            super.m_88315_(context, mouseX, mouseY, delta);
            context.m_280262_();
        } finally {
            matrices.m_85849_();
            EditorRenderDiagnostics.record("aui_document", documentStarted);
        }
        // Canvas overlays are skipped while something is rendering behind another overlay or while
        // the category menu is open.
        if (!EditorOverlayNavigation.isRenderingBehind() && !categoryMenuOpen) {
            matrices.m_85836_();
            matrices.m_85841_((float) viewportScaleX, (float) viewportScaleY, 1.0f);
            try {
                canvas.renderExternalOverlays(context, (int) Math.round(mouseX / viewportScaleX),
                        (int) Math.round(mouseY / viewportScaleY));
            } finally {
                matrices.m_85849_();
            }
        }
        // The fade is drawn after everything else so it darkens the whole frame, including the
        // document and overlays.
        renderThemeTransition(context);
        EditorRenderDiagnostics.record("frame", frameStarted);
        if (!EditorOverlayNavigation.isRenderingBehind()) {
            EditorRenderDiagnostics.renderOverlay(context, f_96547_, 8, 40, f_96543_);
        }
    }

    /**
     * The order of checks sets priority: every branch that matches returns true, and only keys no
     * branch took reach super.
     */
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // F8 is checked first, so diagnostics can be toggled even while a context menu is
        // open.
        if (keyCode == GLFW.GLFW_KEY_F8) {
            EditorRenderDiagnostics.toggle();
            return true;
        }
        // An open context menu swallows every key. Only Escape dismisses it.
        if (canvas.isContextMenuOpen()) {
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                canvas.dismissContextMenu();
            }
            return true;
        }
        // Ctrl+C and Ctrl+V go straight to the canvas. The palette is rebuilt because
        // the definitions shown may have changed.
        if (EditorHistoryShortcuts.hasControlModifier(modifiers)
                && (keyCode == GLFW.GLFW_KEY_C || keyCode == GLFW.GLFW_KEY_V)) {
            canvas.m_7933_(keyCode, scanCode, modifiers);
            Document page = getLinkedDocument();
            if (page != null) {
                populateDefinitionRows(page);
                refreshLabels(page);
            }
            return true;
        }
        // Ctrl+S saves without reloading.
        if (EditorHistoryShortcuts.hasControlModifier(modifiers) && keyCode == GLFW.GLFW_KEY_S) {
            canvas.saveOnlyFromExternalUi();
            refreshLabels(getLinkedDocument());
            return true;
        }
        // Any key and modifier combination that EditorHistoryShortcuts maps to a command other
        // than NONE is applied here and consumed.
        EditorHistoryShortcuts.Command historyCommand =
                EditorHistoryShortcuts.commandFor(keyCode, modifiers);
        if (historyCommand != EditorHistoryShortcuts.Command.NONE) {
            applyHistoryCommand(historyCommand);
            return true;
        }
        // Escape goes through the unsaved-changes check instead of closing directly.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            requestBeforeLeaving(this::closeImmediately);
            return true;
        }
        // Delete and Backspace always reach the canvas and are always consumed.
        if (keyCode == GLFW.GLFW_KEY_DELETE || keyCode == GLFW.GLFW_KEY_BACKSPACE) {
            canvas.m_7933_(keyCode, scanCode, modifiers);
            return true;
        }
        // Arrow keys reach the canvas only with the category menu closed and no Ctrl held.
        // Labels refresh only if the canvas used the key.
        if (!categoryMenuOpen && !EditorHistoryShortcuts.hasControlModifier(modifiers)
                && (keyCode == GLFW.GLFW_KEY_LEFT || keyCode == GLFW.GLFW_KEY_RIGHT || keyCode == GLFW.GLFW_KEY_UP || keyCode == GLFW.GLFW_KEY_DOWN)
                && canvas.m_7933_(keyCode, scanCode, modifiers)) {
            refreshLabels(getLinkedDocument());
            return true;
        }
        // Keys that no branch above claimed fall through to super.
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    /**
     * These three accessors let history handling reach this screen's document, its canvas and the
     * screen itself.
     */
    @Override
    public EditorDocument historyDocument() {
        return document;
    }

    @Override
    public SkillsEditorScreen historyCanvas() {
        return canvas;
    }

    @Override
    public Screen historyRootScreen() {
        return this;
    }

    /**
     * Clearing lastCanvasOverlayHtml forces the overlay markup to be rewritten after the canvas
     * changed; the result is the canvas's own answer, whether or not a page is linked.
     */
    @Override
    public boolean applyHistoryCommand(EditorHistoryShortcuts.Command command) {
        boolean changed = canvas.applyHistoryCommand(command);
        Document page = getLinkedDocument();
        if (page != null) {
            lastCanvasOverlayHtml = null;
            populatePage(page);
        }
        return changed;
    }

    /**
     * Full refresh of title, palette rows, category menu, guide menu display and labels;
     * setGuideMenuOpen is called with the current flag only to reapply its display style to this
     * page.
     */
    private void populatePage(Document page) {
        Element title = page.getElementById("editor-title");
        if (title != null) {
            title.setTextContent(canvas.getEditorTitle());
        }
        populateDefinitionRows(page);
        populateCategoryMenu(page);
        setGuideMenuOpen(guideMenuOpen, page);
        refreshLabels(page);
    }

    /**
     * Clearing the caches makes the first refresh of a new page write every label.
     * lastConnectionActive is not cleared here, but applyTheme clears it whenever the page differs
     * from the last themed one.
     */
    private void bindPageEvents(Document page) {
        if (boundDocument == page) {
            return;
        }
        boundDocument = page;
        lastCanvasOverlayHtml = null;
        lastStatus = null;
        lastZoom = null;
        lastTitle = null;
        lastConnectionMode = null;
        lastPreview = null;
        lastGuideVerticalUi = null;
        lastGuideHorizontalUi = null;
        lastGuideSpacingUi = null;
        lastGuideToggleActive = null;
        page.addEventListener("mousedown", this::onMouseDown);
        page.addEventListener("mousemove", this::onMouseMove);
        page.addEventListener("mouseup", this::onMouseUp);
        page.addEventListener("wheel", this::onWheel);
        // Context menu events are suppressed on the page; right-clicks reach the canvas through
        // onMouseDown instead.
        page.addEventListener("contextmenu", Event::preventDefault);
    }

    /**
     * Runs the clicked element's data-action. The element comes from closestAttribute, so the
     * attribute is present. Unknown values do nothing, but labels are refreshed after every
     * action.
     */
    private void handleAction(Element actionElement) {
        String action = actionElement.getAttribute("data-action");
        switch (action) {
            case "create-skill" -> {
                canvas.createSkill();
                // populatePage rebuilds the palette and labels so they reflect the canvas after
                // the new skill is created.
                populatePage(getLinkedDocument());
            }
            case "category" -> canvas.openCategoryProperties();
            // Category switches, imports and closing go through requestBeforeLeaving, so unsaved
            // edits are prompted for first.
            case "new-category" -> requestBeforeLeaving(canvas::openCreateCategory);
            case "toggle-category-menu" -> toggleCategoryMenu(getLinkedDocument());
            case "select-category" -> {
                canvas.selectCategory(actionElement.getAttribute("data-category"));
                // Choosing a category also closes the menu, and populateCategoryMenu writes the
                // hidden display and the new check mark.
                categoryMenuOpen = false;
                populateCategoryMenu(getLinkedDocument());
            }
            case "import-category" -> requestBeforeLeaving(canvas::importSelectedCategory);
            case "toggle-guide-menu" -> setGuideMenuOpen(!guideMenuOpen, getLinkedDocument());
            case "toggle-guide-vertical" -> canvas.toggleGuideVertical();
            case "toggle-guide-horizontal" -> canvas.toggleGuideHorizontal();
            case "set-guide-spacing" -> applyGuideSpacing(actionElement.getAttribute("data-spacing"));
            case "adjust-guide-spacing" -> adjustGuideSpacing(actionElement.getAttribute("data-delta"));
            case "reset-guide-offset" -> canvas.resetGuideOffset();
            case "connections" -> canvas.toggleConnectionMode();
            case "exclusive" -> canvas.toggleExclusiveConnection();
            case "direction" -> canvas.toggleBidirectional();
            case "ui-zoom-in" -> adjustEditorUiScale(1);
            case "ui-zoom-out" -> adjustEditorUiScale(-1);
            case "preview" -> canvas.cyclePreviewState();
            // Only starts the fade; the theme itself changes when the fade-out finishes in
            // renderThemeTransition.
            case "theme-color" -> beginThemeRefresh(actionElement.getAttribute("data-theme"));
            case "save" -> canvas.saveOnlyFromExternalUi();
            case "save-reload" -> canvas.saveFromExternalUi();
            case "reload-resources" -> canvas.reloadResourcesFromExternalUi();
            case "help" -> canvas.openHelp();
            case "close" -> requestBeforeLeaving(this::closeImmediately);
            case "edit-definition" -> canvas.editDefinition(actionElement.getAttribute("data-definition"));
            default -> {
            }
        }
        refreshLabels(getLinkedDocument());
    }

    /**
     * EditorTheme.adjustUiScale takes the step direction and the client's f_91069_ path and
     * returns the new scale, which the page zoom and canvas viewport are updated to. Clearing
     * lastCanvasOverlayHtml forces the overlay markup, whose stroke widths depend on that scale,
     * to be rebuilt.
     */
    private void adjustEditorUiScale(int direction) {
        Minecraft client = Minecraft.m_91087_();
        double scale = EditorTheme.adjustUiScale(direction, client.f_91069_.toPath());
        Document page = getLinkedDocument();
        if (page != null) {
            page.setViewportZoom(scale);
            prepareCanvasViewport(page, client);
            lastCanvasOverlayHtml = null;
            refreshLabels(page);
        }
    }

    /**
     * Finishes any canvas gesture first so an unfinished drag is settled before hasUnsavedChanges
     * is asked. With no unsaved changes the action runs at once; otherwise an
     * AuiUnsavedChangesScreen is opened over this screen and receives the action to run later.
     */
    private void requestBeforeLeaving(Runnable continueAction) {
        canvas.finishActiveCanvasGesture();
        if (!canvas.hasUnsavedChanges()) {
            continueAction.run();
            return;
        }
        AuiUnsavedChangesScreen dialog = new AuiUnsavedChangesScreen(
                this, canvas, continueAction);
        EditorOverlayNavigation.open(Minecraft.m_91087_(), this, dialog);
    }

    /**
     * Package-private entry for deleting the current category behind the unsaved-changes prompt.
     */
    void deleteCurrentCategoryWithPrompt() {
        requestBeforeLeaving(canvas::deleteCurrentCategory);
    }

    /**
     * Routed through the same prompt as Escape and the close button.
     */
    @Override
    public void m_7379_() {
        requestBeforeLeaving(this::closeImmediately);
    }

    /**
     * Passes null to m_91152_ with no unsaved check of its own; the callers here reach it through
     * requestBeforeLeaving.
     */
    private void closeImmediately() {
        Minecraft.m_91087_().m_91152_(null);
    }

    /**
     * Ignored while a fade is running or when themeId names the current theme, compared ignoring
     * case, so clicking the active swatch causes no fade.
     */
    private void beginThemeRefresh(String themeId) {
        if (themeTransitionPhase != 0) {
            return;
        }
        if (EditorTheme.current().id().equalsIgnoreCase(themeId)) {
            return;
        }
        pendingThemeId = themeId;
        themeTransitionPhase = 1;
        themeTransitionStartedAt = System.currentTimeMillis();
    }

    /**
     * Progress runs from 0 to 1 over THEME_FADE_DURATION_MS and is eased by the smoothstep
     * p*p*(3-2p). Phase 1 raises alpha toward 255, phase 2 lowers it toward 0. The colour alpha <<
     * 24 has zero RGB, so the rectangle is black at that alpha.
     */
    private void renderThemeTransition(GuiGraphics context) {
        if (themeTransitionPhase == 0) {
            return;
        }
        long now = System.currentTimeMillis();
        double progress = Math.min(1.0,
                (now - themeTransitionStartedAt) / (double) THEME_FADE_DURATION_MS);
        // At progress 0.25, eased is 0.0625 * 2.5 = 0.15625, giving alpha 40 in phase 1 and 215 in
        // phase 2.
        double eased = progress * progress * (3.0 - 2.0 * progress);
        int alpha = (int) Math.round(255.0 * (themeTransitionPhase == 1 ? eased : 1.0 - eased));
        PoseStack matrices = context.m_280168_();
        matrices.m_85836_();
        matrices.m_85837_(0.0, 0.0, THEME_FADE_Z);
        context.m_280509_(0, 0, f_96543_, f_96544_, alpha << 24);
        context.m_280262_();
        matrices.m_85849_();
        // Until progress reaches 1 the method returns here; only a finished fade switches the
        // theme or ends phase 2.
        if (progress < 1.0) {
            return;
        }
        // At full black the canvas takes the pending theme, and a new screen sharing this canvas
        // replaces this one, starting in phase 2 through its fadeIn argument.
        if (themeTransitionPhase == 1) {
            canvas.selectTheme(pendingThemeId);
            Minecraft.m_91087_().m_91152_(new AuiSkillsEditorScreen(
                    document,
                    saveHandler,
                    categoryActions,
                    canvas,
                    true,
                    confirmInstanceDeletion));
        } else {
            // The end of phase 2 returns the screen to idle, so input handlers accept events
            // again.
            themeTransitionPhase = 0;
            pendingThemeId = null;
        }
    }

    /**
     * Priority: open menus close on outside clicks, an open context menu takes every press,
     * right-clicks in the editor go to the canvas uncaptured, then footer hit zones, action
     * elements, clicks on open menus, and finally canvas presses that may start a capture.
     */
    private void onMouseDown(Event event) {
        if (!(event instanceof MouseEvent mouse)) {
            return;
        }
        // During either fade phase every press is swallowed.
        if (themeTransitionPhase != 0) {
            event.preventDefault();
            return;
        }
        double x = mouse.clientX;
        double y = mouse.clientY;
        Element actionElement = closestAttribute(event.target, "data-action");
        String action = actionElement == null ? "" : actionElement.getAttribute("data-action");
        boolean overCategoryMenu = insideCategoryMenu(x, y);
        boolean overGuideMenu = insideGuideMenu(x, y);
        // A click on a menu's own toggle leaves it open here so the toggle action that follows
        // closes it once; closing here and then toggling would reopen it.
        if (categoryMenuOpen && !overCategoryMenu && !"toggle-category-menu".equals(action)) {
            setCategoryMenuOpen(false, getLinkedDocument());
        }
        if (guideMenuOpen && !overGuideMenu && !"toggle-guide-menu".equals(action)) {
            setGuideMenuOpen(false, getLinkedDocument());
        }
        // While the canvas shows a context menu, any button goes to it, capture is dropped, and
        // palette and labels are refreshed to reflect whatever the choice did.
        if (canvas.isContextMenuOpen()) {
            event.preventDefault();
            canvas.m_6375_(x, y, mouse.button);
            graphInputCaptured = false;
            Document page = getLinkedDocument();
            if (page != null) {
                populateDefinitionRows(page);
                refreshLabels(page);
            }
            return;
        }
        // The right button inside the editor area goes straight to the canvas without capture, so
        // no drag follows it.
        if (mouse.button == 1 && !overCategoryMenu && insideEditorInput(x, y)) {
            event.preventDefault();
            canvas.m_6375_(x, y, mouse.button);
            graphInputCaptured = false;
            return;
        }
        // Footer hit zones are checked before action elements; a true result means the footer
        // toggle already ran.
        if (mouse.button == 0 && dispatchFooterActionAt(x, y, action)) {
            event.preventDefault();
            return;
        }
        // Action elements consume the press; only the left button runs the action, and other
        // buttons do nothing.
        if (actionElement != null) {
            if (mouse.button == 0) {
                event.preventDefault();
                handleAction(actionElement);
            }
            return;
        }
        // Clicks inside the open guide menu are left to the page without preventDefault, while
        // clicks inside the category menu are prevented.
        if (overGuideMenu) {
            return;
        }
        if (overCategoryMenu) {
            event.preventDefault();
            return;
        }
        if (!insideEditorInput(x, y)) {
            return;
        }
        // The canvas's return value decides whether later moves and the release are forwarded to
        // it.
        graphInputCaptured = canvas.m_6375_(x, y, mouse.button);
    }

    /**
     * Moves reach the canvas only during a capture, and the third argument is always 0 whatever
     * button is held.
     */
    private void onMouseMove(Event event) {
        if (themeTransitionPhase != 0) {
            return;
        }
        if (event instanceof MouseEvent mouse && graphInputCaptured) {
            canvas.m_7979_(mouse.clientX, mouse.clientY, 0, mouse.movementX, mouse.movementY);
        }
    }

    /**
     * Ends the capture and repopulates the page so rows and labels match the canvas after the
     * gesture.
     */
    private void onMouseUp(Event event) {
        if (themeTransitionPhase != 0) {
            return;
        }
        if (event instanceof MouseEvent mouse && graphInputCaptured) {
            canvas.m_6348_(mouse.clientX, mouse.clientY, mouse.button);
            graphInputCaptured = false;
            populatePage(getLinkedDocument());
        }
    }

    /**
     * Wheel input over either open menu or outside the editor area is ignored. The canvas receives
     * the negated sign of deltaY, so 120 arrives as -1.0 and -3 as 1.0, whatever the magnitude.
     */
    private void onWheel(Event event) {
        if (themeTransitionPhase != 0) {
            return;
        }
        if (event instanceof MouseEvent mouse) {
            if (insideCategoryMenu(mouse.clientX, mouse.clientY)) {
                return;
            }
            if (insideGuideMenu(mouse.clientX, mouse.clientY)) {
                return;
            }
            if (!insideEditorInput(mouse.clientX, mouse.clientY)) {
                return;
            }
            canvas.m_6050_(mouse.clientX, mouse.clientY, -Math.signum(mouse.deltaY));
            refreshLabels(getLinkedDocument());
            populateDefinitionRows(getLinkedDocument());
        }
    }

    /**
     * Rebuilds the palette markup from canvas.getVisibleDefinitionIds. Each row and its edit
     * button carry data-definition, and the button's edit-definition action makes handleAction
     * pass that id to canvas.editDefinition. Ids and titles go through escapeHtml because they sit
     * inside attributes and text.
     */
    private void populateDefinitionRows(Document page) {
        if (page == null) {
            return;
        }
        Element rows = page.getElementById("definition-list");
        if (rows == null) {
            return;
        }
        StringBuilder html = new StringBuilder();
        List<String> ids = canvas.getVisibleDefinitionIds();
        for (String definitionId : ids) {
            String selected = canvas.isPaletteDefinitionSelected(definitionId) ? " selected" : "";
            // Row layout: an icon spacer, title and id labels, the use count, and the edit button.
            html.append("<div class=\"palette-row").append(selected)
                    .append("\" data-definition=\"").append(escapeHtml(definitionId)).append("\">")
                    .append("<div class=\"palette-icon-space\"></div>")
                    .append("<div class=\"palette-labels\"><div class=\"palette-title\">")
                    .append(escapeHtml(document.getSkillTitle(definitionId)))
                    .append("</div><div class=\"palette-id\">").append(escapeHtml(definitionId)).append("</div></div>")
                    .append("<span class=\"palette-uses\">").append(document.getDefinitionUseCount(definitionId))
                    .append("</span>")
                    .append("<button class=\"palette-edit\" type=\"button\" data-action=\"edit-definition\" data-definition=\"")
                    .append(escapeHtml(definitionId)).append("\">…</button>")
                    .append("</div>");
        }
        rows.setInnerHTML(html.toString());
        // The empty placeholder shows only when no ids are visible.
        Element empty = page.getElementById("library-empty");
        if (empty != null) {
            empty.setInlineStyleProperty("display", ids.isEmpty() ? "block" : "none");
        }
        Element count = page.getElementById("library-count");
        if (count != null) {
            // The count uses document.getDefinitionIds, not the visible list, so with 10
            // definitions and 3 visible it shows 10 while three rows are drawn.
            count.setTextContent(Integer.toString(document.getDefinitionIds().size()));
        }
    }

    /**
     * Stores the categories on the canvas and, when a page is linked, rebuilds the category menu
     * and labels.
     */
    public void setAvailableCategories(List<String> categories) {
        canvas.setAvailableCategories(categories);
        Document page = getLinkedDocument();
        if (page != null) {
            populateCategoryMenu(page);
            refreshLabels(page);
        }
    }

    /**
     * The toggle shows the selected category followed by a down arrow, or a translated prompt when
     * none is selected. Each option carries data-category for select-category, and the selected
     * one is prefixed with a check mark and two spaces.
     */
    private void populateCategoryMenu(Document page) {
        if (page == null) {
            return;
        }
        Element toggle = page.getElementById("category-picker-toggle");
        if (toggle != null) {
            String selected = canvas.getSelectedCategory();
            toggle.setTextContent(selected == null ? EditorLanguage.translate("选择分类 ▾") : selected + " ▾");
        }
        Element menu = page.getElementById("category-menu");
        if (menu == null) {
            return;
        }
        StringBuilder html = new StringBuilder();
        for (String category : canvas.getAvailableCategories()) {
            html.append("<button type=\"button\" class=\"category-option\" data-action=\"select-category\" data-category=\"")
                    .append(escapeHtml(category)).append("\">")
                    .append(escapeHtml(
                            category.equals(canvas.getSelectedCategory()) ? "✓  " + category : category))
                    .append("</button>");
        }
        // With no categories, a single non-button row holds a translated notice, so the menu is
        // never blank.
        if (html.isEmpty()) {
            html.append("<div class=\"category-option\">").append(escapeHtml(EditorLanguage.translate("尚未找到可用分类"))).append("</div>");
        }
        menu.setInnerHTML(html.toString());
        // Display follows categoryMenuOpen, so rebuilding the menu does not change whether it is
        // shown.
        menu.setInlineStyleProperty("display", categoryMenuOpen ? "block" : "none");
    }

    /**
     * Does nothing without a page, leaving the flag untouched.
     */
    private void toggleCategoryMenu(Document page) {
        if (page == null) {
            return;
        }
        setCategoryMenuOpen(!categoryMenuOpen, page);
    }

    /**
     * Sets the flag even when page is null, so the hit tests see the new state.
     */
    private void setCategoryMenuOpen(boolean open, Document page) {
        categoryMenuOpen = open;
        if (page == null) {
            return;
        }
        Element menu = page.getElementById("category-menu");
        if (menu != null) {
            menu.setInlineStyleProperty("display", open ? "block" : "none");
        }
    }

    /**
     * Parses data-spacing after trimming: "16" sets 16. A null or non-numeric value throws
     * NumberFormatException, which is ignored so the spacing stays unchanged.
     */
    private void applyGuideSpacing(String rawSpacing) {
        try {
            canvas.setGuideSpacing(Integer.parseInt(rawSpacing == null ? "" : rawSpacing.trim()));
        } catch (NumberFormatException ignored) {
        }
    }

    /**
     * Adds data-delta to the current spacing, so spacing 16 with " -4" becomes 12; any range limit
     * is left to setGuideSpacing.
     */
    private void adjustGuideSpacing(String rawDelta) {
        try {
            canvas.setGuideSpacing(canvas.getGuideSpacing()
                    + Integer.parseInt(rawDelta == null ? "" : rawDelta.trim()));
        } catch (NumberFormatException ignored) {
        }
    }

    private void setGuideMenuOpen(boolean open, Document page) {
        guideMenuOpen = open;
        if (page == null) {
            return;
        }
        Element menu = page.getElementById("guide-menu");
        if (menu != null) {
            menu.setInlineStyleProperty("display", open ? "block" : "none");
        }
    }

    /**
     * Hit test against the menu's bounding rectangle, left and top inclusive, right and bottom
     * exclusive; false unless the flag is set, the element exists and isVisible is true.
     */
    private boolean insideGuideMenu(double x, double y) {
        if (!guideMenuOpen) {
            return false;
        }
        Document page = getLinkedDocument();
        Element menu = page == null ? null : page.getElementById("guide-menu");
        if (menu == null || !menu.isVisible) {
            return false;
        }
        Element.DOMRect bounds = menu.getBoundingClientRect();
        return x >= bounds.left && x < bounds.right
                && y >= bounds.top && y < bounds.bottom;
    }

    /**
     * Static texts are written only when their translation differs. Each dynamic part compares
     * against its last* cache, which starts null, so the first pass writes all of them. Spacing 24
     * writes "24 px" and marks only presets whose data-spacing is exactly "24".
     */
    private void refreshGuideMenu(Document page) {
        if (page == null) {
            return;
        }
        setStaticText(page, "guide-picker-toggle", "参考线 ▾");
        setStaticText(page, "guide-section", "间距（像素）");
        setStaticText(page, "guide-hint", "按住 Alt 拖动画布可移动参考线");
        setStaticText(page, "guide-reset-offset", "复位参考线位置");
        boolean vertical = canvas.isGuideVerticalVisible();
        if (!Boolean.valueOf(vertical).equals(lastGuideVerticalUi)) {
            setGuideOption(page, "guide-toggle-vertical", vertical, "竖向参考线");
            lastGuideVerticalUi = vertical;
        }
        boolean horizontal = canvas.isGuideHorizontalVisible();
        if (!Boolean.valueOf(horizontal).equals(lastGuideHorizontalUi)) {
            setGuideOption(page, "guide-toggle-horizontal", horizontal, "横向参考线");
            lastGuideHorizontalUi = horizontal;
        }
        int spacing = canvas.getGuideSpacing();
        if (!Integer.valueOf(spacing).equals(lastGuideSpacingUi)) {
            setText(page, "guide-spacing-value", spacing + " px");
            for (Element preset : page.querySelectorAll(".guide-preset")) {
                boolean selected = Integer.toString(spacing).equals(preset.getAttribute("data-spacing"));
                // The class attribute is replaced entirely, so a preset carries guide-preset plus
                // active only when it matches.
                preset.setAttribute("class", selected ? "guide-preset active" : "guide-preset");
            }
            lastGuideSpacingUi = spacing;
        }
        boolean active = canvas.isGuideVisible();
        if (!Boolean.valueOf(active).equals(lastGuideToggleActive)) {
            // The toggle's class shows whether any guide is visible, and its title and aria-label
            // are rewritten together with it.
            Element toggle = page.getElementById("guide-picker-toggle");
            if (toggle != null) {
                toggle.setAttribute("class", active ? "toolbar-button active" : "toolbar-button");
                toggle.setAttribute("title", EditorLanguage.translate("参考线设置"));
                toggle.setAttribute("aria-label", EditorLanguage.translate("参考线设置"));
            }
            lastGuideToggleActive = active;
        }
    }

    /**
     * Class and translated label follow the on state; the check mark prefix is part of the source
     * text handed to translate.
     */
    private void setGuideOption(Document page, String id, boolean on, String label) {
        Element element = page.getElementById(id);
        if (element == null) {
            return;
        }
        element.setAttribute("class", on ? "guide-option on" : "guide-option");
        String text = EditorLanguage.translate(on ? "✓ " + label : label);
        if (!text.equals(element.getTextContent())) {
            element.setTextContent(text);
        }
    }

    private boolean insideCategoryMenu(double x, double y) {
        if (!categoryMenuOpen) {
            return false;
        }
        Document page = getLinkedDocument();
        Element menu = page == null ? null : page.getElementById("category-menu");
        if (menu == null || !menu.isVisible) {
            return false;
        }
        Element.DOMRect bounds = menu.getBoundingClientRect();
        return x >= bounds.left && x < bounds.right
                && y >= bounds.top && y < bounds.bottom;
    }

    /**
     * Called after most inputs and on every frame from m_88315_. Theme and swatches are cached by
     * identity, static labels write only on translated change, title, status, zoom, mode and
     * preview compare raw text with their last* fields, and the other texts are compared with the
     * element's current content.
     */
    private void refreshLabels(Document page) {
        if (page == null) {
            return;
        }
        applyTheme(page);
        refreshThemeButtons(page);
        setStaticText(page, "add-skill", "新增技能");
        setStaticText(page, "category-settings", "分类设置");
        setStaticText(page, "create-category", "新建分类");
        setStaticText(page, "import-category", "导入分类");
        setStaticText(page, "save-editor", "保存");
        setStaticText(page, "save-reload-editor", "保存并重载");
        setStaticText(page, "reload-resources-editor", "资源包重载");
        setStaticText(page, "help-editor", "*");
        Element helpButton = page.getElementById("help-editor");
        if (helpButton != null) {
            helpButton.setAttribute("title", EditorLanguage.translate("编辑器操作说明"));
        }
        refreshUiZoomButtonLabels(page);
        refreshGuideMenu(page);
        setStaticText(page, "close-editor", "关闭");
        setStaticText(page, "library-title", "技能库");
        setStaticText(page, "library-help", "拖入画布放置 · …编辑");
        setStaticText(page, "library-empty", "创建技能后会显示在这里");
        setStaticText(page, "connection-mode", "连线模式");
        // Each last* field is updated after its comparison, so the next call writes only if the
        // canvas value changed.
        setTextWhenChanged(page, "editor-title", canvas.getEditorTitle(), lastTitle);
        lastTitle = canvas.getEditorTitle();
        setTextWhenChanged(page, "status", canvas.getStatus(), lastStatus);
        lastStatus = canvas.getStatus();
        setTextWhenChanged(page, "zoom-label", canvas.getZoomLabel(), lastZoom);
        lastZoom = canvas.getZoomLabel();
        setText(page, "cursor-position", canvas.getCursorPositionLabel());
        setTextWhenChanged(page, "connection-mode", canvas.getConnectionModeLabel(), lastConnectionMode);
        lastConnectionMode = canvas.getConnectionModeLabel();
        Element connectionModeButton = page.getElementById("connection-mode");
        boolean connectionActive = canvas.isConnectionModeActive();
        // Colours point at theme variables when active and are cleared to empty strings otherwise;
        // the write is skipped while the state matches lastConnectionActive.
        if (connectionModeButton != null
                && !Boolean.valueOf(connectionActive).equals(lastConnectionActive)) {
            connectionModeButton.setInlineStyleProperty("background", connectionActive ? "var(--bedrock-green)" : "");
            connectionModeButton.setInlineStyleProperty("border-color",
                    connectionActive ? "var(--bedrock-green-bright)" : "");
            lastConnectionActive = connectionActive;
        }
        setText(page, "connection-type", canvas.getConnectionTypeLabel());
        setText(page, "connection-direction", canvas.getConnectionDirectionLabel());
        // The translated prefix is part of the cached string, so a change of prefix translation
        // also triggers a write.
        String preview = EditorLanguage.translate("预览: ") + canvas.getPreviewLabel();
        setTextWhenChanged(page, "preview-state", preview, lastPreview);
        lastPreview = preview;
    }

    /**
     * Builds HTML for the selection box and one div per node outline, then replaces the container
     * content only when the markup differs from the last string, so an unchanged canvas costs no
     * DOM rebuild.
     */
    private void syncCanvasOverlays(Document page) {
        Element container = page.getElementById("canvas-overlays");
        if (container == null) {
            return;
        }
        StringBuilder html = new StringBuilder();
        if (canvas.isSelectionBoxVisible()) {
            double[] bounds = canvas.getSelectionBoxBounds();
            // Canvas coordinates are shifted by 164 and 34, the same left and top edges
            // insideEditorInput uses for the canvas. Bounds [200,100,300,160] give left 86, top
            // 96, width 100 and height 60.
            double centerX = (bounds[0] + bounds[2]) / 2.0 - 164.0;
            double centerY = (bounds[1] + bounds[3]) / 2.0 - 34.0;
            // A zero-size box is kept at least 1 wide and high.
            double width = Math.max(1.0, bounds[2] - bounds[0]);
            double height = Math.max(1.0, bounds[3] - bounds[1]);
            EditorTheme.ColorTheme theme = EditorTheme.current();
            // Border width is divided by the viewport scale, so it is one unit after scaling: at
            // scale 2 the markup says 0.5px.
            double strokeWidth = 1.0 / Math.max(0.0001, page.getViewportScaleX());
            html.append("<div class=\"canvas-selection-box\" style=\"border-width:")
                    .append(strokeWidth).append("px;border-color:").append(theme.brightCss())
                    .append(";background-color:").append(theme.selectionOverlayCss())
                    .append(";left:").append(centerX).append("px;top:").append(centerY)
                    .append("px;width:").append(width).append("px;height:").append(height)
                    .append("px;\"></div>");
        }
        for (SkillsEditorScreen.CanvasNodeOutline outline : canvas.getCanvasNodeOutlines()) {
            EditorTheme.ColorTheme theme = EditorTheme.current();
            boolean highlighted = outline.highlighted();
            // Highlighted and not hovered uses the theme's light colour; hovered but neither
            // selected nor connecting uses #eef3f4; every other case uses the bright colour.
            String outlineColor = highlighted && !outline.hovered()
                    ? theme.lightCss()
                    : outline.hovered() && !outline.selected() && !outline.connecting()
                            ? "#eef3f4"
                            : theme.brightCss();
            double baseStrokeWidth = 2.0;
            double strokeWidth = baseStrokeWidth / Math.max(0.0001, page.getViewportScaleX());
            // Selected or connecting outlines get the node selection fill, and the others stay
            // transparent.
            boolean active = outline.selected() || outline.connecting();
            html.append("<div class=\"canvas-node-outline");
            if (outline.selected()) {
                html.append(" selected");
            }
            if (outline.highlighted()) {
                html.append(" highlighted");
            }
            if (outline.hovered()) {
                html.append(" hovered");
            }
            if (outline.connecting()) {
                html.append(" connecting");
            }
            // The glow radius of 4 is also divided by the viewport scale, and only highlighted
            // outlines get a shadow.
            html.append("\" style=\"border-width:").append(strokeWidth).append("px;border-color:")
                    .append(outlineColor)
                    .append(";background-color:")
                    .append(active ? theme.nodeSelectionOverlayCss() : "transparent")
                    .append(";box-shadow:").append(highlighted
                            ? "0 0 " + (4.0 / Math.max(0.0001, page.getViewportScaleX())) + "px var(--bedrock-accent-light)"
                            : "none")
                    .append(";left:").append(outline.centerX() - 164).append("px;top:")
                    .append(outline.centerY() - 34).append("px;width:").append(outline.size())
                    .append("px;height:").append(outline.size()).append("px;\"></div>");
        }
        String markup = html.toString();
        if (!markup.equals(lastCanvasOverlayHtml)) {
            container.setInnerHTML(markup);
            lastCanvasOverlayHtml = markup;
            // The new outlines carry no opacity yet, so it is applied again below.
            lastHighlightOpacity = null;
        }
        // Opacity is applied as an inline style in a separate pass, so a changing highlight alpha
        // restyles the highlighted outlines without rebuilding the markup.
        String highlightOpacity = Float.toString(canvas.getDefinitionHighlightAlpha());
        if (!highlightOpacity.equals(lastHighlightOpacity)) {
            for (Element outline : page.querySelectorAll(".canvas-node-outline.highlighted")) {
                outline.setInlineStyleProperty("opacity", highlightOpacity);
            }
            lastHighlightOpacity = highlightOpacity;
        }
    }

    /**
     * Writes theme CSS variables onto the four root sections and onto each element matching the
     * selectors, then sets a few direct colours. Skipped when both the page and the theme are the
     * same objects as last time.
     */
    private void applyTheme(Document page) {
        EditorTheme.ColorTheme theme = EditorTheme.current();
        if (page == lastThemedDocument && theme == lastAppliedTheme) {
            return;
        }
        for (String id : new String[] {
                "toolbar", "library", "editor-canvas", "footer"
        }) {
            Element root = page.getElementById(id);
            if (root != null) {
                applyThemeVariables(root, theme);
            }
        }
        for (String selector : new String[] {
                ".toolbar-button", ".palette-edit", ".palette-row", ".category-option",
                ".theme-swatch", ".canvas-node-outline", ".canvas-selection-box", "#library-title", "#library-count",
                "#save-editor", "#save-reload-editor", "#reload-resources-editor",
                "#canvas-overlays"
        }) {
            for (Element element : page.querySelectorAll(selector)) {
                applyThemeVariables(element, theme);
            }
        }
        Element toolbar = page.getElementById("toolbar");
        if (toolbar != null) {
            toolbar.setInlineStyleProperty("border-bottom-color", theme.primaryCss());
        }
        Element libraryTitle = page.getElementById("library-title");
        if (libraryTitle != null) {
            libraryTitle.setInlineStyleProperty("border-left-color", theme.brightCss());
        }
        Element libraryCount = page.getElementById("library-count");
        if (libraryCount != null) {
            libraryCount.setInlineStyleProperty("border-color", theme.brightCss());
            libraryCount.setInlineStyleProperty("background-color", theme.selectedCss());
            libraryCount.setInlineStyleProperty("color", theme.lightCss());
        }
        for (String buttonId : new String[] {
                "save-editor", "reload-resources-editor"
        }) {
            Element button = page.getElementById(buttonId);
            if (button != null) {
                button.setInlineStyleProperty("border-color", theme.brightCss());
                button.setInlineStyleProperty("background-color", theme.primaryCss());
            }
        }
        for (Element row : page.querySelectorAll(".palette-row.selected")) {
            row.setInlineStyleProperty("border-color", theme.brightCss());
        }
        for (Element swatch : page.querySelectorAll(".theme-swatch.selected")) {
            swatch.setInlineStyleProperty("outline-color", theme.brightCss());
        }
        // Clearing lastConnectionActive makes refreshLabels reapply the connection button colours
        // after a theme or page change.
        lastConnectionActive = null;
        lastThemedDocument = page;
        lastAppliedTheme = theme;
    }

    /**
     * Sets each theme colour as an inline custom property so var() references in the page's styles
     * resolve to it.
     */
    private void applyThemeVariables(Element element, EditorTheme.ColorTheme theme) {
        element.setInlineStyleProperty("--bedrock-green", theme.primaryCss());
        element.setInlineStyleProperty("--bedrock-green-bright", theme.brightCss());
        element.setInlineStyleProperty("--bedrock-green-hover", theme.hoverCss());
        element.setInlineStyleProperty("--bedrock-selected-bg", theme.selectedCss());
        element.setInlineStyleProperty("--bedrock-accent-light", theme.lightCss());
        element.setInlineStyleProperty("--bedrock-accent-text", theme.accentTextCss());
        element.setInlineStyleProperty("--bedrock-selection-overlay", theme.selectionOverlayCss());
        element.setInlineStyleProperty(
                "--bedrock-node-selection-overlay",
                theme.nodeSelectionOverlayCss());
    }

    /**
     * Marks the swatch whose theme matches EditorTheme.current as selected and sets aria-pressed;
     * button ids are "theme-" plus each theme's id. Cached on page and selection identity like
     * applyTheme.
     */
    private void refreshThemeButtons(Document page) {
        EditorTheme.ColorTheme selected = EditorTheme.current();
        if (page == lastThemeButtonDocument && selected == lastThemeButtonSelection) {
            return;
        }
        for (EditorTheme.ColorTheme theme : EditorTheme.ColorTheme.values()) {
            Element button = page.getElementById("theme-" + theme.id());
            if (button != null) {
                boolean active = theme == selected;
                button.setAttribute("class", active ? "theme-swatch selected" : "theme-swatch");
                button.setAttribute("aria-pressed", Boolean.toString(active));
                String label = EditorLanguage.translate("主题颜色：" + theme.label());
                button.setAttribute("title", label);
                button.setAttribute("aria-label", label);
            }
        }
        Element container = page.getElementById("theme-colors");
        if (container != null) {
            container.setAttribute("aria-label", EditorLanguage.translate("主题颜色"));
        }
        lastThemeButtonDocument = page;
        lastThemeButtonSelection = selected;
    }

    /**
     * Compares the untranslated text with the untranslated previous value; callers store the new
     * value afterwards.
     */
    private void setTextWhenChanged(Document page, String id, String text, String previous) {
        if (!text.equals(previous)) {
            setText(page, id, text);
        }
    }

    /**
     * Translates first and writes only when the element's text differs, so repeating the same text
     * makes no DOM change.
     */
    private void setText(Document page, String id, String text) {
        Element element = page.getElementById(id);
        String localized = EditorLanguage.translate(text);
        if (element != null && !localized.equals(element.getTextContent())) {
            element.setTextContent(localized);
        }
    }

    /**
     * A scale of 1.25 gives "125%", appended to both zoom button titles.
     */
    private void refreshUiZoomButtonLabels(Document page) {
        String percent = Math.round(EditorTheme.uiScale() * 100.0) + "%";
        setElementTitle(page, "ui-zoom-in", "放大编辑器界面", percent);
        setElementTitle(page, "ui-zoom-out", "缩小编辑器界面", percent);
    }

    /**
     * Title and aria-label are checked separately, so each is written only when it differs.
     */
    private void setElementTitle(Document page, String id, String label, String percent) {
        Element element = page.getElementById(id);
        if (element == null) {
            return;
        }
        String localized = EditorLanguage.translate(label) + " (" + percent + ")";
        if (!localized.equals(element.getAttribute("title"))) {
            element.setAttribute("title", localized);
        }
        if (!localized.equals(element.getAttribute("aria-label"))) {
            element.setAttribute("aria-label", localized);
        }
    }

    private void setStaticText(Document page, String id, String sourceText) {
        Element element = page.getElementById(id);
        String localized = EditorLanguage.translate(sourceText);
        if (element != null && !localized.equals(element.getTextContent())) {
            element.setTextContent(localized);
        }
    }

    /**
     * Two rectangles count as editor input: the canvas, from x 164 and y 34 rightward, and the
     * library column, x 4 to 160 from y 58. Both stop 32 above the viewport bottom, so with height
     * 480 y must be below 448. Without a page, f_96544_ is used as the height.
     */
    private boolean insideEditorInput(double x, double y) {
        Document page = getLinkedDocument();
        double viewportHeight = page == null ? f_96544_ : page.getViewportSize().height();
        return (x >= 164.0 && y >= 34.0 && y < viewportHeight - 32.0)
                || (x >= 4.0 && x < 160.0 && y >= 58.0 && y < viewportHeight - 32.0);
    }

    /**
     * The footer band runs from height-25 up to height-5, split into four x ranges for
     * connections, exclusive, direction and preview. When the clicked element already carries that
     * same action this returns false, so handleAction runs it once. With height 480 the band is y
     * 455 to 474, and x 130 toggles bidirectional unless the target's action is direction.
     */
    private boolean dispatchFooterActionAt(double x, double y, String actualAction) {
        Document page = getLinkedDocument();
        if (page == null) {
            return false;
        }
        Size viewport = page.getViewportSize();
        // Zoom buttons always return false here, so handleAction runs them even if they lie inside
        // the footer band.
        if ("ui-zoom-in".equals(actualAction) || "ui-zoom-out".equals(actualAction)) {
            return false;
        }
        if (y < viewport.height() - 25 || y >= viewport.height() - 5) {
            return false;
        }
        if (x >= 8 && x < 66 && !"connections".equals(actualAction)) {
            canvas.toggleConnectionMode();
        } else if (x >= 70 && x < 116 && !"exclusive".equals(actualAction)) {
            canvas.toggleExclusiveConnection();
        } else if (x >= 120 && x < 166 && !"direction".equals(actualAction)) {
            canvas.toggleBidirectional();
        } else if (x >= 170 && x < 270 && !"preview".equals(actualAction)) {
            canvas.cyclePreviewState();
        } else {
            return false;
        }
        refreshLabels(page);
        return true;
    }

    /**
     * Walks from the event target up through parentElement and returns the first element that has
     * the attribute, so a click on a child of an action element still finds its data-action;
     * non-element targets give null.
     */
    private Element closestAttribute(Object target, String attribute) {
        if (!(target instanceof Element element)) {
            return null;
        }
        for (Element current = element; current != null; current = current.parentElement) {
            if (current.hasAttribute(attribute)) {
                return current;
            }
        }
        return null;
    }

    private String escapeHtml(String value) {
        // & is replaced first. Otherwise the & in each entity added later would be escaped again.
        // Example: "a<b" becomes "a&lt;b".
        return value
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }
}
