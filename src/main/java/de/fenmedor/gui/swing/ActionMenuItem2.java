/*
 * Both constructors set the application's default font after the superclass constructor, whether
 * or not an action configures the item.
 */
package de.fenmedor.gui.swing;

import de.fenmedor.gui.GuiUtilities;

import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;

/**
 * Check box menu item using the application's default font.
 */
public class ActionMenuItem2 extends JCheckBoxMenuItem {

    public ActionMenuItem2() {
        super();
        applyFont();
    }

    public ActionMenuItem2(Action action) {
        super(action);
        applyFont();
    }

    private void applyFont() {
        setFont(GuiUtilities.getDefaultFont());
    }
}
