/*
 * Builds an ObservableTree whose listener appends every ChangeEvent to a list, then checks paths,
 * selection and edits against the recorded events. build adds four entries, including one given
 * with leading and trailing slashes that is later found without them. It then clears the list, so
 * each test sees only its own events.
 */
package LordaLin;

import static org.junit.jupiter.api.Assertions.*;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ObservableTreeTest {
	private final List<ChangeEvent> events = new ArrayList<>();
	private ObservableTree tree;

	@BeforeEach
	void build() {
		tree = new ObservableTree("Mail", "root", events::add);
		tree.addEntry("1", "inbox");
		tree.addEntry("2", "inbox/a.tmp");
		tree.addEntry("3", "/inbox/b/");
		tree.addEntry("4", "inbox/b/c.tmp");
		events.clear();
	}

	private void assertLast(String kind, String path, Object value) {
		ChangeEvent e = events.get(events.size() - 1);
		// String.valueOf turns a null path into the text null, so events without a path are
		// matched by passing null.
		assertEquals(List.of(kind, String.valueOf(path), value), List.of(e.kind, String.valueOf(e.path), e.value));
	}

	@Test
	void pathsAndSelection() {
		assertTrue(tree.tryPath("inbox/b/c.tmp"));
		assertFalse(tree.tryPath("inbox/c.tmp"));
		tree.setSelectedItem("inbox/b");
		assertEquals("inbox/b", tree.selectedPath);
		assertEquals(1, tree.getSelectedItems().size());
		assertEquals("3", tree.getSelectedItems().get(0).value);
		assertLast("select", "inbox/b", tree.getSelectedItems());
		// A failed selection throws NO_ITEM, keeps the old selectedPath and fires no event.
		ProcessException e = assertThrows(ProcessException.class, () -> tree.setSelectedItem("inbox/x"));
		assertEquals(TreeBase.NO_ITEM, e.getCode());
		assertEquals("inbox/b", tree.selectedPath);
		assertEquals(1, events.size());
		// a later selection leaves the earlier select event as it was
		tree.setSelectedItem("inbox");
		// The event keeps its own list, so the later selection leaves item 3 in it.
		assertEquals("3", ((TreeItem) ((List<?>) events.get(0).value).get(0)).value);
	}

	@Test
	void editsReachTheListener() {
		// addChild replaces the last segment of the path and moves the node with its subtree:
		// inbox/b becomes inbox/d, and later inbox becomes box.
		tree.addChild("inbox/b", "d");
		assertFalse(tree.tryPath("inbox/b"));
		assertTrue(tree.tryPath("inbox/d/c.tmp"));
		assertLast("move", "inbox/b", "inbox/d");
		tree.addChild("inbox", "box");
		assertTrue(tree.tryPath("box/d"));

		// The preemptive timeout ends the test if removeAllMatching never returns.
		assertTimeoutPreemptively(Duration.ofSeconds(5), () -> tree.removeAllMatching(".*\\.tmp"));
		assertFalse(tree.tryPath("box/a.tmp"));
		assertFalse(tree.tryPath("box/d/c.tmp"));
		assertTrue(tree.tryPath("box/d"));
		assertEquals(List.of("box/a.tmp", "box/d/c.tmp"),
				events.stream().filter(e -> e.kind.equals("delete")).map(e -> e.path).toList());

		tree.removeItem("box/d");
		assertFalse(tree.tryPath("box/d"));
		assertEquals("delete", events.get(events.size() - 1).kind);
		assertThrows(ProcessException.class, () -> tree.removeItem("box/d"));

		tree.addEntry("5", "box/new");
		TreeItem item = new TreeItem();
		// resolvePath fills in the TreeItem that is passed to it.
		tree.resolvePath("box/new", item);
		assertEquals("5", item.value);
		assertLast("insert", "box/new", "5");
		// Adding an entry under a missing parent throws.
		assertThrows(ProcessException.class, () -> tree.addEntry("6", "none/new"));
		tree.removeEntry("box/new");
		assertFalse(tree.tryPath("box/new"));

		tree.setLabel("Post");
		assertEquals("Post", tree.label);
		// A label change is reported with a null path.
		assertLast("displayName", null, "Post");
	}

	@Test
	void nullListenerIsAllowed() {
		// With a null listener, edits still take effect.
		ObservableTree quiet = new ObservableTree("t", null, null);
		quiet.addEntry("v", "x");
		quiet.addChild("x", "y");
		assertTrue(quiet.tryPath("y"));
	}
}
