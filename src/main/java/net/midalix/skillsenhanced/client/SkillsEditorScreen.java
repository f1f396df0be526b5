/*
 * Runs an in-game skill-tree editor over an EditorDocument: a palette column of skill definitions,
 * a pannable and zoomable canvas of skill instances and their connections, and, when not embedded
 * in a host UI, its own header and footer buttons. Each mouse press decides which gesture it
 * starts (palette drag, guide drag, box selection, node drag, modifier-click toggle, connection
 * step or canvas pan), and the drag and release handlers continue that gesture. Document changes
 * are bracketed by beginUndoableEdit and endUndoableEdit. Gestures that span several events keep
 * their bracket open through skillDragHistoryActive or selectionHistoryActive until
 * endSkillDragHistory closes it. The local selection is written into the document after every
 * change so that undo and redo can restore it. Drawing, hit testing, clipping and paste placement
 * all use the same world-to-screen mapping through the viewport centre, pan and zoom.
 */
package net.midalix.skillsenhanced.client;

import com.google.gson.JsonObject;
import com.mojang.blaze3d.vertex.PoseStack;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.midalix.skillsenhanced.editor.EditorDocument;
import org.lwjgl.glfw.GLFW;

public final class SkillsEditorScreen extends Screen implements EditorHistoryContext {
	/**
	 * Vanilla advancement widget sheet; drawFrame and frameLayers cut 26-pixel frames from it at u
	 * 0, 26 or 52 and v 128 or 154, treating the sheet as 256 by 256.
	 */
	private static final ResourceLocation WIDGETS_TEXTURE = ResourceLocation.m_214293_("minecraft", "textures/gui/advancements/widgets.png");
	/**
	 * Depth added by renderExternalOverlays so the context menu, palette drag card and tooltip sit
	 * in front of canvas and palette content drawn at lower z.
	 */
	private static final float DRAG_OVERLAY_Z = 800.0F;
	/**
	 * Width of the palette column; mouse handling treats any x below it as palette, and the
	 * default canvas viewport starts at this x.
	 */
	private static final int SIDEBAR_WIDTH = 164;
	/**
	 * Screen y of the first palette row; rows are SIDEBAR_ROW_HEIGHT apart, so row n starts at 70
	 * + 38n.
	 */
	private static final int SIDEBAR_LIST_TOP = 70;
	private static final int SIDEBAR_ROW_HEIGHT = 38;
	private static final int CONTEXT_MENU_WIDTH = 144;
	private static final int CONTEXT_MENU_ROW_HEIGHT = 20;
	private static final int CONTEXT_MENU_PADDING = 4;
	/**
	 * Two paddings plus three rows (edit, copy, delete): 4*2 + 20*3 = 68 pixels, used both to draw
	 * the menu and to keep it on screen.
	 */
	private static final int CONTEXT_MENU_HEIGHT = CONTEXT_MENU_PADDING * 2 + CONTEXT_MENU_ROW_HEIGHT * 3;
	/**
	 * Header band height; the canvas and palette begin below it.
	 */
	private static final int CANVAS_TOP = 34;
	/**
	 * Footer band height, measured up from the bottom of the screen; footer buttons sit 7 pixels
	 * into it.
	 */
	private static final int CANVAS_BOTTOM = 32;
	/**
	 * Fade in, hold and fade out add up to the 740 ms lifetime set when a palette row is
	 * double-clicked; getDefinitionHighlightAlpha turns elapsed and remaining time into an alpha.
	 */
	private static final long HIGHLIGHT_FADE_IN_NANOS = 140_000_000L;
	private static final long HIGHLIGHT_FADE_OUT_NANOS = 220_000_000L;
	private static final long HIGHLIGHT_HOLD_NANOS = 380_000_000L;
	/**
	 * Preview labels indexed by previewState; frameStateKey maps the same indexes 0 to 4 onto the
	 * frame texture keys locked, available, affordable, unlocked and excluded.
	 */
	private static final String[] PREVIEW_STATES = {"锁定", "可用", "可购买", "已解锁", "排斥"};
	private static final int ADVANCEMENT_FRAME_SIZE = 26;
	private static final int ADVANCEMENT_SHEET_SIZE = 256;
	private static final int ICON_SIZE = 16;
	/**
	 * Guide spacing in world units; every read clamps it to GUIDE_MIN_SPACING..GUIDE_MAX_SPACING.
	 */
	private static final int GUIDE_DEFAULT_SPACING = 32;
	private static final int GUIDE_MIN_SPACING = 4;
	private static final int GUIDE_MAX_SPACING = 256;
	/**
	 * Screen-pixel distance within which the start of a guide drag grabs a single guide axis.
	 */
	private static final double GUIDE_DRAG_TOLERANCE = 4.0D;
	private static final int GUIDE_LINE_COLOR = 0x30FFFFFF;
	private static final int GUIDE_LINE_ORIGIN_COLOR = 0x66FFFFFF;
	/**
	 * Upper bound on guide lines drawn per axis in one frame, which ends the loop even at the
	 * smallest spacing and zoom.
	 */
	private static final int GUIDE_LINE_LIMIT = 4096;
	/**
	 * The hit-mask debug overlay stops after this many nodes that pass its viewport test.
	 */
	private static final int HIT_MASK_NODE_LIMIT = 120;
	/**
	 * ARGB colours of the hit-mask overlay: mask edge cells, non-hovered square boxes and mask
	 * interior cells.
	 */
	private static final int HIT_MASK_BOUNDARY = 0x663DD17A;
	private static final int HIT_MASK_BOX = 0x66D14A3D;
	private static final int HIT_MASK_FILL = 0x333DD17A;
	/**
	 * Model being edited; every change to skills, definitions, connections and the stored
	 * selection goes through it.
	 */
	private final EditorDocument document;
	/**
	 * saveHandler serves save and saveForContinue, saveOnlyHandler serves saveOnlyFromExternalUi
	 * and Ctrl-S; the constructor makes the second fall back to the first.
	 */
	private final Consumer<EditorDocument> saveHandler;
	private final Consumer<EditorDocument> saveOnlyHandler;
	private final Runnable reloadResourcesHandler;
	private final CategoryActions categoryActions;
	/**
	 * Read on each deletion request: false deletes at once, true asks through an external form or
	 * a ConfirmScreen first.
	 */
	private final BooleanSupplier confirmInstanceDeletion;
	private final SkillConnectionRenderer connectionRenderer = new SkillConnectionRenderer();
	private final NodeHitMaskCache hitMasks = new NodeHitMaskCache();
	/**
	 * True when a host UI draws the controls; then no own buttons are added, reflective forms are
	 * tried, and the palette edit-button area gets no special handling.
	 */
	private final boolean externalChrome;
	/**
	 * Screen that forms and confirmations go back to; it defaults to this screen and is replaced
	 * by prepareExternalScreen.
	 */
	private Screen returnScreen;
	/**
	 * JSON of the document at construction or at the last accepted save request; hasUnsavedChanges
	 * compares against it and discardUnsavedChanges restores from it.
	 */
	private String savedSnapshot;

	/**
	 * Screen offset of the world origin from the viewport centre, in pixels.
	 */
	private double panX;
	private double panY;
	/**
	 * Zoom factor, kept between 0.35 and 3 by the scroll handler and reset to 1 by
	 * centerCanvasView.
	 */
	private double scale = 1.0D;
	/**
	 * Node grabbed when a node drag began; null when no node is being dragged.
	 */
	private String draggingSkill;
	/**
	 * True while a node press has an undoable edit open; endSkillDragHistory closes it.
	 */
	private boolean skillDragHistoryActive;
	/**
	 * When set, a drag moves every node recorded in groupDragStartPositions by the anchor's
	 * offset, not just draggingSkill.
	 */
	private boolean draggingSelectedGroup;
	/**
	 * Positions at drag start, keyed by skill id; moving from these fixed starts keeps the
	 * relative layout and does not accumulate rounding.
	 */
	private final Map<String, int[]> groupDragStartPositions = new LinkedHashMap<>();
	/**
	 * World distance from the grabbed node's centre to the cursor at press time, so the node does
	 * not jump to the cursor.
	 */
	private double dragOffsetX;
	private double dragOffsetY;
	/**
	 * Node of a modifier press whose outcome is still open: a release before 4 pixels of movement
	 * toggles its selection, and moving further turns the press into a fine drag.
	 */
	private String pendingShiftClickSkill;
	private double pendingShiftClickStartX;
	private double pendingShiftClickStartY;
	private boolean pendingShiftClickMoved;
	private boolean draggingCanvas;
	/**
	 * Box-selection state: the box runs from selectionStart to selectionCurrent in screen pixels
	 * and only counts once it has moved 4 pixels.
	 */
	private boolean selectingSkills;
	/**
	 * True while a box selection holds an undoable edit open.
	 */
	private boolean selectionHistoryActive;
	private boolean selectionDragMoved;
	private boolean selectionAdditive;
	/**
	 * Selection that existed when an additive box began; each box update starts again from this
	 * set.
	 */
	private final Set<String> selectionBaseSkills = new LinkedHashSet<>();
	private double selectionStartX;
	private double selectionStartY;
	private double selectionCurrentX;
	private double selectionCurrentY;
	/**
	 * Canvas selection in insertion order; it can briefly hold ids the document no longer has,
	 * which the snapshot getters filter out.
	 */
	private final Set<String> selectedSkills = new LinkedHashSet<>();
	/**
	 * Clipboard of deep-copied instances and of the connections among them, filled by
	 * copySelectedSkills.
	 */
	private List<ClipboardSkill> copiedSkills = List.of();
	private List<EditorDocument.Connection> copiedConnections = List.of();
	/**
	 * Number of pastes since the last copy; each one adds a further 32-unit shift so repeated
	 * pastes do not stack.
	 */
	private int pasteSequence;
	/**
	 * Cursor position at the previous drag event, used for incremental pan and guide movement.
	 */
	private double lastMouseX;
	private double lastMouseY;
	private double canvasPanStartX;
	private double canvasPanStartY;
	/**
	 * Last cursor position seen by renderCanvas, used for the coordinate label and as the paste
	 * target.
	 */
	private double cursorMouseX;
	private double cursorMouseY;
	private boolean cursorOverCanvas;
	/**
	 * Canvas area in screen coordinates; the standalone layout sets the right and bottom edges
	 * from the screen size, and a host sets all four through setExternalCanvasViewport.
	 */
	private double canvasViewportLeft = SIDEBAR_WIDTH;
	private double canvasViewportTop = CANVAS_TOP;
	private double canvasViewportRight;
	private double canvasViewportBottom;
	/**
	 * Factor from these coordinates to the clip region; it also undoes the host scale when
	 * tooltips are drawn.
	 */
	private double canvasRenderScaleX = 1.0D;
	private double canvasRenderScaleY = 1.0D;
	/**
	 * Time and place of the last empty-canvas click; a second click within 500 ms and 5 pixels
	 * recentres the view. Zero means no click is pending.
	 */
	private long lastBackgroundClickNanos;
	private double lastBackgroundClickX;
	private double lastBackgroundClickY;

	private boolean connectionMode;
	private boolean exclusiveConnection;
	/**
	 * Direction flag given to connections made in connection mode; new connections start
	 * bidirectional.
	 */
	private boolean bidirectional = true;
	/**
	 * Index into PREVIEW_STATES chosen by the preview button; 1 is the available state.
	 */
	private int previewState = 1;
	/**
	 * First endpoint picked in connection mode, waiting for the second click.
	 */
	private String firstConnectionSkill;
	/**
	 * Untranslated status text; getStatus and the footer pass it through EditorLanguage.
	 */
	private String status = "从左侧拖入技能；右键节点编辑属性";
	/**
	 * Node under the cursor, recomputed in every drawSkills pass and read by outlines, the tooltip
	 * and the hit-mask overlay.
	 */
	private String hoveredSkill;
	/**
	 * Index of the first palette row shown; every reader clamps it to the current list length.
	 */
	private int sidebarScroll;
	private String selectedPaletteDefinition;
	private ContextMenu contextMenu;
	/**
	 * Definition being dragged from the palette; it becomes a placement only after 4 pixels of
	 * movement.
	 */
	private String draggingPaletteDefinition;
	private double paletteDragStartX;
	private double paletteDragStartY;
	private boolean paletteDragMoved;
	/**
	 * Palette row and time of the previous left click, used to detect a 500 ms double-click.
	 */
	private String lastPaletteClickDefinition;
	private long lastPaletteClickNanos;
	/**
	 * Definition whose instances are highlighted, with the nano times at which the highlight
	 * started and at which it ends.
	 */
	private String highlightedDefinition;
	private long highlightStartedNanos;
	private long highlightUntilNanos;
	/**
	 * Qualified category ids received from the server, copied on set; selectedCategory is one of
	 * them or the document's own.
	 */
	private List<String> availableCategories = List.of();
	private String selectedCategory;
	private boolean guideVerticalVisible;
	private boolean guideHorizontalVisible;
	private int guideSpacing = GUIDE_DEFAULT_SPACING;
	/**
	 * World offset of the guide grid; guides sit at offset + k * spacing.
	 */
	private double guideOffsetX;
	private double guideOffsetY;
	private boolean draggingGuides;
	/**
	 * Which guide axes the current guide drag moves.
	 */
	private boolean guideDragAxisX;
	private boolean guideDragAxisY;

	/**
	 * The convenience constructors use one handler for both kinds of save, a no-op resource reload
	 * and no deletion confirmation; they differ only in chrome and category actions.
	 */
	public SkillsEditorScreen(EditorDocument document, Consumer<EditorDocument> saveHandler) {
		this(document, saveHandler, saveHandler, () -> {
		}, false, null, () -> false);
	}

	public SkillsEditorScreen(EditorDocument document, Consumer<EditorDocument> saveHandler, boolean externalChrome) {
		this(document, saveHandler, saveHandler, () -> {
		}, externalChrome, null, () -> false);
	}

	public SkillsEditorScreen(EditorDocument document, Consumer<EditorDocument> saveHandler, boolean externalChrome, CategoryActions categoryActions) {
		this(document, saveHandler, saveHandler, () -> {
		}, externalChrome, categoryActions, () -> false);
	}

	public SkillsEditorScreen(EditorDocument document, Consumer<EditorDocument> saveHandler, boolean externalChrome, CategoryActions categoryActions, BooleanSupplier confirmInstanceDeletion) {
		this(document, saveHandler, saveHandler, () -> {
		}, externalChrome, categoryActions, confirmInstanceDeletion);
	}

	public SkillsEditorScreen(
			EditorDocument document,
			Consumer<EditorDocument> saveHandler,
			Consumer<EditorDocument> saveOnlyHandler,
			Runnable reloadResourcesHandler,
			boolean externalChrome,
			CategoryActions categoryActions,
			BooleanSupplier confirmInstanceDeletion
	) {
		super(EditorLanguage.text("技能树编辑器"));
		this.document = document;
		this.saveHandler = saveHandler;
		// Null handlers are replaced: save-only falls back to the full save, reload to a no-op and
		// confirmation to never asking.
		this.saveOnlyHandler = saveOnlyHandler == null ? saveHandler : saveOnlyHandler;
		this.reloadResourcesHandler = reloadResourcesHandler == null ? () -> {
		} : reloadResourcesHandler;
		this.externalChrome = externalChrome;
		this.categoryActions = categoryActions;
		this.confirmInstanceDeletion = confirmInstanceDeletion == null ? () -> false : confirmInstanceDeletion;
		// Starts from the selection stored in the document, so a reopened editor keeps it.
		this.selectedSkills.addAll(document.getSelectedSkillIds());
		this.returnScreen = this;
		// The category picker starts on the document's own namespace:id pair.
		this.selectedCategory = qualifiedCategory(document.getNamespace(), document.getCategoryId());
		// The snapshot is taken last, so a freshly opened document reports no unsaved changes.
		this.savedSnapshot = document.toJson();
	}

	/**
	 * Lays out the standalone screen and rebuilds its buttons; the toggle buttons call it again
	 * because their labels are read only while building here.
	 */
	@Override
	protected void m_7856_() {
		this.m_169413_();
		// The standalone viewport spans the screen width and stops at the footer; Math.max keeps
		// it at least one pixel across. Only the right and bottom edges are reset here.
		canvasViewportRight = Math.max(SIDEBAR_WIDTH + 1, this.f_96543_);
		canvasViewportBottom = Math.max(CANVAS_TOP + 1, this.f_96544_ - CANVAS_BOTTOM);
		canvasRenderScaleX = 1.0D;
		canvasRenderScaleY = 1.0D;
		if (this.f_96541_ != null) {
			// Theme settings are loaded relative to the client's game directory.
			EditorTheme.loadIfNeeded(this.f_96541_.f_91069_.toPath());
		}
		// Only the standalone screen creates its own buttons; the external editor
		// draws its own chrome.
		if (this.externalChrome) {
			return;
		}
		// Header buttons sit at fixed x positions 8, 80, 156, 232 and 380; category creation and
		// import go through the unsaved-changes check first.
		this.m_142416_(Button.m_253074_(EditorLanguage.text("新增技能"), button -> this.createSkill()).m_252987_(8, 7, 68, 20).m_253136_());
		this.m_142416_(Button.m_253074_(EditorLanguage.text("分类设置"), button -> this.openScreen(new CategoryPropertiesScreen(this.document, this))).m_252987_(80, 7, 72, 20).m_253136_());
		this.m_142416_(Button.m_253074_(EditorLanguage.text("新建分类"), button -> this.requestBeforeLeaving(this::openCreateCategory)).m_252987_(156, 7, 72, 20).m_253136_());
		this.m_142416_(Button.m_253074_(EditorLanguage.text(this.categoryPickerLabel()), button -> this.openCategoryPicker()).m_252987_(232, 7, 144, 20).m_253136_());
		this.m_142416_(Button.m_253074_(EditorLanguage.text("导入分类"), button -> this.requestBeforeLeaving(this::importSelectedCategory)).m_252987_(380, 7, 68, 20).m_253136_());
		// Footer buttons sit 7 pixels below the top of the footer band.
		int footerButtonTop = this.f_96544_ - CANVAS_BOTTOM + 7;
		this.m_142416_(new ConnectionModeButton(8, footerButtonTop, 58, 20, () -> this.connectionMode, () -> {
			this.toggleConnectionMode();
			this.m_7856_();
		}));
		// The label is chosen when the button is built, so the action rebuilds the screen to show
		// the new mode.
		this.m_142416_(Button.m_253074_(EditorLanguage.text(this.exclusiveConnection ? "排斥" : "普通"), button -> {
			this.exclusiveConnection = !this.exclusiveConnection;
			this.status = this.exclusiveConnection ? "新连线类型：排斥" : "新连线类型：普通";
			this.m_7856_();
		}).m_252987_(70, footerButtonTop, 46, 20).m_253136_());
		this.m_142416_(Button.m_253074_(EditorLanguage.text(this.bidirectional ? "双向" : "单向"), button -> {
			this.bidirectional = !this.bidirectional;
			this.status = this.bidirectional ? "新连线方向：双向" : "新连线方向：单向";
			this.m_7856_();
		}).m_252987_(120, footerButtonTop, 46, 20).m_253136_());
		// Unlike the other toggles, this one updates its own label and does not rebuild.
		this.m_142416_(Button.m_253074_(EditorLanguage.text("预览: " + PREVIEW_STATES[this.previewState]), button -> {
			this.previewState = (this.previewState + 1) % PREVIEW_STATES.length;
			button.m_93666_(EditorLanguage.text("预览: " + PREVIEW_STATES[this.previewState]));
		}).m_252987_(170, footerButtonTop, 100, 20).m_253136_());
		EditorTheme.ColorTheme[] themes = EditorTheme.ColorTheme.values();
		for (int i = 0; i < themes.length; i++) {
			EditorTheme.ColorTheme theme = themes[i];
			// Swatches start 78 pixels from the right edge, step 12 pixels apart and sit 21 pixels
			// above the bottom edge.
			this.m_142416_(new ThemeColorButton(this.f_96543_ - 78 + i * 12, this.f_96544_ - 24 + 3, theme, () -> this.selectTheme(theme.id())));
		}
		// The right-hand header buttons are placed right to left with 4-pixel gaps; at width 800
		// the close button is at 750, save-and-reload at 684, save at 640, resource reload at 574
		// and help at 550.
		int closeButtonX = this.f_96543_ - 50;
		int saveAndReloadX = closeButtonX - 4 - 62;
		int saveOnlyX = saveAndReloadX - 4 - 40;
		int reloadResourcesX = saveOnlyX - 4 - 62;
		int helpButtonX = reloadResourcesX - 4 - 20;
		this.m_142416_(Button.m_253074_(EditorLanguage.text("*"), button -> this.openHelp()).m_252987_(helpButtonX, 7, 20, 20).m_253136_());
		this.m_142416_(Button.m_253074_(EditorLanguage.text("资源包重载"), button -> this.reloadResourcesFromExternalUi()).m_252987_(reloadResourcesX, 7, 62, 20).m_253136_());
		this.m_142416_(Button.m_253074_(EditorLanguage.text("保存"), button -> this.saveOnlyFromExternalUi()).m_252987_(saveOnlyX, 7, 40, 20).m_253136_());
		this.m_142416_(Button.m_253074_(EditorLanguage.text("保存并重载"), button -> this.save()).m_252987_(saveAndReloadX, 7, 62, 20).m_253136_());
		this.m_142416_(new DangerButton(closeButtonX, 7, 42, 20, this::m_7379_));
	}

