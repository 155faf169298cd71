package de.fenmedor.gui.tools.impact.support;

import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;

import org.jfree.chart.ChartMouseEvent;
import org.jfree.chart.ChartMouseListener;

import de.fenmedor.gui.util.MouseEvents;

/**
 * A simple mouse listener that presents the context menu of a chart
 * when a click on the chart is a context click.
 */
public class ChartPopupListener implements ChartMouseListener
{
	private JPopupMenu popupMenu;

	public ChartPopupListener(JPopupMenu menu)
	{
		popupMenu = menu;
	}

	/**
	 * @see org.jfree.chart.ChartMouseListener#chartMouseClicked(org.jfree.chart.ChartMouseEvent)
	 */
	public void chartMouseClicked(ChartMouseEvent event)
	{
		final MouseEvent me = event.getTrigger();
		// Whether a click counts as a context click is left to MouseEvents, so popup behaviour
		// stays consistent across the platforms it handles.
		if (MouseEvents.isContextClick(me))
		{
			// The menu is shown relative to the event's source component, using the click
			// coordinates in that component's space.
			final JComponent source = (JComponent) me.getSource();
			final int x = me.getX();
			final int y = me.getY();
			popupMenu.show(source, x, y);
		}
	}

	/**
	 * @see org.jfree.chart.ChartMouseListener#chartMouseMoved(org.jfree.chart.ChartMouseEvent)
	 */
	public void chartMouseMoved(ChartMouseEvent arg0)
	{
	}

}
