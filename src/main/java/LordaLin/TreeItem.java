/*
 * Plain data node used by TreeBase, linking items by name into a tree.
 */
package LordaLin;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An item of a tree: its name, its value and its child items by name. An item filled by
 * {@link TreeBase#resolvePath} also holds the path it was found under and shares the children of the
 * tree's own item.
 */
class TreeItem {
	String path;
	String name;
	Object value;
	/**
	 * LinkedHashMap keeps insertion order, so removeMatching visits children in the order they
	 * were added.
	 */
	Map<String, TreeItem> children = new LinkedHashMap<>();

	TreeItem() {
	}

	TreeItem(String name) {
		this.name = name;
	}
}
