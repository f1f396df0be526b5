/*
 * Category settings overlay for the open editor document. The constructor copies the icon type,
 * background position and four flags into fields. The toggle and cycle buttons change only those
 * fields and their labels, while text inputs are read back from the page. applyCategoryProperties
 * checks the numbers and writes everything to the editor in one call. Save, icon browsing, the
 * experience screen and deletion each run it first, so pending edits are stored before any of them
 * proceed.
 */
package net.midalix.skillsenhanced.client;

import com.sighs.apricityui.init.Document;
import com.sighs.apricityui.init.Element;

import net.minecraft.client.gui.screens.Screen;
import net.midalix.skillsenhanced.editor.EditorDocument;

final class AuiCategoryPropertiesScreen extends AuiEditorFormScreen {
	private final EditorDocument editor;
	private final SkillsEditorScreen canvas;
	private final Screen returnScreen;
	private String iconType;
	private String backgroundPosition;
	private boolean customBackground;
	private boolean unlockedByDefault;
	private boolean exclusiveRoot;
	private boolean eraseOnDeath;
	/**
	 * Set by the first delete click and never cleared, so a later page rebuild keeps showing the
	 * confirmation label.
	 */
	private boolean deleteArmed;

	AuiCategoryPropertiesScreen(EditorDocument editor, SkillsEditorScreen canvas, Screen returnScreen) {
		this.editor = editor;
		this.canvas = canvas;
		this.returnScreen = returnScreen;
		setOverlayParent(returnScreen);
		iconType = editor.getCategoryIconType();
		backgroundPosition = editor.getCategoryBackgroundPosition();
		customBackground = editor.isCustomBackground();
		// Defaults apply when the category stores no value: unlocked is true, the other two flags
		// false.
		unlockedByDefault = editor.getCategoryBoolean("unlocked_by_default", true);
		exclusiveRoot = editor.getCategoryBoolean("exclusive_root", false);
		eraseOnDeath = editor.getCategoryBoolean("erase_on_death", false);
	}

	@Override protected String title() { return "分类设置 · " + editor.getNamespace() + ":" + editor.getCategoryId(); }
	@Override protected int panelWidth() { return 1120; }

	@Override
	protected void buildForm(Document page) {
		// Left column holds title, description and icon; the right column holds background, points
		// and behaviour buttons.
		StringBuilder content = new StringBuilder("<div class=\"form-columns compact-properties-form category-form-columns\"><div class=\"form-column\">");
		content.append(field("cat-title", "标题", editor.getCategoryString("title", editor.getCategoryId())));
		content.append(textArea("cat-description", "说明", editor.getCategoryString("description", ""), "", "category-description-row"));
		// The icon row is built by hand because it carries two buttons beside the input; the
		// placeholder appears only for the texture type.
		content.append("<div class=\"field-row icon-value-row\"><label class=\"field-label\" for=\"cat-icon\">分类图标值</label>")
				.append("<input class=\"field-input\" id=\"cat-icon\" type=\"text\" value=\"").append(escapeHtml(editor.getCategoryIconValue()))
				.append("\" placeholder=\"").append(iconType.equals("texture") ? "namespace:textures/gui/category_icon.png" : "").append("\">")
				.append("<button id=\"cat-icon-type\" type=\"button\" data-action=\"cycle-icon\">图标类型: ").append(escapeHtml(iconType)).append("</button>")
				.append("<button type=\"button\" data-action=\"browse-icon\">浏览</button></div>")
				.append("</div><div class=\"form-column\"><div class=\"section-title\">背景</div>")
				.append(field("cat-background", "背景纹理", editor.getCategoryBackgroundTexture("minecraft:textures/gui/advancements/backgrounds/stone.png"), "namespace:textures/gui/category_background.png"))
				.append(field("cat-bg-width", "自定义宽度", Integer.toString(editor.getCategoryBackgroundWidth())))
				.append(field("cat-bg-height", "自定义高度", Integer.toString(editor.getCategoryBackgroundHeight())))
				.append("<div class=\"button-row\">")
				.append(button("toggle-background", "背景格式: " + (customBackground ? "自定义" : "原版平铺"), "", "cat-background-type"))
				.append(button("cycle-position", "背景定位: " + positionLabel(backgroundPosition), "", "cat-background-position"))
				.append("</div><div class=\"section-title\">点数与行为</div>")
				.append(field("cat-starting-points", "起始点数", Integer.toString(editor.getCategoryInt("starting_points", 0))))
				.append(field("cat-spent-limit", "点数上限", editor.getCategoryString("spent_points_limit", "")))
				.append("<div class=\"button-row compact\">")
				.append(button("toggle-unlocked", "默认解锁: " + yesNo(unlockedByDefault), "", "cat-unlocked"))
				.append(button("toggle-exclusive", "根技能互斥: " + yesNo(exclusiveRoot), "", "cat-exclusive"))
				.append(button("toggle-erase", "死亡时清空: " + yesNo(eraseOnDeath), "", "cat-erase"))
				.append(button("experience", editor.hasExperienceConfig() ? "经验设置… (已启用)" : "配置经验… (未启用)", "", ""))
				.append(editor.isDraft() ? ""
					: button("delete-category", deleteArmed ? "再次确认删除分类" : "删除当前分类", "danger", "delete-category"))
				.append("</div><p class=\"hint\">纹理尺寸和起始点数使用非负整数；留空点数上限表示不限制。</p>");
		// Drafts get neither the delete button nor this hint, so the hint appears only when
		// deletion is offered.
		if (!editor.isDraft())
			content.append("<p class=\"hint\">删除会从当前世界编辑器数据包配置中移除分类引用；相关文件会保留，便于恢复。</p>");
		content.append("</div></div>");
		setContent(page, content.toString());
	}

