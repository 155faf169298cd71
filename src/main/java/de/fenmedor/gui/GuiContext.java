package de.fenmedor.gui;

/**
 * The screen state (the "Screenstate" component) as the sheets and controls see it.
 */
public interface GuiContext extends ScreenState2 {

    /**
     * @return the object selected last in the views, or null
     */
    Object getSelection();
}
