package de.fenmedor.gui.tools.simcockpit;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * A popup menu of a cockpit control that hands out its menu items, so other menus can show them
 * too.
 */
public interface PopupMenuProvider {

    /** Item that lets the user choose the background colour. */
    JMenuItem createBackgroundItem();

    /** Item that lets the user choose the font colour. */
    JMenuItem createForegroundItem();

    /** Item that brings the control the menu was opened on in front of the other cockpit parts. */
    default JMenuItem createToFrontItem() {
        return createZOrderItem("SimCockpitPopupMenu.toFront", true);
    }

    /** Item that puts the control the menu was opened on behind the other cockpit parts. */
    default JMenuItem createToBackItem() {
        return createZOrderItem("SimCockpitPopupMenu.toBack", false);
    }

    /**
     * The item's action takes the component its popup was opened on, walks up to the part placed
     * directly on the cockpit panel (the one without layout manager) and moves it to the front or
     * back of the panel's z-order.
     */
    private JMenuItem createZOrderItem(String key, final boolean toFront) {
        final JMenuItem item = new JMenuItem(de.fenmedor.i18n.I18N.get("GUI").getString(key));
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Does nothing unless the item sits in a JPopupMenu, since the target is taken
                // from that menu's invoker.
                if (!(item.getParent() instanceof JPopupMenu)) {
                    return;
                }
                Component part = ((JPopupMenu) item.getParent()).getInvoker();
                // Stops at the first component whose parent has no layout manager; if no such
                // ancestor exists, part ends with a null parent.
                while (part != null && part.getParent() != null && part.getParent().getLayout() != null) {
                    part = part.getParent();
                }
                if (part == null || part.getParent() == null) {
                    return;
                }
                Container panel = part.getParent();
                // Index 0 is painted last in Swing, so it lies on top; the last index lies below
                // all other parts.
                panel.setComponentZOrder(part, toFront ? 0 : panel.getComponentCount() - 1);
                // A z-order change alone does not repaint the panel.
                panel.repaint();
            }
        });
        return item;
    }
}
