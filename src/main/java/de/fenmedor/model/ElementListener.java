package de.fenmedor.model;

import de.fenmedor.model.elems.Element2;

/**
 * An <code>ElementListener</code> is notified when a <code>Element2</code> instance
 * has been modified.
 *
 * @see de.fenmedor.model.EditorContext
 * @see Element2
 */
public interface ElementListener {

    /**
     * A <code>Element2</code> has been <em>changed</em>.
     *
     * @param src The element that was modified.
     */
    public void elementChanged(Element2 src);

    /**
     * A <code>Element2</code> has been <em>changed</em>.
     *
     * @param src        The element that was modified.
     * @param isUndoRedo whether the change was caused by undo/redo
     */
    public void elementChanged(Element2 src, boolean isUndoRedo);

}
