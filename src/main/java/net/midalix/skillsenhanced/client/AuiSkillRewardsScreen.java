/*
 * Edits the reward list of one skill definition as HTML markup rendered into an AUI Document.
 * buildForm reads the rewards from the shared EditorDocument on every rebuild, clamps
 * selectedIndex, and emits the entry list plus a JSON text area for the selected reward. Clicks
 * arrive in handleAction. Actions that change selection, order, type or screen first call
 * saveCurrent to write the text area back into the editor, and stop if that JSON does not parse.
 * insertAttribute instead parses the text area itself. The attribute menu's open state lives in a
 * field and is reapplied after each rebuild.
 */
package net.midalix.skillsenhanced.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sighs.apricityui.init.Document;
import com.sighs.apricityui.init.Element;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.midalix.skillsenhanced.editor.EditorDocument;
import net.midalix.skillsenhanced.editor.RewardDefaults;

final class AuiSkillRewardsScreen extends AuiEditorFormScreen {
    private static final Gson PRETTY_JSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    /**
     * Each pair is the reward type id written to data-type and the button label, in the order the
     * quick-type row shows them.
     */
    private static final String[][] QUICK_TYPES = {
            {"midalix_skills:attribute", "属性"},
            {"midalix_skills:command", "命令"},
            {"midalix_skills:points", "点数"},
            {"midalix_skills:scoreboard", "记分板"},
            {"midalix_skills:tag", "标签"}
    };
    /**
     * insertAttribute switches the reward to this type when its JSON is not already an attribute
     * reward with a data object.
     */
    private static final String ATTRIBUTE_REWARD_TYPE = "midalix_skills:attribute";

    private final EditorDocument editor;
    private final String definitionId;
    private final Screen returnScreen;

    /**
     * Index into the list from getRewardsByDefinitionId. It can fall out of range after list
     * changes, so buildForm clamps it and the other methods bounds-check it before use.
     */
    private int selectedIndex;
    /**
     * Survives page rebuilds: buildForm reapplies it after setContent, and handleAction clears it
     * on every action except toggling or inserting.
     */
    private boolean attributeMenuOpen;

    AuiSkillRewardsScreen(EditorDocument editor, String definitionId, Screen returnScreen) {
        this.editor = editor;
        this.definitionId = definitionId;
        this.returnScreen = returnScreen;
        setOverlayParent(returnScreen);
    }

    @Override
    protected String title() {
        return "奖励编辑 · " + definitionId;
    }

    @Override
    protected int panelWidth() {
        return 1100;
    }

