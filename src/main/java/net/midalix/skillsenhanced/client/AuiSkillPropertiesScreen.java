/*
 * Edits one skill, either as a placed instance (node mode, with a tab that switches to its shared
 * definition) or as a definition alone. buildForm renders HTML for the current tab from editor
 * state, and handleAction routes each clicked data-action. Form values reach the editor only
 * through applyInstance or applyDefinition. Each of these validates, renames through the editor,
 * tells the canvas, then writes properties. Switching tabs, saving and opening sub-screens all
 * need a successful apply first, and skillId, definitionId and iconType are updated in place so
 * later calls use the renamed ids.
 */
package net.midalix.skillsenhanced.client;

import com.sighs.apricityui.init.Document;
import com.sighs.apricityui.init.Element;

import net.minecraft.client.gui.screens.Screen;
import net.midalix.skillsenhanced.editor.EditorDocument;

final class AuiSkillPropertiesScreen extends AuiEditorFormScreen {
	private final EditorDocument editor;
	private final SkillsEditorScreen canvas;
	private final Screen returnScreen;
	private final boolean nodeMode;
	/**
	 * Mutable because applyInstance replaces it with the id returned by renameSkill.
	 */
	private String skillId;
	private String definitionId;
	/**
	 * The initializer is overwritten in the constructor; outside node mode this stays false and
	 * the instance form is never shown.
	 */
	private boolean instanceTab = true;
	/**
	 * Held locally and cycled without touching the editor; it is written on applyDefinition or
	 * through the icon browser callback.
	 */
	private String iconType;
	/**
	 * Local copy toggled by the button; the editor sees it only when applyInstance calls setRoot.
	 */
	private boolean root;
	/**
	 * Two-click guard for the destructive definition delete.
	 */
	private boolean deleteDefinitionArmed;

	AuiSkillPropertiesScreen(EditorDocument editor, String skillId, SkillsEditorScreen canvas, Screen returnScreen, boolean nodeMode) {
		this.editor = editor;
		this.skillId = skillId;
		this.canvas = canvas;
		this.returnScreen = returnScreen;
		setOverlayParent(returnScreen);
		this.nodeMode = nodeMode;
		// In node mode skillId names an instance and its definition is looked up; otherwise the
		// passed id is itself the definition id.
		this.definitionId = nodeMode ? editor.getSkillDefinitionId(skillId) : skillId;
		this.instanceTab = nodeMode;
		this.iconType = editor.getIconTypeByDefinitionId(definitionId);
		this.root = nodeMode && editor.isRootSkill(skillId);
	}

	@Override
	protected String title() {
		return nodeMode ? "技能设置 · " + skillId : "技能定义 · " + definitionId;
	}

	@Override
	protected int panelWidth() {
		// The instance tab is a single narrow column, while the definition form uses two columns
		// and needs the wider panel.
		return nodeMode && instanceTab ? 600 : 1080;
	}

