package de.fenmedor.gui.swing;

import javax.swing.Action;
import javax.swing.Icon;

/**
 * Button using the application's default font; the name the panels use for
 * {@link DecisiveButton}.
 */
public class ActionButton extends DecisiveButton {

    public ActionButton() {
        super();
    }

    public ActionButton(String text) {
        super(text);
    }

    public ActionButton(Icon icon) {
        super(icon);
    }

    public ActionButton(Action action) {
        super(action);
    }
}
