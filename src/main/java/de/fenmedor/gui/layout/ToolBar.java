/*
 * Combines a fixed row of action buttons with two replaceable toolbars into one main toolbar. A
 * holder passes in the left and right bars, and each change rebuilds the main bar: fixed buttons
 * first, then the left bar after a separator, then the right bar. A null bar is replaced by a
 * shared empty placeholder. initialize must run before any setter, because the rebuild reads
 * buttons from the action registry it fetches there.
 */
package de.fenmedor.gui.layout;

import de.fenmedor.AbstractComponent;
import de.fenmedor.LicenceFlags;
import de.fenmedor.actions.IActionRegistry;
import de.fenmedor.actions.IDecisiveAction;
import de.fenmedor.gui.GuiUtilities;
import de.fenmedor.gui.controls.ConfigControl;
import de.fenmedor.gui.tools.ISheet;
import de.fenmedor.gui.tools.Zoomable;

import java.awt.Component;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JToolBar;

public class ToolBar extends AbstractComponent implements ToolBarHolder
{
	/**
	 * Filled once when the class loads, so the licence flag's value at that moment decides whether
	 * the database import button appears.
	 */
	public static final String[] toolBarActions;
	static
	{
		List actions=new ArrayList();
		actions.add("FileDialogue.new");
		actions.add("FileDialogue.load");
		if(LicenceFlags.standardLicence)
			actions.add("OlapExplorerTool.importDatabase");
		actions.add("FileDialogue.save");
		actions.add("ContextManager.undo");
		actions.add("ContextManager.redo");
		toolBarActions=(String[]) actions.toArray(new String[actions.size()]);
	}
	private static final Insets noMargin=new Insets(0,0,0,0);
	private IActionRegistry actionRegistry;
	
	/** Lives as long as the user program runs */
	private static final JToolBar emptyBar=GuiUtilities.createToolBar();
	
	private JToolBar leftBar=emptyBar;
	private JToolBar rightBar=emptyBar;
	private final JToolBar mainBar;//final because should never be changed outside
	private ConfigControl zoomControl;

	static
	{
		emptyBar.setBorder(null);
		emptyBar.setMargin(noMargin);
	}
	
	public ToolBar()
	{
		super();
		this.mainBar=GuiUtilities.createToolBar();
	}
	
	public void initialize()
	{		
		super.initialize();
		this.actionRegistry = (IActionRegistry) children.get("ActionRegistry");
		Insets mainBorder = this.mainBar.getBorder().getBorderInsets(this.mainBar);
		// Keeps the main bar's left and right insets but removes its top and bottom ones.
		this.mainBar.setBorder( BorderFactory.createEmptyBorder(0, mainBorder.left,0,mainBorder.right));
		setLeftToolBar(null);
	}
	
	public void setLeftToolBar(JToolBar leftBar)
	{
		logger.log(Level.FINE, "Setting left toolbar {0}", new Object[]{leftBar});
		if(leftBar==null)
			leftBar=emptyBar;
		else
		{
			leftBar.setMargin(noMargin);
			leftBar.setBorder(null);
			// The zoom control comes from the bar's "fenmedor.zoomControl" client property and is
			// null if that property is unset. Passing a null bar leaves zoomControl unchanged.
			zoomControl=(ConfigControl) leftBar.getClientProperty("fenmedor.zoomControl");
		}
		this.leftBar=leftBar;
		this.rebuild();
	}
	
	public void setRightToolBar(JToolBar rightBar)
	{
		if(logger.isLoggable(Level.FINE))
			logger.log(Level.FINE, "Setting right toolbar {0}", new Object[]{rightBar});
		if(rightBar==null)
			rightBar=emptyBar;
		else
		{
			rightBar.setMargin(noMargin);
			rightBar.setBorder(null);
		}
		this.rightBar=rightBar;
		this.rebuild();
	}
	
	private void rebuild()
	{
		// Clearing first lets the same fixed buttons be re-added without duplicates. Every key
		// must resolve to an action, or asButton fails on null.
		this.mainBar.removeAll();
		for (int i = 0; i < toolBarActions.length; i++)
		{
			IDecisiveAction action=this.actionRegistry.getAction(toolBarActions[i]);
			this.mainBar.add(action.asButton());
		}
		// An empty left bar, such as the placeholder, adds neither itself nor a separator. The
		// right bar is always added, even when empty.
		if(this.leftBar.getComponentCount()>0)
		{
			this.mainBar.addSeparator();
			this.mainBar.add(leftBar);
		}
		this.mainBar.add(rightBar);
		this.mainBar.repaint();
	}
	
	public void refreshToolBars()
	{
		refreshButtons(this.leftBar);
		refreshButtons(this.rightBar);
		this.rightBar.revalidate();
		this.rightBar.repaint();
		this.leftBar.revalidate();
		this.leftBar.repaint();
	}
	
	private void refreshButtons(JToolBar bar)
	{
		final Component[] comps = bar.getComponents();
		for (int i=0; i<comps.length; i++)
		{
			Component c=comps[i];
			if(c instanceof JButton)
			{
				// Assumes every button on these bars carries an IDecisiveAction; any other action
				// causes a ClassCastException.
				IDecisiveAction a=(IDecisiveAction) ((JButton)c).getAction();
				a.refresh();
			}
		}
	}
	
	public JToolBar getToolBar()
	{
		return this.mainBar;
	}

	public void setSheet(ISheet sheet)
	{
		// The sheet reaches the zoom control only when the current left bar supplied one and the
		// sheet is Zoomable.
		if(this.zoomControl!=null)
			if(sheet instanceof Zoomable)
				this.zoomControl.setAbstraction(sheet);
	}
}//class ToolBar
