/*
 * Contract for a component that owns the main toolbar, accepts replaceable left and right bars,
 * and follows the current sheet.
 */
package de.fenmedor.gui.layout;

import de.fenmedor.Identifiable;
import de.fenmedor.gui.tools.ISheet;

import javax.swing.JToolBar;

public interface ToolBarHolder extends Identifiable
{
	public JToolBar getToolBar();
	public void setLeftToolBar(JToolBar bar);
	public void setRightToolBar(JToolBar bar);
	public void refreshToolBars();
	public void setSheet(ISheet sheet);
}
