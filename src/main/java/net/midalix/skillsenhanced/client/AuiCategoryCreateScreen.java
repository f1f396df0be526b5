/*
 * Form overlay for creating a skill category. It shows a namespace field prefilled from the open
 * editor document and an empty category ID field. On save it trims both, rejects blanks and passes
 * them to CategoryActions. It then posts a pending status on the canvas and goes back to the
 * screen that opened it, without waiting for the result.
 */
package net.midalix.skillsenhanced.client;

import com.sighs.apricityui.init.Document;
import com.sighs.apricityui.init.Element;

import net.minecraft.client.gui.screens.Screen;
import net.midalix.skillsenhanced.editor.EditorDocument;

final class AuiCategoryCreateScreen extends AuiEditorFormScreen {
	private final EditorDocument editor;
	private final SkillsEditorScreen canvas;
	private final Screen returnScreen;
	private final CategoryActions categoryActions;

	AuiCategoryCreateScreen(EditorDocument editor, SkillsEditorScreen canvas,
							Screen returnScreen, CategoryActions categoryActions) {
		this.editor = editor;
		this.canvas = canvas;
		this.returnScreen = returnScreen;
		this.categoryActions = categoryActions;
		// The opening screen is both the overlay parent and the target of back(), so closing
		// always lands on the same screen.
		setOverlayParent(returnScreen);
	}

	@Override protected String title() { return "新建技能分类"; }
	@Override protected int panelWidth() { return 430; }
	@Override protected String primaryActionLabel() { return "创建并打开"; }

	@Override
	protected void buildForm(Document page) {
		StringBuilder content = new StringBuilder();
		content.append(field("new-category-namespace", "命名空间", editor.getNamespace()))
				.append(field("new-category-id", "分类 ID", "", "combat/weapon"))
				.append("<p class=\"hint\">分类 ID 支持使用 / 创建子目录，例如 combat/weapon。</p>");
		setContent(page, content.toString());
	}

	@Override protected void handleAction(String action, Element target, Document page) {
		if (action.equals("back")) { back(); return; }
		// Actions other than back and save are ignored.
		if (!action.equals("save")) return;
		String namespace = value(page, "new-category-namespace", "").trim();
		String categoryId = value(page, "new-category-id", "").trim();
		// The check runs after trimming, so a field of only spaces counts as empty and the form
		// stays open with the error.
		if (namespace.isBlank() || categoryId.isBlank()) { setError(page, "命名空间和分类 ID 不能为空。"); return; }
		categoryActions.createCategory(namespace, categoryId);
		// The status only announces the request; the overlay closes straight after, before the
		// creation is known to succeed.
		canvas.setStatus("正在创建分类 " + namespace + ":" + categoryId + "…");
		back();
	}

	@Override protected void back() { returnTo(returnScreen); }
}
