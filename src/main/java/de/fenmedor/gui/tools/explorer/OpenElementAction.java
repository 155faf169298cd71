/*
 * Opens the subsystems selected in the explorer and reveals a selected factor. ExplorerContextMenu
 * sets the selection through setSelectedPaths, which also enables the action only for a non-empty
 * selection. actionPerformed then works on those stored paths.
 */
package de.fenmedor.gui.tools.explorer;

import de.fenmedor.actions.AbstractDecisiveAction;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Subsystem;

import java.awt.event.ActionEvent;

import javax.swing.tree.TreePath;

public class OpenElementAction extends AbstractDecisiveAction {
    private TreePath[] selectedPaths;
    private ModelExplorerTool tool;

    public OpenElementAction(ModelExplorerTool tool) {
        super("OpenModelElementAction.open");
        this.tool = tool;
    }

    public void actionPerformed(ActionEvent ev) {
        Factor revealedFactor = null;
        // Each selected subsystem is opened in turn. Among selected factors, only the last one in
        // selection order is revealed, after the loop.
        for (TreePath selectedPath : selectedPaths) {
            ModelElementNode node = ((ModelElementNode) selectedPath.getLastPathComponent());
            if (node == null) {
                continue;
            }

            Object userObject = node.getUserObject();
            if (userObject instanceof Subsystem) {
                tool.openSubsystem((Subsystem) userObject);
            } else if (userObject instanceof Factor) {
                revealedFactor = (Factor) userObject;
            }
        }

        if (revealedFactor != null) {
            tool.revealFactor(revealedFactor);
        }
    }

    void setSelectedPaths(TreePath[] selectionPaths) {
        selectedPaths = selectionPaths;
        updateEnabled();
    }

    private void updateEnabled() {
        // A null selection from the tree counts as empty and disables the action.
        setEnabled(selectedPaths != null && selectedPaths.length > 0);
    }
}
