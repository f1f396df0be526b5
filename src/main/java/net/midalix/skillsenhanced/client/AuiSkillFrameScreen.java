/*
 * Edits the frame of one skill definition, choosing between a vanilla advancement frame (task,
 * goal or challenge) and a set of per-state texture paths. The constructor reads the stored frame
 * from the EditorDocument to set the mode flag and frame index, and buildForm fills the texture
 * fields from the stored data. The toggle and cycle buttons change only local state and button
 * text. Nothing is written until save, which stores a rebuilt frame through setFrameByDefinitionId
 * and returns to the calling screen.
 */
package net.midalix.skillsenhanced.client;

import com.google.gson.JsonObject;
import com.sighs.apricityui.init.Document;
import com.sighs.apricityui.init.Element;

import net.minecraft.client.gui.screens.Screen;
import net.midalix.skillsenhanced.editor.EditorDocument;

final class AuiSkillFrameScreen extends AuiEditorFormScreen {
    private static final String[] FRAME_NAMES = {"task", "goal", "challenge"};

    private final EditorDocument editor;

    private final String definitionId;

    private final Screen returnScreen;

    /**
     * True when the stored type is "texture"; a missing or different type counts as advancement.
     */
    private boolean customFrame;

    private int frameIndex;

    AuiSkillFrameScreen(EditorDocument editor, String definitionId, Screen returnScreen) {
        this.editor = editor;
        this.definitionId = definitionId;
        this.returnScreen = returnScreen;
        setOverlayParent(returnScreen);
        JsonObject frame = editor.getFrameByDefinitionId(definitionId);
        customFrame = "texture".equals(stringAt(frame, "type", "advancement"));
        JsonObject data = data(frame);
        String name = stringAt(data, "frame", "task");
        // An unknown frame name leaves frameIndex at 0, which is task.
        for (int i = 0; i < FRAME_NAMES.length; i++) {
            if (FRAME_NAMES[i].equals(name)) {
                frameIndex = i;
            }
        }
    }

    @Override
    protected String title() {
        return "边框与状态纹理 · " + definitionId;
    }

    @Override
    protected int panelWidth() {
        return 900;
    }

    @Override
    protected void buildForm(Document page) {
        JsonObject frame = editor.getFrameByDefinitionId(definitionId);
        JsonObject data = data(frame);
        StringBuilder content = new StringBuilder(
            "<div class=\"form-columns\"><div class=\"form-column\">");
        content.append("<div class=\"button-row\">")
            .append(button("toggle-type", "类型: " + (customFrame ? "自定义纹理" : "原版 advancement"),
                "", "frame-type"))
            .append(button("cycle-frame", "原版边框: " + FRAME_NAMES[frameIndex], "",
                "frame-name"))
            .append("</div><div class=\"section-title\">常用状态纹理</div>")
            .append(field("frame-available", "可用", stringAt(data, "available", ""),
                "namespace:textures/gui/skill_available.png"))
            .append(field("frame-affordable", "可购买", stringAt(data, "affordable", ""),
                "namespace:textures/gui/skill_affordable.png"))
            .append("</div><div class=\"form-column\"><div class=\"section-title\">其他状态纹理</div>")
            .append(field("frame-unlocked", "已解锁", stringAt(data, "unlocked", ""),
                "namespace:textures/gui/skill_unlocked.png"))
            .append(field("frame-locked", "已锁定", stringAt(data, "locked", ""),
                "namespace:textures/gui/skill_locked.png"))
            .append(field("frame-excluded", "已排斥", stringAt(data, "excluded", ""),
                "namespace:textures/gui/skill_excluded.png"))
            .append("<p class=\"hint\">advancement 使用 task、goal 或 challenge 边框。"
                + "纹理模式至少需要填写可用和已解锁纹理；其余状态可留空并沿用原版回退规则。</p>")
            .append("</div></div>");
        setContent(page, content.toString());
    }

    /**
     * This overload also sets an element id, so setText can update the label in place. Only the
     * label is HTML-escaped; the other arguments go in raw.
     */
    private String button(String action, String label, String style, String id) {
        return "<button id=\"" + id + "\" type=\"button\" data-action=\"" + action + "\" class=\""
            + style + "\">" + escapeHtml(label) + "</button>";
    }

    @Override
    protected void handleAction(String action, Element target, Document page) {
        switch (action) {
            case "toggle-type" -> {
                customFrame = !customFrame;
                setText(page, "frame-type", "类型: " + (customFrame ? "自定义纹理" : "原版 advancement"));
            }
            case "cycle-frame" -> {
                // Wraps around, so challenge goes back to task.
                frameIndex = (frameIndex + 1) % FRAME_NAMES.length;
                setText(page, "frame-name", "原版边框: " + FRAME_NAMES[frameIndex]);
            }
            case "save" -> save(page);
            case "back" -> back();
            default -> {
            }
        }
    }

    private void save(Document page) {
        JsonObject frame = editor.getFrameByDefinitionId(definitionId);
        JsonObject data = data(frame);
        // Advancement mode drops all five texture keys and stores only the frame name, so texture
        // paths typed in the form are discarded.
        if (!customFrame) {
            frame.addProperty("type", "advancement");
            for (String key : new String[] {"available", "affordable", "unlocked", "locked",
                "excluded"}) {
                data.remove(key);
            }
            data.addProperty("frame", FRAME_NAMES[frameIndex]);
            frame.add("data", data);
            editor.setFrameByDefinitionId(definitionId, frame);
            back();
            return;
        }
        String available = value(page, "frame-available", "").trim();
        String unlocked = value(page, "frame-unlocked", "").trim();
        // Only available and unlocked are required; the other three may stay empty.
        if (available.isBlank() || unlocked.isBlank()) {
            setError(page, "自定义边框必须提供可用和已解锁状态纹理。");
            return;
        }
        frame.addProperty("type", "texture");
        // The frame name is removed in texture mode, so the listed keys saved belong to one mode
        // only.
        data.remove("frame");
        putTexture(data, "available", available);
        putTexture(data, "affordable", value(page, "frame-affordable", "").trim());
        putTexture(data, "unlocked", unlocked);
        putTexture(data, "locked", value(page, "frame-locked", "").trim());
        putTexture(data, "excluded", value(page, "frame-excluded", "").trim());
        frame.add("data", data);
        editor.setFrameByDefinitionId(definitionId, frame);
        back();
    }

    /**
     * Returns a deep copy, so edits stay local until frame.add puts it back; missing or non-object
     * data yields an empty object.
     */
    private static JsonObject data(JsonObject frame) {
        return frame.has("data") && frame.get("data").isJsonObject()
            ? frame.getAsJsonObject("data").deepCopy()
            : new JsonObject();
    }

    /**
     * A blank value removes the key instead of storing an empty string.
     */
    private static void putTexture(JsonObject data, String key, String value) {
        if (value.isBlank()) {
            data.remove(key);
        } else {
            data.addProperty(key, value);
        }
    }

    /**
     * Absent or non-primitive values yield the fallback; getAsString turns numbers and booleans
     * into text.
     */
    private static String stringAt(JsonObject object, String key, String fallback) {
        return object.has(key) && object.get(key).isJsonPrimitive()
            ? object.get(key).getAsString()
            : fallback;
    }

    @Override
    protected void back() {
        returnTo(returnScreen);
    }
}
