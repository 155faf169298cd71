package de.fenmedor.gui.tools.explorer;

import de.fenmedor.actions.ArgumentAction;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Subsystem;

import java.awt.event.ActionEvent;

import javax.swing.tree.TreePath;

/**
 * This action opens the selected subsystems and reveals a selected factor.
 *
 */
public class OpenSubsystemAction extends ArgumentAction {

    private TreePath[] selectedPaths;
    private ModelExplorerTool explorerTool;

    public OpenSubsystemAction(ModelExplorerTool tool) {
        super("explorer.open");
        this.explorerTool = tool;
    }

    /**
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    @Override
    public void actionPerformed(ActionEvent aE) {
    	Factor reveal = null;
        // selectedPaths must have been set before the action fires; a null array throws here.
        for (TreePath path : selectedPaths) {
            ExplorerNode node = (ExplorerNode) path.getLastPathComponent();
            if (node != null) {
                Object userObject = node.getUserObject();
                if (userObject instanceof Subsystem) {
                    // open the subsystem's diagram
                    explorerTool.openSubsystem((Subsystem) userObject);
                } 
                else if (userObject instanceof Factor) {
                	// Only the last selected factor is kept, so with several factors selected only
                	// that one is revealed.
                	reveal = (Factor) userObject;
				}
            }
        }
        // Revealing happens after all subsystems are opened, so the factor can be shown in a
        // freshly opened diagram.
        if(reveal != null) {
        	explorerTool.revealFactor(reveal);
        }
    }

    /**
     * Defines the set of nodes to open. These may be factors or subsystems. The user object is looked up and
     * if a subsystem is represented, the subsystem is opened; if factors are represented,
     * the last selected factor is revealed.
     * 
     * @param paths set of paths in the tree.
     */
    void setSelectedPaths(TreePath[] paths) {
        this.selectedPaths = paths;
        updateEnabled();
    }

    /**
     * Enable this action only, if one or more nodes are selected.
     */
    private void updateEnabled() {
        setEnabled(selectedPaths != null && selectedPaths.length > 0);
    }
}
