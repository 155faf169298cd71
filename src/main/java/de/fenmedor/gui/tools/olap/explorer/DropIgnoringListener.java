package de.fenmedor.gui.tools.olap.explorer;

import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;

/**
 * Install this where drops must be accepted by the drag system but must not change anything.
 */
public class DropIgnoringListener extends DropTargetAdapter {
    /**
     * Ignores every drop, so that no data is inserted into the target.
     */
    public void drop(final DropTargetDropEvent event) {
    }
}
