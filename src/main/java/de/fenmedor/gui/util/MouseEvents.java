package de.fenmedor.gui.util;

import de.fenmedor.MainUtilities;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

/**
 * Utility methods related to <code>MouseEvent</code> objects.
 */
public final class MouseEvents {

    private MouseEvents() {
        super();
    }

    /**
     * If user interaction of the the given mouse event was triggered by the context click (bring a context menu). Some
     * <i>Macintosh</i> specific deviations of the normal walkthrough are taken into account.
     */
    public static boolean isContextClick(MouseEvent e) {
        // On a Mac a Ctrl-click or right-click counts as well, even where isPopupTrigger is false
        // for this event type.
        if (MainUtilities.isMac()) {
            return e.isPopupTrigger() || isMacPopupModifier(e);
        } else if (!MainUtilities.isMac() && e.getClickCount() <= 1) {
            return SwingUtilities.isRightMouseButton(e);
        } else {
            return false;
        }
    }

    /**
     * Does the passed <code>MouseEvent</code> have modifiers which are typical for a context click on a Macintosh?
     */
    public static boolean isMacPopupModifier(MouseEvent e) {
        // This needs an exact match: Ctrl-click with Shift also held does not count.
        return MainUtilities.isMac() && ((InputEvent.BUTTON1_MASK | InputEvent.CTRL_MASK) == e.getModifiers() || InputEvent.BUTTON3_MASK == e.getModifiers());
    }

    /**
     * Do that modifiers of the <code>MouseEvent</code> hint a users ambition to select further items from a <code>JList</code>?
     * <p>
     * <code>true</code> is returned in case of a Mac-<code>Meta</code> or otherwise a <code>Shift</code> modifier key.
     */
    public static boolean isMultiSelectModifier(MouseEvent e) {
        // Meta is the Command key on a Mac; on other systems Shift is used instead.
        if (MainUtilities.isMac())
            return e.isMetaDown();
        else
            return e.isShiftDown();
    }

    /**
     * Checks if the given mouse event was triggered by the left button.
     */
    public static boolean isLeftButton(MouseEvent e) {
        // This uses getButton, so it reports only the button that changed state, not buttons held
        // down during a drag.
        return e.getButton() == MouseEvent.BUTTON1;
    }

}
