/*
 * Provides the shared base for editor form screens that fill the "screens/editor_form.html"
 * template with a title, primary, secondary and back buttons, a sized panel and per-form content.
 * Each time the screen is set up or resized, populatePage fills the fixed elements, applies the
 * colour theme, calls the subclass's buildForm, and attaches mouse and input listeners once per
 * document. Left clicks travel up from the clicked element to the nearest one with a data-action
 * attribute, and that action reaches handleAction inside an undoable-edit bracket of the history
 * context. A chain of overlayParent links joins nested forms: documentZ and historyContext walk
 * that chain to place each overlay in depth and to find the editor that owns undo history.
 * Subclasses build their content from the escaped HTML helpers field, textArea and button.
 */
package net.midalix.skillsenhanced.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.sighs.apricityui.event.Event;
import com.sighs.apricityui.event.MouseEvent;
import com.sighs.apricityui.init.Document;
import com.sighs.apricityui.init.Element;
import com.sighs.apricityui.layout.Size;
import com.sighs.apricityui.screen.ApricityScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import org.lwjgl.glfw.GLFW;

abstract class AuiEditorFormScreen extends ApricityScreen {
    /**
     * Base depth for a form with no form parent; each form parent in the chain adds
     * FORM_DOCUMENT_Z_STEP.
     */
    private static final float FORM_DOCUMENT_Z = 650.0f;
    private static final float FORM_DOCUMENT_Z_STEP = 180.0f;

    /**
     * The document that already has this screen's listeners, so repeated populatePage calls don't
     * register them twice.
     */
    private Document boundDocument;
    private Screen overlayParent;
    /**
     * Cache key for applyTheme: the theme is written again only when the document or the theme
     * object changes.
     */
    private Document lastThemedDocument;
    private EditorTheme.ColorTheme lastAppliedTheme;

    protected AuiEditorFormScreen() {
        super("screens/editor_form.html");
    }

    @Override
    protected void m_7856_() {
        // The theme is loaded from the game directory before populatePage reads it for scale and
        // colours.
        super.m_7856_();
        EditorTheme.loadIfNeeded(Minecraft.m_91087_().f_91069_.toPath());
        Document document = getLinkedDocument();
        applyEditorViewport(document);
        populatePage(document);
    }

    @Override
    public void m_6574_(Minecraft minecraft, int width, int height) {
        // Runs the same viewport and population steps as setup, so the panel limits are recomputed
        // from the new viewport size.
        super.m_6574_(minecraft, width, height);
        Document document = getLinkedDocument();
        applyEditorViewport(document);
        populatePage(document);
    }

    private void applyEditorViewport(Document document) {
        if (document != null) {
            document.setViewportZoom(EditorTheme.uiScale());
        }
    }

    @Override
    public void m_88315_(GuiGraphics context, int mouseX, int mouseY, float delta) {
        // Called on every draw; the cache in applyTheme makes this a no-op unless the theme or
        // document changed.
        applyTheme(getLinkedDocument());
        if (overlayParent != null) {
            EditorOverlayNavigation.renderBehind(
                    overlayParent, context, mouseX, mouseY, delta, f_96543_, f_96544_
            );
            // Only a form parent gets the barrier, because a form parent is itself drawn at a form
            // depth close to this one.
            if (overlayParent instanceof AuiEditorFormScreen) {
                renderNestedOverlayBarrier(context);
            }
        }
        PoseStack poseStack = context.m_280168_();
        poseStack.m_85836_();
        // Lifts the whole document to its chain depth, so a nested overlay draws above the form it
        // came from.
        poseStack.m_85837_(0.0, 0.0, documentZ());
        long startedAt = EditorRenderDiagnostics.start("aui_document");
        try {
            super.m_88315_(context, mouseX, mouseY, delta);
            context.m_280262_();
        } finally {
            // Restores the pose even if the document draw throws, so the next draw starts from the
            // same pose.
            poseStack.m_85849_();
            EditorRenderDiagnostics.record("aui_document", startedAt);
        }
        // Diagnostics are drawn once, by the topmost screen, and not again while parents are drawn
        // behind.
        if (!EditorOverlayNavigation.isRenderingBehind()) {
            EditorRenderDiagnostics.renderOverlay(context, this.f_96547_, 8, 8, f_96543_);
        }
    }

