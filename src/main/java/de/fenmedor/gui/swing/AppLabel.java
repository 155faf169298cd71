/*
 * Builds JLabels that each constructor hands to JLabel unchanged and then restyles through init,
 * which applies the application's default font from GuiUtilities.
 */
package de.fenmedor.gui.swing;

import de.fenmedor.gui.GuiUtilities;

import javax.swing.Icon;
import javax.swing.JLabel;

/** Label with app-globally preferred settings
 */
public class AppLabel extends JLabel
{

    public AppLabel(String text, int horizontalAlignment)
    {
        super(text, horizontalAlignment);
        // init runs after super so the default font replaces the font that the look and feel set
        // while JLabel was being constructed.
        init();
    }

    public AppLabel(String text, Icon icon, int horizontalAlignment)
    {
        super(text, icon, horizontalAlignment);
        init();
    }

    public AppLabel(Icon image)
    {
        super(image);
        init();
    }

    public AppLabel(Icon image, int horizontalAlignment)
    {
        super(image, horizontalAlignment);
        init();
    }

    public AppLabel()
    {
        super();
        init();
    }

    public AppLabel(String text)
    {
        super(text);
        init();
    }

    /**
     * Called by every constructor, so every AppLabel uses the application's default font.
     */
    private void init()
    {
        applyFont();
    }

    private void applyFont()
    {
        // The font is set once here, so a later setFont call by a caller overrides it.
        setFont(GuiUtilities.getDefaultFont());
    }

}
