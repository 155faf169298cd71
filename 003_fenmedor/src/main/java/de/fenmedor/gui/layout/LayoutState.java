package de.fenmedor.gui.layout;

import de.fenmedor.gui.tools.ISheet;

import javax.swing.JToolBar;

/**
 * The tool bar layout of the frame (the "ToolBar" component) as the tools see it: a tool sets its
 * own bar on the left, an extra bar goes to the right.
 */
public interface LayoutState extends ToolBarHolder
{
	/** Shows the active tool's bar on the left; null clears it. */
	default void setToolBar(JToolBar bar)
	{
		setLeftToolBar(bar);
	}

	/** Shows an extra bar on the right. */
	default void addToolBar(JToolBar bar)
	{
		setRightToolBar(bar);
	}

	default void revalidateBars()
	{
		refreshToolBars();
	}

	/** Hands the active sheet to the bar's controls (the zoom control). */
	default void setControl(ISheet sheet)
	{
		setSheet(sheet);
	}
}
