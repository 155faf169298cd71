package de.fenmedor.gui.swing;

import javax.swing.JComboBox;

/**
 *  A JComboBox which knows how to render items from the <code>IconSource</code> class
 * 
 */
public class IconComboBox extends JComboBox {
    public IconComboBox() {
        super();
        // The renderer takes the combo box itself, so it can look at the combo's state while
        // rendering.
        setRenderer(new ComboBoxLabelRenderer(this));
    }
}
