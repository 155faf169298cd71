package de.fenmedor.gui.swing;

import javax.swing.JComboBox;

/**
 * Combo box that uses a custom renderer.
 * <br/>
 */
public class RendererComboBox extends JComboBox
{
    public RendererComboBox()
    {
        super();
        // The renderer receives the combo box itself, so it can read the box's state while
        // painting items.
        setRenderer(new ComboBoxLabelRenderer(this));
    }
}
