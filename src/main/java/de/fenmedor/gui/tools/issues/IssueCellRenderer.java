/*
 * Renders the nodes of an issue tree. Each cell shows a text label, an icon and a text color.
 * Group nodes get a localized label built from the tool's role and the group type, and other nodes
 * show their own string. The icon follows an issue element's type. The text color depends on the
 * workstep given through setWorkstep, so that call must come before rendering for per-workstep
 * coloring to apply. The renderer reuses itself for every row, so each call resets opacity, text,
 * icon and foreground before any workstep coloring.
 */
package de.fenmedor.gui.tools.issues;

import de.fenmedor.gui.layout.Icons;
import de.fenmedor.Tool;
import de.fenmedor.i18n.I18N;
import de.fenmedor.model.elems.IIssueElement;
import de.fenmedor.model.elems.IssueElement;
import de.fenmedor.model.elems.IssueGroup;
import de.fenmedor.model.elems.Workstep;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

public class IssueCellRenderer extends DefaultTreeCellRenderer {
    private static final Color selectionColor = new Color(20, 0, 200, 50);
    private Tool tool;
    private Workstep workstep;

    public IssueCellRenderer(Tool tool) {
        this.tool = tool;
    }

    public void setWorkstep(Workstep workstep) {
        this.workstep = workstep;
    }

    /**
     * Every node handed to the renderer must be an IIssueElement, or the cast throws.
     */
    private String textFor(Object currentObj) {
        IIssueElement element = (IIssueElement) currentObj;
        String text;
        if (element instanceof IssueGroup) {
            text = this.groupLabel((IssueGroup) element);
        } else {
            text = element.toString();
        }
        return text;
    }

    private String groupLabel(IssueGroup group) {
        // For example, role "R" and group type "qualitative" look up "R.qualitative_group" in the
        // "GUI" bundle.
        String key = tool.getRole() + '.' + group.getType();
        return I18N.get("GUI").getString(key + "_group");
    }

    public Component getTreeCellRendererComponent(JTree tree, Object currentObj, boolean sel,
                                                  boolean expanded, boolean leaf, int row,
                                                  boolean hasFocus) {
        // Only selected rows are opaque, so the translucent selection color paints behind selected
        // rows and unselected rows leave their background unpainted.
        this.setOpaque(sel);
        this.setBackground(selectionColor);
        String text = this.textFor(currentObj);
        this.setText(text);
        applyIcon(currentObj);
        // Resetting the color is needed because the same component draws every row, and a color
        // set for an earlier row would otherwise carry over.
        this.setForeground(this.getTextNonSelectionColor());
        if (workstep != null) {
            applyForeground(currentObj);
        }
        return this;
    }

    /**
     * Groups are hidden by setting the text color to the background. In "Causal_analysis" only the
     * "qualitative" group stays visible, and in "Quantification" every group except that one does.
     * An issue leaf takes the color of its group; other worksteps keep the default text color.
     */
    private void applyForeground(Object currentObj) {
        // An issue leaf inside a group is swapped for its group, so the leaf follows the group's
        // visibility.
        if (currentObj instanceof IssueElement
                && ((IssueElement) currentObj).getParentElement() instanceof IssueGroup) {
            currentObj = ((IssueElement) currentObj).getParentElement();
        }
        if ("Causal_analysis".equals(workstep.getName())) {
            if (currentObj != null)
                if (currentObj instanceof IssueGroup)
                    if ("qualitative".equals(((IssueGroup) currentObj).getType()))
                        setForeground(Color.BLACK);
                    else setForeground(this.getBackground());
        } else if ("Quantification".equals(workstep.getName())) {
            if (currentObj != null)
                if (currentObj instanceof IssueGroup)
                    if ("qualitative".equals(((IssueGroup) currentObj).getType()))
                        setForeground(this.getBackground());
                    else setForeground(Color.BLACK);
        }
    }
    /**
     * An IssueElement of type "warning" gets Icons.WARNING. Any other type, and any node that is
     * not an IssueElement, clears the icon so an earlier row's icon does not remain.
     */
    private void applyIcon(Object currentObj) {
        if (currentObj != null && currentObj instanceof IssueElement) {
            String type = ((IssueElement) currentObj).getType();
            if ("info".equals(type)) {
                setIcon(Icons.INFO);
            } else if ("warning".equals(type)) {
                setIcon(Icons.WARNING);
            } else if ("error".equals(type)) {
                setIcon(Icons.ERROR);
            } else {
                setIcon(null);
            }
        } else {
            // this is a group node, no more special icon required.
            setIcon(null);
        }
    }
}
