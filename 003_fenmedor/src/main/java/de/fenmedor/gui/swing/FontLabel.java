package de.fenmedor.gui.swing;

import javax.swing.Icon;

/**
 * Label that starts with the application's default font; the name the forms use for
 * {@link DecisiveLabel}.
 */
public class FontLabel extends DecisiveLabel {

    public FontLabel() {
        super();
    }

    public FontLabel(String text) {
        super(text);
    }

    public FontLabel(String text, int horizontalAlignment) {
        super(text, horizontalAlignment);
    }

    public FontLabel(Icon icon) {
        super(icon);
    }
}
