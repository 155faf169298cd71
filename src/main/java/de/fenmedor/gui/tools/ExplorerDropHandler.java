/*
 * Routes dropped text on a graph to one of two handlers, chosen by a type prefix that ends at the
 * first NUL character. "OLAP" payloads go to the element dropper with the drop point, "MODEL"
 * payloads go to the model handler with the point and drop action, and any other prefix is
 * ignored. Both handlers are built once, in the constructor.
 */
package de.fenmedor.gui.tools;

import de.fenmedor.gui.GuiController;
import de.fenmedor.gui.tools.explorer.ModelDropHandler;
import de.fenmedor.gui.tools.explorer.ModelExplorerTool2;
import de.fenmedor.gui.tools.olap.explorer.PaloElementDropper;
import de.fenmedor.model.elems.Diagram;

import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;

import org.jgraph.JGraph;

public class ExplorerDropHandler extends DropTargetAdapter
{
	private PaloElementDropper olapDropHandler;
	private ModelDropHandler modelDropHandler;

	public ExplorerDropHandler(final JGraph graphpaper, final Diagram model, final GuiController guiController)
	{
		// If the registered tool is not a ModelExplorerTool2, this cast throws and the handler is
		// never built.
		final ModelExplorerTool2 explorerTool = (ModelExplorerTool2) guiController.getMethods().getTool(
				"ModelExplorerTool");
		this.olapDropHandler = new PaloElementDropper(graphpaper, model, guiController);
		this.modelDropHandler = new ModelDropHandler(guiController, model, explorerTool.getExplorer());
	}

	public void drop(final DropTargetDropEvent e)
	{
		final Transferable transferable = e.getTransferable();
		if (!this.hasStringFlavor(transferable.getTransferDataFlavors()))
		{
			return;
		}
		String declaration = null;
		try
		{
			// A failing read leaves declaration null, so the drop is ignored below.
			declaration = (String) transferable.getTransferData(DataFlavor.stringFlavor);
		} catch (final Exception ex)
		{
		}

		if (declaration == null)
		{
			return;
		}

		// the type prefix is separated from the payload by a NUL character
		final int index = declaration.indexOf(0);
		if (index < 0)
		{
			return;
		}

		// For "MODEL\0x", type is "MODEL" and the payload is "x". A leading NUL gives an empty
		// type, which matches neither branch.
		final String type = declaration.substring(0, index);

		final Point location = e.getLocation();

		if ("OLAP".equals(type))
		{
			olapDropHandler.onDrop(declaration.substring(index + 1), location);
		} else if ("MODEL".equals(type))
		{
			modelDropHandler.drop(declaration.substring(index + 1), location, e.getDropAction());
		}

	}

	/**
	 * Returns true at the first offered flavor equal to the string flavor.
	 */
	private boolean hasStringFlavor(final DataFlavor[] dataFlavors)
	{
		for (int i = 0; i < dataFlavors.length; i++)
		{
			if (DataFlavor.stringFlavor.equals(dataFlavors[i]))
			{
				return true;
			}
		}
		return false;
	}
}