    @Override
    protected void buildForm(Document page) {
        List<JsonObject> rewards = editor.getRewardsByDefinitionId(definitionId);
        // Example: with 3 rewards and selectedIndex 5 this gives 2. With no rewards it gives 0
        // even though index 0 does not exist, which is why later code checks emptiness or bounds.
        selectedIndex = rewards.isEmpty() ? 0 : Math.max(0, Math.min(selectedIndex, rewards.size() - 1));
        StringBuilder html = new StringBuilder("<div class=\"reward-layout\"><nav class=\"reward-list\"><div class=\"section-title\">奖励列表</div>");
        for (int i = 0; i < rewards.size(); i++) {
            JsonObject reward = rewards.get(i);
            String type = stringAt(reward, "type", "未知奖励");
            // data-index is parsed back by the select-reward action. The label is the one-based
            // position padded to two digits, so index 0 of type midalix_skills:points shows "01 ·
            // midalix_skills:points". The type falls back to a placeholder when missing or not a
            // primitive.
            html.append("<button type=\"button\" class=\"reward-entry").append(i == selectedIndex ? " selected" : "")
                    .append("\" data-action=\"select-reward\" data-index=\"").append(i).append("\">")
                    .append(String.format("%02d · %s", i + 1, escapeHtml(type))).append("</button>");
        }
        // The add button always appears; the move and delete buttons are rendered only when at
        // least one reward exists.
        html.append("<div class=\"button-row\">").append(rewardButton("add-reward", "添加", "")); if (!rewards.isEmpty()) html.append(rewardButton("move-up", "上移", "")).append(rewardButton("move-down", "下移", "")).append(rewardButton("remove-reward", "删除", "danger"));
        html.append("</div></nav><section class=\"reward-detail\">");
        if (rewards.isEmpty()) {
            html.append("<p class=\"hint\">尚无奖励。点击左侧“添加”创建奖励。</p>");
        } else {
            JsonObject reward = rewards.get(selectedIndex);
            String currentType = stringAt(reward, "type", "");
            html.append("<div class=\"section-title\">快速选择原生类型</div>")
                    .append("<div class=\"button-row reward-type-row\">");
            for (String[] quickType : QUICK_TYPES) {
                // The button whose type equals the current type gets the selected class; a
                // third-party type matches none of them.
                html.append(rewardTypeButton(quickType[0], quickType[1], currentType.equals(quickType[0])));
            }
            html.append("</div><p class=\"hint reward-type-hint\" id=\"reward-type-hint\">")
                    .append("选择类型会填入一份可保存、可直接修改的默认 JSON。当前类型：")
                    .append(escapeHtml(currentType.isBlank() ? "未设置" : currentType))
                    .append("。第三方类型可直接编辑 JSON 的 type 字段。</p>");
            html.append("<div class=\"section-title\">插入属性</div>")
                    .append("<div class=\"attribute-insert-wrap\">")
                    .append("<div class=\"button-row attribute-row\">")
                    .append("<button type=\"button\" class=\"attribute-toggle\" id=\"attribute-menu-toggle\" data-action=\"toggle-attribute-menu\">插入属性 ▾</button>")
                    .append("<span class=\"hint attribute-hint\">展开游戏内全部已注册属性，选择后写入奖励 JSON 的 data.attribute。</span>")
                    .append("</div>")
                    .append("<div class=\"attribute-menu\" id=\"attribute-menu\">")
                    .append(attributeOptions())
                    .append("</div>")
                    .append("</div>");
            // The text area is seeded with the selected reward and read back by the id reward-json
            // in saveCurrent and insertAttribute. The empty attribute-status paragraph is filled
            // by insertAttribute after a rebuild.
            html.append(textArea("reward-json", "当前奖励 JSON", PRETTY_JSON.toJson(reward), "code")).append("<p class=\"hint\">完整编辑奖励对象，支持 Pufferfish 原生奖励和其他模组提供的奖励类型。保留 type、data、required 及扩展字段。</p><p class=\"hint\" id=\"attribute-status\"></p>");
            if (currentType.equals("midalix_skills:command")) {
                html.append("<p class=\"hint\">给予物品示例：命令设置为 give @s minecraft:diamond。</p>");
            }
        }
        html.append("</section></div>");
        setContent(page, html.toString());
        // setContent replaces the markup, so the menu's display style is set again here to match
        // the field after every rebuild.
        setAttributeMenuOpen(attributeMenuOpen, page);
    }

    private String attributeOptions() {
        // The registry's keys are copied into a list and sorted by their full string form, so
        // options keep a stable order; for example, "a:z" comes before "b:a" because the namespace
        // is compared first.
        List<ResourceLocation> ids = new ArrayList<>(BuiltInRegistries.f_256951_.m_6566_());
        ids.sort(Comparator.comparing(ResourceLocation::toString));

        StringBuilder markup = new StringBuilder();
        for (ResourceLocation id : ids) {
            Attribute attribute = BuiltInRegistries.f_256951_.m_7745_(id);
            // The display name is translated from the looked-up attribute's key; a null lookup
            // shows the raw id instead.
            String name = attribute == null ? id.toString() : Component.m_237115_(attribute.m_22087_()).getString();
            // The id in data-attribute is what handleAction passes to insertAttribute.
            markup.append("<button type=\"button\" class=\"attribute-option\" data-action=\"insert-attribute\" data-attribute=\"")
                    .append(escapeHtml(id.toString())).append("\" title=\"")
                    .append(escapeHtml(id.toString())).append("\">")
                    .append("<span class=\"attribute-name\">").append(escapeHtml(name)).append("</span>")
                    .append("<span class=\"attribute-id\">").append(escapeHtml(id.toString())).append("</span>")
                    .append("</button>");
        }
        // Empty only when the registry yields no keys.
        if (markup.isEmpty()) {
            markup.append("<p class=\"hint\">未找到已注册的属性。</p>");
        }
        return markup.toString();
    }