    private void renderNestedOverlayBarrier(GuiGraphics context) {
        PoseStack poseStack = context.m_280168_();
        poseStack.m_85836_();
        try {
            // Sits one unit below this form's document, so it lies between the parent form and
            // this overlay.
            poseStack.m_85837_(0.0, 0.0, documentZ() - 1.0f);
            context.m_280509_(0, 0, f_96543_, f_96544_, 0);
            context.m_280262_();
        } finally {
            poseStack.m_85849_();
        }
    }

    @Override
    public void m_7861_() {
        // While this screen is opening an overlay on top of itself, the superclass behaviour here
        // is skipped.
        if (EditorOverlayNavigation.isOpeningOverlayFrom(this)) {
            return;
        }
        super.m_7861_();
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // The diagnostics key is checked before history shortcuts. Escape is only checked after
        // both of those, and it goes to back() rather than the superclass.
        if (keyCode == GLFW.GLFW_KEY_F8) {
            EditorRenderDiagnostics.toggle();
            return true;
        }
        EditorHistoryContext historyContext = historyContext();
        if (historyContext != null && EditorHistoryShortcuts.handleKeyPress(historyContext, keyCode, modifiers)) {
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            back();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    protected abstract String title();

    protected abstract int panelWidth();

    protected abstract void buildForm(Document document);

    protected abstract void handleAction(String action, Element element, Document document);

    /**
     * Empty by default; subclasses override it to react to typing in fields.
     */
    protected void handleInput(Element element, Document document) {
    }

    protected abstract void back();

    protected String primaryActionLabel() {
        // Default label; populatePage passes it through EditorLanguage.translate before showing
        // it.
        return "\u4fdd\u5b58";
    }

    protected String primaryActionClass() {
        return "primary";
    }

    protected String primaryAction() {
        return "save";
    }

    protected String secondaryActionLabel() {
        // Null hides the secondary button in populatePage; any non-null label shows it.
        return null;
    }

    protected String secondaryAction() {
        return "";
    }

    protected String secondaryActionClass() {
        return "";
    }

    protected final void setOverlayParent(Screen parent) {
        this.overlayParent = parent;
    }

    private EditorHistoryContext historyContext() {
        Screen parent = overlayParent;
        // Skips over every nested form to reach the first screen in the chain that is not a form.
        while (parent instanceof AuiEditorFormScreen formScreen) {
            parent = formScreen.overlayParent;
        }
        return parent instanceof EditorHistoryContext context ? context : null;
    }

    // Each nested form overlay is drawn one step higher, capped at 880.
    protected final float documentZ() {
        float zOffset = FORM_DOCUMENT_Z;
        Screen parent = overlayParent;
        // Example: no form parent gives 650, one gives 830, and two give min(880, 1010) = 880.
        while (parent instanceof AuiEditorFormScreen formScreen) {
            zOffset = Math.min(
                    880.0f,
                    zOffset + FORM_DOCUMENT_Z_STEP
            );
            parent = formScreen.overlayParent;
        }
        return zOffset;
    }

    /**
     * Safe to call again on a document that is already filled: text and attributes are
     * overwritten, and listeners are added only for a new document.
     */
    protected final void populatePage(Document document) {
        if (document == null) {
            return;
        }
        Element titleElement = document.getElementById("form-title");
        if (titleElement != null) {
            titleElement.setTextContent(EditorLanguage.translate(title()));
        }

        Element primary = document.getElementById("form-primary-action");
        if (primary != null) {
            primary.setTextContent(EditorLanguage.translate(primaryActionLabel()));
            primary.setAttribute("data-action", primaryAction());
            primary.setAttribute("class", primaryActionClass());
        }

        Element secondary = document.getElementById("form-secondary-action");
        if (secondary != null) {
            String label = secondaryActionLabel();
            secondary.setTextContent(label == null ? "" : EditorLanguage.translate(label));
            secondary.setAttribute("data-action", secondaryAction());
            secondary.setAttribute("class", secondaryActionClass());
            // Uses the same null test as the label, so a hidden button shows no text either.
            secondary.setInlineStyleProperty("display", label == null ? "none" : "flex");
        }

        Element back = document.getElementById("form-back-action");
        if (back != null) {
            back.setTextContent(EditorLanguage.translate("\u8fd4\u56de"));
        }

        Element window = document.getElementById("form-window");
        if (window != null) {
            Size viewportSize = document.getViewportSize();
            window.setInlineStyleProperty("width", panelWidth() + "px");
            // Keeps an 8px margin on each side but never goes below 80px: a 400px viewport gives
            // 384px, a 50px viewport gives 80px.
            window.setInlineStyleProperty("max-width", Math.max(80.0, viewportSize.width() - 16.0) + "px");
            window.setInlineStyleProperty("max-height", Math.max(80.0, viewportSize.height() - 16.0) + "px");
            // A panel width of 900 or more selects the "wide-form" class; below that the class is
            // cleared.
            window.setAttribute("class", panelWidth() >= 900 ? "wide-form" : "");
        }
        applyTheme(document);

        buildForm(document);
        // Identity comparison, so a document replaced by the superclass gets its own listeners.
        if (boundDocument != document) {
            boundDocument = document;
            document.addEventListener("mousedown", this::onMouseDown);
            document.addEventListener("input", this::onInput);
        }
    }

    private void applyTheme(Document document) {
        if (document == null) {
            return;
        }
        EditorTheme.ColorTheme editorTheme = EditorTheme.current();
        // Both checks use identity, so an equal but new theme object is still written.
        if (document == lastThemedDocument && editorTheme == lastAppliedTheme) {
            return;
        }
        Element window = document.getElementById("form-window");
        if (window == null) {
            // Returns before the cache is updated, so a later call tries again once the window
            // element exists.
            return;
        }
        window.setInlineStyleProperty("--bedrock-green", editorTheme.primaryCss());
        window.setInlineStyleProperty("--bedrock-green-bright", editorTheme.brightCss());
        window.setInlineStyleProperty("--bedrock-green-hover", editorTheme.hoverCss());
        window.setInlineStyleProperty("--bedrock-selected-bg", editorTheme.selectedCss());
        window.setInlineStyleProperty("--bedrock-accent-light", editorTheme.lightCss());
        window.setInlineStyleProperty("--bedrock-accent-text", editorTheme.accentTextCss());
        lastThemedDocument = document;
        lastAppliedTheme = editorTheme;
    }

    protected final void setContent(Document document, String html) {
        Element content = document.getElementById("form-content");
        if (content != null) {
            // The HTML is translated as a whole before it replaces the content, so the text
            // produced by the helpers is translated here too.
            content.setInnerHTML(EditorLanguage.translateHtml(html));
        }
    }

    protected final Element element(Document document, String id) {
        return document == null ? null : document.getElementById(id);
    }

    protected final String value(Document document, String id, String fallback) {
        Element element = element(document, id);
        // Falls back only on a missing element or a null value; an empty string is returned as it
        // is.
        return element == null || element.getValue() == null ? fallback : element.getValue();
    }

    protected final void setValue(Document document, String id, String value) {
        Element element = element(document, id);
        if (element != null) {
            // Null is written as an empty string, so the field is cleared rather than left as it
            // was.
            element.setValue(value == null ? "" : value);
        }
    }

    protected final void setText(Document document, String id, String text) {
        Element element = element(document, id);
        if (element != null) {
            element.setTextContent(EditorLanguage.translate(text == null ? "" : text));
        }
    }

    protected final void setError(Document document, String message) {
        setText(document, "form-error", message);
    }

    /**
     * Linking a form to this screen lets the new overlay work out its depth and history context
     * through this screen.
     */
    protected final void showScreen(Screen screen) {
        if (screen instanceof AuiEditorFormScreen formScreen) {
            formScreen.setOverlayParent(this);
        }
        EditorOverlayNavigation.open(Minecraft.m_91087_(), this, screen);
    }

    /**
     * Switches screens directly rather than through EditorOverlayNavigation.
     */
    protected final void returnTo(Screen screen) {
        Minecraft.m_91087_().m_91152_(screen);
    }

    protected final String field(String id, String label, String value) {
        return field(id, label, value, "");
    }

    /**
     * Every interpolated value is escaped, so quotes in a value cannot break out of the attribute.
     */
    protected final String field(String id, String label, String value, String placeholder) {
        return "<div class=\"field-row\"><label class=\"field-label\" for=\"" + escapeHtml(id) + "\">"
                + escapeHtml(label) + "</label>"
                + "<input class=\"field-input\" id=\"" + escapeHtml(id) + "\" type=\"text\" value=\""
                + escapeHtml(value) + "\" placeholder=\"" + escapeHtml(placeholder) + "\"></div>";
    }

    protected final String textArea(String id, String label, String value, String sizeClass) {
        return textArea(id, label, value, sizeClass, "");
    }

    /**
     * rowClass must be non-null; a blank one adds no class, while "wide" gives class="field-row
     * wide".
     */
    protected final String textArea(String id, String label, String value, String sizeClass, String rowClass) {
        String classes = rowClass.isBlank() ? "" : " " + escapeHtml(rowClass);
        return "<div class=\"field-row" + classes + "\"><label class=\"field-label\" for=\"" + escapeHtml(id) + "\">"
                + escapeHtml(label) + "</label>"
                + "<textarea class=\"field-area " + escapeHtml(sizeClass) + "\" id=\"" + escapeHtml(id) + "\">"
                + escapeHtml(value) + "</textarea></div>";
    }

    protected final String button(String action, String label) {
        return button(action, label, "");
    }

    protected final String button(String action, String label, String className) {
        return "<button type=\"button\" data-action=\"" + escapeHtml(action) + "\" class=\""
                + escapeHtml(className) + "\">" + escapeHtml(label) + "</button>";
    }

    protected final String escapeHtml(String value) {
        if (value == null) {
            return "";
        }
        // The ampersand is replaced first so the entities added by later replacements are not
        // escaped again: "a<b" becomes "a&lt;b", not "a&amp;lt;b".
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    private void onMouseDown(Event event) {
        // Only button 0 is handled; other buttons and non-mouse events are ignored.
        if (!(event instanceof MouseEvent mouse) || mouse.button != 0) {
            return;
        }
        Element actionTarget = closestAction(event.target);
        if (actionTarget == null) {
            return;
        }
        // The default handling is cancelled only when an action element was found.
        event.preventDefault();
        EditorHistoryContext historyContext = historyContext();
        if (historyContext != null) {
            historyContext.historyDocument().beginUndoableEdit();
        }
        // The finally block closes the undoable edit even if the action throws, so begin and end
        // stay paired.
        try {
            handleAction(actionTarget.getAttribute("data-action"), actionTarget, getLinkedDocument());
        } finally {
            if (historyContext != null) {
                historyContext.historyDocument().endUndoableEdit();
            }
        }
    }

    private void onInput(Event event) {
        if (event.target instanceof Element element) {
            handleInput(element, getLinkedDocument());
        }
    }

    /**
     * Returns the clicked element or its nearest ancestor that has data-action, so a click on a
     * button's inner text still triggers the button.
     */
    private Element closestAction(Object target) {
        if (!(target instanceof Element element)) {
            return null;
        }
        Element current = element;
        while (current != null) {
            if (current.hasAttribute("data-action")) {
                return current;
            }
            current = current.parentElement;
        }
        return null;
    }
}
