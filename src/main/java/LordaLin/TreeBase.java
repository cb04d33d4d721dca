/*
 * Keeps a tree of TreeItem objects under one root and lets subclasses edit it by '/'-separated
 * paths. Every path goes through names(), which drops empty segments, so "/a//b/" and "a/b" reach
 * the same item. find walks those names from the root, usually stopping one level short to reach
 * the parent, whose children map is then changed. Each successful edit ends by calling the
 * subclass's notifyChange with an event kind, the path and a payload. Missing items or names raise
 * a ProcessException carrying NO_ITEM.
 */
package LordaLin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A tree of named items addressed by '/'-separated paths from its root item (the empty path), with a
 * display name and a selection. Each change is handed to {@link #notifyChange(ChangeEvent)}.
 */
abstract class TreeBase {
	/** Error code for a path that names no item. */
	static final int NO_ITEM = 2001;

	/**
	 * The root has an empty name and is reached by the empty path, because names("") is empty and
	 * find with depth 0 returns root.
	 */
	final TreeItem root = new TreeItem("");
	Object label;
	String selectedPath;
	private final List<TreeItem> selectedItems = new ArrayList<>();
	private final List<TreeItem> removedItems = new ArrayList<>();

	protected TreeBase(Object label, Object object) {
		this.label = label;
		root.value = object;
	}

	/** Receives each change of the tree. */
	protected abstract void notifyChange(ChangeEvent event);

	/** Fills the item with the one at the path; throws a ProcessException when there is none. */
	protected void resolvePath(String path, TreeItem item) {
		// The result's path is the normalised join of the names, so "/a//b" is stored as "a/b".
		// The children map is assigned by reference, so the filled item shares it with the tree's
		// own item.
		List<String> names = names(path);
		TreeItem found = find(names, names.size(), path);
		item.path = String.join("/", names);
		item.name = found.name;
		item.value = found.value;
		item.children = found.children;
	}

	/** @return the selected items, live */
	protected List<TreeItem> getSelectedItems() {
		return selectedItems;
	}

	/** Records the path of the selection. */
	protected void applySelectedItem(String path) {
		selectedPath = path;
		// The event gets a copy of the selection list, so later changes to the live list do not
		// alter an event already sent.
		notifyChange(new ChangeEvent("select", path, new ArrayList<>(selectedItems)));
	}

	protected void applyDisplayName(String name) {
		label = name;
		notifyChange(new ChangeEvent("displayName", null, name));
	}

	/** Removes the item at the path with its children. */
	protected void deleteItem(String path) {
		List<String> names = names(path);
		// find stops at the parent and remove returns null for an absent name. On an empty path,
		// find with depth -1 returns the root and lastName then throws, so the root itself can
		// never be deleted.
		TreeItem removed = find(names, names.size() - 1, path).children.remove(lastName(names, path));
		if (removed == null) throw new ProcessException(NO_ITEM, "No item at path: " + path);
		notifyChange(new ChangeEvent("delete", path, removed));
	}

	/** Moves the item at one path to another, taking the last name of the new path. */
	protected void movePath(String from, String to) {
		List<String> source = names(from);
		List<String> target = names(to);
		// The target's parent is looked up before the source is detached, so a bad target path
		// throws while the tree is still unchanged. An item already stored under the new name is
		// replaced by the put.
		String name = lastName(target, to);
		TreeItem parent = find(target, target.size() - 1, to);
		TreeItem item = find(source, source.size() - 1, from).children.remove(lastName(source, from));
		if (item == null) throw new ProcessException(NO_ITEM, "No item at path: " + from);
		item.name = name;
		parent.children.put(name, item);
		notifyChange(new ChangeEvent("move", from, to));
	}

	/** Adds the item at the path, under an existing parent, or sets the value of the existing one. */
	protected void insertEntry(String value, String path) {
		List<String> names = names(path);
		String name = lastName(names, path);
		// computeIfAbsent creates a TreeItem named after the last segment only when none exists.
		// The value is set in both cases, and an existing item keeps its children.
		find(names, names.size() - 1, path).children.computeIfAbsent(name, TreeItem::new).value = value;
		notifyChange(new ChangeEvent("insert", path, value));
	}

	protected void deleteEntry(String path) {
		deleteItem(path);
	}

	/** Removes every item whose name matches the regular expression; getItems() then holds them. */
	protected void removeMatching(String filter) {
		removedItems.clear();
		removeMatching(root, "", filter);
	}

	private void removeMatching(TreeItem parent, String path, String filter) {
		// Removal goes through the iterator so the map can shrink during the loop. A matching
		// child is not searched further, so its descendants go with it but are not listed one by
		// one. String.matches needs the whole name to match: "tmp.*" removes "tmp1" but not
		// "xtmp". The path prefix grows as "a/", then "a/b/".
		for (Iterator<TreeItem> it = parent.children.values().iterator(); it.hasNext();) {
			TreeItem child = it.next();
			if (child.name.matches(filter)) {
				it.remove();
				removedItems.add(child);
				notifyChange(new ChangeEvent("delete", path + child.name, child));
			} else {
				removeMatching(child, path + child.name + "/", filter);
			}
		}
	}

	/** @return the items the last removeMatching removed */
	protected List<TreeItem> getItems() {
		return removedItems;
	}

	protected int count(List<TreeItem> items) {
		return items.size();
	}

	private static List<String> names(String path) {
		List<String> names = new ArrayList<>();
		// split leaves an empty first element for a leading '/', and consecutive slashes also
		// yield empty elements. Both are skipped here.
		for (String name : path.split("/")) {
			if (!name.isEmpty()) names.add(name);
		}
		return names;
	}

	private static String lastName(List<String> names, String path) {
		if (names.isEmpty()) throw new ProcessException(NO_ITEM, "No item name in path: " + path);
		return names.get(names.size() - 1);
	}

	/** @return the item reached by the first depth names; throws a ProcessException when there is none */
	private TreeItem find(List<String> names, int depth, String path) {
		TreeItem item = root;
		for (int i = 0; i < depth; i++) {
			item = item.children.get(names.get(i));
			if (item == null) throw new ProcessException(NO_ITEM, "No item at path: " + path);
		}
		return item;
	}
}
