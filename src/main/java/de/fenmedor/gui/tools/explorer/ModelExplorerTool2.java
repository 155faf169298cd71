package de.fenmedor.gui.tools.explorer;

import javax.swing.JTree;

/**
 * The model explorer as other tools see it, e.g. a diagram taking elements dragged from its tree.
 */
public interface ModelExplorerTool2 {

    /** The explorer's element tree. */
    JTree getExplorer();
}
