package de.fenmedor.gui.tools;

import de.fenmedor.model.elems.Element2;

import javax.swing.JScrollPane;

/**
 * Interface for {@link de.fenmedor.gui.tools.SheetTool}s with a scrollpane, 
 * e.g. {@link de.fenmedor.gui.tools.explorer.ModelExplorerTool}
 * 
 */
public interface ScrollPaneHost {

    /**
     * get the JScrollPane 
     */
    JScrollPane getScrollPane();

    /**
     * a meta dialog to show a position at the displayed tree or object.
     */
    void showAt(Element2 elem, String id, String origin, int deep, int active);
    
}
