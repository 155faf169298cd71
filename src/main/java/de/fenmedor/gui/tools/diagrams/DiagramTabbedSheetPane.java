/*
 * Adds a context-click popup to the tabs of a tabbed sheet pane, offering the diagram-closing
 * action from the action registry.
 */
package de.fenmedor.gui.tools.diagrams;

import de.fenmedor.gui.layout.TabbedSheetPane;
import de.fenmedor.gui.util.MouseEvents;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;
import javax.swing.plaf.TabbedPaneUI;

public class DiagramTabbedSheetPane extends TabbedSheetPane
{
	@Override
	public void initialize()
	{
		super.initialize();
	  tabbedPane.addMouseListener (new MouseAdapter()
		  {
			  public void mousePressed (MouseEvent e)
			  {
	        if (MouseEvents.isContextClick (e))
	        {
	        	// fetch tab
	        	TabbedPaneUI ui = tabbedPane.getUI();
	            // tabForCoordinate returns -1 when the point hits no tab, so clicks on empty strip
	            // space open no menu.
	            final int i = ui.tabForCoordinate (tabbedPane, e.getX(), e.getY());
	            if (i >= 0)
	            	createPopupMenu().show (tabbedPane, e.getX(), e.getY());
	        }
			  }
			  
			// Built anew on each click; its single entry is looked up by key in actionRegistry.
			private JPopupMenu createPopupMenu()
			{
				JPopupMenu popup = new JPopupMenu();
				popup.add (actionRegistry.getAction ("DiagramEditing.closeDiagram"));
				return popup;
			}			  
		  });
	}
	
}
