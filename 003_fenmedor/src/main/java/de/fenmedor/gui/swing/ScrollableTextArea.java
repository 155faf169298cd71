package de.fenmedor.gui.swing;

import de.fenmedor.gui.ScreenState2;

/**
 * Placeholder text area with rows and columns that makes its own scroll pane; the name the sheets
 * use for {@link DecisiveTextArea}.
 */
public class ScrollableTextArea extends DecisiveTextArea {

    public ScrollableTextArea(int rows, int columns, ScreenState2 screenState) {
        super(rows, columns, screenState);
    }
}
