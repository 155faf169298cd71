package de.fenmedor.gui.swing;

/**
 * Check box using the application's default font; the name the forms use for
 * {@link DecisiveCheckBox}.
 */
public class CheckBox extends DecisiveCheckBox {

    public CheckBox() {
        super();
    }

    public CheckBox(String text) {
        super(text);
    }

    public CheckBox(String text, boolean selected) {
        super(text, selected);
    }
}