	public void createSkill() {
		// Proposes skill_<count+1> as the new definition id, for example skill_4 when there are
		// three definitions, then uses the id addDefinition returns for the palette selection and
		// the status. The finally block closes the edit even if adding throws.
		String id = "skill_" + (this.document.getDefinitionIds().size() + 1);
		this.document.beginUndoableEdit();
		try {
			String addedId = this.document.addDefinition(id, "新技能");
			this.selectedPaletteDefinition = addedId;
			this.status = "已创建技能定义 " + addedId + "；从左侧拖入画布可创建实例";
		} finally {
			this.document.endUndoableEdit();
		}
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void prepareExternalScreen(Minecraft client, int width, int height, Screen returnScreen) {
		// Lets a host drive this screen without its own layout: sets the client, font and size
		// fields directly, resets the viewport to the standalone default, and records where forms
		// return (this screen when null).
		this.f_96541_ = client;
		this.f_96547_ = client.f_91062_;
		this.f_96543_ = width;
		this.f_96544_ = height;
		canvasViewportRight = Math.max(SIDEBAR_WIDTH + 1, width);
		canvasViewportBottom = Math.max(CANVAS_TOP + 1, height - CANVAS_BOTTOM);
		canvasRenderScaleX = 1.0D;
		canvasRenderScaleY = 1.0D;
		EditorTheme.loadIfNeeded(client.f_91069_.toPath());
		this.returnScreen = returnScreen == null ? this : returnScreen;
	}

	public void setExternalCanvasViewport(double left, double top, double right, double bottom, double renderScaleX, double renderScaleY) {
		// Any non-finite edge leaves the previous viewport untouched. Otherwise left and top are
		// clamped to at least 0, and the far edges to at least one pixel beyond them; left 200
		// with right 150 gives right 201. Bad render scales fall back to 1.
		if (!Double.isFinite(left) || !Double.isFinite(top) || !Double.isFinite(right) || !Double.isFinite(bottom)) {
			return;
		}
		this.canvasViewportLeft = Math.max(0.0D, left);
		this.canvasViewportTop = Math.max(0.0D, top);
		this.canvasViewportRight = Math.max(this.canvasViewportLeft + 1.0D, right);
		this.canvasViewportBottom = Math.max(this.canvasViewportTop + 1.0D, bottom);
		this.canvasRenderScaleX = Double.isFinite(renderScaleX) && renderScaleX > 0.0D ? renderScaleX : 1.0D;
		this.canvasRenderScaleY = Double.isFinite(renderScaleY) && renderScaleY > 0.0D ? renderScaleY : 1.0D;
	}

	public void selectTheme(String themeId) {
		// Does nothing until a client is set, because the theme choice is stored under the game
		// directory.
		if (this.f_96541_ != null) EditorTheme.select(themeId, this.f_96541_.f_91069_.toPath());
	}

	public String getStatus() {
		return EditorLanguage.translate(this.status);
	}

	public EditorDocument getEditorDocument() {
		return this.document;
	}

	@Override
	public EditorDocument historyDocument() {
		return this.document;
	}

	@Override
	public SkillsEditorScreen historyCanvas() {
		return this;
	}

	@Override
	public Screen historyRootScreen() {
		// Falls back to this screen if returnScreen is null.
		return this.returnScreen == null ? this : this.returnScreen;
	}

	@Override
	public boolean applyHistoryCommand(EditorHistoryShortcuts.Command command) {
		// Closes any open drag or selection edit first, so undo and redo never run inside an
		// unfinished edit. NONE returns false and leaves the status untouched.
		this.endSkillDragHistory();
		boolean changed = switch (command) {
			case UNDO -> this.document.undo();
			case REDO -> this.document.redo();
			case NONE -> false;
		};
		if (command == EditorHistoryShortcuts.Command.NONE) {
			return false;
		}
		if (changed) {
			// After a change the selection comes back from the document, pruned to skills that
			// still exist, and is written back. Gesture state and references to removed skills or
			// definitions are dropped so that no later event acts on a missing id.
			List<String> skillIds = this.document.getSkillIdsSnapshot();
			this.selectedSkills.clear();
			this.selectedSkills.addAll(this.document.getSelectedSkillIds());
			this.selectedSkills.retainAll(skillIds);
			this.syncSelectionHistory();
			this.selectionBaseSkills.clear();
			this.selectingSkills = false;
			this.selectionDragMoved = false;
			this.draggingSelectedGroup = false;
			this.groupDragStartPositions.keySet().retainAll(skillIds);
			if (this.draggingSkill != null && !this.document.getSkills().has(this.draggingSkill)) {
				this.draggingSkill = null;
			}
			if (this.firstConnectionSkill != null && !this.document.getSkills().has(this.firstConnectionSkill)) {
				this.firstConnectionSkill = null;
			}
			if (this.selectedPaletteDefinition != null
					&& !this.document.getDefinitions().has(this.selectedPaletteDefinition)) {
				this.selectedPaletteDefinition = null;
			}
			this.status = command == EditorHistoryShortcuts.Command.UNDO ? "已撤销" : "已重做";
		} else {
			this.status = command == EditorHistoryShortcuts.Command.UNDO
					? "没有可撤销的操作"
					: "没有可重做的操作";
		}
		return changed;
	}

	public int getSelectedSkillCount() {
		// Counts only ids the document still has, so stale entries in selectedSkills are ignored.
		return (int) this.selectedSkills.stream().filter(this.document.getSkills()::has).count();
	}

	public List<String> getSelectedSkillIdsSnapshot() {
		// Same filter as getSelectedSkillCount, returned in selection order.
		return this.selectedSkills.stream().filter(this.document.getSkills()::has).toList();
	}

	private void syncSelectionHistory() {
		// Stores the filtered selection in the document so undo and redo can restore it; it is
		// called after every local selection change.
		this.document.setSelectedSkillIds(this.getSelectedSkillIdsSnapshot());
	}

	public void reconcileSelectionWithDocument() {
		// Drops ids of removed skills from the selection, the box base and the drag anchors, then
		// writes the selection back.
		List<String> skillIds = this.document.getSkillIdsSnapshot();
		this.selectedSkills.retainAll(skillIds);
		this.selectionBaseSkills.retainAll(skillIds);
		this.groupDragStartPositions.keySet().retainAll(skillIds);
		this.syncSelectionHistory();
	}

	private void beginSelectionHistory() {
		// The flag makes beginning idempotent, so one box selection opens a single edit however
		// often this is called.
		if (!this.selectionHistoryActive) {
			this.document.beginUndoableEdit();
			this.selectionHistoryActive = true;
		}
	}

	private void endSelectionHistory() {
		// The flag is cleared before the edit ends, so a second call does nothing.
		if (this.selectionHistoryActive) {
			this.selectionHistoryActive = false;
			this.document.endUndoableEdit();
		}
	}

	public boolean applyDefinitionToSelectedSkills(String definitionId) {
		// Null becomes empty and whitespace is trimmed before the lookup; an empty or unknown id,
		// or an empty selection, sets the status and returns false without opening an edit.
		String targetDefinition = definitionId == null ? "" : definitionId.trim();
		if (targetDefinition.isEmpty() || !this.document.getDefinitions().has(targetDefinition)) {
			this.status = "技能定义不存在：" + targetDefinition;
			return false;
		}
		List<String> selected = this.getSelectedSkillIdsSnapshot();
		if (selected.isEmpty()) {
			this.status = "请先选中一个或多个技能实例";
			return false;
		}
		// All instances change in one edit, so one undo restores every old definition; three
		// selected instances give a single undo step and a status count of 3.
		this.document.beginUndoableEdit();
		try {
			for (String skillId : selected) {
				this.document.setSkillDefinition(skillId, targetDefinition);
			}
		} finally {
			this.document.endUndoableEdit();
		}
		this.status = "已将 " + selected.size() + " 个技能实例的定义更换为 " + targetDefinition
				+ "；坐标和连线已保留";
		return true;
	}

	public void requestDeleteSkillInstance(String skillId, Screen confirmationReturnScreen) {
		this.endSkillDragHistory();
		if (!this.document.getSkills().has(skillId)) {
			this.status = "技能实例已不存在：" + skillId;
			return;
		}
		// Without confirmation, the instance is deleted at once and the client goes back to
		// returnScreen.
		if (!this.confirmInstanceDeletion.getAsBoolean()) {
			this.deleteSkillInstance(skillId);
			if (this.f_96541_ != null) this.f_96541_.m_91152_(this.returnScreen);
			return;
		}
		// The external form receives the screen, the id and the screen to return to; a null result
		// means no form was available.
		Screen dialog = this.createExternalForm(
				"deleteSkillConfirm",
				new Class<?>[]{SkillsEditorScreen.class, String.class, Screen.class},
				this,
				skillId,
				confirmationReturnScreen
		);
		if (dialog != null) {
			this.openScreen(dialog);
			return;
		}
		if (this.f_96541_ == null) {
			return;
		}
		ConfirmScreen confirmation = new ConfirmScreen(
				confirmed -> {
					// Confirming goes to returnScreen and then deletes; cancelling goes to the
					// screen the caller named.
					this.f_96541_.m_91152_(confirmed ? this.returnScreen : confirmationReturnScreen);
					if (confirmed) this.deleteSkillInstance(skillId);
				},
				EditorLanguage.text("删除技能实例"),
				EditorLanguage.text("确认删除技能实例 " + skillId + " 及其相关连线？未被其他实例引用的定义也会一并移除。"),
				EditorLanguage.text("删除"),
				EditorLanguage.text("取消")
		);
		this.openScreen(confirmation);
	}

	public void deleteSkillInstance(String skillId) {
		// Ends any drag edit first, then removes the instance and clears every local reference to
		// it inside one edit, so undo brings back both the skill and the selection. Missing ids
		// return without opening an edit.
		this.endSkillDragHistory();
		if (!this.document.getSkills().has(skillId)) {
			return;
		}
		this.document.beginUndoableEdit();
		try {
			this.document.removeSkill(skillId);
			this.selectedSkills.remove(skillId);
			this.selectionBaseSkills.remove(skillId);
			this.groupDragStartPositions.remove(skillId);
			if (skillId.equals(this.firstConnectionSkill)) this.firstConnectionSkill = null;
			if (skillId.equals(this.hoveredSkill)) this.hoveredSkill = null;
			this.syncSelectionHistory();
		} finally {
			this.document.endUndoableEdit();
		}
		this.status = "已删除技能实例 " + skillId + " 及相关连线";
	}

	public void returnToEditor() {
		if (this.f_96541_ != null) this.f_96541_.m_91152_(this.returnScreen);
	}

	public void deleteSelectedSkills() {
		// Wraps the deletion in one edit so a single undo restores every removed instance.
		this.document.beginUndoableEdit();
		try {
			this.deleteSelectedSkillsInEdit();
		} finally {
			this.document.endUndoableEdit();
		}
	}

	private void deleteSelectedSkillsInEdit() {
		// Iterates a copy of the selection and skips ids the document no longer has, counting only
		// real removals.
		List<String> selected = List.copyOf(this.selectedSkills);
		int deleted = 0;
		for (String skillId : selected) {
			if (this.document.getSkills().has(skillId)) {
				this.document.removeSkill(skillId);
				deleted++;
			}
		}
		// Gesture state is cleared even when nothing was removed, since every selected id is gone
		// either way.
		this.selectedSkills.clear();
		this.selectionBaseSkills.clear();
		this.groupDragStartPositions.clear();
		this.draggingSkill = null;
		this.draggingSelectedGroup = false;
		this.selectingSkills = false;
		this.selectionDragMoved = false;
		this.syncSelectionHistory();
		if (deleted == 0) {
			this.status = "所选技能实例已不存在";
			return;
		}
		this.status = "已删除 " + deleted + " 个选中技能实例及相关连线";
	}

	private void confirmDeleteSelectedSkills() {
		this.endSkillDragHistory();
		// Counts only existing selected skills; with none, the status explains how to select and
		// nothing opens.
		int selectedCount = this.getSelectedSkillCount();
		if (selectedCount == 0) {
			this.status = "请先框选一个或多个技能实例，再按 Delete 删除";
			return;
		}
		if (!this.confirmInstanceDeletion.getAsBoolean()) {
			this.deleteSelectedSkills();
			return;
		}
		Screen dialog = this.createExternalForm(
				"deleteSelectionConfirm",
				new Class<?>[]{SkillsEditorScreen.class, Screen.class},
				this,
				this.returnScreen
		);
		if (dialog != null) {
			this.openScreen(dialog);
			return;
		}
		if (this.f_96541_ == null) {
			return;
		}
		String message = "确认删除选中的 " + selectedCount + " 个技能实例及其连线？未被其他实例引用的定义也会一并移除。";
		// The built-in dialog returns to returnScreen on both answers, and only a confirmation
		// deletes.
		ConfirmScreen confirmation = new ConfirmScreen(
				confirmed -> {
					this.f_96541_.m_91152_(this.returnScreen);
					if (confirmed) this.deleteSelectedSkills();
				},
				EditorLanguage.text("删除技能实例"),
				EditorLanguage.text(message),
				EditorLanguage.text("删除"),
				EditorLanguage.text("取消")
		);
		this.openScreen(confirmation);
	}

	public boolean hasUnsavedChanges() {
		// Compares serialised text, so edits later undone back to identical JSON count as saved
		// again.
		return !this.savedSnapshot.equals(this.document.toJson());
	}

	public boolean saveForContinue() {
		return this.requestSave(this.saveHandler, "保存请求已发送，等待服务端重载");
	}

	public boolean saveOnlyFromExternalUi() {
		return this.requestSave(this.saveOnlyHandler, "保存请求已发送，资源包尚未重载");
	}

	public void reloadResourcesFromExternalUi() {
		this.reloadResourcesHandler.run();
		this.status = "资源包重载请求已发送；未保存的编辑内容不会写入数据包";
	}

	private boolean requestSave(Consumer<EditorDocument> handler, String requestStatus) {
		// Drafts are refused, then validation runs and the first problem is shown. The handler
		// runs only on a valid document, and the snapshot is taken after it so hasUnsavedChanges
		// turns false.
		if (this.document.isDraft()) {
			this.status = "这是临时草稿；请先导入分类或使用“新建分类”创建分类，再保存";
			return false;
		}
		List<String> problems = this.document.validate();
		if (!problems.isEmpty()) {
			this.status = "无法保存：" + problems.get(0);
			return false;
		}
		handler.accept(this.document);
		this.savedSnapshot = this.document.toJson();
		this.status = requestStatus;
		return true;
	}

	public void discardUnsavedChanges() {
		// Rebuilds the editable data from the saved snapshot, clears undo history, and resets
		// selection, connection, highlight and drag state so nothing refers to discarded edits.
		this.endSkillDragHistory();
		this.document.restoreEditableData(EditorDocument.fromJson(this.savedSnapshot));
		this.document.clearUndoHistory();
		this.selectedSkills.clear();
		this.selectionBaseSkills.clear();
		this.groupDragStartPositions.clear();
		this.syncSelectionHistory();
		this.firstConnectionSkill = null;
		this.highlightedDefinition = null;
		this.selectingSkills = false;
		this.draggingSelectedGroup = false;
		this.status = "已丢弃未保存的更改";
	}

	/**
	 * Outlines for selected, highlighted, hovered and connecting nodes that lie
	 * inside the canvas viewport.
	 */
	public List<CanvasNodeOutline> getCanvasNodeOutlines() {
		// Returns early, without walking the skills, when nothing could be outlined. The alpha is
		// read first because reading it clears an expired highlight.
		float highlightAlpha = this.getDefinitionHighlightAlpha();
		if (this.selectedSkills.isEmpty() && highlightAlpha <= 0.0F && this.hoveredSkill == null
				&& this.firstConnectionSkill == null) {
			return List.of();
		}

		ArrayList<CanvasNodeOutline> outlines = new ArrayList<>();
		for (String id : this.document.getSkillIdsSnapshot()) {
			boolean selected = this.selectedSkills.contains(id);
			boolean highlighted = highlightAlpha > 0.0F && this.highlightedDefinition != null
					&& this.highlightedDefinition.equals(this.document.getSkillDefinitionId(id));
			boolean hovered = id.equals(this.hoveredSkill);
			boolean connecting = id.equals(this.firstConnectionSkill);
			if (!selected && !highlighted && !hovered && !connecting) {
				continue;
			}
			int[] screen = this.toScreen(this.document.getSkillX(id), this.document.getSkillY(id));
			// Half extent is 13 * size * zoom, rounded, plus 3 for selected or connecting nodes;
			// size 1 at zoom 2 gives 26 + 3 = 29 and an outline 59 pixels across.
			int half = Math.round(13.0F * this.definitionSize(id) * (float) this.scale);
			if (selected || connecting) {
				half += 3;
			}
			// Nodes whose box lies wholly outside the viewport are skipped.
			if (screen[0] + half < this.canvasViewportLeft || screen[0] - half > this.canvasViewportRight
					|| screen[1] + half < this.canvasViewportTop || screen[1] - half > this.canvasViewportBottom) {
				continue;
			}
			outlines.add(new CanvasNodeOutline(screen[0], screen[1], half * 2 + 1, selected, highlighted, hovered, connecting));
		}
		return outlines;
	}

	/**
	 * Fade-in/fade-out alpha of the double-click definition highlight; clears the
	 * highlight once it has expired.
	 */
	public float getDefinitionHighlightAlpha() {
		// With no highlight the result is 0 and the clock is not read.
		if (this.highlightedDefinition == null) {
			return 0.0F;
		}
		long now = System.nanoTime();
		if (now >= this.highlightUntilNanos) {
			this.highlightedDefinition = null;
			return 0.0F;
		}
		// Alpha is the smaller of a 140 ms ramp up and a ramp down over the last 220 ms; 70 ms in
		// gives 0.5, 110 ms before the end also gives 0.5, and the hold in between gives 1.
		long elapsed = now - this.highlightStartedNanos;
		long remaining = this.highlightUntilNanos - now;
		double fadeIn = Math.min(1.0D, elapsed / (double) HIGHLIGHT_FADE_IN_NANOS);
		double fadeOut = Math.min(1.0D, remaining / (double) HIGHLIGHT_FADE_OUT_NANOS);
		return (float) Math.max(0.0D, Math.min(fadeIn, fadeOut));
	}

	/**
	 * Outline of one node in screen pixels: its centre, its full width, and the reasons it is
	 * outlined.
	 */
	public record CanvasNodeOutline(
			int centerX,
			int centerY,
			int size,
			boolean selected,
			boolean highlighted,
			boolean hovered,
			boolean connecting
	) {
	}

	/** Connection segment clipped to the viewport, in canvas coordinates. */
	private record CanvasSegment(float startX, float startY, float endX, float endY, boolean arrowVisible) {
	}

	public boolean isSelectionBoxVisible() {
		// The box becomes visible only after it has moved 4 pixels, so a plain click shows no box.
		return this.selectingSkills && this.selectionDragMoved;
	}

	public double[] getSelectionBoxBounds() {
		// Normalised screen rectangle of the box in left, top, right, bottom order, whichever way
		// it was dragged.
		return new double[]{
				Math.min(this.selectionStartX, this.selectionCurrentX),
				Math.min(this.selectionStartY, this.selectionCurrentY),
				Math.max(this.selectionStartX, this.selectionCurrentX),
				Math.max(this.selectionStartY, this.selectionCurrentY)
		};
	}

	public String getZoomLabel() {
		// Zoom as a whole percentage; scale 1.15 shows 115%.
		return String.format("%.0f%%", this.scale * 100.0D);
	}

	public String getCursorPositionLabel() {
		// Empty when the cursor was outside the canvas at the last render; otherwise the world
		// position rounded to integers.
		if (!this.cursorOverCanvas) return "";
		double[] world = this.toWorld(this.cursorMouseX, this.cursorMouseY);
		return String.format(Locale.ROOT, "X %d, Y %d", Math.round(world[0]), Math.round(world[1]));
	}

	public void centerCanvasView() {
		// Pan 0 and scale 1 put the world origin back at the viewport centre.
		this.panX = 0.0D;
		this.panY = 0.0D;
		this.scale = 1.0D;
		this.status = "画布已居中并重置为 100%";
	}

	public boolean isGuideVerticalVisible() {
		return this.guideVerticalVisible;
	}

	public boolean isGuideHorizontalVisible() {
		return this.guideHorizontalVisible;
	}

	public boolean isGuideVisible() {
		return this.guideVerticalVisible || this.guideHorizontalVisible;
	}

	public int getGuideSpacing() {
		return this.guideSpacing;
	}

	public void toggleGuideVertical() {
		this.guideVerticalVisible = !this.guideVerticalVisible;
		this.status = this.guideStatusText();
	}

	public void toggleGuideHorizontal() {
		this.guideHorizontalVisible = !this.guideHorizontalVisible;
		this.status = this.guideStatusText();
	}

	public int setGuideSpacing(int spacing) {
		// Clamps to 4..256, so 300 becomes 256 and 2 becomes 4. If both axes were hidden they are
		// switched on so the change is visible. Returns the stored value.
		this.guideSpacing = Math.max(GUIDE_MIN_SPACING, Math.min(GUIDE_MAX_SPACING, spacing));
		if (!this.isGuideVisible()) {
			this.guideHorizontalVisible = true;
			this.guideVerticalVisible = true;
		}
		this.status = this.guideStatusText();
		return this.guideSpacing;
	}

	public void resetGuideOffset() {
		this.guideOffsetX = 0.0D;
		this.guideOffsetY = 0.0D;
		this.status = this.guideStatusText();
	}

	private String guideStatusText() {
		// The status names which axes are on and the spacing.
		String mode = !this.isGuideVisible() ? "参考线已关闭"
				: this.guideVerticalVisible && this.guideHorizontalVisible ? "参考线：横竖"
				: this.guideVerticalVisible ? "参考线：仅竖向" : "参考线：仅横向";
		return mode + "，间距 " + this.guideSpacing + "px";
	}

	public String getConnectionModeLabel() {
		return EditorLanguage.translate("连线模式");
	}

	public boolean isConnectionModeActive() {
		return this.connectionMode;
	}

	public String getConnectionTypeLabel() {
		return EditorLanguage.translate(this.exclusiveConnection ? "排斥" : "普通");
	}

	public String getConnectionDirectionLabel() {
		return EditorLanguage.translate(this.bidirectional ? "双向" : "单向");
	}

	public String getPreviewLabel() {
		return EditorLanguage.translate(PREVIEW_STATES[this.previewState]);
	}

	public boolean isPaletteDefinitionSelected(String definitionId) {
		return definitionId.equals(this.selectedPaletteDefinition);
	}

	public List<String> getVisibleDefinitionIds() {
		// Rows that fit between SIDEBAR_LIST_TOP and 8 pixels above the footer: height 300 gives
		// (300 - 32 - 8 - 70) / 38 = 5. Also clamps sidebarScroll, and returns a subList view of
		// that window.
		List<String> ids = this.document.getDefinitionIds();
		int visibleRows = Math.max(0, (this.f_96544_ - CANVAS_BOTTOM - 8 - SIDEBAR_LIST_TOP) / SIDEBAR_ROW_HEIGHT);
		int maxScroll = Math.max(0, ids.size() - visibleRows);
		this.sidebarScroll = Math.max(0, Math.min(this.sidebarScroll, maxScroll));
		int end = Math.min(ids.size(), this.sidebarScroll + visibleRows);
		return ids.subList(Math.min(this.sidebarScroll, end), end);
	}

	public String getEditorTitle() {
		// Drafts get a fixed title; otherwise the translated title with namespace:category
		// appended.
		if (this.document.isDraft()) return EditorLanguage.translate("技能树编辑器 · 新建分类草稿");
		return EditorLanguage.translate(this.document.getTitle()) + "  [" + this.document.getNamespace() + ":" + this.document.getCategoryId() + "]";
	}


	public List<String> getAvailableCategories() {
		return this.availableCategories;
	}

	public String getSelectedCategory() {
		return this.selectedCategory;
	}

	public void setAvailableCategories(List<String> categories) {
		// If the current choice is absent, this falls back to the document's own category, then
		// the first entry, and gives null for an empty list.
		this.availableCategories = List.copyOf(categories);
		if (!this.availableCategories.contains(this.selectedCategory)) {
			String current = qualifiedCategory(this.document.getNamespace(), this.document.getCategoryId());
			this.selectedCategory = this.availableCategories.contains(current)
					? current
					: this.availableCategories.stream().findFirst().orElse(null);
		}
		// Only the standalone screen rebuilds its own buttons, and only while it is shown.
		if (!this.externalChrome && this.f_96541_ != null && this.f_96541_.f_91080_ == this) {
			this.m_7856_();
		}
	}

	public void selectCategory(String category) {
		// Categories not in the last list received are ignored.
		if (this.availableCategories.contains(category)) this.selectedCategory = category;
	}

	public void requestCategories() {
		if (this.categoryActions != null) this.categoryActions.requestCategories();
	}

	public void openCreateCategory() {
		// Needs category actions; uses the external form when one exists, else the built-in create
		// screen, and both return to returnScreen.
		if (this.categoryActions == null) {
			this.status = "分类管理需要连接到服务端";
			return;
		}
		Screen screen = this.createExternalForm(
				"categoryCreate",
				new Class<?>[]{EditorDocument.class, SkillsEditorScreen.class, Screen.class, CategoryActions.class},
				this.document,
				this,
				this.returnScreen,
				this.categoryActions
		);
		this.openScreen(screen == null
				? new CategoryCreateScreen(this.document, this.returnScreen, this.categoryActions)
				: screen);
	}

	public void openHelp() {
		// External help form when available, otherwise the built-in help screen.
		Screen screen = this.createExternalForm(
				"help",
				new Class<?>[]{SkillsEditorScreen.class, Screen.class},
				this,
				this.returnScreen
		);
		this.openScreen(screen == null ? new EditorHelpScreen(this.returnScreen) : screen);
	}

	public void openCategoryPicker() {
		// With no list yet, it asks the server and returns; the picker opens on a later call once
		// setAvailableCategories has filled the list.
		if (this.availableCategories.isEmpty()) {
			this.requestCategories();
			this.status = "正在读取可用分类…";
			return;
		}
		this.openScreen(new CategoryPickerScreen(
				this.returnScreen,
				this.availableCategories,
				this.selectedCategory,
				this::selectCategory
		));
	}

	public void importSelectedCategory() {
		// Needs category actions and a selected id of the form namespace:id with both parts
		// non-empty; "ns:cat" splits at index 2 into ns and cat, while ":cat" and "ns:" are
		// rejected.
		if (this.categoryActions == null) {
			this.status = "分类管理需要连接到服务端";
			return;
		}
		if (this.selectedCategory == null || this.selectedCategory.isBlank()) {
			this.requestCategories();
			this.status = "请先选择要导入的分类";
			return;
		}
		int separator = this.selectedCategory.indexOf(':');
		if (separator <= 0 || separator == this.selectedCategory.length() - 1) {
			this.status = "分类标识格式无效：" + this.selectedCategory;
			return;
		}
		this.categoryActions.importCategory(
				this.selectedCategory.substring(0, separator),
				this.selectedCategory.substring(separator + 1)
		);
		this.status = "正在导入 " + this.selectedCategory + "…";
	}

	public void requestBeforeLeaving(Runnable continueAction) {
		// Ends open drag edits before comparing, then runs the action at once when nothing is
		// unsaved, or opens the unsaved-changes screen with the action as its continuation.
		this.endSkillDragHistory();
		if (!this.hasUnsavedChanges()) {
			continueAction.run();
			return;
		}
		this.openScreen(new EditorUnsavedChangesScreen(this, this, continueAction));
	}

	public void deleteCurrentCategory() {
		// Refused for drafts and without category actions; otherwise sends the document's
		// namespace and id.
		if (this.categoryActions == null || this.document.isDraft()) {
			this.status = "当前分类无法从服务端数据包中删除";
			return;
		}
		String namespace = this.document.getNamespace();
		String categoryId = this.document.getCategoryId();
		this.categoryActions.deleteCategory(namespace, categoryId);
		this.status = "正在删除分类并重载数据包：" + namespace + ":" + categoryId;
	}

	@Override
	public void m_7379_() {
		this.requestBeforeLeaving(this::closeImmediately);
	}

	private void closeImmediately() {
		// Passing null to the client closes the editor instead of switching to another screen.
		if (this.f_96541_ != null) this.f_96541_.m_91152_(null);
	}

	private String categoryPickerLabel() {
		// Untranslated category id with a drop marker, or the translated prompt when none is
		// selected.
		return this.selectedCategory == null ? EditorLanguage.translate("选择分类 ▾") : this.selectedCategory + " ▾";
	}

	private static String qualifiedCategory(String namespace, String categoryId) {
		return namespace + ":" + categoryId;
	}

	private static final class ConnectionModeButton extends Button {
		/**
		 * Custom-painted toggle that reads its state on every paint, so it shows the right colour
		 * without a rebuild.
		 */
		private final BooleanSupplier active;

		private ConnectionModeButton(int x, int y, int width, int height, BooleanSupplier active, Runnable onPress) {
			super(x, y, width, height, EditorLanguage.text("连线模式"), button -> onPress.run(), Button.f_252438_);
			this.active = active;
		}

		@Override
		protected void m_87963_(GuiGraphics context, int mouseX, int mouseY, float delta) {
			boolean enabled = this.active.getAsBoolean();
			boolean hovered = this.m_274382_();
			int x = this.m_252754_();
			int y = this.m_252907_();
			// Theme colours when on and fixed greys when off, each lighter while hovered.
			int buttonColor = enabled
					? hovered ? EditorTheme.current().hoverArgb() : EditorTheme.current().primaryArgb()
					: hovered ? 0xFF4B5559 : 0xFF3A4145;
			int borderColor = enabled ? EditorTheme.current().brightArgb() : 0xFF687176;
			context.m_280509_(x, y, x + this.f_93618_, y + this.f_93619_, buttonColor);
			context.m_280509_(x, y, x + this.f_93618_, y + 1, borderColor);
			context.m_280509_(x, y, x + 1, y + this.f_93619_, borderColor);
			context.m_280509_(x + this.f_93618_ - 1, y, x + this.f_93618_, y + this.f_93619_, borderColor);
			// A darker bottom edge, then the text centred horizontally, with 8-pixel text centred
			// vertically.
			context.m_280509_(x, y + this.f_93619_ - 1, x + this.f_93618_, y + this.f_93619_, 0xFF151719);
			context.m_280653_(Minecraft.m_91087_().f_91062_, this.m_6035_(), x + this.f_93618_ / 2, y + (this.f_93619_ - 8) / 2, 0xFFFFFFFF);
		}
	}

	private static final class DangerButton extends Button {
		/**
		 * Close button with a fixed red fill and border.
		 */
		private DangerButton(int x, int y, int width, int height, Runnable onPress) {
			super(x, y, width, height, EditorLanguage.text("关闭"), button -> onPress.run(), Button.f_252438_);
		}

		@Override
		protected void m_87963_(GuiGraphics context, int mouseX, int mouseY, float delta) {
			boolean hovered = this.m_274382_();
			int x = this.m_252754_();
			int y = this.m_252907_();
			int fill = hovered ? 0xFF754039 : 0xFF623632;
			int border = hovered ? 0xFFE1766E : 0xFFC65F58;
			context.m_280509_(x, y, x + this.f_93618_, y + this.f_93619_, fill);
			context.m_280509_(x, y, x + this.f_93618_, y + 1, border);
			context.m_280509_(x, y, x + 1, y + this.f_93619_, border);
			context.m_280509_(x + this.f_93618_ - 1, y, x + this.f_93618_, y + this.f_93619_, border);
			context.m_280509_(x, y + this.f_93619_ - 1, x + this.f_93618_, y + this.f_93619_, 0xFF171A1C);
			context.m_280653_(Minecraft.m_91087_().f_91062_, this.m_6035_(), x + this.f_93618_ / 2, y + (this.f_93619_ - 8) / 2, 0xFFFFFFFF);
		}
	}

	private static final class ThemeColorButton extends Button {
		private final EditorTheme.ColorTheme theme;

		private ThemeColorButton(int x, int y, EditorTheme.ColorTheme theme, Runnable onPress) {
			// A 10 by 10 swatch; its label doubles as the tooltip.
			super(x, y, 10, 10, EditorLanguage.text("主题颜色：" + theme.label()), button -> onPress.run(), Button.f_252438_);
			this.theme = theme;
			this.m_257544_(Tooltip.m_257550_(EditorLanguage.text("主题颜色：" + theme.label())));
		}

		@Override
		protected void m_87963_(GuiGraphics context, int mouseX, int mouseY, float delta) {
			// The border highlights the active theme or a hovered swatch; the inner 6 by 6 area
			// shows the theme's primary colour.
			boolean active = EditorTheme.current() == this.theme;
			int border = active || this.m_274382_() ? EditorTheme.current().brightArgb() : 0xFF687176;
			int x = this.m_252754_();
			int y = this.m_252907_();
			context.m_280509_(x, y, x + this.f_93618_, y + this.f_93619_, border);
			context.m_280509_(x + 2, y + 2, x + this.f_93618_ - 2, y + this.f_93619_ - 2, this.theme.primaryArgb());
		}
	}

	public void toggleConnectionMode() {
		// Toggling drops the pending first endpoint and clears the selection in one edit, so
		// selecting and linking do not mix.
		this.endSkillDragHistory();
		this.connectionMode = !this.connectionMode;
		this.firstConnectionSkill = null;
		this.document.beginUndoableEdit();
		try {
			this.selectedSkills.clear();
			this.selectionBaseSkills.clear();
			this.selectingSkills = false;
			this.selectionDragMoved = false;
			this.draggingSelectedGroup = false;
			this.groupDragStartPositions.clear();
			this.syncSelectionHistory();
		} finally {
			this.document.endUndoableEdit();
		}
		this.status = this.connectionMode ? "依次点击两个技能创建连线；右键连线可删除" : "连线模式已关闭";
	}

	public void toggleExclusiveConnection() {
		this.exclusiveConnection = !this.exclusiveConnection;
		this.status = this.exclusiveConnection ? "新连线类型：排斥" : "新连线类型：普通";
	}

	public void toggleBidirectional() {
		this.bidirectional = !this.bidirectional;
		this.status = this.bidirectional ? "新连线方向：双向" : "新连线方向：单向";
	}

	public void cyclePreviewState() {
		// Wraps from the last state back to 0; the status is left as it was.
		this.previewState = (this.previewState + 1) % PREVIEW_STATES.length;
	}

	public void openCategoryProperties() {
		// Same fallback as the other form openers: the reflective form in external mode, otherwise
		// the built-in screen.
		Screen screen = this.createExternalForm(
				"category",
				new Class<?>[]{EditorDocument.class, SkillsEditorScreen.class, Screen.class},
				this.document,
				this,
				this.returnScreen
		);
		this.openScreen(screen == null
				? new CategoryPropertiesScreen(this.document, this, this.returnScreen)
				: screen);
	}

	public void editDefinition(String definitionId) {
		// Unknown ids are ignored without a status; a known id is also selected in the palette.
		if (this.document.getDefinitions().has(definitionId)) {
			this.selectedPaletteDefinition = definitionId;
			Screen screen = this.createExternalForm(
					"definition",
					new Class<?>[]{EditorDocument.class, String.class, SkillsEditorScreen.class, Screen.class},
					this.document,
					definitionId,
					this,
					this.returnScreen
			);
			this.openScreen(screen == null
					? SkillPropertiesScreen.forDefinition(this.document, definitionId, this, this.returnScreen)
					: screen);
		}
	}

	private void openSkillProperties(String skillId) {
		Screen screen = this.createExternalForm(
				"skill",
				new Class<?>[]{EditorDocument.class, String.class, SkillsEditorScreen.class, Screen.class},
				this.document,
				skillId,
				this,
				this.returnScreen
		);
		this.openScreen(screen == null
				? new SkillPropertiesScreen(this.document, skillId, this, this.returnScreen)
				: screen);
	}

	/**
	 * Looks up a static method on the host's form factory by name and exact parameter types and
	 * invokes it with the arguments; a null result tells callers to use the built-in screens.
	 */
	private Screen createExternalForm(String method, Class<?>[] parameterTypes, Object... arguments) {
		// Only the external editor has AUI forms; a null result makes callers use
		// the built-in Minecraft screens.
		if (!this.externalChrome) return null;
		try {
			Class<?> factory = Class.forName(
					"net.midalix.skillsenhanced.client.AuiEditorScreenFactory",
					true,
					SkillsEditorScreen.class.getClassLoader()
			);
			return (Screen) factory.getMethod(method, parameterTypes).invoke(null, arguments);
		} catch (ReflectiveOperationException | LinkageError exception) {
			// For exceptions thrown inside the form method, the status shows the cause rather than
			// the reflective wrapper.
			Throwable cause = exception instanceof InvocationTargetException invocation
					&& invocation.getCause() != null ? invocation.getCause() : exception;
			this.status = "AUI 表单无法打开，已回退到原界面：" + cause.getMessage();
			return null;
		}
	}

	private void openScreen(Screen screen) {
		// Every screen switch first closes any open drag or selection edit; host navigation
		// receives both the return screen and the new one.
		this.endSkillDragHistory();
		if (this.f_96541_ != null) EditorOverlayNavigation.open(this.f_96541_, this.returnScreen, screen);
	}

	private int snap(double coordinate) {
		// Rounds to the nearest multiple of 16: 23.9 gives 16, 24 gives 32, and -8 gives 0, since
		// Math.round rounds halves up.
		return (int) Math.round(coordinate / 16.0D) * 16;
	}

	private void save() {
		// The result of the save request is dropped; the status shows the outcome.
		this.saveForContinue();
	}

	public void saveFromExternalUi() {
		this.save();
	}

	/**
	 * Draws bottom to top: background, canvas, palette, then header and footer bands over any
	 * canvas overflow, then widgets, then overlays and diagnostics unless this frame is drawn
	 * behind another screen.
	 */
	@Override
	public void m_88315_(GuiGraphics context, int mouseX, int mouseY, float delta) {
		long frameStarted = EditorRenderDiagnostics.start("frame");
		this.m_280273_(context);
		this.renderCanvas(context, mouseX, mouseY);
		this.drawSkillSidebar(context, mouseX, mouseY);
		context.m_280509_(0, 0, this.f_96543_, CANVAS_TOP, 0xFF242832);
		context.m_280430_(this.f_96547_, EditorLanguage.text(this.getEditorTitle()), 462, 12, 0xFFEEEEEE);
		context.m_280509_(0, this.f_96544_ - CANVAS_BOTTOM, this.f_96543_, this.f_96544_, 0xFF242832);
		// The status is centred between x 280 and 110 pixels from the right edge; at width 800
		// that is x 485.
		int footerStatusCenter = (280 + this.f_96543_ - 110) / 2;
		context.m_280653_(this.f_96547_, EditorLanguage.text(this.status), footerStatusCenter, this.f_96544_ - CANVAS_BOTTOM + 11, 0xFFEEEEEE);
		String cursorLabel = this.getCursorPositionLabel();
		if (!cursorLabel.isEmpty()) {
			context.m_280430_(this.f_96547_, EditorLanguage.text(cursorLabel), this.f_96543_ - 214, this.f_96544_ - CANVAS_BOTTOM + 11, 0xFFBBBBBB);
		}
		context.m_280430_(this.f_96547_, EditorLanguage.text(this.getZoomLabel()), this.f_96543_ - 102, this.f_96544_ - CANVAS_BOTTOM + 11, 0xFFBBBBBB);
		super.m_88315_(context, mouseX, mouseY, delta);
		if (!EditorOverlayNavigation.isRenderingBehind()) this.renderExternalOverlays(context, mouseX, mouseY);
		EditorRenderDiagnostics.record("frame", frameStarted);
		if (!EditorOverlayNavigation.isRenderingBehind()) {
			EditorRenderDiagnostics.renderOverlay(context, this.f_96547_, 8, CANVAS_TOP + 4, this.f_96543_);
		}
	}

	/** Renders the clipped canvas: background, connections, nodes, guides and the optional hit-mask overlay. */
	public void renderCanvas(GuiGraphics context, int mouseX, int mouseY) {
		// Stores the cursor for the coordinate label and the paste target, then clips to the
		// viewport. The region given to m_280588_ is multiplied by the render scale, while fills
		// use the unscaled edges rounded outward.
		long canvasStarted = EditorRenderDiagnostics.start("canvas");
		this.cursorMouseX = mouseX;
		this.cursorMouseY = mouseY;
		this.cursorOverCanvas = this.inCanvas(mouseX, mouseY);
		int clipLeft = (int) Math.floor(this.canvasViewportLeft);
		int clipTop = (int) Math.floor(this.canvasViewportTop);
		int clipRight = (int) Math.ceil(this.canvasViewportRight);
		int clipBottom = (int) Math.ceil(this.canvasViewportBottom);
		context.m_280588_(
				(int) Math.floor(this.canvasViewportLeft * this.canvasRenderScaleX),
				(int) Math.floor(this.canvasViewportTop * this.canvasRenderScaleY),
				(int) Math.ceil(this.canvasViewportRight * this.canvasRenderScaleX),
				(int) Math.ceil(this.canvasViewportBottom * this.canvasRenderScaleY)
		);
		try {
			context.m_280509_(clipLeft, clipTop, clipRight, clipBottom, 0xFF000000);
			PoseStack matrices = context.m_280168_();
			matrices.m_85836_();
			try {
				// Translating to the viewport centre plus pan, then scaling, puts world (0, 0)
				// where toScreen puts it, so all drawing below uses node coordinates.
				matrices.m_85837_(this.canvasCenterX() + this.panX, this.canvasCenterY() + this.panY, 0.0D);
				matrices.m_85841_((float) this.scale, (float) this.scale, 1.0F);
				long backgroundStarted = EditorRenderDiagnostics.start("background");
				this.drawBackground(context);
				EditorRenderDiagnostics.record("background", backgroundStarted);
				this.drawConnections(context);
				this.drawSkills(context, mouseX, mouseY);
			} finally {
				matrices.m_85849_();
			}
			// Guides are drawn in screen space, outside the zoomed matrix, so they
			// stay one pixel wide.
			this.drawGuides(context, clipLeft, clipTop, clipRight, clipBottom);
			// The debug overlay draws in screen space after the matrix is popped.
			if (SkillHitBoxSettings.editorOverlayEnabled()) this.drawHitMaskOverlay(context);
		} finally {
			// The clip and the diagnostics close in finally, so a failing draw does not leave the
			// clip active.
			context.m_280618_();
			EditorRenderDiagnostics.record("canvas", canvasStarted);
		}
	}

	/** Draws the palette rows, frames and icons for the external editor. */
	public void renderExternalPaletteIcons(GuiGraphics context, int mouseX, int mouseY) {
		// Recomputes the scroll clamp from the same row count as the sidebar, then draws in three
		// passes: row backgrounds, all frames, then all icons.
		long paletteStarted = EditorRenderDiagnostics.start("palette");
		List<String> definitionIds = this.document.getDefinitionIds();
		int bottom = Math.max(CANVAS_TOP, this.f_96544_ - CANVAS_BOTTOM);
		int visibleRows = Math.max(0, (bottom - 8 - SIDEBAR_LIST_TOP) / SIDEBAR_ROW_HEIGHT);
		int maxScroll = Math.max(0, definitionIds.size() - visibleRows);
		this.sidebarScroll = Math.max(0, Math.min(this.sidebarScroll, maxScroll));

		// Flush pending batches before drawing the palette.
		this.flushRenderBuffers(context);
		// Palette rows here are inset by 5 px and are 2 px shorter than the row pitch, matching
		// the hover test below.
		context.m_280509_(0, CANVAS_TOP, SIDEBAR_WIDTH, bottom, 0xFF171B1E);
		context.m_280509_(SIDEBAR_WIDTH - 1, CANVAS_TOP, SIDEBAR_WIDTH, bottom, 0xFF555E63);
		for (int row = 0; row < visibleRows; row++) {
			int index = this.sidebarScroll + row;
			if (index >= definitionIds.size()) break;
			String definitionId = definitionIds.get(index);
			int rowY = SIDEBAR_LIST_TOP + row * SIDEBAR_ROW_HEIGHT;
			boolean selected = definitionId.equals(this.selectedPaletteDefinition);
			boolean hovered = mouseX >= 5 && mouseX < SIDEBAR_WIDTH - 5
					&& mouseY >= rowY && mouseY < rowY + SIDEBAR_ROW_HEIGHT - 2;
			int fill = selected ? EditorTheme.current().selectedArgb(255) : hovered ? 0xFF323A3E : 0xFF252A2E;
			int border = selected ? EditorTheme.current().brightArgb() : 0xFF343B3F;
			context.m_280509_(5, rowY, SIDEBAR_WIDTH - 5, rowY + SIDEBAR_ROW_HEIGHT - 2, fill);
			context.m_280509_(5, rowY, SIDEBAR_WIDTH - 5, rowY + 1, border);
			context.m_280509_(5, rowY, 6, rowY + SIDEBAR_ROW_HEIGHT - 2, border);
			context.m_280509_(SIDEBAR_WIDTH - 6, rowY, SIDEBAR_WIDTH - 5, rowY + SIDEBAR_ROW_HEIGHT - 2, border);
			context.m_280509_(5, rowY + SIDEBAR_ROW_HEIGHT - 3, SIDEBAR_WIDTH - 5, rowY + SIDEBAR_ROW_HEIGHT - 2, 0xFF111416);
		}
		// All frames are drawn and flushed before any icon is drawn.
		PoseStack matrices = context.m_280168_();
		matrices.m_85836_();
		for (int row = 0; row < visibleRows; row++) {
			int index = this.sidebarScroll + row;
			if (index >= definitionIds.size()) break;
			String definitionId = definitionIds.get(index);
			int rowY = SIDEBAR_LIST_TOP + row * SIDEBAR_ROW_HEIGHT;
			this.drawScaledDefinitionFrame(context, definitionId, 24, rowY + 18, 0.72F);
		}
		context.m_280262_();
		matrices.m_85849_();

		for (int row = 0; row < visibleRows; row++) {
			int index = this.sidebarScroll + row;
			if (index >= definitionIds.size()) break;
			String definitionId = definitionIds.get(index);
			int rowY = SIDEBAR_LIST_TOP + row * SIDEBAR_ROW_HEIGHT;
			this.drawScaledDefinitionIcon(context, definitionId, 24, rowY + 18, 0.72F);
		}
		this.flushRenderBuffers(context);
		// The visible count is the smaller of the rows that fit and the definitions left after the
		// scroll offset.
		EditorRenderDiagnostics.setCounter("palette_visible", Math.min(visibleRows, Math.max(0, definitionIds.size() - this.sidebarScroll)));
		EditorRenderDiagnostics.record("palette", paletteStarted);
	}

	/** Draws the context menu, the palette drag preview or the hover tooltip on top of the canvas. */
	public void renderExternalOverlays(GuiGraphics context, int mouseX, int mouseY) {
		// Returns without flushing when none of the three overlays applies.
		if (this.contextMenu == null && this.draggingPaletteDefinition == null && this.hoveredSkill == null) return;
		this.flushRenderBuffers(context);
		// Lift the overlays above the other GUI content.
		PoseStack matrices = context.m_280168_();
		matrices.m_85836_();
		matrices.m_85837_(0.0D, 0.0D, DRAG_OVERLAY_Z);
		// At most one overlay is drawn: an open menu wins over a palette drag, which wins over the
		// hover tooltip.
		if (this.contextMenu != null) {
			this.drawContextMenu(context, mouseX, mouseY);
		} else if (this.draggingPaletteDefinition != null) {
			this.drawPaletteDrag(context, mouseX, mouseY);
		} else if (this.hoveredSkill != null) {
			String title = this.document.getSkillTitle(this.hoveredSkill);
			String description = this.document.getDefinitionString(this.hoveredSkill, "description", "");
			ArrayList<Component> lines = new ArrayList<>();
			lines.add(EditorLanguage.text(title));
			if (!description.isBlank()) {
				// The -1 limit keeps trailing empty strings, so blank lines at the end of the
				// description stay.
				for (String descriptionLine : description.split("\\R", -1)) {
					lines.add(EditorLanguage.text(descriptionLine).m_130940_(ChatFormatting.GRAY));
				}
			}
			// The instance id is added when this.f_96541_.f_91066_.f_92125_ is true.
			if (this.f_96541_ != null && this.f_96541_.f_91066_.f_92125_) {
				lines.add(EditorLanguage.text(this.hoveredSkill).m_130940_(ChatFormatting.DARK_GRAY));
			}
			// Undo the external render scale so the tooltip is drawn at its normal size.
			double scaleX = Math.max(0.0001D, this.canvasRenderScaleX);
			double scaleY = Math.max(0.0001D, this.canvasRenderScaleY);
			matrices.m_85836_();
			matrices.m_85841_((float) (1.0D / scaleX), (float) (1.0D / scaleY), 1.0F);
			// The position is multiplied by the render scale because the matrix above divides by
			// it; at scale 2 a cursor at 100 is drawn at 200 and lands back at 100.
			context.m_280666_(this.f_96547_, lines, (int) Math.round(mouseX * scaleX), (int) Math.round(mouseY * scaleY));
			matrices.m_85849_();
		}
		// Flushes before popping so the overlay geometry is drawn with the raised z.
		this.flushRenderBuffers(context);
		matrices.m_85849_();
	}

	/** Ends GuiGraphics' current batch before changing the render-system state. */
	public void flushRenderBuffers(GuiGraphics context) {
		// Also ends the client's buffer batch when a client is set.
		context.m_280262_();
		if (this.f_96541_ != null) this.f_96541_.m_91269_().m_110104_().m_109911_();
	}

	private double canvasCenterY() {
		return (this.canvasViewportTop + this.canvasViewportBottom) / 2.0D;
	}

	private double canvasCenterX() {
		return (this.canvasViewportLeft + this.canvasViewportRight) / 2.0D;
	}

	private int canvasWidth() {
		// At least one pixel, rounded up.
		return Math.max(1, (int) Math.ceil(this.canvasViewportRight - this.canvasViewportLeft));
	}

	private int canvasHeight() {
		return Math.max(1, (int) Math.ceil(this.canvasViewportBottom - this.canvasViewportTop));
	}

	private void drawSkillSidebar(GuiGraphics context, int mouseX, int mouseY) {
		// Standalone palette: a header with a count badge, then one row per visible definition
		// with frame, icon, title, id, instance count and edit button.
		int bottom = Math.max(CANVAS_TOP, this.f_96544_ - CANVAS_BOTTOM);
		context.m_280509_(0, CANVAS_TOP, SIDEBAR_WIDTH, bottom, 0xFF171B22);
		context.m_280509_(SIDEBAR_WIDTH - 1, CANVAS_TOP, SIDEBAR_WIDTH, bottom, EditorTheme.current().brightArgb());
		context.m_280509_(8, CANVAS_TOP + 5, 10, CANVAS_TOP + 17, EditorTheme.current().brightArgb());
		context.m_280430_(this.f_96547_, EditorLanguage.text("技能库"), 10, CANVAS_TOP + 6, 0xFFFFFFFF);
		context.m_280056_(this.f_96547_, EditorLanguage.translate("拖入画布放置 · …编辑"), 10, CANVAS_TOP + 15, 0xFFAEB7C2, false);
		List<String> definitionIds = this.document.getDefinitionIds();
		int countLeft = 136;
		int countTop = CANVAS_TOP + 5;
		context.m_280509_(countLeft, countTop, countLeft + 18, countTop + 16, EditorTheme.current().brightArgb());
		context.m_280509_(countLeft + 1, countTop + 1, countLeft + 17, countTop + 15, EditorTheme.current().selectedArgb(255));
		context.m_280653_(this.f_96547_, EditorLanguage.text(Integer.toString(definitionIds.size())), countLeft + 9, countTop + 4, EditorTheme.current().lightArgb());

		int listBottom = bottom - 8;
		// Same row count as getVisibleDefinitionIds; clamping here keeps the scroll valid after
		// definitions are removed.
		int visibleRows = Math.max(0, (listBottom - SIDEBAR_LIST_TOP) / SIDEBAR_ROW_HEIGHT);
		int maxScroll = Math.max(0, definitionIds.size() - visibleRows);
		this.sidebarScroll = Math.max(0, Math.min(this.sidebarScroll, maxScroll));
		if (definitionIds.isEmpty()) {
			context.m_280430_(this.f_96547_, EditorLanguage.text("创建技能后会显示在这里"), 10, SIDEBAR_LIST_TOP + 4, 0xFFAEB7C2);
			return;
		}

		for (int row = 0; row < visibleRows; row++) {
			int index = this.sidebarScroll + row;
			if (index >= definitionIds.size()) break;
			String definitionId = definitionIds.get(index);
			int rowY = SIDEBAR_LIST_TOP + row * SIDEBAR_ROW_HEIGHT;
			// Hover here covers x 4..159 and the full 38-pixel row.
			boolean hovered = mouseX >= 4 && mouseX < SIDEBAR_WIDTH - 4 && mouseY >= rowY && mouseY < rowY + SIDEBAR_ROW_HEIGHT;
			boolean selected = definitionId.equals(this.selectedPaletteDefinition);
			int fill = selected ? EditorTheme.current().selectedArgb(255) : hovered ? 0xFF303943 : 0xFF252B34;
			context.m_280509_(5, rowY, SIDEBAR_WIDTH - 5, rowY + SIDEBAR_ROW_HEIGHT - 2, fill);
			if (selected) {
				int accent = EditorTheme.current().brightArgb();
				context.m_280509_(5, rowY, SIDEBAR_WIDTH - 5, rowY + 1, accent);
				context.m_280509_(5, rowY + SIDEBAR_ROW_HEIGHT - 3, SIDEBAR_WIDTH - 5, rowY + SIDEBAR_ROW_HEIGHT - 2, accent);
				context.m_280509_(5, rowY, 6, rowY + SIDEBAR_ROW_HEIGHT - 2, accent);
				context.m_280509_(SIDEBAR_WIDTH - 6, rowY, SIDEBAR_WIDTH - 5, rowY + SIDEBAR_ROW_HEIGHT - 2, accent);
			}

			this.drawScaledDefinitionFrame(context, definitionId, 24, rowY + 18, 0.72F);
			this.drawScaledDefinitionIcon(context, definitionId, 24, rowY + 18, 0.72F);
			String title = this.f_96547_.m_92834_(this.document.getSkillTitle(definitionId), 98);
			context.m_280430_(this.f_96547_, EditorLanguage.text(title), 41, rowY + 6, 0xFFEEEEEE);
			String idText = this.f_96547_.m_92834_(definitionId, 98);
			context.m_280056_(this.f_96547_, idText, 41, rowY + 20, 0xFFAEB7C2, false);
			// Number of instances using the definition, drawn to the right of the id.
			int uses = this.document.getDefinitionUseCount(definitionId);
			context.m_280056_(this.f_96547_, Integer.toString(uses), 116, rowY + 20, 0xFF9EA8B2, false);
			// Edit button box, x 132..153 and y rowY+9..rowY+30; the press handler tests the same
			// bounds.
			context.m_280509_(132, rowY + 9, 154, rowY + 31, hovered ? EditorTheme.current().primaryArgb() : 0xFF3D4148);
			context.m_280653_(this.f_96547_, EditorLanguage.text("…"), 143, rowY + 15, 0xFFFFFFFF);
		}
	}

	private int paletteRowAt(double mouseY) {
		// Returns -1 above the list, in the footer, past the rows that fit, or past the last
		// definition; mouseY 150 with scroll 2 is visible row (150 - 70) / 38 = 2, which is index
		// 4.
		if (mouseY < SIDEBAR_LIST_TOP || mouseY >= this.f_96544_ - CANVAS_BOTTOM) return -1;
		int visibleRow = (int) (mouseY - SIDEBAR_LIST_TOP) / SIDEBAR_ROW_HEIGHT;
		int visibleRows = Math.max(0, (this.f_96544_ - CANVAS_BOTTOM - 8 - SIDEBAR_LIST_TOP) / SIDEBAR_ROW_HEIGHT);
		if (visibleRow >= visibleRows) return -1;
		int index = this.sidebarScroll + visibleRow;
		return index >= 0 && index < this.document.getDefinitionIds().size() ? index : -1;
	}

	private void editPaletteDefinition(String definitionId) {
		// Opens the built-in definition screen; it is reached from the palette edit button, which
		// acts only on the standalone screen.
		this.selectedPaletteDefinition = definitionId;
		this.openScreen(SkillPropertiesScreen.forDefinition(this.document, definitionId, this, this.returnScreen));
	}

	public void onSkillRenamed(String oldId, String newId) {
		// Moves every local reference from the old id to the new one; a moved selection entry goes
		// to the end of the insertion order.
		if (oldId.equals(this.firstConnectionSkill)) this.firstConnectionSkill = newId;
		if (oldId.equals(this.hoveredSkill)) this.hoveredSkill = newId;
		// Keep the selection and drag anchors on the renamed instance.
		if (this.selectedSkills.remove(oldId)) this.selectedSkills.add(newId);
		if (this.selectionBaseSkills.remove(oldId)) this.selectionBaseSkills.add(newId);
		int[] dragPosition = this.groupDragStartPositions.remove(oldId);
		if (dragPosition != null) this.groupDragStartPositions.put(newId, dragPosition);
		this.syncSelectionHistory();
	}

	public void onDefinitionRenamed(String oldId, String newId) {
		// Palette references follow a renamed definition; canvas state refers to instance ids and
		// is left alone.
		if (oldId.equals(this.selectedPaletteDefinition)) this.selectedPaletteDefinition = newId;
		if (oldId.equals(this.draggingPaletteDefinition)) this.draggingPaletteDefinition = newId;
	}

	private void drawPaletteDrag(GuiGraphics context, int mouseX, int mouseY) {
		// A card 10 pixels below and right of the cursor, with a 2 to 3 pixel shadow, the
		// definition's frame and icon at 0.72 scale, its title and its id.
		int left = mouseX + 10;
		int top = mouseY + 10;
		context.m_280509_(left + 2, top + 3, left + 154, top + 42, 0x99000000);
		context.m_280509_(left, top, left + 152, top + 40, EditorTheme.current().brightArgb());
		context.m_280509_(left + 1, top + 1, left + 151, top + 39, EditorTheme.current().selectedArgb(230));
		context.m_280509_(left + 2, top + 2, left + 4, top + 38, EditorTheme.current().lightArgb());
		this.drawScaledDefinitionFrame(context, this.draggingPaletteDefinition, left + 24, top + 20, 0.72F);
		this.drawScaledDefinitionIcon(context, this.draggingPaletteDefinition, left + 24, top + 20, 0.72F);
		context.m_280430_(this.f_96547_, EditorLanguage.text(this.f_96547_.m_92834_(this.document.getSkillTitle(this.draggingPaletteDefinition), 102)),
				left + 42, top + 8, 0xFFFFFFFF);
		String idText = this.f_96547_.m_92834_(this.draggingPaletteDefinition, 102);
		context.m_280056_(this.f_96547_, idText, left + 42, top + 22, 0xFFB8C2CC, false);
	}

	/**
	 * Clips a connection given in world coordinates to the padded viewport by narrowing a
	 * parameter range along x, then along y, and returns the kept part in world units, or null
	 * when nothing is visible.
	 */
	private CanvasSegment clipConnection(int x1, int y1, int x2, int y2) {
		// Endpoints are converted to screen space the same way toScreen does, but without
		// rounding.
		double centerX = this.canvasCenterX() + this.panX;
		double centerY = this.canvasCenterY() + this.panY;
		double screenX1 = centerX + x1 * this.scale;
		double screenY1 = centerY + y1 * this.scale;
		double screenX2 = centerX + x2 * this.scale;
		double screenY2 = centerY + y2 * this.scale;
		double dx = screenX2 - screenX1;
		double dy = screenY2 - screenY1;

		// Pad the viewport so line ends and arrowheads near its edge are kept.
		double padding = Math.max(2.0D, 10.0D * this.scale);
		double left = this.canvasViewportLeft - padding;
		double right = this.canvasViewportRight + padding;
		double top = this.canvasViewportTop - padding;
		double bottom = this.canvasViewportBottom + padding;
		double start = 0.0D;
		double end = 1.0D;

		// A vertical line is kept only if its x lies inside the padded bounds.
		if (Math.abs(dx) < 0.000001D) {
			if (screenX1 < left || screenX1 > right) return null;
		} else {
			// Range of t within [0, 1] that stays inside the x bounds; screen x from -100 to 100
			// with bounds -10..210 gives t 0.45..1.55, so start becomes 0.45 and the clipped start
			// is at x -10.
			double first = (left - screenX1) / dx;
			double second = (right - screenX1) / dx;
			start = Math.max(start, Math.min(first, second));
			end = Math.min(end, Math.max(first, second));
			// An empty range means the segment misses the viewport.
			if (start > end) return null;
		}

		if (Math.abs(dy) < 0.000001D) {
			if (screenY1 < top || screenY1 > bottom) return null;
		} else {
			double first = (top - screenY1) / dy;
			double second = (bottom - screenY1) / dy;
			start = Math.max(start, Math.min(first, second));
			end = Math.min(end, Math.max(first, second));
			if (start > end) return null;
		}

		double clippedStartX = screenX1 + dx * start;
		double clippedStartY = screenY1 + dy * start;
		double clippedEndX = screenX1 + dx * end;
		double clippedEndY = screenY1 + dy * end;
		// The arrow sits at the midpoint of the unclipped segment and is shown only when that
		// midpoint is inside the padded view.
		double arrowCenterX = (screenX1 + screenX2) / 2.0D;
		double arrowCenterY = (screenY1 + screenY2) / 2.0D;
		boolean arrowVisible = arrowCenterX >= left && arrowCenterX <= right
				&& arrowCenterY >= top && arrowCenterY <= bottom;
		// Converted back to world units because connections are drawn inside the scaled matrix.
		return new CanvasSegment(
				(float) ((clippedStartX - centerX) / this.scale),
				(float) ((clippedStartY - centerY) / this.scale),
				(float) ((clippedEndX - centerX) / this.scale),
				(float) ((clippedEndY - centerY) / this.scale),
				arrowVisible
		);
	}

	private boolean inCanvas(double mouseX, double mouseY) {
		// Half-open test: the right and bottom edges count as outside.
		return mouseX >= this.canvasViewportLeft && mouseY >= this.canvasViewportTop
				&& mouseX < this.canvasViewportRight && mouseY < this.canvasViewportBottom;
	}

	private void drawBackground(GuiGraphics context) {
		// The default path is passed to the document as the fallback texture; an unparsable path
		// draws no background.
		if (this.f_96541_ == null) return;
		ResourceLocation textureId = identifier(this.document.getCategoryBackgroundTexture(
				"minecraft:textures/gui/advancements/backgrounds/stone.png"));
		if (textureId == null) return;
		boolean custom = this.document.isCustomBackground();
		int textureWidth = Math.max(1, this.document.getCategoryBackgroundWidth());
		int textureHeight = Math.max(1, this.document.getCategoryBackgroundHeight());
		// Built-in backgrounds always tile; custom ones use their configured mode.
		String position = custom ? this.document.getCategoryBackgroundPosition() : "tile";
		// Visible world size, rounded up; a 636-pixel-wide viewport at zoom 2 is 318 units.
		int viewWidth = Math.max(1, (int) Math.ceil(this.canvasWidth() / this.scale));
		int viewHeight = Math.max(1, (int) Math.ceil(this.canvasHeight() / this.scale));

		// World coordinates of the viewport's top-left corner.
		double left = (this.canvasViewportLeft - this.canvasCenterX() - this.panX) / this.scale;
		double top = (this.canvasViewportTop - this.canvasCenterY() - this.panY) / this.scale;
		int x = (int) Math.floor(left);
		int y = (int) Math.floor(top);
		int drawX = x;
		int drawY = y;
		int drawWidth = viewWidth;
		int drawHeight = viewHeight;

		if (position.equals("tile")) {
			// The tile origin snaps down to a multiple of the texture size, so tiles stay fixed to
			// the world while panning: x -37 with 16-unit tiles starts at -48. The width extends
			// in whole tiles to cover the right edge.
			drawX = Math.floorDiv(x, textureWidth) * textureWidth;
			drawY = Math.floorDiv(y, textureHeight) * textureHeight;
			drawWidth = Math.max(textureWidth, (int) Math.ceil((left + this.canvasWidth() / this.scale - drawX) / textureWidth) * textureWidth);
			drawHeight = Math.max(textureHeight, (int) Math.ceil((top + this.canvasHeight() / this.scale - drawY) / textureHeight) * textureHeight);
		} else {
			// Fill picks the side that lets the texture cover the view, then sizes as that case does.
			if (position.equals("fill")) position = viewWidth * textureHeight > textureWidth * viewHeight ? "fill_width" : "fill_height";
			switch (position) {
				// fill_width uses the full view width, derives height from the aspect ratio and
				// centres vertically; fill_height is the mirror case. For a 400 by 200 view and a
				// square 256 texture, 400*256 > 256*200 picks fill_width, so a 400 by 400 image
				// starts 100 units above the view.
				case "fill_width" -> {
					drawWidth = viewWidth;
					drawHeight = Math.max(1, (int) Math.ceil((double) textureHeight * drawWidth / textureWidth));
					drawY = y + viewHeight / 2 - drawHeight / 2;
				}
				case "fill_height" -> {
					drawHeight = viewHeight;
					drawWidth = Math.max(1, (int) Math.ceil((double) textureWidth * drawHeight / textureHeight));
					drawX = x + viewWidth / 2 - drawWidth / 2;
				}
				// Any other mode draws the texture at its own size, centred on the world origin.
				default -> {
					drawWidth = textureWidth;
					drawHeight = textureHeight;
					drawX = -drawWidth / 2;
					drawY = -drawHeight / 2;
				}
			}
		}

		if (position.equals("tile")) {
			// Tiling passes the texture size as the sheet size, so the region spans several
			// texture lengths; the other modes pass the draw size, stretching the whole image over
			// it.
			context.m_280163_(textureId, drawX, drawY, 0.0F, 0.0F, drawWidth, drawHeight, textureWidth, textureHeight);
		} else {
			context.m_280163_(textureId, drawX, drawY, 0.0F, 0.0F, drawWidth, drawHeight, drawWidth, drawHeight);
		}
	}

	private void drawGuides(GuiGraphics context, int clipLeft, int clipTop, int clipRight, int clipBottom) {
		// Guides are drawn in screen space at the positions offset + k * spacing in world units.
		if (!this.isGuideVisible()) return;
		int spacing = Math.max(GUIDE_MIN_SPACING, Math.min(GUIDE_MAX_SPACING, this.guideSpacing));
		double originX = this.canvasCenterX() + this.panX;
		double originY = this.canvasCenterY() + this.panY;

		if (this.guideVerticalVisible) {
			double firstWorld = (clipLeft - originX) / this.scale;
			double lastWorld = (clipRight - originX) / this.scale;
			// First guide index at or right of the clip edge; with spacing 32, offset 0 and the
			// left edge at world -100, start is ceil(-3.125) = -3, which is world -96.
			long start = (long) Math.ceil((firstWorld - this.guideOffsetX) / spacing);
			for (long index = start, drawn = 0; drawn < GUIDE_LINE_LIMIT; index++, drawn++) {
				double world = this.guideOffsetX + index * (double) spacing;
				if (world > lastWorld) break;
				int screenX = (int) Math.round(originX + world * this.scale);
				if (screenX < clipLeft || screenX >= clipRight) continue;
				// Index 0, the line at the offset itself, is drawn brighter.
				context.m_280509_(screenX, clipTop, screenX + 1, clipBottom,
						index == 0 ? GUIDE_LINE_ORIGIN_COLOR : GUIDE_LINE_COLOR);
			}
		}
		if (this.guideHorizontalVisible) {
			double firstWorld = (clipTop - originY) / this.scale;
			double lastWorld = (clipBottom - originY) / this.scale;
			long start = (long) Math.ceil((firstWorld - this.guideOffsetY) / spacing);
			for (long index = start, drawn = 0; drawn < GUIDE_LINE_LIMIT; index++, drawn++) {
				double world = this.guideOffsetY + index * (double) spacing;
				if (world > lastWorld) break;
				int screenY = (int) Math.round(originY + world * this.scale);
				if (screenY < clipTop || screenY >= clipBottom) continue;
				context.m_280509_(clipLeft, screenY, clipRight, screenY + 1,
						index == 0 ? GUIDE_LINE_ORIGIN_COLOR : GUIDE_LINE_COLOR);
			}
		}
	}

	private double distanceToVerticalGuide(double screenX) {
		// Screen-pixel distance from screenX to the nearest vertical guide; with spacing 32 at
		// zoom 2 and the origin at 400, x 470 is world 35, the nearest guide is 32 at screen 464,
		// so the distance is 6.
		int spacing = Math.max(GUIDE_MIN_SPACING, Math.min(GUIDE_MAX_SPACING, this.guideSpacing));
		double originX = this.canvasCenterX() + this.panX;
		double position = (screenX - originX) / this.scale - this.guideOffsetX;
		double nearest = Math.rint(position / spacing) * spacing + this.guideOffsetX;
		return Math.abs(originX + nearest * this.scale - screenX);
	}

	private double distanceToHorizontalGuide(double screenY) {
		int spacing = Math.max(GUIDE_MIN_SPACING, Math.min(GUIDE_MAX_SPACING, this.guideSpacing));
		double originY = this.canvasCenterY() + this.panY;
		double position = (screenY - originY) / this.scale - this.guideOffsetY;
		double nearest = Math.rint(position / spacing) * spacing + this.guideOffsetY;
		return Math.abs(originY + nearest * this.scale - screenY);
	}

	private void beginGuideDrag(double mouseX, double mouseY) {
		// Near a vertical line moves X only, near a horizontal line moves Y only, near both moves
		// both, and between lines moves every visible axis.
		boolean onVerticalLine = this.guideVerticalVisible
				&& this.distanceToVerticalGuide(mouseX) <= GUIDE_DRAG_TOLERANCE;
		boolean onHorizontalLine = this.guideHorizontalVisible
				&& this.distanceToHorizontalGuide(mouseY) <= GUIDE_DRAG_TOLERANCE;
		// Grabbing a line moves only that axis; grabbing between lines moves both.
		this.guideDragAxisX = this.guideVerticalVisible && (onVerticalLine || !onHorizontalLine);
		this.guideDragAxisY = this.guideHorizontalVisible && (onHorizontalLine || !onVerticalLine);
		this.draggingGuides = true;
		this.lastMouseX = mouseX;
		this.lastMouseY = mouseY;
		this.status = "拖动以移动参考线，松开完成";
	}

	private void endGuideDrag() {
		// The status reports the final offset rounded to whole units.
		this.draggingGuides = false;
		this.guideDragAxisX = false;
		this.guideDragAxisY = false;
		this.status = "参考线位置：X " + Math.round(this.guideOffsetX) + "，Y " + Math.round(this.guideOffsetY);
	}

	private void drawConnections(GuiGraphics context) {
		// Rebuilds the renderer batch each frame from the document's connections, skipping any
		// whose endpoint is missing or whose segment misses the viewport, then draws the batch at
		// the current zoom.
		long started = EditorRenderDiagnostics.start("connections");
		this.connectionRenderer.clear();
		List<EditorDocument.Connection> connections = this.document.getConnectionsSnapshot();
		boolean profiling = EditorRenderDiagnostics.isEnabled();
		int visibleConnections = 0;
		for (EditorDocument.Connection connection : connections) {
			if (!this.document.getSkills().has(connection.a()) || !this.document.getSkills().has(connection.b())) continue;
			int x1 = this.document.getSkillX(connection.a());
			int y1 = this.document.getSkillY(connection.a());
			int x2 = this.document.getSkillX(connection.b());
			int y2 = this.document.getSkillY(connection.b());
			CanvasSegment segment = this.clipConnection(x1, y1, x2, y2);
			if (segment == null) continue;
			if (profiling) visibleConnections++;

			int fillColor = connection.exclusive() ? 0xFFFF0000 : 0xFFFFFFFF;
			// Both the clipped segment and the original endpoints are passed; exclusive
			// connections use a red fill and others white, both with a black outline.
			this.connectionRenderer.emitConnection(
					context,
					segment.startX(),
					segment.startY(),
					segment.endX(),
					segment.endY(),
					x1,
					y1,
					x2,
					y2,
					segment.arrowVisible(),
					connection.bidirectional(),
					fillColor,
					0xFF000000
			);
		}
		// One draw call covers all collected segments.
		this.connectionRenderer.draw(context, (float) this.scale);
		if (profiling) {
			EditorRenderDiagnostics.setCounter("connections_total", connections.size());
			EditorRenderDiagnostics.setCounter("connections_visible", visibleConnections);
		}
		EditorRenderDiagnostics.record("connections", started);
	}

	private void drawLine(GuiGraphics context, int x1, int y1, int x2, int y2, int thickness, int color) {
		// Stamps a square of side 2*(thickness/2)+1 at each of max(|dx|, |dy|) + 1 evenly spaced
		// points; thickness 3 gives 3 by 3 squares, and a zero-length line is one square.
		int steps = Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1));
		int radius = Math.max(0, thickness / 2);
		if (steps == 0) {
			context.m_280509_(x1 - radius, y1 - radius, x1 + radius + 1, y1 + radius + 1, color);
			return;
		}
		for (int i = 0; i <= steps; i++) {
			double t = (double) i / steps;
			int x = (int) Math.round(x1 + (x2 - x1) * t);
			int y = (int) Math.round(y1 + (y2 - y1) * t);
			context.m_280509_(x - radius, y - radius, x + radius + 1, y + radius + 1, color);
		}
	}

	private void drawSkills(GuiGraphics context, int mouseX, int mouseY) {
		// Hover is worked out here each frame before drawing. Nodes are drawn in snapshot order,
		// so later ones lie on top, which matches the hit tests preferring the last match.
		long started = EditorRenderDiagnostics.start("nodes");
		List<String> skillIds = this.document.getSkillIdsSnapshot();
		boolean profiling = EditorRenderDiagnostics.isEnabled();
		int visibleSkills = 0;
		// Hover uses the pixel-mask hit test when enabled, otherwise the topmost square bound.
		this.hoveredSkill = !this.inCanvas(mouseX, mouseY) ? null
				: SkillHitBoxSettings.editorEnabled()
						? this.skillAt(mouseX, mouseY)
						: this.lastSkillBoxAt(mouseX, mouseY);
		for (String skillId : skillIds) {
			int pointX = this.document.getSkillX(skillId);
			int pointY = this.document.getSkillY(skillId);
			float size = this.definitionSize(skillId);
			int[] screen = this.toScreen(pointX, pointY);
			int halfSize = Math.round(13.0F * size * (float) this.scale);
			// Culled with the same square bound that outlines and hit tests use.
			if (screen[0] + halfSize < this.canvasViewportLeft || screen[0] - halfSize > this.canvasViewportRight
					|| screen[1] + halfSize < this.canvasViewportTop || screen[1] - halfSize > this.canvasViewportBottom) {
				continue;
			}
			if (profiling) visibleSkills++;
			this.drawScaledFrame(context, skillId, pointX, pointY, size);
			this.drawScaledIcon(context, skillId, pointX, pointY, size);
		}
		if (profiling) {
			EditorRenderDiagnostics.setCounter("skills_total", skillIds.size());
			EditorRenderDiagnostics.setCounter("skills_visible", visibleSkills);
		}
		EditorRenderDiagnostics.record("nodes", started);
	}

	private void updateSelectionBox(double mouseX, double mouseY) {
		// The box corner is clamped to the viewport. The box becomes live only after 4 pixels of
		// travel; from then on each update recomputes the selection as the base set plus the nodes
		// whose centre lies in the box.
		this.selectionCurrentX = clamp(mouseX, this.canvasViewportLeft, this.canvasViewportRight);
		this.selectionCurrentY = clamp(mouseY, this.canvasViewportTop, this.canvasViewportBottom);
		if (Math.hypot(this.selectionCurrentX - this.selectionStartX, this.selectionCurrentY - this.selectionStartY) >= 4.0D) {
			this.selectionDragMoved = true;
		}
		if (!this.selectionDragMoved) return;

		double left = Math.min(this.selectionStartX, this.selectionCurrentX);
		double right = Math.max(this.selectionStartX, this.selectionCurrentX);
		double top = Math.min(this.selectionStartY, this.selectionCurrentY);
		double bottom = Math.max(this.selectionStartY, this.selectionCurrentY);
		this.selectedSkills.clear();
		this.selectedSkills.addAll(this.selectionBaseSkills);
		for (String skillId : this.document.getSkillIdsSnapshot()) {
			int[] point = this.toScreen(this.document.getSkillX(skillId), this.document.getSkillY(skillId));
			// Only the node centre is tested, so a node that lies partly inside is not selected.
			if (point[0] >= left && point[0] <= right && point[1] >= top && point[1] <= bottom) {
				this.selectedSkills.add(skillId);
			}
		}
		this.syncSelectionHistory();
		this.status = "框选中 " + this.selectedSkills.size() + " 个技能实例；拖动其中任意节点可整体移动";
	}

	private void copySelectedSkills() {
		// Walks skills in document order, so clipboard order follows it; each selected instance
		// and its definition are deep-copied so later edits do not change the clipboard.
		ArrayList<ClipboardSkill> copies = new ArrayList<>();
		LinkedHashSet<String> selectedIds = new LinkedHashSet<>();
		for (String skillId : this.document.getSkillIdsSnapshot()) {
			if (!this.selectedSkills.contains(skillId)) continue;
			JsonObject skill = this.document.getSkills().getAsJsonObject(skillId);
			if (skill == null) continue;
			String definitionId = this.document.getSkillDefinitionId(skillId);
			JsonObject definition = this.document.getDefinitions().getAsJsonObject(definitionId);
			copies.add(new ClipboardSkill(skillId, skill.deepCopy(), definitionId,
					definition == null ? null : definition.deepCopy()));
			selectedIds.add(skillId);
		}
		if (copies.isEmpty()) {
			this.status = "请先点选或框选要复制的技能实例";
			return;
		}
		this.copiedSkills = List.copyOf(copies);
		// Only connections with both ends among the copied nodes are kept.
		this.copiedConnections = this.document.getConnectionsSnapshot().stream()
				.filter(connection -> selectedIds.contains(connection.a())
						&& selectedIds.contains(connection.b()))
				.toList();
		// A fresh copy resets the paste offset.
		this.pasteSequence = 0;
		this.status = "已复制 " + this.copiedSkills.size() + " 个技能实例";
	}

	private void pasteCopiedSkills() {
		if (this.copiedSkills.isEmpty()) {
			this.status = "剪贴板中没有技能实例；先选中技能并按 Ctrl+C";
			return;
		}
		ArrayList<PreparedClipboardSkill> available = new ArrayList<>();
		int minX = Integer.MAX_VALUE;
		int minY = Integer.MAX_VALUE;
		int maxX = Integer.MIN_VALUE;
		int maxY = Integer.MIN_VALUE;
		for (ClipboardSkill copied : this.copiedSkills) {
			// If the source instance still exists, its current definition is used, otherwise the
			// one recorded at copy time; entries with neither a definition in the document nor a
			// snapshot are skipped.
			String definitionId = this.document.getSkills().has(copied.sourceId())
					? this.document.getSkillDefinitionId(copied.sourceId())
					: copied.definitionId();
			if (!this.document.getDefinitions().has(definitionId) && copied.definition() == null) continue;
			available.add(new PreparedClipboardSkill(copied, definitionId));
			// Bounding box of the usable copies; a missing coordinate counts as 0.
			int x = copied.data().has("x") ? copied.data().get("x").getAsInt() : 0;
			int y = copied.data().has("y") ? copied.data().get("y").getAsInt() : 0;
			minX = Math.min(minX, x);
			minY = Math.min(minY, y);
			maxX = Math.max(maxX, x);
			maxY = Math.max(maxY, y);
		}
		if (available.isEmpty()) {
			this.status = "无法粘贴：技能定义已不存在";
			return;
		}
		int spread = 32 * this.pasteSequence;
		int deltaX;
		int deltaY;
		// Over the canvas the group's centre goes to the snapped cursor: copies at x 0 and 64
		// (centre 32) with the cursor at world 100 snap to 96, giving delta 64 and new x 64 and
		// 128. Elsewhere they shift by 32. Both cases add 32 per earlier paste.
		if (this.cursorOverCanvas) {
			double[] target = this.toWorld(this.cursorMouseX, this.cursorMouseY);
			double centerX = (minX + maxX) / 2.0D;
			double centerY = (minY + maxY) / 2.0D;
			deltaX = this.snap(target[0]) + spread - (int) Math.round(centerX);
			deltaY = this.snap(target[1]) + spread - (int) Math.round(centerY);
		} else {
			deltaX = 32 + spread;
			deltaY = 32 + spread;
		}

		this.document.beginUndoableEdit();
		try {
			// idMap maps copied ids to new instance ids for rebuilding connections; definitionMap
			// makes sure a missing definition is recreated once even when several copies share it.
			LinkedHashMap<String, String> idMap = new LinkedHashMap<>();
			LinkedHashMap<String, String> definitionMap = new LinkedHashMap<>();
			for (PreparedClipboardSkill prepared : available) {
				ClipboardSkill copied = prepared.skill();
				String definitionId = definitionMap.get(prepared.definitionId());
				if (definitionId == null) {
					definitionId = this.document.getDefinitions().has(prepared.definitionId())
							? prepared.definitionId()
							: this.document.addDefinitionFromSnapshot(prepared.definitionId(), copied.definition());
					if (definitionId != null) definitionMap.put(prepared.definitionId(), definitionId);
				}
				if (definitionId == null) continue;
				int sourceX = copied.data().has("x") ? copied.data().get("x").getAsInt() : 0;
				int sourceY = copied.data().has("y") ? copied.data().get("y").getAsInt() : 0;
				JsonObject copiedData = copied.data().deepCopy();
				// The copy's data is pointed at the resolved definition, which may be a recreated
				// one with a new id.
				copiedData.addProperty("definition", definitionId);
				String newId = this.document.duplicateSkillFromSnapshot(
						copied.sourceId(), copiedData, sourceX + deltaX, sourceY + deltaY);
				if (newId != null) idMap.put(copied.sourceId(), newId);
			}
			int restoredConnections = 0;
			// Connections are rebuilt between the new ids; any whose end failed to paste is
			// dropped.
			for (EditorDocument.Connection connection : this.copiedConnections) {
				String a = idMap.get(connection.a());
				String b = idMap.get(connection.b());
				if (a == null || b == null) continue;
				this.document.addConnection(a, b, connection.exclusive(), connection.bidirectional());
				restoredConnections++;
			}
			// The pasted nodes become the selection, inside the same edit.
			this.selectedSkills.clear();
			this.selectedSkills.addAll(idMap.values());
			this.selectionBaseSkills.clear();
			this.groupDragStartPositions.clear();
			this.syncSelectionHistory();
			this.pasteSequence++;
			this.status = "已粘贴 " + idMap.size() + " 个技能实例及 "
					+ restoredConnections + " 条组内连线";
		} finally {
			this.document.endUndoableEdit();
		}
	}

	private static double clamp(double value, double min, double max) {
		return Math.max(min, Math.min(max, value));
	}

	private void drawFrame(GuiGraphics context, String skillId, int x, int y) {
		drawFrame(context, this.document.getFrame(skillId), x, y);
	}

	private void drawDefinitionFrame(GuiGraphics context, String definitionId, int x, int y) {
		drawFrame(context, this.document.getFrameByDefinitionId(definitionId), x, y);
	}

	/** Draws a node part scaled around its own centre. */
	private void drawScaledFrame(GuiGraphics context, String skillId, int x, int y, float nodeScale) {
		this.drawAtNodeScale(context, x, y, nodeScale, () -> this.drawFrame(context, skillId, x, y));
	}

	private void drawScaledDefinitionFrame(GuiGraphics context, String definitionId, int x, int y, float nodeScale) {
		this.drawAtNodeScale(context, x, y, nodeScale, () -> this.drawDefinitionFrame(context, definitionId, x, y));
	}

	private void drawScaledIcon(GuiGraphics context, String skillId, int x, int y, float nodeScale) {
		this.drawAtNodeScale(context, x, y, nodeScale, () -> this.drawIcon(context, skillId, x, y));
	}

	private void drawScaledDefinitionIcon(GuiGraphics context, String definitionId, int x, int y, float nodeScale) {
		this.drawAtNodeScale(context, x, y, nodeScale, () -> this.drawDefinitionIcon(context, definitionId, x, y));
	}

	/**
	 * Scales a draw call around (x, y): translating by x(1 - s) and then scaling by s maps x back
	 * to itself; with s 0.72 and x 24, 6.72 + 17.28 = 24.
	 */
	private void drawAtNodeScale(GuiGraphics context, int x, int y, float nodeScale, Runnable render) {
		PoseStack matrices = context.m_280168_();
		matrices.m_85836_();
		try {
			matrices.m_252880_(x * (1.0F - nodeScale), y * (1.0F - nodeScale), 0.0F);
			matrices.m_85841_(nodeScale, nodeScale, 1.0F);
			render.run();
		} finally {
			matrices.m_85849_();
		}
	}

	private void drawFrame(GuiGraphics context, JsonObject frame, int x, int y) {
		// Frames are drawn 26 pixels across, centred on the node; locked and excluded previews get
		// a dark overlay unless a state texture was found.
		int halfSize = 13;
		int size = ADVANCEMENT_FRAME_SIZE;
		String type = stringAt(frame, "type", "advancement");
		JsonObject data = frameData(frame);
		boolean darkenFallbackState = this.previewState == 0 || this.previewState == 4;
		if (type.equals("advancement")) {
			// Advancement frames use row 128 for the unlocked preview and 154 otherwise, with the
			// column taken from the frame name.
			int v = this.previewState == 3 ? 128 : 154;
			context.m_280411_(WIDGETS_TEXTURE, x - halfSize, y - halfSize, size, size,
					advancementU(stringAt(data, "frame", "task")), v, size, size, ADVANCEMENT_SHEET_SIZE, ADVANCEMENT_SHEET_SIZE);
		} else if (type.equals("texture")) {
			String key = frameStateKey(this.previewState);
			String texture = frameTexture(data, key);
			if (!texture.isBlank()) {
				// A configured state texture already shows the state, so skip the dark overlay.
				darkenFallbackState = false;
			}
			ResourceLocation textureId = identifier(texture);
			// An unparsable texture path shows a red square with a question mark.
			if (textureId == null) {
				context.m_280509_(x - halfSize, y - halfSize, x + halfSize, y + halfSize, 0xFF4B2630);
				context.m_280653_(this.f_96547_, EditorLanguage.text("?"), x, y - 4, 0xFFFFAAAA);
			} else {
				context.m_280163_(textureId, x - halfSize, y - halfSize, 0.0F, 0.0F, size, size, size, size);
			}
		} else {
			// Other frame types fall back to the advancement task frame.
			context.m_280411_(WIDGETS_TEXTURE, x - halfSize, y - halfSize, size, size, 0.0F, 128.0F, size, size, ADVANCEMENT_SHEET_SIZE, ADVANCEMENT_SHEET_SIZE);
		}
		if (darkenFallbackState) context.m_280509_(x - halfSize, y - halfSize, x + halfSize, y + halfSize, 0x66000000);
	}

	private static JsonObject frameData(JsonObject frame) {
		// Missing or non-object data reads as an empty object, so lookups fall back to their
		// defaults.
		return frame.has("data") && frame.get("data").isJsonObject() ? frame.getAsJsonObject("data") : new JsonObject();
	}

	private static int advancementU(String frameName) {
		// Column of the frame on the widget sheet; unknown names use the task column 0.
		return switch (frameName) {
			case "goal" -> 52;
			case "challenge" -> 26;
			default -> 0;
		};
	}

	private static String frameStateKey(int state) {
		// States 0 and 2 to 4 have their own key; 1 and any other value use available.
		return switch (state) {
			case 0 -> "locked";
			case 2 -> "affordable";
			case 3 -> "unlocked";
			case 4 -> "excluded";
			default -> "available";
		};
	}

	private static String frameTexture(JsonObject data, String key) {
		// Locked, affordable and excluded fall back to the available texture when blank, but
		// available and unlocked do not; a frame with only available set shows it when locked, yet
		// nothing when unlocked.
		String texture = stringAt(data, key, "");
		if (texture.isBlank() && !key.equals("available") && !key.equals("unlocked")) {
			texture = stringAt(data, "available", "");
		}
		return texture;
	}

	/**
	 * nodeHalf is the layer's half extent at node size 1: 13 for frames and 8 for icons.
	 */
	private record NodeLayer(NodeHitMaskCache.TextureLayer layer, float nodeHalf) {
	}

	private List<NodeLayer> frameLayers(JsonObject frame) {
		// Picks the same texture or sheet cell that drawFrame would draw, so the hit mask matches
		// what is shown.
		String type = stringAt(frame, "type", "advancement");
		if (type.equals("texture")) {
			ResourceLocation textureId = identifier(frameTexture(frameData(frame), frameStateKey(this.previewState)));
			return textureId == null
					? List.of()
					: List.of(new NodeLayer(NodeHitMaskCache.TextureLayer.wholeImage(textureId), 13.0F));
		}
		JsonObject data = frameData(frame);
		// Types that are neither advancement nor texture use cell (0, 128), as drawFrame's
		// fallback does.
		int u = type.equals("advancement") ? advancementU(stringAt(data, "frame", "task")) : 0;
		int v = type.equals("advancement") ? this.previewState == 3 ? 128 : 154 : 128;
		return List.of(new NodeLayer(
				NodeHitMaskCache.TextureLayer.sheet(WIDGETS_TEXTURE, u, v, ADVANCEMENT_FRAME_SIZE, ADVANCEMENT_FRAME_SIZE, ADVANCEMENT_SHEET_SIZE, ADVANCEMENT_SHEET_SIZE),
				13.0F));
	}

	private List<NodeLayer> iconLayers(String type, String iconValue) {
		// Only texture icons contribute a mask; item and effect icons add none.
		if (!type.equals("texture")) return List.of();
		ResourceLocation iconId = identifier(iconValue);
		if (iconId == null) return List.of();
		return List.of(new NodeLayer(NodeHitMaskCache.TextureLayer.wholeImage(iconId), 8.0F));
	}

	private List<NodeLayer> nodeLayers(String skillId) {
		// Frame layer first, then icon layer.
		ArrayList<NodeLayer> layers = new ArrayList<>(this.frameLayers(this.document.getFrame(skillId)));
		layers.addAll(this.iconLayers(this.document.getIconType(skillId), this.document.getIconValue(skillId)));
		return layers;
	}

	/**
	 * Debug overlay: square hit boxes for up to HIT_MASK_NODE_LIMIT visible nodes,
	 * plus the opaque-pixel mask of the hovered node.
	 */
	private void drawHitMaskOverlay(GuiGraphics context) {
		// Culls like drawSkills and also skips zero-size nodes; the hovered node gets a green box
		// and its mask, the others a red box.
		List<String> skillIds = this.document.getSkillIdsSnapshot();
		int drawn = 0;
		for (String skillId : skillIds) {
			int[] screen = this.toScreen(this.document.getSkillX(skillId), this.document.getSkillY(skillId));
			float nodeSize = this.definitionSize(skillId);
			int halfSize = Math.round(13.0F * nodeSize * (float) this.scale);
			if (halfSize <= 0
					|| screen[0] + halfSize < this.canvasViewportLeft || screen[0] - halfSize > this.canvasViewportRight
					|| screen[1] + halfSize < this.canvasViewportTop || screen[1] - halfSize > this.canvasViewportBottom) {
				continue;
			}
			boolean hovered = skillId.equals(this.hoveredSkill);
			this.drawHitMaskBox(context, screen[0], screen[1], halfSize, hovered ? 0xFF3DD17A : HIT_MASK_BOX);
			if (hovered) this.drawHitMaskShape(context, skillId, screen[0], screen[1], nodeSize);
			if (++drawn >= HIT_MASK_NODE_LIMIT) break;
		}
	}

	private void drawHitMaskBox(GuiGraphics context, int centerX, int centerY, int halfSize, int color) {
		// One-pixel outline that includes the right and bottom edges.
		int left = centerX - halfSize;
		int top = centerY - halfSize;
		int right = centerX + halfSize;
		int bottom = centerY + halfSize;
		context.m_280509_(left, top, right + 1, top + 1, color);
		context.m_280509_(left, bottom, right + 1, bottom + 1, color);
		context.m_280509_(left, top, left + 1, bottom + 1, color);
		context.m_280509_(right, top, right + 1, bottom + 1, color);
	}

	private void drawHitMaskShape(GuiGraphics context, String skillId, int centerX, int centerY, float nodeSize) {
		// Each opaque mask cell is mapped to the screen by its fractional bounds within the
		// layer's square; cells with a non-opaque neighbour draw in the edge colour.
		List<NodeLayer> layers = this.nodeLayers(skillId);
		for (NodeLayer entry : layers) {
			int halfSize = Math.round(entry.nodeHalf() * nodeSize * (float) this.scale);
			if (halfSize <= 0) continue;
			NodeHitMaskCache.MaskGrid grid = this.hitMasks.grid(this.f_96541_, entry.layer().texture());
			if (grid == null) continue;
			int left = centerX - halfSize;
			int top = centerY - halfSize;
			int side = halfSize * 2;
			for (int cellY = 0; cellY < grid.height(); cellY++) {
				for (int cellX = 0; cellX < grid.width(); cellX++) {
					if (!grid.opaqueAt(cellX, cellY)) continue;
					double[] bounds = this.hitMasks.cellBounds(entry.layer(), grid, cellX, cellY);
					int x1 = (int) Math.floor(left + bounds[0] * side);
					int y1 = (int) Math.floor(top + bounds[1] * side);
					int x2 = (int) Math.ceil(left + bounds[2] * side);
					int y2 = (int) Math.ceil(top + bounds[3] * side);
					// Cells that round to nothing are skipped.
					if (x2 <= x1 || y2 <= y1) continue;
					boolean edge = !grid.opaqueAt(cellX - 1, cellY)
							|| !grid.opaqueAt(cellX + 1, cellY)
							|| !grid.opaqueAt(cellX, cellY - 1)
							|| !grid.opaqueAt(cellX, cellY + 1);
					context.m_280509_(x1, y1, x2, y2, edge ? HIT_MASK_BOUNDARY : HIT_MASK_FILL);
				}
			}
		}
	}

	private void drawRoundedFrame(GuiGraphics context, int centerX, int centerY, int halfSize, int border, int fill) {
		// The corner radius scales at 4 pixels per 13 of half size, with a minimum of 2, so half
		// 26 gives 8. The fill is inset one pixel with a radius one smaller.
		int size = halfSize * 2;
		int left = centerX - halfSize;
		int top = centerY - halfSize;
		int radius = Math.max(2, Math.round(4.0F * halfSize / 13.0F));
		drawRoundedRect(context, left, top, size, size, radius, border);
		if (size > 2) drawRoundedRect(context, left + 1, top + 1, size - 2, size - 2, Math.max(1, radius - 1), fill);
	}

	private void drawRoundedRect(GuiGraphics context, int left, int top, int width, int height, int radius, int color) {
		// The radius cannot exceed half the shorter side. Each row is inset by how far the corner
		// circle sits inside the edge: radius 4 on the top row gives distance 3.5 and an inset of
		// 4 - sqrt(16 - 12.25), about 2.06.
		radius = Math.min(radius, Math.min(width, height) / 2);
		for (int row = 0; row < height; row++) {
			int edgeDepth = Math.min(row, height - 1 - row);
			double distance = Math.max(0.0D, radius - edgeDepth - 0.5D);
			double inset = edgeDepth >= radius ? 0.0D : radius - Math.sqrt(Math.max(0.0D, radius * radius - distance * distance));
			drawAntialiasedSpan(context, left + inset, left + width - inset, top + row, color);
		}
	}

	private void drawAntialiasedSpan(GuiGraphics context, double start, double end, int y, int color) {
		// Fills the whole pixels between start and end and blends the partial end pixels by
		// coverage; 2.06..9.94 fills pixels 3 to 8 fully and pixels 2 and 9 at 0.94.
		if (end <= start) return;
		int first = (int) Math.floor(start);
		int last = (int) Math.ceil(end) - 1;
		// A span inside one pixel is drawn once, with its width as the coverage.
		if (first == last) {
			context.m_280509_(first, y, first + 1, y + 1, withCoverage(color, end - start));
			return;
		}
		context.m_280509_(first, y, first + 1, y + 1, withCoverage(color, (first + 1) - start));
		if (first + 1 < last) context.m_280509_(first + 1, y, last, y + 1, color);
		context.m_280509_(last, y, last + 1, y + 1, withCoverage(color, end - last));
	}

	private int withCoverage(int color, double coverage) {
		// Scales only the alpha byte: alpha 255 at coverage 0.5 becomes 128, and the result is
		// clamped to 0..255.
		int alpha = Math.max(0, Math.min(255, (int) Math.round(((color >>> 24) & 0xFF) * coverage)));
		return color & 0x00FFFFFF | alpha << 24;
	}

	private void drawIcon(GuiGraphics context, String skillId, int x, int y) {
		this.drawResolvedIcon(context, this.document.getIconType(skillId), this.document.getIconValue(skillId), x, y);
	}

	private void drawDefinitionIcon(GuiGraphics context, String definitionId, int x, int y) {
		this.drawResolvedIcon(context, this.document.getIconTypeByDefinitionId(definitionId),
				this.document.getIconValueByDefinitionId(definitionId), x, y);
	}

	private void drawResolvedIcon(GuiGraphics context, String type, String iconValue, int x, int y) {
		// Needs a client for item and effect lookups; an unparsable value becomes minecraft:book.
		if (this.f_96541_ == null) return;
		ResourceLocation iconId = identifier(iconValue);
		if (iconId == null) iconId = ResourceLocation.m_214293_("minecraft", "book");

		if (type.equals("item")) {
			// Unknown items fall back to Items.f_42127_; the item is drawn in a 16-pixel cell
			// centred on the node.
			Item item = BuiltInRegistries.f_257033_.m_6612_(iconId).orElse(Items.f_42127_);
			PoseStack matrices = context.m_280168_();
			matrices.m_85836_();
			try {
				// Lift the item slightly above the frame; only z changes.
				matrices.m_85837_(0.0D, 0.0D, 1.0D);
				context.m_280480_(new ItemStack(item), x - 8, y - 8);
			} finally {
				matrices.m_85849_();
			}
		} else if (type.equals("effect")) {
			// Unknown effects draw nothing.
			Optional<MobEffect> effect = BuiltInRegistries.f_256974_.m_6612_(iconId);
			effect.ifPresent(statusEffect -> {
				TextureAtlasSprite sprite = this.f_96541_.m_91306_().m_118732_(statusEffect);
				// Effect sprites are drawn in an 18px cell centred on the node.
				context.m_280159_(x - 9, y - 9, 1, 18, 18, sprite);
			});
		} else if (type.equals("texture")) {
			// Texture icons are drawn 16 by 16, centred on the node; other types draw nothing.
			context.m_280163_(iconId, x - 8, y - 8, 0.0F, 0.0F, ICON_SIZE, ICON_SIZE, ICON_SIZE, ICON_SIZE);
		}
	}

	private int[] toScreen(int x, int y) {
		// World to screen: viewport centre plus pan plus world times zoom, rounded. With centre
		// 482, pan 10 and zoom 2, world 5 maps to 502.
		double centerX = this.canvasCenterX() + this.panX;
		double centerY = this.canvasCenterY() + this.panY;
		return new int[]{(int) Math.round(centerX + x * this.scale), (int) Math.round(centerY + y * this.scale)};
	}

	private double[] toWorld(double screenX, double screenY) {
		// Inverse of toScreen without rounding: screen 502 with the same view gives world 5.
		double centerX = this.canvasCenterX() + this.panX;
		double centerY = this.canvasCenterY() + this.panY;
		return new double[]{(screenX - centerX) / this.scale, (screenY - centerY) / this.scale};
	}

	private String skillAt(double x, double y) {
		// Hit test for clicks that searches from the top down. With pixel testing on, the topmost
		// box match among unreadable nodes is returned only if no node at all reports a pixel hit,
		// even one drawn beneath it.
		List<String> skillIds = this.document.getSkillIdsSnapshot();
		if (!SkillHitBoxSettings.editorEnabled()) {
			// With pixel hit testing off, this returns the topmost (last drawn) node whose square
			// contains the point, as the hover does.
			for (int index = skillIds.size() - 1; index >= 0; index--) {
				if (this.nodeBoxAt(skillIds.get(index), x, y)) return skillIds.get(index);
			}
			return null;
		}
		// Search topmost first; a node whose mask cannot be read falls back to its square bound.
		String unreadableFallback = null;
		for (int index = skillIds.size() - 1; index >= 0; index--) {
			String skillId = skillIds.get(index);
			NodeHitMaskCache.Result result = this.nodePixelsAt(skillId, x, y);
			if (result == NodeHitMaskCache.Result.HIT) return skillId;
			if (result == NodeHitMaskCache.Result.UNKNOWN
					&& unreadableFallback == null && this.nodeBoxAt(skillId, x, y)) {
				unreadableFallback = skillId;
			}
		}
		return unreadableFallback;
	}

	/** Square-bound hit test returning the topmost (last drawn) node. */
	private String lastSkillBoxAt(double x, double y) {
		// The last match in draw order wins, so overlapping nodes resolve to the one drawn on top.
		String found = null;
		for (String skillId : this.document.getSkillIdsSnapshot()) {
			if (this.nodeBoxAt(skillId, x, y)) found = skillId;
		}
		return found;
	}

	private boolean nodeBoxAt(String skillId, double x, double y) {
		// The strict comparison excludes the edge, and a half size of 0 never hits.
		int[] point = this.toScreen(this.document.getSkillX(skillId), this.document.getSkillY(skillId));
		int halfSize = Math.round(13.0F * this.definitionSize(skillId) * (float) this.scale);
		return Math.abs(x - point[0]) < halfSize && Math.abs(y - point[1]) < halfSize;
	}

	/**
	 * Tests the node's opaque texture pixels. The outer square is the fast
	 * rejection; UNKNOWN means no layer mask could be read.
	 */
	private NodeHitMaskCache.Result nodePixelsAt(String skillId, double x, double y) {
		// Each layer is tested at its own half size. Any hit wins, a readable miss on any layer
		// makes the node a miss, and only when every layer is unreadable is the result UNKNOWN.
		int[] point = this.toScreen(this.document.getSkillX(skillId), this.document.getSkillY(skillId));
		float nodeSize = this.definitionSize(skillId);
		int frameHalf = Math.round(13.0F * nodeSize * (float) this.scale);
		if (Math.abs(x - point[0]) >= frameHalf || Math.abs(y - point[1]) >= frameHalf) {
			return NodeHitMaskCache.Result.MISS;
		}
		List<NodeLayer> layers = this.nodeLayers(skillId);
		if (layers.isEmpty()) return NodeHitMaskCache.Result.UNKNOWN;
		int pixelX = (int) Math.floor(x);
		int pixelY = (int) Math.floor(y);
		boolean hasReadableMask = false;
		for (NodeLayer entry : layers) {
			int halfSize = Math.round(entry.nodeHalf() * nodeSize * (float) this.scale);
			NodeHitMaskCache.Result outcome = this.hitMasks.contains(
					this.f_96541_, entry.layer(), point[0], point[1], halfSize, pixelX, pixelY);
			if (outcome == NodeHitMaskCache.Result.HIT) return NodeHitMaskCache.Result.HIT;
			if (outcome == NodeHitMaskCache.Result.MISS) hasReadableMask = true;
		}
		return hasReadableMask ? NodeHitMaskCache.Result.MISS : NodeHitMaskCache.Result.UNKNOWN;
	}

	private void endSkillDragHistory() {
		// Single cleanup point for open gestures: closes the drag edit, forgets a pending modifier
		// press and closes a box selection's edit. Does nothing when no gesture is open.
		if (this.skillDragHistoryActive) {
			this.skillDragHistoryActive = false;
			this.document.endUndoableEdit();
		}
		this.pendingShiftClickSkill = null;
		this.pendingShiftClickMoved = false;
		this.endSelectionHistory();
	}

	/**
	 * Ends any guide drag or pending gesture and commits its undo record.
	 */
	public void finishActiveCanvasGesture() {
		// A pending modifier press is cancelled without toggling its node, and its drag state is
		// cleared before the edit closes.
		if (this.draggingGuides) this.endGuideDrag();
		if (this.pendingShiftClickSkill != null) {
			this.draggingSkill = null;
			this.draggingSelectedGroup = false;
			this.groupDragStartPositions.clear();
		}
		this.endSkillDragHistory();
	}

	/** Keeps drawing and hit testing on the same authored size. */
	private float definitionSize(String skillId) {
		// Size is read from the definition; 0 is accepted, and a size small enough to round the
		// half extent to 0 leaves the node unhittable by the square tests.
		float size = this.document.getDefinitionFloat(skillId, "size", 1.0F);
		// Non-finite or negative sizes fall back to 1.
		return Float.isFinite(size) && size >= 0.0F ? size : 1.0F;
	}

	public boolean isContextMenuOpen() {
		return this.contextMenu != null;
	}

	public boolean dismissContextMenu() {
		// Returns whether a menu was open.
		if (this.contextMenu == null) return false;
		this.contextMenu = null;
		return true;
	}

	private void openDefinitionContextMenu(String definitionId, double mouseX, double mouseY) {
		// Definition menus carry only the definition id.
		this.contextMenu = new ContextMenu(ContextMenuTarget.DEFINITION, definitionId, null, List.of(), mouseX, mouseY);
	}

	private void openSkillContextMenu(String skillId, double mouseX, double mouseY) {
		// Acts on the whole current selection, or only on the clicked node when nothing is
		// selected.
		List<String> selected = this.getSelectedSkillIdsSnapshot();
		if (selected.isEmpty()) selected = List.of(skillId);
		this.contextMenu = new ContextMenu(ContextMenuTarget.SKILLS, null, skillId, List.copyOf(selected), mouseX, mouseY);
	}

	private int contextMenuLeft() {
		// Keeps the menu 4 pixels inside the screen: at width 300 the left edge is at most 152, so
		// a click at x 200 opens the menu at 152.
		int maxLeft = Math.max(4, this.f_96543_ - CONTEXT_MENU_WIDTH - 4);
		return (int) Math.max(4L, Math.min(Math.round(this.contextMenu.x()), maxLeft));
	}

	private int contextMenuTop() {
		int maxTop = Math.max(4, this.f_96544_ - CONTEXT_MENU_HEIGHT - 4);
		return (int) Math.max(4L, Math.min(Math.round(this.contextMenu.y()), maxTop));
	}

	private int contextMenuActionAt(double mouseX, double mouseY) {
		// Returns row 0, 1 or 2 under the cursor, or -1 outside the rows; with top 100, y 130
		// gives (130 - 104) / 20 = 1, the copy row.
		if (this.contextMenu == null) return -1;
		int left = this.contextMenuLeft();
		int top = this.contextMenuTop();
		if (mouseX < left || mouseX >= left + CONTEXT_MENU_WIDTH
				|| mouseY < top + CONTEXT_MENU_PADDING
				|| mouseY >= top + CONTEXT_MENU_PADDING + CONTEXT_MENU_ROW_HEIGHT * 3) {
			return -1;
		}
		return (int) (mouseY - top - CONTEXT_MENU_PADDING) / CONTEXT_MENU_ROW_HEIGHT;
	}

	private void drawContextMenu(GuiGraphics context, int mouseX, int mouseY) {
		// Shadow, panel, a bright border on three sides and a dark bottom edge, then three rows in
		// the order the action index expects.
		int left = this.contextMenuLeft();
		int top = this.contextMenuTop();
		int right = left + CONTEXT_MENU_WIDTH;
		int bottom = top + CONTEXT_MENU_HEIGHT;
		EditorTheme.ColorTheme theme = EditorTheme.current();
		context.m_280509_(left + 2, top + 3, right + 2, bottom + 3, 0x99000000);
		context.m_280509_(left, top, right, bottom, 0xFF171B1E);
		context.m_280509_(left, top, right, top + 1, theme.brightArgb());
		context.m_280509_(left, top, left + 1, bottom, theme.brightArgb());
		context.m_280509_(right - 1, top, right, bottom, theme.brightArgb());
		context.m_280509_(left, bottom - 1, right, bottom, 0xFF0D1012);

		List<String> labels = List.of("编辑", "复制", "删除");
		for (int index = 0; index < labels.size(); index++) {
			int rowTop = top + CONTEXT_MENU_PADDING + index * CONTEXT_MENU_ROW_HEIGHT;
			boolean hovered = this.contextMenuActionAt(mouseX, mouseY) == index;
			context.m_280509_(left + 3, rowTop, right - 3, rowTop + CONTEXT_MENU_ROW_HEIGHT - 1,
					hovered ? theme.selectedArgb(255) : 0xFF252B34);
			context.m_280430_(this.f_96547_, EditorLanguage.text(labels.get(index)), left + 10, rowTop + 6,
					hovered ? theme.lightArgb() : 0xFFEEEEEE);
		}
	}

	private void executeContextMenuAction(int action, double mouseX, double mouseY) {
		// The menu is closed before the action runs, so actions that open screens start without
		// it; out-of-range actions only close it.
		ContextMenu menu = this.contextMenu;
		this.dismissContextMenu();
		if (menu == null || action < 0 || action > 2) return;
		if (menu.target() == ContextMenuTarget.DEFINITION) {
			switch (action) {
				case 0 -> this.editDefinition(menu.definitionId());
				case 1 -> this.copyDefinition(menu.definitionId());
				case 2 -> this.deleteDefinition(menu.definitionId());
				default -> {
				}
			}
			return;
		}
		switch (action) {
			case 0 -> this.openSkillProperties(menu.skillId());
			// Duplicate: the menu's click point becomes the paste target, and the current
			// selection is copied, replacing the clipboard, then pasted at once.
			case 1 -> {
				this.cursorMouseX = mouseX;
				this.cursorMouseY = mouseY;
				this.cursorOverCanvas = this.inCanvas(mouseX, mouseY);
				this.copySelectedSkills();
				if (!this.copiedSkills.isEmpty()) this.pasteCopiedSkills();
			}
			case 2 -> {
				// One target deletes that instance; several delete the current selection.
				if (menu.skillIds().size() == 1) this.deleteSkillInstance(menu.skillIds().get(0));
				else this.deleteSelectedSkills();
			}
			default -> {
			}
		}
	}

	private void copyDefinition(String definitionId) {
		// Adds a copy under <id>_copy, or under whatever id the document returns; when that is
		// null, the status is left as it was.
		JsonObject definition = this.document.getDefinitions().getAsJsonObject(definitionId);
		if (definition == null) {
			this.status = "技能定义已不存在：" + definitionId;
			return;
		}
		// This is only a definition snapshot; selection, positions, and connections
		// remain part of the instance operations and are never cloned here.
		String copyId = null;
		this.document.beginUndoableEdit();
		try {
			copyId = this.document.addDefinitionFromSnapshot(definitionId + "_copy", definition);
		} finally {
			this.document.endUndoableEdit();
		}
		if (copyId != null) {
			this.selectedPaletteDefinition = copyId;
			this.status = "已复制技能定义 " + definitionId + " → " + copyId;
		}
	}

	private void deleteDefinition(String definitionId) {
		// Deletes the definition, its instances and their connections in one edit, pruning the
		// selection inside it. The returned count is reported, and palette, highlight and drag
		// references to the id are cleared.
		if (!this.document.getDefinitions().has(definitionId)) {
			this.status = "技能定义已不存在：" + definitionId;
			return;
		}
		int removedInstances = 0;
		this.document.beginUndoableEdit();
		try {
			removedInstances = this.document.removeDefinition(definitionId);
			this.reconcileSelectionWithDocument();
		} finally {
			this.document.endUndoableEdit();
		}
		if (definitionId.equals(this.selectedPaletteDefinition)) this.selectedPaletteDefinition = null;
		if (definitionId.equals(this.highlightedDefinition)) this.highlightedDefinition = null;
		if (definitionId.equals(this.draggingPaletteDefinition)) this.draggingPaletteDefinition = null;
		this.status = "已删除技能定义 " + definitionId + "，同时删除了 "
				+ removedInstances + " 个实例及相关连线";
	}

	/**
	 * Press handler: an open menu takes every click, then widgets, then the palette column, then
	 * the canvas, where the press picks a guide drag, connection step, modifier press, box
	 * selection, pan or node drag.
	 */
	@Override
	public boolean m_6375_(double mouseX, double mouseY, int button) {
		if (this.contextMenu != null) {
			if (button == 0) {
				// A left click on a row runs that row; any other click only closes the menu.
				int action = this.contextMenuActionAt(mouseX, mouseY);
				if (action >= 0) this.executeContextMenuAction(action, mouseX, mouseY);
				else this.dismissContextMenu();
			} else {
				this.dismissContextMenu();
			}
			return true;
		}
		if (super.m_6375_(mouseX, mouseY, button)) return true;

		// Any press in the palette column between the canvas top and bottom is consumed, even on
		// empty space.
		if (mouseX < SIDEBAR_WIDTH && mouseY >= this.canvasViewportTop && mouseY < this.canvasViewportBottom) {
			int rowIndex = this.paletteRowAt(mouseY);
			if (rowIndex < 0) return true;
			String definitionId = this.document.getDefinitionIds().get(rowIndex);
			// Top of the row under the cursor, used for the edit-button bounds.
			int rowY = SIDEBAR_LIST_TOP + ((int) (mouseY - SIDEBAR_LIST_TOP) / SIDEBAR_ROW_HEIGHT) * SIDEBAR_ROW_HEIGHT;
			// A right click selects the definition, cancels any drag and double-click tracking,
			// and opens its menu.
			if (button == 1) {
				this.selectedPaletteDefinition = definitionId;
				this.draggingPaletteDefinition = null;
				this.paletteDragMoved = false;
				this.lastPaletteClickDefinition = null;
				this.openDefinitionContextMenu(definitionId, mouseX, mouseY);
				return true;
			}
			boolean onEditButton = mouseX >= 132 && mouseX < 154 && mouseY >= rowY + 9 && mouseY < rowY + 31;
			if (!this.externalChrome && button == 0 && onEditButton) {
				this.editPaletteDefinition(definitionId);
				return true;
			}
			if (button == 0) {
				long now = System.nanoTime();
				// A second left click on the same row within 500 ms starts the 740 ms highlight
				// and cancels the drag the first click began.
				if (definitionId.equals(this.lastPaletteClickDefinition)
						&& now - this.lastPaletteClickNanos <= 500_000_000L) {
					this.highlightedDefinition = definitionId;
					this.highlightStartedNanos = now;
					this.highlightUntilNanos = now + HIGHLIGHT_FADE_IN_NANOS
							+ HIGHLIGHT_HOLD_NANOS + HIGHLIGHT_FADE_OUT_NANOS;
					this.lastPaletteClickDefinition = null;
					this.draggingPaletteDefinition = null;
					this.paletteDragMoved = false;
					this.status = "已高亮显示所有使用定义 " + definitionId + " 的技能实例";
					return true;
				}
				// Otherwise the click is recorded for double-click detection and may turn into a
				// drag onto the canvas.
				this.lastPaletteClickDefinition = definitionId;
				this.lastPaletteClickNanos = now;
				this.selectedPaletteDefinition = definitionId;
				this.draggingPaletteDefinition = definitionId;
				this.paletteDragStartX = mouseX;
				this.paletteDragStartY = mouseY;
				this.paletteDragMoved = false;
				return true;
			}
			return true;
		}

		if (!this.inCanvas(mouseX, mouseY)) return false;

		// With m_96639_ true and a guide shown, a left press drags guides instead of acting on
		// nodes.
		if (button == 0 && Screen.m_96639_() && this.isGuideVisible()) {
			this.beginGuideDrag(mouseX, mouseY);
			return true;
		}

		String skillId = this.skillAt(mouseX, mouseY);
		if (button == 0) {
			// Connection mode: empty space resets, the first node is remembered, and the second
			// completes a connection with the current type and direction flags.
			if (this.connectionMode) {
				if (skillId == null) {
					this.firstConnectionSkill = null;
				} else if (this.firstConnectionSkill == null) {
					this.firstConnectionSkill = skillId;
					this.status = "已选 " + skillId + "；点击第二个技能完成连线";
				} else {
					this.document.beginUndoableEdit();
					try {
						this.document.addConnection(this.firstConnectionSkill, skillId, this.exclusiveConnection, this.bidirectional);
					} finally {
						this.document.endUndoableEdit();
					}
					this.status = "已连接 " + this.firstConnectionSkill + " → " + skillId;
					this.firstConnectionSkill = null;
				}
				return true;
			}

			// With m_96638_ true, a press on a node opens an edit, records a pending toggle and
			// prepares a drag; the drag moves the whole selection only if the node was already
			// selected.
			if (skillId != null && Screen.m_96638_()) {
				this.endSkillDragHistory();
				// The shift-click and any drag that follows commit as one undo record.
				this.document.beginUndoableEdit();
				this.skillDragHistoryActive = true;
				this.pendingShiftClickSkill = skillId;
				this.pendingShiftClickStartX = mouseX;
				this.pendingShiftClickStartY = mouseY;
				this.pendingShiftClickMoved = false;
				this.draggingSkill = skillId;
				double[] world = this.toWorld(mouseX, mouseY);
				this.dragOffsetX = world[0] - this.document.getSkillX(skillId);
				this.dragOffsetY = world[1] - this.document.getSkillY(skillId);
				this.draggingSelectedGroup = this.selectedSkills.contains(skillId);
				this.groupDragStartPositions.clear();
				if (this.draggingSelectedGroup) {
					for (String selectedSkill : this.selectedSkills) {
						if (this.document.getSkills().has(selectedSkill)) {
							this.groupDragStartPositions.put(selectedSkill, new int[]{
									this.document.getSkillX(selectedSkill),
									this.document.getSkillY(selectedSkill)
							});
						}
					}
				}
				this.lastMouseX = mouseX;
				this.lastMouseY = mouseY;
				return true;
			}

			// With m_96638_ true, a press on empty canvas starts an additive box from the current
			// selection.
			if (skillId == null && Screen.m_96638_()) {
				this.endSkillDragHistory();
				// The whole box selection becomes one undo record when released.
				this.beginSelectionHistory();
				this.selectionBaseSkills.clear();
				this.selectionBaseSkills.addAll(this.selectedSkills);
				this.groupDragStartPositions.clear();
				this.draggingSkill = null;
				this.draggingSelectedGroup = false;
				this.draggingCanvas = false;
				this.selectingSkills = true;
				this.selectionDragMoved = false;
				this.selectionAdditive = true;
				this.selectionStartX = this.selectionCurrentX = mouseX;
				this.selectionStartY = this.selectionCurrentY = mouseY;
				this.status = "拖动鼠标框选技能实例";
				return true;
			}

			// A plain press on empty canvas clears the selection, then either recentres on a
			// double-click or starts a pan.
			if (skillId == null) {
				// Clearing the selection is one undo step.
				if (!this.selectedSkills.isEmpty()) {
					this.document.beginUndoableEdit();
					try {
						this.selectedSkills.clear();
						this.selectionBaseSkills.clear();
						this.syncSelectionHistory();
					} finally {
						this.document.endUndoableEdit();
					}
				} else {
					this.selectionBaseSkills.clear();
				}
				this.selectionAdditive = false;
				long now = System.nanoTime();
				// Double-click means a second press within 500 ms and 5 pixels of the first; the
				// value 0 marks that no click is pending.
				if (this.lastBackgroundClickNanos != 0L && now - this.lastBackgroundClickNanos <= 500_000_000L
						&& Math.hypot(mouseX - this.lastBackgroundClickX, mouseY - this.lastBackgroundClickY) <= 5.0D) {
					this.centerCanvasView();
					this.lastBackgroundClickNanos = 0L;
					this.draggingCanvas = false;
					return true;
				}
				this.lastBackgroundClickNanos = now;
				this.lastBackgroundClickX = mouseX;
				this.lastBackgroundClickY = mouseY;
				this.draggingCanvas = true;
				this.canvasPanStartX = mouseX;
				this.canvasPanStartY = mouseY;
			} else {
				this.endSkillDragHistory();
				// The selection change and the following drag share one undo record.
				this.document.beginUndoableEdit();
				this.skillDragHistoryActive = true;
				// A plain press on a node keeps an existing selection that contains it, so
				// dragging moves the whole group; otherwise it selects only that node.
				if (!this.selectedSkills.contains(skillId)) {
					this.selectedSkills.clear();
					this.selectedSkills.add(skillId);
					this.syncSelectionHistory();
				}
				this.draggingSkill = skillId;
				double[] world = this.toWorld(mouseX, mouseY);
				this.dragOffsetX = world[0] - this.document.getSkillX(skillId);
				this.dragOffsetY = world[1] - this.document.getSkillY(skillId);
				this.draggingSelectedGroup = true;
				this.groupDragStartPositions.clear();
				for (String selectedSkill : this.selectedSkills) {
					if (this.document.getSkills().has(selectedSkill)) {
						this.groupDragStartPositions.put(selectedSkill, new int[]{
								this.document.getSkillX(selectedSkill),
								this.document.getSkillY(selectedSkill)
						});
					}
				}
			}
			this.lastMouseX = mouseX;
			this.lastMouseY = mouseY;
			return true;
		}

		if (button == 1) {
			// A right click on empty canvas in connection mode removes a connection within 7 units
			// of the world point, truncated to integers; if none is removed, the click falls
			// through.
			if (this.connectionMode && skillId == null) {
				double[] world = this.toWorld(mouseX, mouseY);
				this.document.beginUndoableEdit();
				boolean removed;
				try {
					removed = this.document.removeConnectionAt((int) world[0], (int) world[1], 7);
				} finally {
					this.document.endUndoableEdit();
				}
				if (removed) {
					this.status = "已删除所选连线";
					return true;
				}
			}
			// A right click on a node selects it if needed, in its own edit, then opens the menu
			// for the selection.
			if (skillId != null) {
				if (!this.selectedSkills.contains(skillId)) {
					this.endSkillDragHistory();
					// Selecting the clicked node is one undo step.
					this.document.beginUndoableEdit();
					try {
						this.selectedSkills.clear();
						this.selectedSkills.add(skillId);
						this.syncSelectionHistory();
					} finally {
						this.document.endUndoableEdit();
					}
				}
				this.openSkillContextMenu(skillId, mouseX, mouseY);
				return true;
			}
		}
		// Other presses inside the canvas are not consumed.
		return false;
	}

	/**
	 * Release handler: finishes whichever gesture the press started, checked in the same
	 * precedence as the press.
	 */
	@Override
	public boolean m_6348_(double mouseX, double mouseY, int button) {
		if (button == 0 && this.draggingGuides) {
			this.endGuideDrag();
			return true;
		}
		if (button == 0 && this.draggingPaletteDefinition != null) {
			String definitionId = this.draggingPaletteDefinition;
			// A drop needs at least 4 pixels of movement and a point inside the canvas. Onto a
			// node it swaps that instance's definition; onto empty space it places a new instance
			// at the snapped world point.
			if (this.paletteDragMoved && this.inCanvas(mouseX, mouseY)) {
				String targetSkillId = this.skillAt(mouseX, mouseY);
				if (!this.document.getDefinitions().has(definitionId)) {
					this.status = "无法放置技能：定义已不存在";
				} else if (targetSkillId != null) {
					String previousDefinitionId = this.document.getSkillDefinitionId(targetSkillId);
					// No edit is made when the instance already uses the dropped definition.
					if (previousDefinitionId.equals(definitionId)) {
						this.status = "技能实例 " + targetSkillId + " 已使用定义 " + definitionId;
					} else {
						this.document.beginUndoableEdit();
						try {
							this.document.setSkillDefinition(targetSkillId, definitionId);
						} finally {
							this.document.endUndoableEdit();
						}
						this.status = "已将技能实例 " + targetSkillId + " 的定义从 "
								+ previousDefinitionId + " 替换为 " + definitionId + "（位置与连线保留）";
					}
				} else {
					double[] world = this.toWorld(mouseX, mouseY);
					this.document.beginUndoableEdit();
					String placedId;
					try {
						placedId = this.document.addSkillInstance(definitionId, this.snap(world[0]), this.snap(world[1]));
					} finally {
						this.document.endUndoableEdit();
					}
					this.status = placedId == null
							? "无法放置技能：定义已不存在"
							: "已放置技能 " + placedId + "（共用定义 " + definitionId + "）";
				}
			}
			// After a real drag, the click no longer counts as the first half of a double-click.
			if (this.paletteDragMoved) this.lastPaletteClickDefinition = null;
			this.draggingPaletteDefinition = null;
			this.paletteDragMoved = false;
			super.m_6348_(mouseX, mouseY, button);
			return true;
		}
		if (button == 0 && this.selectingSkills) {
			// A final box update at the release point, after which the edit opened at the press is
			// closed.
			this.updateSelectionBox(mouseX, mouseY);
			this.selectingSkills = false;
			if (!this.selectionDragMoved && !this.selectionAdditive) {
				this.selectedSkills.clear();
				this.status = "已清除技能选择";
			}
			this.selectionDragMoved = false;
			this.selectionAdditive = false;
			this.selectionBaseSkills.clear();
			this.syncSelectionHistory();
			this.endSelectionHistory();
			return true;
		}
		if (button == 0 && this.pendingShiftClickSkill != null) {
			// Movement of 4 pixels or more gets one last drag step at the release point; otherwise
			// the release toggles the node's selection.
			if (this.pendingShiftClickMoved
					|| Math.hypot(mouseX - this.pendingShiftClickStartX, mouseY - this.pendingShiftClickStartY) >= 4.0D) {
				this.m_7979_(mouseX, mouseY, button, mouseX - this.lastMouseX, mouseY - this.lastMouseY);
			}
			String skillId = this.pendingShiftClickSkill;
			// Toggles only when the press never became a drag and the node still exists.
			if (!this.pendingShiftClickMoved && this.document.getSkills().has(skillId)) {
				if (this.selectedSkills.remove(skillId)) {
					this.status = "已将技能实例 " + skillId + " 从当前选择中移除";
				} else {
					this.selectedSkills.add(skillId);
					this.status = "已将技能实例 " + skillId + " 加入当前选择";
				}
				this.syncSelectionHistory();
			}
			this.pendingShiftClickSkill = null;
			this.pendingShiftClickMoved = false;
			this.draggingSkill = null;
			this.draggingSelectedGroup = false;
			this.groupDragStartPositions.clear();
			this.draggingCanvas = false;
			this.endSkillDragHistory();
			return true;
		}
		if (button == 0) {
			// A plain release ends any node drag or pan and closes its edit.
			this.draggingSkill = null;
			this.draggingSelectedGroup = false;
			this.groupDragStartPositions.clear();
			this.draggingCanvas = false;
			this.endSkillDragHistory();
		}
		return super.m_6348_(mouseX, mouseY, button);
	}

	/**
	 * Drag handler: guides follow the cursor, palette drags only note movement, and other left
	 * drags continue the box, node drag or pan that the press started.
	 */
	@Override
	public boolean m_7979_(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
		if (button == 0 && this.draggingGuides) {
			// The screen delta is divided by zoom, so a guide stays under the cursor at any zoom.
			if (this.guideDragAxisX) this.guideOffsetX += (mouseX - this.lastMouseX) / this.scale;
			if (this.guideDragAxisY) this.guideOffsetY += (mouseY - this.lastMouseY) / this.scale;
			this.lastMouseX = mouseX;
			this.lastMouseY = mouseY;
			this.status = "参考线位置：X " + Math.round(this.guideOffsetX) + "，Y " + Math.round(this.guideOffsetY);
			return true;
		}
		if (button == 0 && this.draggingPaletteDefinition != null) {
			if (Math.hypot(mouseX - this.paletteDragStartX, mouseY - this.paletteDragStartY) >= 4.0D) {
				this.paletteDragMoved = true;
			}
			return true;
		}
		if (button != 0) return super.m_7979_(mouseX, mouseY, button, deltaX, deltaY);
		// A pending modifier press ignores movement under 4 pixels and becomes a drag after that.
		if (this.pendingShiftClickSkill != null && !this.pendingShiftClickMoved) {
			if (Math.hypot(mouseX - this.pendingShiftClickStartX, mouseY - this.pendingShiftClickStartY) < 4.0D) {
				return true;
			}
			this.pendingShiftClickMoved = true;
		}
		if (this.selectingSkills) {
			this.updateSelectionBox(mouseX, mouseY);
			return true;
		}
		if (this.draggingSkill != null) {
			// The target is the cursor's world position minus the grab offset; fine movement
			// rounds to whole units, otherwise the position snaps to 16.
			double[] world = this.toWorld(mouseX, mouseY);
			double targetX = world[0] - this.dragOffsetX;
			double targetY = world[1] - this.dragOffsetY;
			// Shift or a shift-click drag moves by whole units instead of snapping to the 16px grid.
			boolean fineMovement = Screen.m_96638_() || this.pendingShiftClickMoved;
			int x = fineMovement ? (int) Math.round(targetX) : this.snap(targetX);
			int y = fineMovement ? (int) Math.round(targetY) : this.snap(targetY);
			// Group move: the anchor's snapped delta from its start is added to every start
			// position, so each event sets positions absolutely; an anchor starting at 32 dragged
			// to 80 moves a member starting at 0 to 48.
			if (this.draggingSelectedGroup && this.groupDragStartPositions.containsKey(this.draggingSkill)) {
				int[] anchorStart = this.groupDragStartPositions.get(this.draggingSkill);
				int groupDeltaX = x - anchorStart[0];
				int groupDeltaY = y - anchorStart[1];
				for (Map.Entry<String, int[]> entry : this.groupDragStartPositions.entrySet()) {
					int[] start = entry.getValue();
					this.document.moveSkill(entry.getKey(), start[0] + groupDeltaX, start[1] + groupDeltaY);
				}
				this.status = "正在整体移动 " + this.groupDragStartPositions.size() + " 个技能实例";
			} else {
				this.document.moveSkill(this.draggingSkill, x, y);
			}
			return true;
		} else if (this.draggingCanvas) {
			// Moving 4 pixels cancels the pending double-click, so a click after a pan does not
			// recentre.
			if (Math.hypot(mouseX - this.canvasPanStartX, mouseY - this.canvasPanStartY) >= 4.0D) {
				this.lastBackgroundClickNanos = 0L;
			}
			// The pan follows the mouse one to one in screen pixels.
			this.panX += mouseX - this.lastMouseX;
			this.panY += mouseY - this.lastMouseY;
			this.lastMouseX = mouseX;
			this.lastMouseY = mouseY;
			return true;
		}
		return super.m_7979_(mouseX, mouseY, button, deltaX, deltaY);
	}

	public boolean m_6050_(double mouseX, double mouseY, double amount) {
		// Over the palette, the list moves one row per scroll step, and scrolling up moves back;
		// the visible row count here is at least 1.
		if (mouseX < SIDEBAR_WIDTH) {
			if (mouseY < SIDEBAR_LIST_TOP || mouseY >= this.f_96544_ - CANVAS_BOTTOM) return false;
			int visibleRows = Math.max(1, (this.f_96544_ - CANVAS_BOTTOM - 8 - SIDEBAR_LIST_TOP) / SIDEBAR_ROW_HEIGHT);
			int maxScroll = Math.max(0, this.document.getDefinitionIds().size() - visibleRows);
			this.sidebarScroll = Math.max(0, Math.min(maxScroll, this.sidebarScroll - (int) Math.signum(amount)));
			return true;
		}
		if (!this.inCanvas(mouseX, mouseY)) return false;
		double previousScale = this.scale;
		// Each step multiplies zoom by 1.15, clamped to 0.35..3, and the pan is adjusted so the
		// world point under the cursor stays put: at zoom 1, one step with the cursor 100 right of
		// centre and pan 0 gives pan 100 - 100 * 1.15 = -15.
		this.scale = Math.max(0.35D, Math.min(3.0D, this.scale * Math.pow(1.15D, amount)));
		double factor = this.scale / previousScale;
		double centerX = this.canvasCenterX();
		double centerY = this.canvasCenterY();
		this.panX = mouseX - centerX - (mouseX - centerX - this.panX) * factor;
		this.panY = mouseY - centerY - (mouseY - centerY - this.panY) * factor;
		return true;
	}

	private boolean nudgeSelectedSkills(int deltaX, int deltaY) {
		// Refused in connection mode and during any drag, pan, pending press or box selection, so
		// a nudge never lands inside another gesture's edit.
		if (this.selectedSkills.isEmpty() || this.connectionMode || this.draggingSkill != null
				|| this.skillDragHistoryActive || this.pendingShiftClickSkill != null
				|| this.selectingSkills || this.selectionHistoryActive
				|| this.draggingCanvas) {
			return false;
		}
		List<String> skillIds = this.getSelectedSkillIdsSnapshot();
		if (skillIds.isEmpty()) return false;
		// Moves each selected instance by one world unit, without snapping, all in one edit.
		this.document.beginUndoableEdit();
		try {
			for (String skillId : skillIds) {
				this.document.moveSkill(skillId,
						this.document.getSkillX(skillId) + deltaX,
						this.document.getSkillY(skillId) + deltaY);
			}
		} finally {
			this.document.endUndoableEdit();
		}
		this.status = "已移动选中技能实例";
		return true;
	}

	/**
	 * Key precedence: F8 toggles diagnostics even with a menu open; an open menu swallows other
	 * keys and closes on Escape; then come control shortcuts, undo and redo, close, delete and
	 * arrow nudges.
	 */
	@Override
	public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
		if (keyCode == GLFW.GLFW_KEY_F8) {
			EditorRenderDiagnostics.toggle();
			return true;
		}
		if (this.contextMenu != null) {
			if (keyCode == GLFW.GLFW_KEY_ESCAPE) this.dismissContextMenu();
			return true;
		}
		if (EditorHistoryShortcuts.hasControlModifier(modifiers)) {
			// Control-S uses the save-only handler, not save-and-reload.
			if (keyCode == GLFW.GLFW_KEY_S) {
				this.saveOnlyFromExternalUi();
				return true;
			}
			if (keyCode == GLFW.GLFW_KEY_C) {
				this.copySelectedSkills();
				return true;
			}
			if (keyCode == GLFW.GLFW_KEY_V) {
				this.pasteCopiedSkills();
				return true;
			}
		}
		EditorHistoryShortcuts.Command historyCommand =
				EditorHistoryShortcuts.commandFor(keyCode, modifiers);
		if (historyCommand != EditorHistoryShortcuts.Command.NONE) {
			// The command's result is reported through the status; the key is consumed either way.
			this.applyHistoryCommand(historyCommand);
			return true;
		}
		if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
			this.m_7379_();
			return true;
		}
		// Both Delete and Backspace delete the selection, possibly after a confirmation.
		if (keyCode == GLFW.GLFW_KEY_DELETE || keyCode == GLFW.GLFW_KEY_BACKSPACE) {
			this.confirmDeleteSelectedSkills();
			return true;
		}
		// Arrow keys with control held are left to the superclass.
		if (!EditorHistoryShortcuts.hasControlModifier(modifiers)) {
			boolean moved = switch (keyCode) {
				case GLFW.GLFW_KEY_LEFT -> this.nudgeSelectedSkills(-1, 0);
				case GLFW.GLFW_KEY_RIGHT -> this.nudgeSelectedSkills(1, 0);
				case GLFW.GLFW_KEY_UP -> this.nudgeSelectedSkills(0, -1);
				case GLFW.GLFW_KEY_DOWN -> this.nudgeSelectedSkills(0, 1);
				default -> false;
			};
			if (moved) return true;
		}
		return super.m_7933_(keyCode, scanCode, modifiers);
	}

	/**
	 * Deep copies of an instance and of its definition taken at copy time; the definition copy is
	 * null if the definition was missing.
	 */
	private record ClipboardSkill(String sourceId, JsonObject data, String definitionId, JsonObject definition) {
	}

	/**
	 * Clipboard entry paired with the definition id resolved at paste time.
	 */
	private record PreparedClipboardSkill(ClipboardSkill skill, String definitionId) {
	}

	private enum ContextMenuTarget {
		DEFINITION,
		SKILLS
	}

	/**
	 * Open menu: target kind, definition id for palette menus, clicked id and affected ids for
	 * canvas menus, and the click point before clamping.
	 */
	private record ContextMenu(
			ContextMenuTarget target,
			String definitionId,
			String skillId,
			List<String> skillIds,
			double x,
			double y
	) {
	}

	private static ResourceLocation identifier(String value) {
		// Any runtime failure while parsing gives null, which callers treat as a missing texture
		// or icon.
		try {
			return ResourceLocation.m_135820_(value);
		} catch (RuntimeException ignored) {
			return null;
		}
	}

	private static String stringAt(JsonObject object, String key, String fallback) {
		// Missing keys, objects, arrays and JSON null give the fallback; numbers and booleans are
		// returned as their text.
		return object.has(key) && object.get(key).isJsonPrimitive() ? object.get(key).getAsString() : fallback;
	}

	@Override
	public boolean m_7043_() {
		return false;
	}
}