	@Override
	protected void buildForm(Document page) {
		StringBuilder content = new StringBuilder();
		if (nodeMode) {
			content.append("<div class=\"button-row\">")
				.append(tabButton("tab-instance", "实例设置", instanceTab))
				.append(tabButton("tab-definition", "定义设置", !instanceTab))
				.append("</div>");
		}

		if (nodeMode && instanceTab) {
			content.append("<div class=\"section-title\">技能实例 · 画布上的节点</div>")
				.append(field("instance-id", "实例 ID", skillId))
				.append(field("instance-x", "X 坐标", Integer.toString(editor.getSkillX(skillId))))
				.append(field("instance-y", "Y 坐标", Integer.toString(editor.getSkillY(skillId))))
				.append(definitionReferenceField())
				.append("<div class=\"button-row\">")
				.append(button("toggle-root", "根技能: " + yesNo(root), "", "root-toggle"))
				.append(button("duplicate", "复制实例", "", ""))
				.append(button("delete", "删除实例", "danger", "delete-skill"))
				.append("</div>");
			// Bulk apply is offered only when the canvas has more than one selected skill.
			if (canvas.getSelectedSkillCount() > 1) {
				content.append("<div class=\"button-row\">")
					.append(button("apply-selected-definition", "将定义应用到选中 " + canvas.getSelectedSkillCount() + " 个实例", "", ""))
					.append("</div>");
			}
			content.append("<p class=\"hint\">实例 ID 在技能树中唯一；复制会创建共用同一技能定义的新节点。输入已有定义 ID 可替换定义而保留坐标与连线。</p>");
		} else {
			// The getters take fallbacks for absent keys, e.g. a definition with no title shows
			// its id, cost shows 1 and required_spent_points shows 0.
			content.append("<div class=\"form-columns compact-properties-form\"><div class=\"form-column\"><div class=\"section-title\">技能定义 · 标题和图标</div>")
				.append(field("definition-id", "定义 ID", definitionId))
				.append(field("definition-title", "标题", editor.getDefinitionStringById(definitionId, "title", definitionId)))
				.append(textArea("definition-description", "说明", editor.getDefinitionStringById(definitionId, "description", ""), ""))
				.append(iconField())
				.append("</div><div class=\"form-column\"><div class=\"section-title\">尺寸与解锁门槛</div>")
				.append(field("definition-size", "size", Float.toString(editor.getDefinitionFloatById(definitionId, "size", 1.0F))))
				.append(field("definition-cost", "花费点数", Integer.toString(editor.getDefinitionIntById(definitionId, "cost", 1))))
				.append(field("definition-required-skills", "所需技能", Integer.toString(editor.getDefinitionIntById(definitionId, "required_skills", 1))))
				.append(field("definition-required-points", "所需点数", Integer.toString(editor.getDefinitionIntById(definitionId, "required_points", 0))))
				.append(field("definition-required-spent", "已花费点数门槛", Integer.toString(editor.getDefinitionIntById(definitionId, "required_spent_points", 0))))
				.append(field("definition-required-exclusions", "排斥门槛", Integer.toString(editor.getDefinitionIntById(definitionId, "required_exclusions", 0))))
				.append("<div class=\"button-row compact\">")
				.append(button("open-frame", "边框与状态纹理…", "", ""))
				.append(button("open-rewards", "奖励编辑… (" + editor.getRewardsByDefinitionId(definitionId).size() + ")", "", ""))
				.append(button("delete-definition", deleteDefinitionArmed
					? "再次确认删除定义和引用实例"
					: "删除定义及引用实例 (" + editor.getDefinitionUseCount(definitionId) + ")", "danger", "delete-definition"))
				.append("</div><p class=\"hint\">定义 ID 在本分类中唯一；同一个定义可被多个技能实例引用。删除定义会同时删除引用它的实例和连线。</p></div></div>");
		}
		setContent(page, content.toString());
	}

	private String tabButton(String action, String label, boolean selected) {
		// The selected tab gets a trailing " ·" and the primary style; unselected tabs get an
		// empty class.
		return button(action, label + (selected ? " ·" : ""), selected ? "primary" : "", "");
	}

	private String definitionReferenceField() {
		// The input holds the instance's current definition id, and the datalist offers every
		// definition id as a suggestion without restricting what can be typed.
		StringBuilder html = new StringBuilder("<div class=\"field-row\"><label class=\"field-label\" for=\"instance-definition\">引用定义 ID</label>")
			.append("<input class=\"field-input\" id=\"instance-definition\" type=\"text\" list=\"instance-definition-options\" value=\"")
			.append(escapeHtml(editor.getSkillDefinitionId(skillId)))
			.append("\"></div>")
			.append("<datalist id=\"instance-definition-options\">");
		for (String definitionId : editor.getDefinitionIds()) {
			html.append("<option value=\"").append(escapeHtml(definitionId)).append("\"></option>");
		}
		return html.append("</datalist>").toString();
	}

	private String iconField() {
		return "<div class=\"field-row icon-value-row\"><label class=\"field-label\" for=\"definition-icon\">图标值</label><input class=\"field-input\" id=\"definition-icon\" type=\"text\" value=\""
			+ escapeHtml(editor.getIconValueByDefinitionId(definitionId)) + "\" placeholder=\""
			+ (iconType.equals("texture") ? "namespace:textures/gui/skill_icon.png" : "") + "\"><button id=\"icon-type\" type=\"button\" data-action=\"cycle-icon\">图标类型: "
			+ escapeHtml(iconType) + "</button><button type=\"button\" data-action=\"browse-icon\">浏览</button></div>";
	}

	private String button(String action, String label, String style, String id) {
		// The id attribute is emitted only when non-blank, so setText can target buttons that have
		// one; every value is HTML-escaped.
		return "<button " + (id.isBlank() ? "" : "id=\"" + escapeHtml(id) + "\" ") + "type=\"button\" data-action=\"" + escapeHtml(action)
			+ "\" class=\"" + escapeHtml(style) + "\">" + escapeHtml(label) + "</button>";
	}

