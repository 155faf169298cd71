package de.fenmedor.gui.swing;

/**
 * Radio button using the application's default font; the name the forms use for
 * {@link FontRadioButton}.
 */
public class RadioButton extends FontRadioButton {

    public RadioButton(String text) {
        super(text);
    }
}
