/*
 * Builds the nodes of the export selection tree, fixing each node's label and icon once from its
 * user object when it is constructed. Plain strings act as folder captions, while scenarios,
 * subsystems and diagrams get fixed localized captions. A description can later relabel an element
 * whose name is empty. Leaf status follows whether children are allowed, and only the localized
 * system folder reports itself as sorted.
 */
package de.fenmedor.gui.tools.exporting;

import de.fenmedor.ResourceLoader;
import de.fenmedor.gui.trees.SelectableTreeNode;
import de.fenmedor.i18n.I18N;
import de.fenmedor.model.elems.Box;
import de.fenmedor.model.elems.Description;
import de.fenmedor.model.elems.Diagram;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Path;
import de.fenmedor.model.elems.Project;
import de.fenmedor.model.elems.Scenario;
import de.fenmedor.model.elems.Subsystem;

import java.awt.Toolkit;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class ExportTreeNode extends SelectableTreeNode {

    private String description;

    private boolean expanded;

    /**
     * The label and icon are derived here only, so a user object swapped in later keeps the old
     * label and icon; a null user object reaches toString in setLabel and throws a
     * NullPointerException.
     */
    public ExportTreeNode(Object userObject, boolean isSelected,
            boolean isCheckable) {
        super(userObject, isSelected, isCheckable);
        this.setLabel(userObject);
        this.setIcon(userObject);
    }

    /**
     * Delegates with isCheckable set to false.
     */
    public ExportTreeNode(Object userObject, boolean isSelected) {

        this(userObject, isSelected, false);
    }

    public ExportTreeNode(Object userObject) {

        // Delegates as selected and not checkable.
        this(userObject, true, false);
    }

    /**
     * Strings are tested first so folder captions pass through unchanged; Scenario, Subsystem and
     * Diagram objects get a shared localized caption from the GUI bundle rather than their own
     * names; every other object uses toString.
     */
    private void setLabel(Object userObject) {
        String label = null;
        if (userObject instanceof String) {
            label = (String) userObject;
        } else if (userObject instanceof Scenario) {
            label = I18N.get("GUI").getString("ExportTreeNode.scenario");
        } else if (userObject instanceof Subsystem) {
            label = I18N.get("GUI").getString("ExportTreeNode.subsystem");
        } else if (userObject instanceof Diagram) {
            label = I18N.get("GUI").getString("ExportTreeNode.diagram");
        } else {
            label = userObject.toString();
        }
        super.setLabel(label);
    }

    private void setIcon(Object userObject) {
        // The first matching instanceof wins, so for a type that matches two branches the earlier
        // branch picks the icon.
        if (userObject instanceof Project) {
            URL url = ResourceLoader
                    .getResourceUrl("de/fenmedor/resources/icons/project.gif");
            super.setIcon(new ImageIcon(Toolkit.getDefaultToolkit().getImage(
                    url)));
        } else if (userObject instanceof Description) {
            URL url = ResourceLoader
                    .getResourceUrl("de/fenmedor/resources/icons/description.gif");
            super.setIcon(new ImageIcon(Toolkit.getDefaultToolkit().getImage(
                    url)));
        } else if (userObject instanceof Scenario) {
            URL url = ResourceLoader
                    .getResourceUrl("de/fenmedor/resources/icons/systemoverview.gif");
            super.setIcon(new ImageIcon(Toolkit.getDefaultToolkit().getImage(
                    url)));
        } else if (userObject instanceof Factor) {
            URL url = ResourceLoader
                    .getResourceUrl("de/fenmedor/resources/icons/useTree.gif");
            super.setIcon(new ImageIcon(Toolkit.getDefaultToolkit().getImage(
                    url)));
        } else if (userObject instanceof Box) {
            URL url = ResourceLoader
                    .getResourceUrl("de/fenmedor/resources/icons/causeTree.gif");
            super.setIcon(new ImageIcon(Toolkit.getDefaultToolkit().getImage(
                    url)));
        } else if (userObject instanceof Path) {
            URL url = ResourceLoader
                    .getResourceUrl("de/fenmedor/resources/icons/loop.gif");
            super.setIcon(new ImageIcon(Toolkit.getDefaultToolkit()
                    .getImage(url)));
        } else {
            // Unknown types get a null icon, so such nodes show no icon of their own.
            super.setIcon((Icon) null);
        }
    }

    /** An element without a name of its own (a slider) is labelled by the description given. */
    public void setDescription(String description) {
        this.description = description;
        // Comparing with the literal first makes a null name simply fail the test, so only an
        // empty name triggers the relabel; a non-Element2 user object is never relabelled.
        if (getUserObject() instanceof Element2 && "".equals(((Element2) getUserObject()).getName())) {
            super.setLabel(description);
        }
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    /** A folder (a node allowing children) is no leaf, and no element to export, even when empty. */
    @Override
    public boolean isLeaf() {
        return !getAllowsChildren();
    }

    @Override
    public boolean isSorted() {
        // Only a node whose user object is a String equal to the localized ExportTool.system text
        // passes, because equals returns false for any other object type.
        if (I18N.get("GUI").getString("ExportTool.system").equals(getUserObject()))
            return true;
        return false;
    }
}
