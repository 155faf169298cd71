package de.fenmedor.gui.util;

import de.fenmedor.AppUtils;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

/**
 * Mouse checks that differ between the Mac and other platforms.
 */
public final class MouseUtilities
{
    private MouseUtilities()
    {
    }

    public static boolean isPopupOrRightClick(MouseEvent e)
    {
        if (e == null)
        {
            return false;
        }
        if (AppUtils.isMac())
        {
            // on mac we have to check if popup was triggered, or ctrl was pressed
            return (e.isPopupTrigger() || isMacPopupClick(e));
        }
        else
        {
            // we assume that double click is not the right click
            if (!AppUtils.isMac() && (e.getClickCount() > 1))
            {
                return false;
            }
            // on all other platforms we simply check for a right click
            return SwingUtilities.isRightMouseButton(e);
        }
    }

    /*
     * Ctrl-Click als PopupClick für den Mac
     */
    public static boolean isMacPopupClick(MouseEvent e)
    {
        // Matches control plus left button, or the right button, only when these are the sole
        // modifiers set.
        return AppUtils.isMac() && ((InputEvent.CTRL_MASK | InputEvent.BUTTON1_MASK) == e.getModifiers()
                || InputEvent.BUTTON3_MASK == e.getModifiers());
    }

    /**
     * Command key on the Mac, shift elsewhere, extends a selection.
     */
    public static boolean isMultiSelectModifier(MouseEvent e)
    {
        if (AppUtils.isMac())
        {
            return e.isMetaDown();
        }
        return e.isShiftDown();
    }

    public static boolean isLeftButton(MouseEvent e)
    {
        return (e.getButton() == MouseEvent.BUTTON1);
    }
}
