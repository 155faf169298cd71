/*
 * Label that sets the shared default font from GuiUtilities at the end of each of its six
 * constructors; the no-argument one relies on JLabel's implicit super call.
 */
package de.fenmedor.gui.swing;

import de.fenmedor.gui.GuiUtilities;

import javax.swing.Icon;
import javax.swing.JLabel;

public class DecisiveLabel extends JLabel {
	
    public DecisiveLabel(String text, int horizontalAlignment) {
        super(text, horizontalAlignment);
        initialize();
    }

    public DecisiveLabel(String text, Icon icon, int horizontalAlignment) {
        super(text, icon, horizontalAlignment);
        initialize();
    }

    public DecisiveLabel(Icon icon) {
        super(icon);
        initialize();
    }

    public DecisiveLabel(Icon icon, int horizontalAlignment) {
        super(icon, horizontalAlignment);
        initialize();
    }

    public DecisiveLabel() {
        initialize();
    }

    public DecisiveLabel(String text) {
        super(text);
        initialize();

    }

    /**
     * Shared final setup step of every constructor; it only applies the font.
     */
    private void initialize() {
        applyFont();
    }

    private void applyFont() {
        this.setFont(GuiUtilities.getDefaultFont());
    }

}
