package de.fenmedor.gui.swing;

/**
 * Label above a field of a property form, in the application's default font.
 */
public class FormLabel extends DecisiveLabel {

    public FormLabel(String text) {
        super(text);
    }
}
