package de.fenmedor.gui.swing;

import javax.swing.Action;

/**
 * Menu item using the application's default font; the name the menus use for
 * {@link DecisiveMenuItem}.
 */
public class ActionMenuItem extends DecisiveMenuItem {

    public ActionMenuItem() {
        super();
    }

    public ActionMenuItem(Action action) {
        super(action);
    }

    public ActionMenuItem(String text) {
        super(text);
    }
}