	@Override
	protected void handleAction(String action, Element target, Document page) {
		switch (action) {
			case "tab-instance" -> switchTab(true, page);
			case "tab-definition" -> switchTab(false, page);
			case "toggle-root" -> {
				// Only the local flag and label change here; nothing is written until an apply
				// succeeds.
				root = !root;
				setText(page, "root-toggle", "根技能: " + yesNo(root));
			}
			case "duplicate" -> duplicate(page);
			case "delete" -> delete(page);
			// Uses the typed definition id, falling back to the skill's current definition; this
			// path does not run applyInstance.
			case "apply-selected-definition" -> canvas.applyDefinitionToSelectedSkills(value(page, "instance-definition", editor.getSkillDefinitionId(skillId)));
			case "delete-definition" -> deleteDefinition(page);
			case "cycle-icon" -> {
				// Cycles item → effect → texture → item; any other stored type restarts at item.
				iconType = switch (iconType) {
					case "item" -> "effect";
					case "effect" -> "texture";
					default -> "item";
				};
				setText(page, "icon-type", "图标类型: " + iconType);
				Element iconField = element(page, "definition-icon");
				// The icon input exists only on the definition form, hence the null check.
				if (iconField != null) {
					iconField.setAttribute("placeholder", iconType.equals("texture") ? "namespace:textures/gui/skill_icon.png" : "");
				}
			}
			case "browse-icon" -> openIconBrowser(page);
			case "open-frame" -> {
				// Applying first saves the form and any rename, so the sub-screen opens on the
				// current definitionId.
				if (applyDefinition(page)) {
					showScreen(new AuiSkillFrameScreen(editor, definitionId, this));
				}
			}
			case "open-rewards" -> {
				if (applyDefinition(page)) {
					showScreen(new AuiSkillRewardsScreen(editor, definitionId, this));
				}
			}
			case "save" -> save(page);
			case "back" -> back();
			default -> {
			}
		}
	}

	private void openIconBrowser(Document page) {
		if (applyDefinition(page)) {
			// The chosen icon goes straight to the editor and replaces the local type, bypassing
			// the form fields.
			showScreen(new AuiIconBrowserScreen(this, iconType, choice -> {
				iconType = choice.type();
				editor.setDefinitionIconById(definitionId, iconType, choice.value());
			}));
		}
	}

	private void switchTab(boolean targetInstance, Document page) {
		// Nothing to do outside node mode or when already on the requested tab.
		if (!nodeMode || targetInstance == instanceTab) {
			return;
		}
		// The visible tab's form is applied before leaving it; on failure the error stays shown
		// and the tab does not change.
		if ((instanceTab && !applyInstance(page)) || (!instanceTab && !applyDefinition(page))) {
			return;
		}
		instanceTab = targetInstance;
		setError(page, "");
		// Rebuilds the page so the other tab's fields are read fresh from the editor.
		populatePage(page);
	}

	private boolean applyInstance(Document page) {
		try {
			// A blank or whitespace-only field fails Integer.parseInt and ends up in the
			// coordinate error below.
			int x = Integer.parseInt(value(page, "instance-x", "0").trim());
			int y = Integer.parseInt(value(page, "instance-y", "0").trim());
			String targetDefinition = value(page, "instance-definition", editor.getSkillDefinitionId(skillId)).trim();
			// Checked before the rename or any write, so an unknown definition leaves the instance
			// unchanged.
			if (!editor.getDefinitions().has(targetDefinition)) {
				throw new IllegalArgumentException("技能定义不存在：" + targetDefinition);
			}
			String previousId = skillId;
			// Renaming runs first so the move, root and definition writes target the new id.
			skillId = editor.renameSkill(previousId, value(page, "instance-id", previousId));
			canvas.onSkillRenamed(previousId, skillId);
			editor.moveSkill(skillId, x, y);
			editor.setRoot(skillId, root);
			editor.setSkillDefinition(skillId, targetDefinition);
			// Keeps the definition tab in step with the newly referenced definition.
			definitionId = targetDefinition;
			iconType = editor.getIconTypeByDefinitionId(definitionId);
			return true;
		} catch (NumberFormatException exception) {
			setError(page, "X 和 Y 坐标必须是整数。");
			return false;
		} catch (IllegalArgumentException exception) {
			setError(page, exception.getMessage());
			return false;
		}
	}