    /**
     * The flag is stored even when page is null so the next buildForm applies it. Missing elements
     * are skipped, as happens when the list is empty and no menu was rendered.
     */
    private void setAttributeMenuOpen(boolean open, Document page) {
        attributeMenuOpen = open;
        if (page == null) {
            return;
        }
        var menu = page.getElementById("attribute-menu");
        if (menu != null) {
            menu.setInlineStyleProperty("display", open ? "block" : "none");
        }
        var toggle = page.getElementById("attribute-menu-toggle");
        if (toggle != null) {
            toggle.setAttribute("class", open ? "attribute-toggle active" : "attribute-toggle");
        }
    }

    /**
     * Reads the text area rather than the stored reward, so unsaved edits are kept. JSON that does
     * not parse, or is not an object, is silently replaced with an empty object instead of being
     * reported.
     */
    private void insertAttribute(String attributeId, Document page) {
        if (attributeId == null || attributeId.isBlank()) {
            return;
        }
        List<JsonObject> rewards = editor.getRewardsByDefinitionId(definitionId);
        // Guards the empty-list case, where selectedIndex is 0 but no reward exists.
        if (selectedIndex < 0 || selectedIndex >= rewards.size()) {
            return;
        }

        JsonObject reward;
        try {
            JsonElement parsed = JsonParser.parseString(value(page, "reward-json", "{}"));
            reward = parsed.isJsonObject() ? parsed.getAsJsonObject().deepCopy() : new JsonObject();
        } catch (RuntimeException exception) {
            reward = new JsonObject();
        }

        // Switch to an attribute reward with defaults when the current JSON isn't one already
        if (!ATTRIBUTE_REWARD_TYPE.equals(stringAt(reward, "type", "")) || !(reward.get("data") instanceof JsonObject)) {
            reward = RewardDefaults.withType(reward, ATTRIBUTE_REWARD_TYPE, editor.getNamespace(), editor.getCategoryId());
        }
        JsonObject data = reward.getAsJsonObject("data");
        data.addProperty("attribute", attributeId);
        // Only missing keys get defaults, so a value or operation already in the JSON survives the
        // insert.
        if (!data.has("value")) {
            data.addProperty("value", 0.01);
        }
        if (!data.has("operation")) {
            data.addProperty("operation", "addition");
        }

        // Writes straight to the editor; populatePage then rebuilds from the editor, so the text
        // area shows the updated JSON.
        editor.setRewardByDefinitionId(definitionId, selectedIndex, reward);
        setError(page, "");
        // Cleared before the rebuild so buildForm renders the menu closed.
        attributeMenuOpen = false;
        populatePage(page);
        // Set after populatePage because the rebuild recreates the status paragraph empty.
        setText(page, "attribute-status", "已插入属性 " + attributeId + "，保存后写入数据包。");
    }

    private String rewardButton(String action, String label, String style) {
        // data-action is the string handleAction switches on; style becomes the class attribute
        // and is empty for ordinary buttons.
        return "<button type=\"button\" data-action=\"" + action + "\" class=\"" + style + "\">" + escapeHtml(label) + "</button>";
    }

    private String rewardTypeButton(String type, String label, boolean selected) {
        return "<button type=\"button\" data-action=\"set-reward-type\" data-type=\""
                + escapeHtml(type) + "\" class=\"reward-type" + (selected ? " selected" : "") + "\" title=\""
                + escapeHtml(type) + "\">" + escapeHtml(label) + "</button>";
    }

    @Override
    protected void handleAction(String action, Element target, Document page) {
        // Any other action closes the menu before dispatch, so a following rebuild renders it
        // hidden.
        if (!"toggle-attribute-menu".equals(action) && !"insert-attribute".equals(action)) {
            attributeMenuOpen = false;
        }

        switch (action) {
            case "select-reward" -> {
                // If the current text area JSON is invalid, the error is shown and the selection
                // does not change.
                if (!saveCurrent(page)) return;
                // A data-index that does not parse falls back to 0; out-of-range numbers are
                // clamped by the next buildForm.
                try { selectedIndex = Integer.parseInt(target.getAttribute("data-index")); }
                catch (RuntimeException ignored) { selectedIndex = 0; }
                populatePage(page);
            }
            case "add-reward" -> addReward(page);
            case "remove-reward" -> removeReward(page);
            case "move-up" -> moveReward(-1, page);
            case "move-down" -> moveReward(1, page);
            case "set-reward-type" ->
                    setRewardType(target.getAttribute("data-type"), page);
            case "toggle-attribute-menu" ->
                    setAttributeMenuOpen(!attributeMenuOpen, page);
            case "insert-attribute" ->
                    insertAttribute(target.getAttribute("data-attribute"), page);
            // Both save and back persist the text area and leave only when it parses.
            case "save" -> { if (saveCurrent(page)) back(); }
            case "back" -> { if (saveCurrent(page)) back(); }
        }
    }

