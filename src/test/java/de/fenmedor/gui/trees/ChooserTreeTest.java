package de.fenmedor.gui.trees;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * The check-box tree the chart, table and export choosers use: the selection is the checked
 * leaves, checking a parent checks its subtree.
 */
public class ChooserTreeTest {

    // children are kept sorted by label: group (a, b) comes before c
    private final CheckableNode root = new CheckableNode("root");
    private final CheckableNode group = new CheckableNode("a group");
    private final CheckableNode a = new CheckableNode("a");
    private final CheckableNode b = new CheckableNode("b");
    private final CheckableNode c = new CheckableNode("c");

    private ChooserTree tree() {
        group.add(b);
        group.add(a);
        root.add(c);
        root.add(group);
        return new ChooserTree("header", root);
    }

    private static List objects(Object selection) {
        List result = new java.util.ArrayList();
        for (Object node : (List) selection) {
            result.add(((SelectableTreeNode) node).getUserObject());
        }
        return result;
    }

    @Test
    public void setSelectionChecksTheLeavesWithTheGivenObjects() {
        ChooserTree tree = tree();
        // nodes or the objects themselves
        tree.setSelection(Arrays.asList(new CheckableNode("b"), "c"));
        assertEquals(Arrays.asList("b", "c"), objects(tree.getSelection()));
        assertEquals(Arrays.asList("b", "c"), tree.getSelectedObjects());
        // the group is checked in part
        assertEquals(2, group.getState());
        tree.setSelection(Collections.singletonList("a"));
        assertEquals(Arrays.asList("a"), tree.getSelectedObjects());
    }

    @Test
    public void checkingAllSelectsEveryLeaf() {
        ChooserTree tree = tree();
        tree.setAllSelected(true);
        assertEquals(Arrays.asList("a", "b", "c"), tree.getSelectedObjects());
        tree.setAllSelected(false);
        assertEquals(Collections.emptyList(), tree.getSelectedObjects());
    }
}