	/**
	 * All four parts are HTML-escaped; an empty id still yields an id attribute with an empty
	 * value, as for the experience button.
	 */
	private String button(String action, String label, String style, String id) {
		return "<button id=\"" + escapeHtml(id) + "\" type=\"button\" data-action=\"" + escapeHtml(action)
				+ "\" class=\"" + escapeHtml(style) + "\">" + escapeHtml(label) + "</button>";
	}

	@Override
	protected void handleAction(String action, Element target, Document page) {
		switch (action) {
			case "cycle-icon" -> {
				// Cycles item → effect → texture → item; any other stored type restarts at item.
				iconType = switch (iconType) { case "item" -> "effect"; case "effect" -> "texture"; default -> "item"; };
				setText(page, "cat-icon-type", "图标类型: " + iconType);
				Element iconField = element(page, "cat-icon");
				// The input may be absent from the page, so the placeholder update is skipped
				// then.
				if (iconField != null)
					iconField.setAttribute("placeholder",
							iconType.equals("texture") ? "namespace:textures/gui/category_icon.png" : "");
			}
			case "browse-icon" -> openIconBrowser(page);
			case "toggle-background" -> {
				customBackground = !customBackground;
				setText(page, "cat-background-type", "背景格式: " + (customBackground ? "自定义" : "原版平铺"));
			}
			case "cycle-position" -> {
				// Cycles none → tile → fill → fill_width → fill_height → none; an unknown value
				// restarts at none.
				backgroundPosition = switch (backgroundPosition) {
					case "none" -> "tile";
					case "tile" -> "fill";
					case "fill" -> "fill_width";
					case "fill_width" -> "fill_height";
					default -> "none";
				};
				setText(page, "cat-background-position", "背景定位: " + positionLabel(backgroundPosition));
			}
			case "toggle-unlocked" -> {
				unlockedByDefault = !unlockedByDefault;
				setText(page, "cat-unlocked", "默认解锁: " + yesNo(unlockedByDefault));
			}
			case "toggle-exclusive" -> {
				exclusiveRoot = !exclusiveRoot;
				setText(page, "cat-exclusive", "根技能互斥: " + yesNo(exclusiveRoot));
			}
			case "toggle-erase" -> {
				eraseOnDeath = !eraseOnDeath;
				setText(page, "cat-erase", "死亡时清空: " + yesNo(eraseOnDeath));
			}
			case "experience" -> openExperience(page);
			case "delete-category" -> deleteCategory(page);
			case "save" -> save(page);
			case "back" -> back();
		}
	}

