/*
 * Opens a popup menu at the click point on a chart when the click is a popup trigger as judged by
 * MouseUtil. Mouse moves are ignored.
 */
package de.fenmedor.gui.tools.impact.support;

import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;

import org.jfree.chart.ChartMouseEvent;
import org.jfree.chart.ChartMouseListener;

import de.fenmedor.gui.util.MouseUtil;

/**
 * Displays the chart popup menu.
 */
public class ChartPopupListener implements ChartMouseListener
{
  private JPopupMenu popupMenu;

  public ChartPopupListener(JPopupMenu popupMenu)
  {
    this.popupMenu = popupMenu;
  }

  public void chartMouseClicked(ChartMouseEvent chartMouseEvent)
  {
    MouseEvent trigger = chartMouseEvent.getTrigger();
    if (MouseUtil.isPopupTrigger(trigger))
    {
      // The cast requires the click to come from a JComponent, such as the chart panel. The menu
      // appears at the click's coordinates within that component.
      JComponent comp = (JComponent) trigger.getSource();
      int x = trigger.getX();
      int y = trigger.getY();
      popupMenu.show(comp, x, y);
    }
  }

  public void chartMouseMoved(ChartMouseEvent chartMouseEvent)
  {
    //do nothing
  }
}