	private boolean applyDefinition(Document page) {
		try {
			// All numbers are parsed before renameDefinition, so a bad value leaves the id
			// unchanged.
			float size = Float.parseFloat(value(page, "definition-size", "1").trim());
			int cost = parseNonNegative(page, "definition-cost", "花费点数");
			int requiredSkills = parseNonNegative(page, "definition-required-skills", "所需技能");
			int requiredPoints = parseNonNegative(page, "definition-required-points", "所需点数");
			int requiredSpent = parseNonNegative(page, "definition-required-spent", "已花费点数门槛");
			int requiredExclusions = parseNonNegative(page, "definition-required-exclusions", "排斥门槛");
			// Float.parseFloat accepts "NaN" and "Infinity", so finiteness is checked explicitly;
			// e.g. "-0.5" or "Infinity" are rejected.
			if (!Float.isFinite(size) || size < 0.0F) {
				throw new NumberFormatException("size");
			}
			String previousId = definitionId;
			definitionId = editor.renameDefinition(previousId, value(page, "definition-id", previousId));
			canvas.onDefinitionRenamed(previousId, definitionId);
			editor.setDefinitionPropertiesById(definitionId,
				value(page, "definition-title", definitionId),
				value(page, "definition-description", ""),
				iconType,
				value(page, "definition-icon", ""),
				editor.getFrameByDefinitionId(definitionId),
				size,
				cost,
				requiredSkills,
				requiredPoints,
				requiredSpent,
				requiredExclusions);
			return true;
		} catch (NumberFormatException exception) {
			// One combined message covers every numeric failure; the field label carried by the
			// exception is not shown.
			setError(page, "size 须为有限的非负数；花费和门槛须为非负整数。");
			return false;
		} catch (IllegalArgumentException exception) {
			setError(page, exception.getMessage());
			return false;
		}
	}

	private int parseNonNegative(Document page, String id, String label) {
		// E.g. " 5 " gives 5, while "-3" throws and "" fails parsing.
		int value = Integer.parseInt(value(page, id, "0").trim());
		if (value < 0) {
			throw new NumberFormatException(label);
		}
		return value;
	}

	private void save(Document page) {
		// Only the visible tab is applied; the other tab's edits were already applied when
		// switching away.
		boolean applied = instanceTab && nodeMode ? applyInstance(page) : applyDefinition(page);
		if (applied) {
			canvas.setStatus(instanceTab && nodeMode ? "已更新技能实例 " + skillId : "已更新技能定义 " + definitionId);
			back();
		}
	}

	private void duplicate(Document page) {
		if (!applyInstance(page)) {
			return;
		}
		// The copy is placed 32 units right and down from the applied position, and the screen
		// closes whether or not duplication succeeded.
		String duplicateId = editor.duplicateSkill(skillId, editor.getSkillX(skillId) + 32, editor.getSkillY(skillId) + 32);
		canvas.setStatus(duplicateId == null ? "复制失败：找不到技能定义" : "已复制技能实例 " + skillId + " → " + duplicateId + "（共用定义）");
		back();
	}

	private void delete(Document page) {
		// The canvas handles confirmation and removal, receiving this screen for its return path.
		canvas.requestDeleteSkillInstance(skillId, this);
	}

	private void deleteDefinition(Document page) {
		// The first click only arms and warns with the instance count; nothing in this class
		// disarms it, so any later click deletes.
		if (!deleteDefinitionArmed) {
			deleteDefinitionArmed = true;
			setText(page, "delete-definition", "再次确认删除定义和引用实例");
			setError(page, "再次点击将删除此定义及其 " + editor.getDefinitionUseCount(definitionId) + " 个技能实例和对应连线。");
			return;
		}
		int removedInstances = editor.removeDefinition(definitionId);
		// Instances were removed with the definition, so the canvas selection must drop ids that
		// no longer exist.
		canvas.reconcileSelectionWithDocument();
		canvas.setStatus("已删除技能定义 " + definitionId + "，同时删除了 " + removedInstances + " 个技能实例");
		back();
	}

	private static String yesNo(boolean value) {
		return value ? "是" : "否";
	}

	@Override
	protected void back() {
		returnTo(returnScreen);
	}
}
