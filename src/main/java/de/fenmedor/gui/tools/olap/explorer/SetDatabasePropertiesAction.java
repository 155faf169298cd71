/*
 * Opens the cube settings dialog for the one selected cube. When the dialog returns non-zero, it
 * saves the cube's time dimensions and default elements into the project's exchange.
 * setSelectedPaths must receive each tree selection: it keeps a cube only when a single selected
 * node holds one, and enables the action only if that cube reports isPalo.
 */
package de.fenmedor.gui.tools.olap.explorer;

import de.fenmedor.actions.AbstractDecisiveAction;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.olap.Olap;
import de.fenmedor.methods.olap.OlapUtils;
import de.fenmedor.methods.olap.info.CubeInfo;
import de.fenmedor.model.ContextManager2;
import de.fenmedor.model.elems.Exchange;

import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.palo.api.Cube;

public class SetDatabasePropertiesAction extends AbstractDecisiveAction
{
	private final JTree tree;
	private final Olap olap;
	private final ContextManager2 model;
	private Exchange exchange;
	private Cube selectedCube;
	
	public SetDatabasePropertiesAction(JTree tree, ContextManager2 model, Olap olap)
	{
		super("OlapExplorerTool.setOlapDatabaseProperties");
		this.tree = tree;
		this.olap = olap;
		this.model = model;
	}
		
	@Override
	public void actionPerformed(ActionEvent ae)
	{
		if (selectedCube == null)
		{
			return;
		}
		
		// The exchange is read from the project on every run rather than kept from construction.
		exchange = model.getProject().getExchange();
		
		CubeSettingsDialog dlg = new CubeSettingsDialog
		(
			(Frame) null,
			I18N.get("GUI").getString("Olap.SetOLAPDatabaseProperties") + " " + selectedCube.getName(),
			olap,
			selectedCube
		);	
		// Only a non-zero result from showDialog leads to saving; zero leaves the exchange and the
		// tree untouched.
		if (dlg.showDialog() != 0)
		{
			CubeInfo cubeInfo = olap.getExplorer().getCubeInfo(selectedCube);
			//Recherchiere selektierten Zeitbereich (Dimension, Hierarchie) und speichere default Element
			OlapUtils.saveTimeDimensions(cubeInfo, exchange);
			OlapUtils.saveDefaultElements(cubeInfo, exchange);
			tree.invalidate();
			tree.repaint();
		}
	}
	
	/**
	 * Set the selected Paths from TreeSelection Event
	 * @param paths
	 */
	public void setSelectedPaths(TreePath[] paths)
	{
		// Cleared first, so any new selection that is not a single cube drops the previously
		// stored cube.
		selectedCube = null;
		if (paths != null && paths.length == 1)
		{
			Object objectNode = ((DefaultMutableTreeNode)paths[0].getLastPathComponent()).getUserObject();
			if (objectNode instanceof Cube)
			{
				selectedCube = (Cube)objectNode;
			}
		}
		this.setEnabled(selectedCube != null && selectedCube.isPalo());
	}

}
