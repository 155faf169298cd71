package de.fenmedor.gui;

import de.fenmedor.model.ContextManager2;

/**
 * The screen state (the "Screenstate" component) as the sheets and controls see it.
 */
public interface GuiContext extends ScreenState2 {

    /**
     * @return the object selected last in the views, or null
     */
    Object getSelection();

    /**
     * @return the context manager of the open project; the same as {@link #getModel()}
     */
    default ContextManager2 getContextManager() {
        return getModel();
    }
}
