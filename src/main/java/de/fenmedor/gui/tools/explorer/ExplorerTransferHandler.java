package de.fenmedor.gui.tools.explorer;

import de.fenmedor.gui.swing.StringTransferHandler;

import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

/*****************************************************************************************************************************************
 * The <code>ExplorerTransferHandler</code> is a simple transfer handler for dragging model elements out of the model explorer panel.
 * It provides a string array in format (STRING, COMMAND) which can be processed by some other element.
 *****************************************************************************************************************************************/
public class ExplorerTransferHandler extends StringTransferHandler
{
	/*************************************************************************************************************************
	 * When the drag starts detect whether the dragged component is a tree (the only source component supported) with
	 * a selection and return a string array with a marker and a command to describe the intended operation for some
	 * other panel.
	 * @param c The dragged component
	 * @return The transfer strings or null if nothing can be dragged
	 *************************************************************************************************************************/
	@Override
	protected String[] getTransferStrings(JComponent c)
	{
		// The only supported sources are trees...
		if (c instanceof JTree)
		{
			// Return the line array if something is selected...
			JTree tree = (JTree) c;
			TreePath[] paths = tree.getSelectionPaths();
			// A drag is offered only when at least one path is selected; otherwise null stops it.
			if (paths != null && paths.length > 0)
			{
				// The payload is fixed marker and command strings, not the selected elements; the
				// receiver has to read the selection itself.
				return new String[]{"MODEL", "dragStart"};
			}
		}
		return null;
	}

	/**
	 * Nothing is removed from the tree after a drag.
	 */
	@Override
	protected void onExportDone(JComponent c, boolean removeItems)
	{
		// NOP
	}

	/**
	 * Drops onto the explorer are ignored.
	 */
	@Override
	protected void setImportedText(JComponent c, String text)
	{
		// NOP
	}
}
