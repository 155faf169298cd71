package de.fenmedor.model;

import de.fenmedor.model.elems.ModelElement;

/**
 * An <code>ElementListener</code> is notified when a <code>ModelElement</code> instance
 * has been modified.
 *
 * @see de.fenmedor.model.EditorContext
 * @see ModelElement
 */
public interface ElementListener {

    /**
     * A <code>ModelElement</code> has been <em>changed</em>.
     *
     * @param src The element that was modified.
     */
    public void elementChanged(ModelElement src);

    /**
     * A <code>ModelElement</code> has been <em>changed</em>.
     *
     * @param src        The element that was modified.
     * @param isUndoRedo whether the change was caused by undo/redo
     */
    public void elementChanged(ModelElement src, boolean isUndoRedo);

}
