package de.fenmedor.gui.tools.explorer;

import de.fenmedor.actions.ArgumentAction;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.model.elems.Box;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Element2;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.tree.TreePath;

/**************************************************************************************************
 * An action for calling the standard ucs properties dialog of the currently selected factor in the model explorer system tree.
 **************************************************************************************************/
public class PropertiesAction extends ArgumentAction
{
	private TreePath[] selectedPaths;
	private ScreenState2 dialog;

	public PropertiesAction(ScreenState2 dialog)
	{
		super("explorer.propertiesDialog");
		this.dialog = dialog;
	}

	@Override
	public void actionPerformed(ActionEvent arg0)
	{
		// Get factor from tree
		ElementNode2 node = (ElementNode2) selectedPaths[0].getLastPathComponent();
		Factor factor = (Factor) node.getUserObject();
		// Takes the first Box that references the factor; nothing is shown if there is none.
		List boxes = factor.getProject().findElementsByRef(factor, Box.class);
		if (boxes == null || boxes.isEmpty())
		{
			return;
		}
		dialog.addModelElement((Element2) boxes.get(0));
	}

	void setSelectedPaths(TreePath[] paths)
	{
		selectedPaths = paths;
		updateEnabled();
	}

	private void updateEnabled()
	{
		// Enabled only for exactly one selected path whose last node holds a Factor; null or
		// multiple selections disable it.
		if (selectedPaths == null || selectedPaths.length != 1 || !(((ElementNode2) selectedPaths[0].getLastPathComponent()).getUserObject() instanceof Factor))
		{
			setEnabled(false);
		}
		else
		{
			setEnabled(true);
		}
	}
}