    /**
     * Returns true without writing when the index is out of range, such as an empty list.
     * Otherwise it parses the text area, falling back to the stored reward's JSON as the default
     * value. A top level such as [] or a bare string raises an error whose message is shown.
     * Returning false lets callers abort.
     */
    private boolean saveCurrent(Document page) {
        List<JsonObject> rewards = editor.getRewardsByDefinitionId(definitionId);
        if (selectedIndex < 0 || selectedIndex >= rewards.size()) return true;
        try {
            JsonElement parsed = JsonParser.parseString(value(page, "reward-json", PRETTY_JSON.toJson(rewards.get(selectedIndex))));
            if (!parsed.isJsonObject()) throw new IllegalArgumentException("JSON 顶层必须是对象。");
            editor.setRewardByDefinitionId(definitionId, selectedIndex, parsed.getAsJsonObject());
            setError(page, "");
            return true;
        } catch (RuntimeException exception) {
            setError(page, "奖励 JSON 无效：" + exception.getMessage());
            return false;
        }
    }

    private void addReward(Document page) {
        if (!saveCurrent(page)) return;
        // New rewards start as command rewards, and the selection moves to the last index of the
        // updated list.
        editor.addRewardByDefinitionId(definitionId, RewardDefaults.create("midalix_skills:command", editor.getNamespace(), editor.getCategoryId())); selectedIndex = editor.getRewardsByDefinitionId(definitionId).size() - 1;
        populatePage(page);
    }

    private void setRewardType(String type, Document page) {
        if (type == null || type.isBlank() || !saveCurrent(page)) return;
        List<JsonObject> rewards = editor.getRewardsByDefinitionId(definitionId);
        if (selectedIndex < 0 || selectedIndex >= rewards.size()) return;
        JsonObject reward = rewards.get(selectedIndex);
        // Picking the type the reward already has only rebuilds the page; the reward is not reset
        // to defaults.
        if (type.equals(stringAt(reward, "type", ""))) {
            populatePage(page);
            return;
        }
        reward = RewardDefaults.withType(reward, type, editor.getNamespace(), editor.getCategoryId());
        editor.setRewardByDefinitionId(definitionId, selectedIndex, reward);
        populatePage(page);
    }

    private void removeReward(Document page) {
        List<JsonObject> rewards = editor.getRewardsByDefinitionId(definitionId);
        // A parse error in the text area blocks the deletion.
        if (rewards.isEmpty() || !saveCurrent(page)) return;
        // Selection steps back one: removing index 2 selects 1, and removing index 0 keeps 0.
        editor.removeRewardByDefinitionId(definitionId, selectedIndex); selectedIndex = Math.max(0, selectedIndex - 1);
        populatePage(page);
    }

    private void moveReward(int offset, Document page) {
        List<JsonObject> rewards = editor.getRewardsByDefinitionId(definitionId);
        int destination = selectedIndex + offset;
        // A destination outside the list returns before saving, so move-up on index 0 (destination
        // -1) does nothing.
        if (destination < 0 || destination >= rewards.size() || !saveCurrent(page)) return;
        editor.moveRewardByDefinitionId(definitionId, selectedIndex, destination); selectedIndex = destination;
        populatePage(page);
    }

    private static String stringAt(JsonObject object, String key, String fallback) {
        // Any primitive is returned as text, so numbers and booleans become strings; missing keys,
        // null, arrays and objects give the fallback.
        return object.has(key) && object.get(key).isJsonPrimitive() ? object.get(key).getAsString() : fallback;
    }

    @Override
    protected void back() { returnTo(returnScreen); }
}
