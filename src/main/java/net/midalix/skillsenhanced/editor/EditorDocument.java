/*
 * Holds one skill-tree category being edited as live Gson objects: category settings, skill
 * definitions, placed skill instances, connections and optional extra files, together with the
 * current selection and undo/redo history. Skill instances point at definitions through their
 * "definition" key and carry x/y positions. Connections are [a, b] id pairs filed under normal or
 * exclusive groups, each split into bidirectional and unidirectional arrays. Mutators edit these
 * objects in place and reset the cached id and connection lists. Undo works on whole-document JSON
 * snapshots taken between beginUndoableEdit and endUndoableEdit, and undo/redo copy a snapshot
 * back into the same objects.
 */
package net.midalix.skillsenhanced.editor;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;

public final class EditorDocument {
	/**
	 * Cap on each history deque. pushHistory drops the oldest snapshots beyond it, so at most 80
	 * undo steps and 80 redo steps are kept.
	 */
	private static final int MAX_HISTORY_STEPS = 80;

	/**
	 * Both deques hold snapshot strings from historySnapshot, with the newest entry at the tail
	 * (addLast/removeLast). A committed edit clears the redo deque.
	 */
	private final Deque<String> undoHistory = new ArrayDeque<>();
	private final Deque<String> redoHistory = new ArrayDeque<>();
	/**
	 * Always an immutable list. setSelectedSkillIds filters it to existing unique ids, and
	 * renameSkill and removeSkill keep it in step with skill ids.
	 */
	private List<String> selectedSkillIds = List.of();
	/**
	 * Nesting counter for begin/end pairs. The start snapshot is taken only at the outermost begin
	 * and consumed at the matching outermost end. While the counter is above zero, canUndo and
	 * canRedo report false.
	 */
	private int undoableEditDepth;
	private String undoableEditStart;

	private final String namespace;

	private final String categoryId;
	private final JsonObject category;
	private final JsonObject definitions;
	private final JsonObject skills;
	private final JsonObject connections;
	private final JsonObject optionalFiles;
	private final boolean draft;
	/**
	 * Lazily built immutable lists, where null means "rebuild on next read". Code that adds,
	 * removes or renames skills or connections sets them back to null.
	 */
	private List<String> cachedSkillIds;
	private List<Connection> cachedConnections;

	/**
	 * Creates a non-draft document. The objects are kept by reference, not copied, so later edits
	 * land in the caller's objects.
	 */
	public EditorDocument(
		String namespace,
		String categoryId,
		JsonObject category,
		JsonObject definitions,
		JsonObject skills,
		JsonObject connections,
		JsonObject optionalFiles
	) {
		this(namespace, categoryId, category, definitions, skills, connections, optionalFiles, false);
	}

	public EditorDocument(
		String namespace,
		String categoryId,
		JsonObject category,
		JsonObject definitions,
		JsonObject skills,
		JsonObject connections,
		JsonObject optionalFiles,
		boolean draft
	) {
		this.namespace = namespace;
		this.categoryId = categoryId;
		this.category = category;
		this.definitions = definitions;
		this.skills = skills;
		this.connections = connections;
		this.optionalFiles = optionalFiles;
		this.draft = draft;
	}

	/**
	 * Builds a minimal category: the given title, a book item icon, the stone tiled background
	 * given as a plain string, and unlocked by default. Both connection groups start with empty
	 * arrays, so the connection loops find arrays to work on. Definitions, skills and optional
	 * files start empty.
	 */
	public static EditorDocument create(String namespace, String categoryId, String title) {
		var category = new JsonObject();
		category.addProperty("title", title);
		var icon = new JsonObject();
		icon.addProperty("type", "item");
		var iconData = new JsonObject();
		iconData.addProperty("item", "minecraft:book");
		icon.add("data", iconData);
		category.add("icon", icon);
		category.addProperty("background", "minecraft:textures/gui/advancements/backgrounds/stone.png");
		category.addProperty("unlocked_by_default", true);
		var connections = new JsonObject();
		connections.add("normal", emptyConnectionGroup());
		connections.add("exclusive", emptyConnectionGroup());
		return new EditorDocument(namespace, categoryId, category, new JsonObject(), new JsonObject(), connections, new JsonObject());
	}

	/**
	 * The draft flag is final, so the document from create is rewrapped with the same JsonObjects
	 * and draft set to true, and the first wrapper is dropped. The title is a fixed placeholder.
	 */
	public static EditorDocument createDraft(String namespace, String categoryId) {
		var document = create(namespace, categoryId, "新建技能树草稿");
		return new EditorDocument(
			namespace,
			categoryId,
			document.category,
			document.definitions,
			document.skills,
			document.connections,
			document.optionalFiles,
			true
		);
	}

	/**
	 * Builds the group shape that every connection method expects: two arrays of [a, b] pairs.
	 */
	private static JsonObject emptyConnectionGroup() {
		var group = new JsonObject();
		group.add("bidirectional", new JsonArray());
		group.add("unidirectional", new JsonArray());
		return group;
	}

	/**
	 * A missing category, definitions, skills or connections member leaves that field null,
	 * because getAsJsonObject returns null for an absent key. A non-object root or a missing
	 * category_id throws.
	 */
	public static EditorDocument fromJson(String json) {
		// Only category_id is read without a default. The namespace falls back to
		// "midalix_skills_enhanced", optional files to an empty object, and draft to false.
		var root = JsonParser.parseString(json).getAsJsonObject();
		return new EditorDocument(
			root.has("namespace") ? root.get("namespace").getAsString() : "midalix_skills_enhanced",
			root.get("category_id").getAsString(),
			root.getAsJsonObject("category"),
			root.getAsJsonObject("definitions"),
			root.getAsJsonObject("skills"),
			root.getAsJsonObject("connections"),
			root.has("optional") ? root.getAsJsonObject("optional") : new JsonObject(),
			root.has("draft") && root.get("draft").getAsBoolean()
		);
	}

	/**
	 * Adds the live objects by reference to a fresh root and returns only the resulting text.
	 * Selection and history are not written; historySnapshot adds the selection separately.
	 */
	public String toJson() {
		var root = new JsonObject();
		root.addProperty("namespace", namespace);
		root.addProperty("category_id", categoryId);
		root.add("category", category);
		root.add("definitions", definitions);
		root.add("skills", skills);
		root.add("connections", connections);
		root.add("optional", optionalFiles);
		root.addProperty("draft", draft);
		return root.toString();
	}

	public List<String> getSelectedSkillIds() {
		return selectedSkillIds;
	}

	/**
	 * Keeps the input order and drops nulls, ids not present in skills, and repeats. For example,
	 * [b, x, b, a] with skills a and b gives [b, a]. Null input clears the selection.
	 */
	public void setSelectedSkillIds(List<String> skillIds) {
		var validIds = new ArrayList<String>();
		if (skillIds != null) {
			for (var skillId : skillIds) {
				if (skillId != null && skills.has(skillId) && !validIds.contains(skillId)) {
					validIds.add(skillId);
				}
			}
		}
		selectedSkillIds = List.copyOf(validIds);
	}

	/**
	 * Serializing and reparsing detaches the snapshot from the live objects. The selection is then
	 * stored under an extra key, which fromJson ignores, so restoring has to read it back
	 * separately.
	 */
	private String historySnapshot() {
		var snapshot = JsonParser.parseString(toJson()).getAsJsonObject();
		var selection = new JsonArray();
		for (var skillId : selectedSkillIds) {
			selection.add(skillId);
		}
		snapshot.add("_editor_selected_skill_ids", selection);
		return snapshot.toString();
	}

