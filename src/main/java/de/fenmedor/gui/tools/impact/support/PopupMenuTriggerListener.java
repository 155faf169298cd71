/*
 * Opens a given popup menu at the mouse position when a chart click is a popup trigger or right
 * click, as decided by MouseUtilities; mouse movement is ignored.
 */
package de.fenmedor.gui.tools.impact.support;

import de.fenmedor.gui.util.MouseUtilities;

import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;

import org.jfree.chart.ChartMouseEvent;
import org.jfree.chart.ChartMouseListener;

/**
 * Manage to show a context-menu on Rightclick.
 */
public class PopupMenuTriggerListener implements ChartMouseListener {

   private JPopupMenu popupMenu;

   public PopupMenuTriggerListener(JPopupMenu popupMenu) {
      this.popupMenu = popupMenu;
   }

   public void chartMouseClicked(ChartMouseEvent event) {
      MouseEvent trigger = event.getTrigger();
      if (MouseUtilities.isPopupOrRightClick(trigger)) {
         // The menu is shown relative to the component that received the click, so the event's own
         // coordinates place it at the cursor.
         JComponent component = (JComponent) trigger.getSource();

         int xp = trigger.getX();
         int yp = trigger.getY();
         popupMenu.show(component, xp, yp);

      }
   }

   public void chartMouseMoved(ChartMouseEvent arg0) {
      // do nothing
   }
}
