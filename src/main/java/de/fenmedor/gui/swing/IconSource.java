package de.fenmedor.gui.swing;

import javax.swing.Icon;

/** a class who can pass Icon's to clients. */
public interface IconSource
{
    /**
     * The argument chooses the icon to show for a valid or an invalid state.
     */
    public Icon getIcon( boolean b_valid );

    public String getLabel();
}