	/**
	 * Reads the selection first and applies it only after the data is restored.
	 * setSelectedSkillIds checks ids against the current skills, so applying it earlier would drop
	 * ids of skills that exist only in the snapshot. Non-string entries are skipped.
	 */
	private void restoreHistorySnapshot(String json) {
		var snapshot = JsonParser.parseString(json).getAsJsonObject();
		var selection = new ArrayList<String>();
		var selectionElement = snapshot.get("_editor_selected_skill_ids");
		if (selectionElement != null && selectionElement.isJsonArray()) {
			for (var element : selectionElement.getAsJsonArray()) {
				if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
					selection.add(element.getAsString());
				}
			}
		}
		// fromJson builds a temporary document whose parts are deep-copied into this document's
		// existing objects. This document's namespace, category id and draft flag stay unchanged.
		restoreEditableData(fromJson(json));
		setSelectedSkillIds(selection);
	}

	public void beginUndoableEdit() {
		// Post-increment: a snapshot is taken only when the depth was zero before this call, and
		// nested begins only count.
		if (undoableEditDepth++ == 0) {
			undoableEditStart = historySnapshot();
		}
	}

	/**
	 * Each begin needs exactly one end, and an extra end throws before any state changes. For
	 * example, begin, begin, move a skill, end, end yields one undo step, recorded at the second
	 * end.
	 */
	public void endUndoableEdit() {
		if (undoableEditDepth <= 0) {
			throw new IllegalStateException("No undoable edit is active");
		}
		undoableEditDepth--;
		if (undoableEditDepth != 0) {
			return;
		}
		var before = undoableEditStart;
		undoableEditStart = null;
		var after = historySnapshot();
		// Snapshots are compared as text and include the selection, so an edit that only changes
		// the selection still records an undo step. An edit that changes nothing records nothing
		// and leaves redo intact.
		if (!before.equals(after)) {
			pushHistory(undoHistory, before);
			redoHistory.clear();
		}
	}

	/**
	 * Undo and redo are blocked while an edit bracket is open, so a restore cannot land between
	 * begin and end.
	 */
	public boolean canUndo() {
		return !undoHistory.isEmpty() && undoableEditDepth == 0;
	}

	public boolean canRedo() {
		return !redoHistory.isEmpty() && undoableEditDepth == 0;
	}

	/**
	 * Pushes the current state onto redo first, then pops and restores the newest undo snapshot.
	 * redo mirrors this with the two deques swapped.
	 */
	public boolean undo() {
		if (!canUndo()) {
			return false;
		}
		pushHistory(redoHistory, historySnapshot());
		restoreHistorySnapshot(undoHistory.removeLast());
		return true;
	}

	public boolean redo() {
		if (!canRedo()) {
			return false;
		}
		pushHistory(undoHistory, historySnapshot());
		restoreHistorySnapshot(redoHistory.removeLast());
		return true;
	}

	/**
	 * Empties both deques. If a bracket is open, its start snapshot is retaken from the current
	 * state, so the coming end records only changes made after this call.
	 */
	public void clearUndoHistory() {
		undoHistory.clear();
		redoHistory.clear();
		undoableEditStart = undoableEditDepth == 0 ? null : historySnapshot();
	}

	/**
	 * Appends at the tail and trims from the head. For example, an 81st entry evicts the oldest
	 * one.
	 */
	private static void pushHistory(Deque<String> history, String snapshot) {
		history.addLast(snapshot);
		while (history.size() > MAX_HISTORY_STEPS) {
			history.removeFirst();
		}
	}

	/**
	 * Deep-copies the five editable parts of the snapshot into this document's objects, so
	 * references returned earlier by the getters keep seeing current data. Both caches are reset
	 * because the skill keys and connections may differ. The selection is not touched here;
	 * restoreHistorySnapshot sets it afterwards.
	 */
	public void restoreEditableData(EditorDocument snapshot) {
		replaceContents(category, snapshot.category);
		replaceContents(definitions, snapshot.definitions);
		cachedSkillIds = null;
		cachedConnections = null;
		replaceContents(skills, snapshot.skills);
		replaceContents(connections, snapshot.connections);
		replaceContents(optionalFiles, snapshot.optionalFiles);
	}

	private static void replaceContents(JsonObject target, JsonObject source) {
		// Copies the key list first, because removing keys while iterating the live key set would
		// fail with a concurrent modification. The deep copies keep target and source independent
		// after the call.
		for (var key : List.copyOf(target.keySet())) {
			target.remove(key);
		}
		for (var entry : source.entrySet()) {
			target.add(entry.getKey(), entry.getValue().deepCopy());
		}
	}

	public boolean isDraft() {
		return draft;
	}

	public String getCategoryId() {
		return categoryId;
	}

	public String getNamespace() {
		return namespace;
	}

	/**
	 * Falls back to the category id when the title is missing or not a primitive, for example a
	 * JSON text object.
	 */
	public String getTitle() {
		return stringAt(category, "title", categoryId);
	}

	/**
	 * These getters return the live objects. Edits made through them do not reset cachedSkillIds
	 * or cachedConnections.
	 */
	public JsonObject getCategory() {
		return category;
	}

	public JsonObject getDefinitions() {
		return definitions;
	}

	public JsonObject getSkills() {
		return skills;
	}

	public JsonObject getConnectionData() {
		return connections;
	}

	public JsonObject getOptionalFiles() {
		return optionalFiles;
	}

	/**
	 * True only when the entry exists and is a JSON object; hasExchangeConfig applies the same
	 * rule.
	 */
	public boolean hasExperienceConfig() {
		return optionalFiles.has("experience.json") && optionalFiles.get("experience.json").isJsonObject();
	}

	public boolean hasExchangeConfig() {
		return optionalFiles.has("exchange.json") && optionalFiles.get("exchange.json").isJsonObject();
	}

	/**
	 * Returns a copy, so caller edits change nothing until setExperienceConfig is called. When no
	 * config exists, the default is one expression "level + 10" per level and an empty sources
	 * list, and it is not stored.
	 */
	public JsonObject getExperienceConfig() {
		if (hasExperienceConfig()) {
			return optionalFiles.getAsJsonObject("experience.json").deepCopy();
		}
		var result = new JsonObject();
		var perLevel = new JsonObject();
		perLevel.addProperty("type", "expression");
		var data = new JsonObject();
		data.addProperty("expression", "level + 10");
		perLevel.add("data", data);
		result.add("experience_per_level", perLevel);
		result.add("sources", new JsonArray());
		return result;
	}

	public void setExperienceConfig(JsonObject experience) {
		// Stores a copy, replacing any existing entry.
		optionalFiles.add("experience.json", experience.deepCopy());
	}

	/**
	 * Returns a mutable copy of the cached sorted list for callers that want to change it.
	 */
	public List<String> getSkillIds() {
		return new ArrayList<>(getSkillIdsSnapshot());
	}

	/**
	 * Sorts the skills key set in natural String order, so "b10" sorts before "b2". The field is
	 * read once into a local, and the list is reused until a mutator nulls it.
	 */
	public List<String> getSkillIdsSnapshot() {
		var cached = cachedSkillIds;
		if (cached == null) {
			var ids = new ArrayList<>(skills.keySet());
			ids.sort(Comparator.naturalOrder());
			cached = List.copyOf(ids);
			cachedSkillIds = cached;
		}
		return cached;
	}

	/**
	 * Not cached: builds a new sorted list on each call.
	 */
	public List<String> getDefinitionIds() {
		var ids = new ArrayList<>(definitions.keySet());
		ids.sort(Comparator.naturalOrder());
		return ids;
	}

	/**
	 * Compares each skill's resolved definition id. A skill without a "definition" key resolves to
	 * its own id, so it counts toward a definition with that same id.
	 */
	public int getDefinitionUseCount(String definitionId) {
		var count = 0;
		for (var skillId : getSkillIdsSnapshot()) {
			if (getSkillDefinitionId(skillId).equals(definitionId)) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Collects the matching skill ids first, because removeSkill changes skills and cannot run
	 * while skills is being iterated. Removal goes through removeSkill so connections and the
	 * selection are pruned too. Returns how many skill instances were removed; the definition is
	 * removed last.
	 */
	public int removeDefinition(String definitionId) {
		if (!definitions.has(definitionId)) {
			throw new IllegalArgumentException("技能定义不存在：" + definitionId);
		}
		var instances = new ArrayList<String>();
		for (var entry : skills.entrySet()) {
			if (!entry.getValue().isJsonObject()) {
				continue;
			}
			var skill = entry.getValue().getAsJsonObject();
			if (definitionId.equals(stringAt(skill, "definition", entry.getKey()))) {
				instances.add(entry.getKey());
			}
		}
		for (var skillId : instances) {
			removeSkill(skillId);
		}
		definitions.remove(definitionId);
		return instances.size();
	}

	/**
	 * A trimmed request equal to oldId returns early. Otherwise the request is normalized, so "My
	 * Def" becomes "my_def". If the normalized id equals oldId (old "a_b", request "A B"), oldId
	 * is returned with no change. Collisions with other definitions throw. Only skills whose
	 * explicit "definition" string equals oldId are rewritten; the "" fallback means skills
	 * relying on the own-id fallback are left as they are.
	 */
	public String renameDefinition(String oldId, String requestedId) {
		if (!definitions.has(oldId)) {
			throw new IllegalArgumentException("技能定义不存在：" + oldId);
		}
		if (requestedId == null || requestedId.isBlank()) {
			throw new IllegalArgumentException("技能定义 ID 不能为空");
		}
		if (oldId.equals(requestedId.trim())) {
			return oldId;
		}
		var newId = normalizeNewId(requestedId);
		if (!oldId.equals(newId) && definitions.has(newId)) {
			throw new IllegalArgumentException("技能定义 ID 已存在：" + newId);
		}
		if (oldId.equals(newId)) {
			return oldId;
		}
		// Rebuilding the object keeps the renamed key at its original position. Removing the key
		// and adding it again would move it to the end.
		var renamedDefinitions = new JsonObject();
		for (var entry : definitions.entrySet()) {
			renamedDefinitions.add(entry.getKey().equals(oldId) ? newId : entry.getKey(), entry.getValue());
		}
		// Clears the live object in place, so references held elsewhere see the renamed contents.
		definitions.entrySet().clear();
		for (var entry : renamedDefinitions.entrySet()) {
			definitions.add(entry.getKey(), entry.getValue());
		}
		for (var entry : skills.entrySet()) {
			if (entry.getValue().isJsonObject()) {
				var skill = entry.getValue().getAsJsonObject();
				if (oldId.equals(stringAt(skill, "definition", ""))) {
					skill.addProperty("definition", newId);
				}
			}
		}
		return newId;
	}

	/**
	 * A missing or unreadable coordinate reads as 0 through intAt; getSkillY works the same way.
	 */
	public int getSkillX(String id) {
		return intAt(skills.getAsJsonObject(id), "x", 0);
	}

	public int getSkillY(String id) {
		return intAt(skills.getAsJsonObject(id), "y", 0);
	}

	/**
	 * Falls back to the skill's own id when it has no primitive "definition" value.
	 */
	public String getSkillDefinitionId(String id) {
		return stringAt(skills.getAsJsonObject(id), "definition", id);
	}

	/**
	 * Throws for an unknown skill or definition instead of ignoring the call. This differs from
	 * moveSkill and setRoot, which return silently.
	 */
	public void setSkillDefinition(String skillId, String definitionId) {
		var skill = skills.getAsJsonObject(skillId);
		if (skill == null) {
			throw new IllegalArgumentException("技能实例不存在：" + skillId);
		}
		if (definitionId == null || !definitions.has(definitionId)) {
			throw new IllegalArgumentException("技能定义不存在：" + definitionId);
		}
		skill.addProperty("definition", definitionId);
	}

	/**
	 * Reads the title through the skill's definition. Falls back to the skill id when the
	 * definition is missing or has no primitive title.
	 */
	public String getSkillTitle(String id) {
		var definition = definitions.getAsJsonObject(getSkillDefinitionId(id));
		return definition == null ? id : stringAt(definition, "title", id);
	}

	/**
	 * A skill counts as root only when the key exists and reads as true; setRoot removes the key
	 * instead of writing false.
	 */
	public boolean isRootSkill(String id) {
		var skill = skills.getAsJsonObject(id);
		return skill != null && skill.has("root") && skill.get("root").getAsBoolean();
	}

	public void moveSkill(String id, int x, int y) {
		var skill = skills.getAsJsonObject(id);
		if (skill == null) {
			return;
		}
		skill.addProperty("x", x);
		skill.addProperty("y", y);
	}

	/**
	 * The id must be free in both definitions and skills. For example, "Fire Ball" becomes
	 * "fire_ball", then "fire_ball_2" or "fire_ball_3" if already taken. The new definition has an
	 * empty description, a book item icon, a task frame, cost 1 and no rewards.
	 */
	public String addDefinition(String requestedId, String title) {
		var id = normalizeNewId(requestedId);
		var suffix = 2;
		var baseId = id;
		while (definitions.has(id) || skills.has(id)) {
			id = baseId + "_" + suffix++;
		}
		var definition = new JsonObject();
		definition.addProperty("title", title);
		definition.addProperty("description", "");
		var icon = new JsonObject();
		icon.addProperty("type", "item");
		var iconData = new JsonObject();
		iconData.addProperty("item", "minecraft:book");
		icon.add("data", iconData);
		definition.add("icon", icon);
		definition.add("frame", advancementFrame("task"));
		definition.addProperty("cost", 1);
		definition.add("rewards", new JsonArray());
		definitions.add(id, definition);
		return id;
	}

	/**
	 * Uses the same id scheme as addDefinition and stores a deep copy of the snapshot. A null
	 * snapshot returns null and changes nothing.
	 */
	public String addDefinitionFromSnapshot(String requestedId, JsonObject definitionSnapshot) {
		if (definitionSnapshot == null) {
			return null;
		}
		var id = normalizeNewId(requestedId);
		var suffix = 2;
		var baseId = id;
		while (definitions.has(id) || skills.has(id)) {
			id = baseId + "_" + suffix++;
		}
		definitions.add(id, definitionSnapshot.deepCopy());
		return id;
	}

	/**
	 * Creates a definition and one instance sharing the same id, with the instance pointing at
	 * that definition. The id check covers both maps, so the shared id is free in each.
	 */
	public String addSkill(String requestedId, String title, int x, int y) {
		var id = normalizeNewId(requestedId);
		var suffix = 2;
		var baseId = id;
		while (skills.has(id) || definitions.has(id)) {
			id = baseId + "_" + suffix++;
		}
		var definition = new JsonObject();
		definition.addProperty("title", title);
		definition.addProperty("description", "");
		var icon = new JsonObject();
		icon.addProperty("type", "item");
		var iconData = new JsonObject();
		iconData.addProperty("item", "minecraft:book");
		icon.add("data", iconData);
		definition.add("icon", icon);
		definition.add("frame", advancementFrame("task"));
		definition.addProperty("cost", 1);
		definition.add("rewards", new JsonArray());
		definitions.add(id, definition);
		var skill = new JsonObject();
		skill.addProperty("x", x);
		skill.addProperty("y", y);
		skill.addProperty("definition", id);
		cachedSkillIds = null;
		skills.add(id, skill);
		return id;
	}

	/**
	 * The instance id comes from the definition id and only has to be unique among skills. For
	 * example, definition "fire" with a skill "fire" already present gives "fire_2". An unknown
	 * definition returns null.
	 */
	public String addSkillInstance(String definitionId, int x, int y) {
		if (!definitions.has(definitionId)) {
			return null;
		}
		var id = uniqueSkillId(definitionId);
		var skill = new JsonObject();
		skill.addProperty("x", x);
		skill.addProperty("y", y);
		skill.addProperty("definition", definitionId);
		cachedSkillIds = null;
		skills.add(id, skill);
		return id;
	}

	public String duplicateSkill(String sourceId, int x, int y) {
		var source = skills.getAsJsonObject(sourceId);
		if (source == null) {
			return null;
		}
		return duplicateSkillFromSnapshot(sourceId, source, x, y);
	}

	/**
	 * The copy keeps every source field, such as a root flag, except position and definition. The
	 * definition must still exist, or the call returns null. The new id is "<source>_copy", then
	 * "<source>_copy_2" and so on.
	 */
	public String duplicateSkillFromSnapshot(String sourceId, JsonObject sourceSnapshot, int x, int y) {
		if (sourceSnapshot == null) {
			return null;
		}
		var definitionId = stringAt(sourceSnapshot, "definition", sourceId);
		if (!definitions.has(definitionId)) {
			return null;
		}
		var newId = uniqueSkillId(sourceId + "_copy");
		var copy = sourceSnapshot.deepCopy();
		copy.addProperty("x", x);
		copy.addProperty("y", y);
		copy.addProperty("definition", definitionId);
		cachedSkillIds = null;
		skills.add(newId, copy);
		return newId;
	}

	/**
	 * Follows the same early-return and normalize steps as renameDefinition, but collisions are
	 * checked only against skills. The skills object is rebuilt in place to keep key order,
	 * connection endpoints are rewritten, and selected ids are remapped. The skill's definition
	 * key is not changed.
	 */
	public String renameSkill(String oldId, String requestedId) {
		if (!skills.has(oldId)) {
			throw new IllegalArgumentException("技能不存在：" + oldId);
		}
		if (requestedId == null || requestedId.isBlank()) {
			throw new IllegalArgumentException("技能 ID 不能为空");
		}
		if (oldId.equals(requestedId.trim())) {
			return oldId;
		}
		var newId = normalizeNewId(requestedId);
		if (!newId.equals(oldId) && skills.has(newId)) {
			throw new IllegalArgumentException("技能 ID 已存在：" + newId);
		}
		if (newId.equals(oldId)) {
			return oldId;
		}

		var renamedSkills = new JsonObject();
		for (var entry : skills.entrySet()) {
			renamedSkills.add(entry.getKey().equals(oldId) ? newId : entry.getKey(), entry.getValue());
		}
		cachedSkillIds = null;
		skills.entrySet().clear();
		for (var entry : renamedSkills.entrySet()) {
			skills.add(entry.getKey(), entry.getValue());
		}
		// The connection cache is reset before the arrays are rewritten.
		cachedConnections = null;
		rewriteConnectionReferences(oldId, newId);
		selectedSkillIds = selectedSkillIds.stream()
			.map(skillId -> skillId.equals(oldId) ? newId : skillId)
			.toList();
		return newId;
	}

	/**
	 * Normalizes the id, then appends _2, _3 and so on until no skill uses it. Definition ids are
	 * not checked here.
	 */
	private String uniqueSkillId(String requestedId) {
		var baseId = normalizeNewId(requestedId);
		var id = baseId;
		var suffix = 2;
		while (skills.has(id)) {
			id = baseId + "_" + suffix++;
		}
		return id;
	}

	/**
	 * Rewrites, in place, every string endpoint equal to oldId in both groups and both directions.
	 * Missing groups or arrays and non-array entries are skipped.
	 */
	private void rewriteConnectionReferences(String oldId, String newId) {
		for (var groupName : List.of("normal", "exclusive")) {
			var group = connections.getAsJsonObject(groupName);
			if (group == null) {
				continue;
			}
			for (var direction : List.of("bidirectional", "unidirectional")) {
				var pairs = group.getAsJsonArray(direction);
				if (pairs == null) {
					continue;
				}
				for (var pairElement : pairs) {
					if (!pairElement.isJsonArray()) {
						continue;
					}
					var pair = pairElement.getAsJsonArray();
					for (var i = 0; i < pair.size(); i++) {
						var endpoint = pair.get(i);
						if (endpoint.isJsonPrimitive()
							&& endpoint.getAsJsonPrimitive().isString()
							&& endpoint.getAsString().equals(oldId)) {
							pair.set(i, new JsonPrimitive(newId));
						}
					}
				}
			}
		}
	}

	/**
	 * Removes the skill, drops it from the selection, and rebuilds every connection array without
	 * the pairs that mention it. Kept pairs are deep-copied into a new array that replaces the old
	 * one. An unknown id changes no skill, but the arrays are still rebuilt.
	 */
	public void removeSkill(String id) {
		cachedSkillIds = null;
		cachedConnections = null;
		skills.remove(id);
		selectedSkillIds = selectedSkillIds.stream()
			.filter(skillId -> !skillId.equals(id))
			.toList();
		for (var groupName : List.of("normal", "exclusive")) {
			var group = connections.getAsJsonObject(groupName);
			if (group == null) continue;
			for (var direction : List.of("bidirectional", "unidirectional")) {
				var array = group.getAsJsonArray(direction);
				if (array == null) continue;
				var retained = new JsonArray();
				for (var element : array) {
					if (!containsSkill(element, id)) {
						retained.add(element.deepCopy());
					}
				}
				group.add(direction, retained);
			}
		}
	}

	/**
	 * True when any primitive entry equals the id; non-array elements never match.
	 */
	private boolean containsSkill(JsonElement element, String id) {
		if (!element.isJsonArray()) return false;
		for (var entry : element.getAsJsonArray()) {
			if (entry.isJsonPrimitive() && entry.getAsString().equals(id)) return true;
		}
		return false;
	}

	public void setRoot(String id, boolean root) {
		var skill = skills.getAsJsonObject(id);
		if (skill == null) return;
		if (root) skill.addProperty("root", true);
		else skill.remove("root");
	}

	/**
	 * Writes the category form in order, so a non-numeric spentPointsLimit throws
	 * NumberFormatException after the earlier fields are already set. Title and description go
	 * through setTextValue, and a blank description removes the key. A non-custom background
	 * replaces any object with the plain texture string. A custom one keeps the other existing
	 * keys of the object, and the position "none" removes the position key.
	 */
	public void setCategoryProperties(
		String title,
		String description,
		String iconType,
		String iconValue,
		boolean customBackground,
		String backgroundTexture,
		String backgroundPosition,
		int backgroundWidth,
		int backgroundHeight,
		int startingPoints,
		boolean unlockedByDefault,
		boolean exclusiveRoot,
		String spentPointsLimit,
		boolean eraseOnDeath
	) {
		setTextValue(category, "title", title);
		if (description.isBlank()) {
			category.remove("description");
		} else {
			setTextValue(category, "description", description);
		}
		category.add("icon", updateIcon(category.has("icon") && category.get("icon").isJsonObject() ? category.getAsJsonObject("icon") : null, iconType, iconValue));
		if (!customBackground) {
			category.addProperty("background", backgroundTexture);
		} else {
			var background = category.has("background") && category.get("background").isJsonObject()
				? category.getAsJsonObject("background").deepCopy()
				: new JsonObject();
			background.addProperty("texture", backgroundTexture);
			background.addProperty("width", backgroundWidth);
			background.addProperty("height", backgroundHeight);
			if (backgroundPosition.equals("none")) {
				background.remove("position");
			} else {
				background.addProperty("position", backgroundPosition);
			}
			category.add("background", background);
		}
		category.addProperty("starting_points", startingPoints);
		category.addProperty("unlocked_by_default", unlockedByDefault);
		category.addProperty("exclusive_root", exclusiveRoot);
		if (spentPointsLimit.isBlank()) {
			category.remove("spent_points_limit");
		} else {
			category.addProperty("spent_points_limit", Integer.parseInt(spentPointsLimit));
		}
		category.addProperty("erase_on_death", eraseOnDeath);
	}

	public void setCategoryIcon(String iconType, String iconValue) {
		category.add("icon", updateIcon(category.has("icon") && category.get("icon").isJsonObject() ? category.getAsJsonObject("icon") : null, iconType, iconValue));
	}

	/**
	 * Primitives are returned as strings and objects or arrays as their JSON text. A JSON null
	 * gives the fallback.
	 */
	public String getCategoryString(String field, String fallback) {
		if (!category.has(field)) {
			return fallback;
		}
		var value = category.get(field);
		return value.isJsonPrimitive()
			? value.getAsString()
			: value.isJsonObject() || value.isJsonArray()
				? value.toString()
				: fallback;
	}

	/**
	 * The object form means a custom background; the plain string form is the tiled default.
	 */
	public boolean isCustomBackground() {
		return category.has("background") && category.get("background").isJsonObject();
	}

	public String getCategoryBackgroundTexture(String fallback) {
		var background = category.get("background");
		if (background != null && background.isJsonObject()) {
			return stringAt(background.getAsJsonObject(), "texture", fallback);
		}
		return background != null && background.isJsonPrimitive() ? background.getAsString() : fallback;
	}

	/**
	 * A string background reports "tile". An object without a position reports "none", the value
	 * setCategoryProperties treats as removing the position.
	 */
	public String getCategoryBackgroundPosition() {
		var background = category.get("background");
		if (background != null && background.isJsonObject()) {
			return stringAt(background.getAsJsonObject(), "position", "none");
		}
		return "tile";
	}

	/**
	 * An object background without a width gives 256, and a string or missing background gives 16;
	 * the height getter below uses the same defaults.
	 */
	public int getCategoryBackgroundWidth() {
		var background = category.get("background");
		return background != null && background.isJsonObject() ? intAt(background.getAsJsonObject(), "width", 256) : 16;
	}

	public int getCategoryBackgroundHeight() {
		var background = category.get("background");
		return background != null && background.isJsonObject() ? intAt(background.getAsJsonObject(), "height", 256) : 16;
	}

	public int getCategoryInt(String field, int fallback) {
		return intAt(category, field, fallback);
	}

	/**
	 * A value Gson cannot read as boolean, such as an object, gives the fallback through the
	 * caught exception.
	 */
	public boolean getCategoryBoolean(String field, boolean fallback) {
		try {
			return category.has(field) ? category.get(field).getAsBoolean() : fallback;
		} catch (RuntimeException ignored) {
			return fallback;
		}
	}

	public String getCategoryIconType() {
		if (category.has("icon") && category.get("icon").isJsonObject()) {
			return stringAt(category.getAsJsonObject("icon"), "type", "item");
		}
		return "item";
	}

	/**
	 * The data key depends on the icon type: "effect" and "texture" use their own names, and any
	 * other type uses "item".
	 */
	public String getCategoryIconValue() {
		if (category.has("icon") && category.get("icon").isJsonObject()) {
			var icon = category.getAsJsonObject("icon");
			var data = icon.has("data") && icon.get("data").isJsonObject() ? icon.getAsJsonObject("data") : new JsonObject();
			var type = stringAt(icon, "type", "item");
			var key = type.equals("effect") ? "effect" : type.equals("texture") ? "texture" : "item";
			return stringAt(data, key, "minecraft:book");
		}
		return "minecraft:book";
	}

	/**
	 * True for any primitive value, including strings and booleans, not only integers.
	 */
	public boolean hasCategoryInt(String field) {
		return category.has(field) && category.get(field).isJsonPrimitive();
	}

	/**
	 * Resolves the skill to its definition, so the edit applies to every instance sharing that
	 * definition.
	 */
	public void setDefinitionProperties(
		String skillId,
		String title,
		String description,
		String iconType,
		String iconValue,
		JsonObject frame,
		float size,
		int cost,
		int requiredSkills,
		int requiredPoints,
		int requiredSpentPoints,
		int requiredExclusions
	) {
		setDefinitionPropertiesById(getSkillDefinitionId(skillId), title, description, iconType, iconValue, frame, size, cost, requiredSkills, requiredPoints, requiredSpentPoints, requiredExclusions);
	}

	/**
	 * An unknown definition is ignored. A size within 0.0001 of 1 removes the key, so 1.00005 is
	 * stored as the default. Zero values for spent points and exclusions remove those keys, while
	 * cost, required skills and required points are always written. The frame is stored as a copy.
	 */
	public void setDefinitionPropertiesById(
		String definitionId,
		String title,
		String description,
		String iconType,
		String iconValue,
		JsonObject frame,
		float size,
		int cost,
		int requiredSkills,
		int requiredPoints,
		int requiredSpentPoints,
		int requiredExclusions
	) {
		var definition = definitions.getAsJsonObject(definitionId);
		if (definition == null) return;
		setTextValue(definition, "title", title);
		if (description.isBlank()) {
			definition.remove("description");
		} else {
			setTextValue(definition, "description", description);
		}
		definition.add("icon", updateIcon(definition.has("icon") && definition.get("icon").isJsonObject() ? definition.getAsJsonObject("icon") : null, iconType, iconValue));
		definition.add("frame", frame.deepCopy());
		if (Math.abs(size - 1.0f) < 0.0001f) {
			definition.remove("size");
		} else {
			definition.addProperty("size", size);
		}
		definition.addProperty("cost", cost);
		definition.addProperty("required_skills", requiredSkills);
		definition.addProperty("required_points", requiredPoints);
		setOptionalInt(definition, "required_spent_points", requiredSpentPoints);
		setOptionalInt(definition, "required_exclusions", requiredExclusions);
	}

	public void setDefinitionIconById(String definitionId, String iconType, String iconValue) {
		var definition = definitions.getAsJsonObject(definitionId);
		if (definition == null) {
			return;
		}
		var icon = definition.has("icon") && definition.get("icon").isJsonObject()
			? definition.getAsJsonObject("icon")
			: null;
		definition.add("icon", updateIcon(icon, iconType, iconValue));
	}

	/**
	 * Zero means the field is absent.
	 */
	private static void setOptionalInt(JsonObject object, String field, int value) {
		if (value == 0) object.remove(field);
		else object.addProperty(field, value);
	}

	/**
	 * Text that starts with { or [ after trimming and parses to an object or array is stored as
	 * JSON. For example, {"text":"Hi"} is stored as an object, not a string. Everything else is
	 * stored as the original, untrimmed string.
	 */
	private static void setTextValue(JsonObject object, String field, String value) {
		var trimmed = value.trim();
		if (trimmed.startsWith("{") || trimmed.startsWith("[")) {
			try {
				var parsed = JsonParser.parseString(trimmed);
				if (parsed.isJsonObject() || parsed.isJsonArray()) {
					object.add(field, parsed);
					return;
				}
			} catch (RuntimeException ignored) {
				// 普通文本即使以括号开头，也应作为普通文本保存。
			}
		}
		object.addProperty(field, value);
	}

	/**
	 * Works on a copy. It sets the type and removes all three value keys, so exactly one remains.
	 * Other icon and data keys are kept. For example, switching a book item icon to type "texture"
	 * removes "item" and writes "texture".
	 */
	private static JsonObject updateIcon(JsonObject oldIcon, String iconType, String iconValue) {
		var icon = oldIcon == null ? new JsonObject() : oldIcon.deepCopy();
		icon.addProperty("type", iconType);
		var data = icon.has("data") && icon.get("data").isJsonObject() ? icon.getAsJsonObject("data") : new JsonObject();
		data.remove("item");
		data.remove("effect");
		data.remove("texture");
		var key = iconType.equals("effect") ? "effect" : iconType.equals("texture") ? "texture" : "item";
		data.addProperty(key, iconValue);
		icon.add("data", data);
		return icon;
	}

	public String getDefinitionString(String skillId, String field, String fallback) {
		return getDefinitionStringById(getSkillDefinitionId(skillId), field, fallback);
	}

	/**
	 * Primitives are returned as strings and objects or arrays as JSON text. A missing definition
	 * or field, or a JSON null, gives the fallback.
	 */
	public String getDefinitionStringById(String definitionId, String field, String fallback) {
		var definition = definitions.getAsJsonObject(definitionId);
		if (definition == null || !definition.has(field)) return fallback;
		var value = definition.get(field);
		return value.isJsonPrimitive() ? value.getAsString() : value.isJsonObject() || value.isJsonArray() ? value.toString() : fallback;
	}

	public int getDefinitionInt(String skillId, String field, int fallback) {
		return getDefinitionIntById(getSkillDefinitionId(skillId), field, fallback);
	}

	public int getDefinitionIntById(String definitionId, String field, int fallback) {
		return intAt(definitions.getAsJsonObject(definitionId), field, fallback);
	}

	public float getDefinitionFloat(String skillId, String field, float fallback) {
		return getDefinitionFloatById(getSkillDefinitionId(skillId), field, fallback);
	}

	/**
	 * A missing definition or field, or a value Gson cannot read as float, gives the fallback.
	 */
	public float getDefinitionFloatById(String definitionId, String field, float fallback) {
		var definition = definitions.getAsJsonObject(definitionId);
		try {
			return definition != null && definition.has(field) ? definition.get(field).getAsFloat() : fallback;
		} catch (RuntimeException ignored) {
			return fallback;
		}
	}

	public JsonObject getFrame(String skillId) {
		return getFrameByDefinitionId(getSkillDefinitionId(skillId));
	}

	/**
	 * Object frames are returned as copies. A bare string is expanded into an advancement frame of
	 * that name. A missing frame or any other shape becomes the task frame.
	 */
	public JsonObject getFrameByDefinitionId(String definitionId) {
		var definition = definitions.getAsJsonObject(definitionId);
		if (definition == null || !definition.has("frame")) return advancementFrame("task");
		var frame = definition.get("frame");
		if (frame.isJsonObject()) return frame.getAsJsonObject().deepCopy();
		if (frame.isJsonPrimitive()) return advancementFrame(frame.getAsString());
		return advancementFrame("task");
	}

	public void setFrame(String skillId, JsonObject frame) {
		setFrameByDefinitionId(getSkillDefinitionId(skillId), frame);
	}

	public void setFrameByDefinitionId(String definitionId, JsonObject frame) {
		var definition = definitions.getAsJsonObject(definitionId);
		if (definition != null) definition.add("frame", frame.deepCopy());
	}

	/**
	 * Builds {type: advancement, data: {frame: name}} without checking the name; validate accepts
	 * only task, goal and challenge.
	 */
	public static JsonObject advancementFrame(String frameName) {
		var frame = new JsonObject();
		frame.addProperty("type", "advancement");
		var data = new JsonObject();
		data.addProperty("frame", frameName);
		frame.add("data", data);
		return frame;
	}

	public List<JsonObject> getRewards(String skillId) {
		return getRewardsByDefinitionId(getSkillDefinitionId(skillId));
	}

	/**
	 * Non-object entries appear as empty objects, so list indexes line up with the stored array
	 * that setReward, removeReward and moveReward index into.
	 */
	public List<JsonObject> getRewardsByDefinitionId(String definitionId) {
		var result = new ArrayList<JsonObject>();
		var definition = definitions.getAsJsonObject(definitionId);
		if (definition == null || !definition.has("rewards") || !definition.get("rewards").isJsonArray()) return result;
		for (var element : definition.getAsJsonArray("rewards")) {
			result.add(element.isJsonObject() ? element.getAsJsonObject().deepCopy() : new JsonObject());
		}
		return result;
	}

	public void setReward(String skillId, int index, JsonObject reward) {
		setRewardByDefinitionId(getSkillDefinitionId(skillId), index, reward);
	}

	/**
	 * An out-of-range index is ignored. When rewards is missing or not an array, the fresh empty
	 * array fails the index check, so nothing is written.
	 */
	public void setRewardByDefinitionId(String definitionId, int index, JsonObject reward) {
		var definition = definitions.getAsJsonObject(definitionId);
		if (definition == null) return;
		var rewards = definition.has("rewards") && definition.get("rewards").isJsonArray() ? definition.getAsJsonArray("rewards") : new JsonArray();
		if (index < 0 || index >= rewards.size()) return;
		rewards.set(index, reward.deepCopy());
		definition.add("rewards", rewards);
	}

	public void addReward(String skillId, JsonObject reward) {
		addRewardByDefinitionId(getSkillDefinitionId(skillId), reward);
	}

	/**
	 * Creates the rewards array if it is missing, or replaces it if it is not an array, then
	 * appends a copy.
	 */
	public void addRewardByDefinitionId(String definitionId, JsonObject reward) {
		var definition = definitions.getAsJsonObject(definitionId);
		if (definition == null) return;
		var rewards = definition.has("rewards") && definition.get("rewards").isJsonArray() ? definition.getAsJsonArray("rewards") : new JsonArray();
		rewards.add(reward.deepCopy());
		definition.add("rewards", rewards);
	}

	public void removeReward(String skillId, int index) {
		removeRewardByDefinitionId(getSkillDefinitionId(skillId), index);
	}

	public void removeRewardByDefinitionId(String definitionId, int index) {
		var definition = definitions.getAsJsonObject(definitionId);
		if (definition == null || !definition.has("rewards") || !definition.get("rewards").isJsonArray()) return;
		var rewards = definition.getAsJsonArray("rewards");
		if (index >= 0 && index < rewards.size()) rewards.remove(index);
	}

	public void moveReward(String skillId, int from, int to) {
		moveRewardByDefinitionId(getSkillDefinitionId(skillId), from, to);
	}

	/**
	 * Removes the element at from, then inserts it at to in the shortened list. For example, [A,
	 * B, C] moved from 0 to 2 gives [B, C, A]. The elements are copied into a new array that
	 * replaces the old one.
	 */
	public void moveRewardByDefinitionId(String definitionId, int from, int to) {
		var definition = definitions.getAsJsonObject(definitionId);
		if (definition == null || !definition.has("rewards") || !definition.get("rewards").isJsonArray()) return;
		var rewards = definition.getAsJsonArray("rewards");
		if (from < 0 || from >= rewards.size() || to < 0 || to >= rewards.size() || from == to) return;
		var orderedElements = new ArrayList<JsonElement>();
		for (var element : rewards) {
			orderedElements.add(element.deepCopy());
		}
		var moved = orderedElements.remove(from);
		orderedElements.add(to, moved);
		var reordered = new JsonArray();
		orderedElements.forEach(reordered::add);
		definition.add("rewards", reordered);
	}

	public String getIconType(String skillId) {
		return getIconTypeByDefinitionId(getSkillDefinitionId(skillId));
	}

	public String getIconTypeByDefinitionId(String definitionId) {
		var definition = definitions.getAsJsonObject(definitionId);
		if (definition != null && definition.has("icon") && definition.get("icon").isJsonObject()) return stringAt(definition.getAsJsonObject("icon"), "type", "item");
		return "item";
	}

	public String getIconValue(String skillId) {
		return getIconValueByDefinitionId(getSkillDefinitionId(skillId));
	}

	public String getIconValueByDefinitionId(String definitionId) {
		var definition = definitions.getAsJsonObject(definitionId);
		if (definition != null && definition.has("icon") && definition.get("icon").isJsonObject()) {
			var icon = definition.getAsJsonObject("icon");
			var data = icon.has("data") && icon.get("data").isJsonObject() ? icon.getAsJsonObject("data") : new JsonObject();
			var type = stringAt(icon, "type", "item");
			var key = type.equals("effect") ? "effect" : type.equals("texture") ? "texture" : "item";
			return stringAt(data, key, "minecraft:book");
		}
		return "minecraft:book";
	}

	/**
	 * Returns the requested data field of the first reward typed midalix_skills:command, or ""
	 * when there is none.
	 */
	public String getRewardCommand(String skillId, String key) {
		var definition = definitions.getAsJsonObject(getSkillDefinitionId(skillId));
		if (definition == null || !definition.has("rewards")) return "";
		var rewards = definition.getAsJsonArray("rewards");
		for (var element : rewards) {
			if (!element.isJsonObject()) continue;
			var reward = element.getAsJsonObject();
			if (reward.has("type") && reward.get("type").getAsString().equals("midalix_skills:command") && reward.has("data")) {
				return stringAt(reward.getAsJsonObject("data"), key, "");
			}
		}
		return "";
	}

	/**
	 * Self-links and unknown ids are ignored. A missing group or direction array is created and
	 * attached before the duplicate check. A bidirectional pair matches in either order, a
	 * unidirectional pair only in the same order, so a→b and b→a can both be stored as
	 * unidirectional. The cache is reset only when a pair is actually added.
	 */
	public void addConnection(String a, String b, boolean exclusive, boolean bidirectional) {
		if (a.equals(b) || !skills.has(a) || !skills.has(b)) return;
		var groupName = exclusive ? "exclusive" : "normal";
		var group = connections.has(groupName) ? connections.getAsJsonObject(groupName) : emptyConnectionGroup();
		connections.add(groupName, group);
		var direction = bidirectional ? "bidirectional" : "unidirectional";
		var array = group.has(direction) ? group.getAsJsonArray(direction) : new JsonArray();
		group.add(direction, array);
		if (hasConnection(group, direction, a, b)) return;
		var pair = new JsonArray();
		pair.add(a);
		pair.add(b);
		cachedConnections = null;
		array.add(pair);
	}

	/**
	 * Scans normal before exclusive and bidirectional before unidirectional. Removes only the
	 * first pair whose segment between the two skill positions lies within tolerance of the point,
	 * then returns true. Pairs with an unknown endpoint are skipped.
	 */
	public boolean removeConnectionAt(int mouseWorldX, int mouseWorldY, int tolerance) {
		for (var groupName : List.of("normal", "exclusive")) {
			var group = connections.getAsJsonObject(groupName);
			if (group == null) continue;
			for (var direction : List.of("bidirectional", "unidirectional")) {
				var array = group.getAsJsonArray(direction);
				if (array == null) continue;
				for (var i = 0; i < array.size(); i++) {
					var pair = array.get(i).getAsJsonArray();
					if (pair.size() != 2) continue;
					var a = pair.get(0).getAsString();
					var b = pair.get(1).getAsString();
					if (!skills.has(a) || !skills.has(b)) continue;
					var distance = distanceToSegment(mouseWorldX, mouseWorldY, getSkillX(a), getSkillY(a), getSkillX(b), getSkillY(b));
					if (distance <= tolerance) {
						cachedConnections = null;
						array.remove(i);
						return true;
					}
				}
			}
		}
		return false;
	}

	public List<Connection> getConnections() {
		return new ArrayList<>(getConnectionsSnapshot());
	}

	/**
	 * Flattens every two-element pair into a record, taking its flags from the group and array
	 * names. Endpoints are not checked against skills here; validate reports those. The result is
	 * immutable and reused until the cache is nulled.
	 */
	public List<Connection> getConnectionsSnapshot() {
		var cached = cachedConnections;
		if (cached == null) {
			var result = new ArrayList<Connection>();
			for (var groupName : List.of("normal", "exclusive")) {
				var group = connections.getAsJsonObject(groupName);
				if (group == null) continue;
				for (var direction : List.of("bidirectional", "unidirectional")) {
					var array = group.getAsJsonArray(direction);
					if (array == null) continue;
					for (var element : array) {
						if (element.isJsonArray() && element.getAsJsonArray().size() == 2) {
							result.add(new Connection(
								element.getAsJsonArray().get(0).getAsString(),
								element.getAsJsonArray().get(1).getAsString(),
								groupName.equals("exclusive"),
								direction.equals("bidirectional")
							));
						}
					}
				}
			}
			cached = List.copyOf(result);
			cachedConnections = cached;
		}
		return cached;
	}

	private boolean hasConnection(JsonObject group, String direction, String a, String b) {
		var array = group.getAsJsonArray(direction);
		if (array == null) return false;
		for (var element : array) {
			if (!element.isJsonArray() || element.getAsJsonArray().size() != 2) continue;
			var pair = element.getAsJsonArray();
			var forward = pair.get(0).getAsString().equals(a) && pair.get(1).getAsString().equals(b);
			var reverse = pair.get(0).getAsString().equals(b) && pair.get(1).getAsString().equals(a);
			if (forward || (direction.equals("bidirectional") && reverse)) return true;
		}
		return false;
	}

	/**
	 * Collects readable messages instead of throwing; an empty list means no check failed. It
	 * covers category fields, each definition's size, frame and rewards, skill positions and
	 * definition references, and connection endpoints.
	 */
	public List<String> validate() {
		var problems = new ArrayList<String>();
		if (!category.has("title") || (!category.get("title").isJsonPrimitive() && !category.get("title").isJsonObject() && !category.get("title").isJsonArray())) {
			problems.add("分类缺少标题");
		}
		if (!category.has("icon") || !category.get("icon").isJsonObject()) {
			problems.add("分类缺少图标配置");
		}
		if (!category.has("background") || (!category.get("background").isJsonPrimitive() && !category.get("background").isJsonObject())) {
			problems.add("分类缺少背景配置");
		} else if (category.get("background").isJsonPrimitive() && !category.getAsJsonPrimitive("background").isString()) {
			problems.add("原版平铺背景必须是纹理 ID 字符串");
		} else if (category.get("background").isJsonObject()) {
			var background = category.getAsJsonObject("background");
			if (!hasText(background, "texture") || !isInteger(background, "width") || !isInteger(background, "height")
				|| intAt(background, "width", 0) <= 0 || intAt(background, "height", 0) <= 0) {
				problems.add("自定义背景需要有效的纹理 ID、宽度和高度");
			}
			if (background.has("position")
				&& !List.of("tile", "fill", "fill_width", "fill_height").contains(stringAt(background, "position", ""))) {
				problems.add("自定义背景定位方式无效");
			}
		}
		for (var entry : definitions.entrySet()) {
			if (!entry.getValue().isJsonObject()) {
				problems.add("技能定义 " + entry.getKey() + " 不是对象");
				continue;
			}
			var definition = entry.getValue().getAsJsonObject();
			if (definition.has("size") && !isNumeric(definition, "size")) {
				problems.add("技能定义 " + entry.getKey() + " 的 size 必须是有限数值");
			}
			if (definition.has("frame")) {
				var frame = definition.get("frame");
				if (frame.isJsonPrimitive()) {
					if (!List.of("task", "goal", "challenge").contains(frame.getAsString())) {
						problems.add("技能定义 " + entry.getKey() + " 的 advancement 边框类型无效");
					}
				} else if (frame.isJsonObject()) {
					var frameObject = frame.getAsJsonObject();
					var type = stringAt(frameObject, "type", "");
					var data = frameObject.has("data") && frameObject.get("data").isJsonObject() ? frameObject.getAsJsonObject("data") : new JsonObject();
					if (type.equals("advancement") && !List.of("task", "goal", "challenge").contains(stringAt(data, "frame", ""))) {
						problems.add("技能定义 " + entry.getKey() + " 的 advancement 边框类型无效");
					} else if (type.equals("texture") && (!hasText(data, "available") || !hasText(data, "unlocked"))) {
						problems.add("技能定义 " + entry.getKey() + " 的自定义边框缺少 available 或 unlocked 纹理");
					} else if (!type.equals("advancement") && !type.equals("texture")) {
						problems.add("技能定义 " + entry.getKey() + " 的边框类型无效");
					}
				} else {
					problems.add("技能定义 " + entry.getKey() + " 的边框配置格式无效");
				}
			}
			if (definition.has("rewards") && definition.get("rewards").isJsonArray()) {
				var rewardIndex = 0;
				for (var rewardElement : definition.getAsJsonArray("rewards")) {
					rewardIndex++;
					if (!rewardElement.isJsonObject()) {
						problems.add("技能定义 " + entry.getKey() + " 的第 " + rewardIndex + " 个奖励不是对象");
						continue;
					}
					var reward = rewardElement.getAsJsonObject();
					if (reward.has("required") && (!reward.get("required").isJsonPrimitive() || !reward.getAsJsonPrimitive("required").isBoolean())) {
						problems.add("技能定义 " + entry.getKey() + " 的第 " + rewardIndex + " 个奖励 required 必须为布尔值");
					}
					var type = stringAt(reward, "type", "");
					if (type.isBlank()) {
						problems.add("技能定义 " + entry.getKey() + " 的第 " + rewardIndex + " 个奖励缺少 type");
						continue;
					}
					var data = reward.has("data") && reward.get("data").isJsonObject() ? reward.getAsJsonObject("data") : new JsonObject();
					// Known reward types need their data fields, and unknown types pass. A command
					// reward needs at least one of command, unlock_command or lock_command.
					var valid = switch (type) {
						case "midalix_skills:attribute" -> hasText(data, "attribute") && isNumeric(data, "value") && List.of("addition", "multiply_base", "multiply_total").contains(stringAt(data, "operation", ""));
						case "midalix_skills:points" -> hasText(data, "category") && isInteger(data, "points");
						case "midalix_skills:scoreboard" -> hasText(data, "objective");
						case "midalix_skills:tag" -> hasText(data, "tag");
						case "midalix_skills:command" -> hasText(data, "command") || hasText(data, "unlock_command") || hasText(data, "lock_command");
						default -> true;
					};
					if (!valid) {
						problems.add("技能定义 " + entry.getKey() + " 的第 " + rewardIndex + " 个奖励数据不完整");
					}
				}
			} else if (definition.has("rewards")) {
				problems.add("技能定义 " + entry.getKey() + " 的 rewards 必须是数组");
			}
		}
		for (var entry : skills.entrySet()) {
			if (!entry.getValue().isJsonObject()) {
				problems.add("技能 " + entry.getKey() + " 不是对象");
				continue;
			}
			var skill = entry.getValue().getAsJsonObject();
			if (!skill.has("x") || !skill.has("y") || !skill.has("definition")) problems.add("技能 " + entry.getKey() + " 缺少位置或定义");
			if (skill.has("definition") && !definitions.has(stringAt(skill, "definition", ""))) problems.add("技能 " + entry.getKey() + " 引用了不存在的定义");
		}
		for (var connection : getConnectionsSnapshot()) {
			if (!skills.has(connection.a()) || !skills.has(connection.b())) problems.add("连线引用了不存在的技能：" + connection.a() + " → " + connection.b());
		}
		return problems;
	}

	/**
	 * Lowercases the id and turns every character outside a-z, 0-9, _ and - into _, so "Fire
	 * Ball!" becomes "fire_ball_". Whitespace becomes _, so only an empty input is blank and
	 * becomes "skill". A leading digit gets a prefix: "3rd" becomes "skill_3rd".
	 */
	private String normalizeNewId(String requestedId) {
		var id = requestedId.toLowerCase().replaceAll("[^a-z0-9_-]", "_");
		if (id.isBlank()) id = "skill";
		if (Character.isDigit(id.charAt(0))) id = "skill_" + id;
		return id;
	}

	/**
	 * A null object, a missing key or a non-primitive value gives the fallback.
	 */
	private static String stringAt(JsonObject object, String key, String fallback) {
		return object != null && object.has(key) && object.get(key).isJsonPrimitive() ? object.get(key).getAsString() : fallback;
	}

	/**
	 * A null object, a missing key or a value Gson cannot read as int gives the fallback.
	 */
	private static int intAt(JsonObject object, String key, int fallback) {
		try {
			return object != null && object.has(key) ? object.get(key).getAsInt() : fallback;
		} catch (RuntimeException ignored) {
			return fallback;
		}
	}

	private static boolean hasText(JsonObject object, String key) {
		return object.has(key) && object.get(key).isJsonPrimitive() && !object.get(key).getAsString().isBlank();
	}

	private static boolean isNumeric(JsonObject object, String key) {
		try {
			return object.has(key) && Float.isFinite(object.get(key).getAsFloat());
		} catch (RuntimeException ignored) {
			return false;
		}
	}

	/**
	 * Compares the int and double readings, so 2.5 fails (2 versus 2.5) while 2 and 2.0 pass. A
	 * value Gson cannot read as a number returns false.
	 */
	private static boolean isInteger(JsonObject object, String key) {
		try {
			return object.has(key) && object.get(key).getAsInt() == object.get(key).getAsDouble();
		} catch (RuntimeException ignored) {
			return false;
		}
	}

	/**
	 * Projects the point onto the segment and clamps t to [0, 1], so points past an end are
	 * measured to the nearest endpoint. For the segment (0,0)-(10,0), the point (5,3) gives t=0.5
	 * and distance 3, while (15,4) clamps to t=1 and gives hypot(5,4)≈6.4. A zero-length segment
	 * measures to its single point.
	 */
	private static double distanceToSegment(double px, double py, double x1, double y1, double x2, double y2) {
		var dx = x2 - x1;
		var dy = y2 - y1;
		if (dx == 0 && dy == 0) return Math.hypot(px - x1, py - y1);
		var t = Math.max(0, Math.min(1, ((px - x1) * dx + (py - y1) * dy) / (dx * dx + dy * dy)));
		return Math.hypot(px - (x1 + t * dx), py - (y1 + t * dy));
	}

	/**
	 * a and b are stored in pair order. exclusive comes from the group name and bidirectional from
	 * the array name.
	 */
	public record Connection(String a, String b, boolean exclusive, boolean bidirectional) {}
}
