package de.fenmedor.gui.util;

import java.awt.event.MouseEvent;

/**
 * Mouse event checks under the names the charts, tables and cockpit use; the checks are those of
 * {@link MouseUtilities}.
 */
public final class MouseUtil
{
    private MouseUtil()
    {
    }

    /**
     * @return whether the event asks for the context menu
     */
    public static boolean isPopupTrigger(MouseEvent e)
    {
        return MouseUtilities.isPopupOrRightClick(e);
    }

    public static boolean isPopupClick(MouseEvent e)
    {
        return MouseUtilities.isPopupOrRightClick(e);
    }
}