	private void deleteCategory(Document page) {
		// The first click only arms deletion and warns; nothing is removed yet.
		if (!deleteArmed) {
			deleteArmed = true;
			setText(page, "delete-category", "再次确认删除分类");
			setError(page, "再次点击将从当前世界的编辑器数据包中移除该分类。");
			return;
		}
		// Pending edits are written first; if validation fails, deletion stops with the error
		// while staying armed.
		if (!applyCategoryProperties(page))
			return;
		// Opened from AuiSkillsEditorScreen, deletion goes through that screen's prompt; otherwise
		// the canvas runs deleteCurrentCategory via requestBeforeLeaving.
		if (returnScreen instanceof AuiSkillsEditorScreen editorScreen)
			editorScreen.deleteCurrentCategoryWithPrompt();
		else
			canvas.requestBeforeLeaving(canvas::deleteCurrentCategory);
	}

	private void save(Document page) {
		if (applyCategoryProperties(page)) back();
	}

	private void openExperience(Document page) {
		// Blocks only when exchange exists and experience does not yet, so an already enabled
		// experience config can still be opened and edited.
		if (editor.hasExchangeConfig() && !editor.hasExperienceConfig()) {
			setError(page, "此分类已有 exchange.json；Pufferfish 的经验与兑换配置不能同时启用。");
			return;
		}
		// Edits are applied first so the experience screen works on current category values.
		if (applyCategoryProperties(page))
			showScreen(new AuiExperiencePropertiesScreen(editor, this));
	}

	private void openIconBrowser(Document page) {
		if (!applyCategoryProperties(page))
			return;
		// The callback updates both the local icon type and the editor, because the form was
		// already applied before the browser opened.
		showScreen(new AuiIconBrowserScreen(this, iconType, choice -> {
			iconType = choice.type();
			editor.setCategoryIcon(iconType, choice.value());
		}));
	}

	private boolean applyCategoryProperties(Document page) {
		try {
			// Fallbacks are used when a field is absent: 0 points and a 16 by 16 background.
			int startingPoints = Integer.parseInt(value(page, "cat-starting-points", "0").trim());
			int backgroundWidth = Integer.parseInt(value(page, "cat-bg-width", "16").trim());
			int backgroundHeight = Integer.parseInt(value(page, "cat-bg-height", "16").trim());
			String spentPointsLimit = value(page, "cat-spent-limit", "").trim();
			// Out-of-range values throw the same exception as unparsable text so both share one
			// error path. Example: width "0" parses but fails here; spent limit "-3" fails; "abc"
			// fails in parseInt; a blank limit is skipped and stored as blank.
			if (startingPoints < 0 || backgroundWidth <= 0 || backgroundHeight <= 0
					|| (!spentPointsLimit.isBlank() && Integer.parseInt(spentPointsLimit) < 0))
				throw new NumberFormatException("out of range");
			editor.setCategoryProperties(value(page, "cat-title", ""), value(page, "cat-description", ""),
					iconType, value(page, "cat-icon", ""), customBackground, value(page, "cat-background", ""),
					backgroundPosition, backgroundWidth, backgroundHeight, startingPoints, unlockedByDefault,
					exclusiveRoot, spentPointsLimit, eraseOnDeath);
			canvas.setStatus("已更新分类设置");
			return true;
		} catch (NumberFormatException exception) {
			setError(page, "点数及纹理尺寸必须是有效整数；尺寸须大于 0。");
			return false;
		}
	}

	private static String yesNo(boolean value) { return value ? "是" : "否"; }

	/**
	 * "none" and any unknown value show the original-size label.
	 */
	private static String positionLabel(String value) {
		return switch (value) {
			case "tile" -> "平铺";
			case "fill" -> "覆盖";
			case "fill_width" -> "填充宽度";
			case "fill_height" -> "填充高度";
			default -> "原始尺寸";
		};
	}

	/**
	 * Rebuilds the whole linked page from the fields and editor state so the experience button
	 * shows whether that config is enabled; does nothing when no page is linked.
	 */
	void refreshExperienceButton() {
		Document page = getLinkedDocument();
		if (page != null)
			populatePage(page);
	}

	@Override protected void back() { returnTo(returnScreen); }
}
