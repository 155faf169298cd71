/*
 * Turns the selected OLAP tree nodes into strings for transfer. Element nodes are encoded with the
 * cube found among their ancestors, and level nodes only when their dimension type is 1. Each key
 * is followed by "^", and the result is returned with "OLAP" as the first string. Importing and
 * finishing an export do nothing.
 */
package de.fenmedor.gui.tools.olap.explorer;

import de.fenmedor.gui.swing.StringTransferHandler;
import de.fenmedor.methods.olap.Olap;

import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

import org.palo.api.Cube;
import org.palo.api.Element;
import org.palo.api.impl.Level;

public class OlapSelectionProvider extends StringTransferHandler
{
	private final Olap olap;
	
	OlapSelectionProvider(Olap olap)
	{
		this.olap = olap;
	}
	
	@Override
	protected String[] getTransferStrings(JComponent component)
	{
		if (component instanceof JTree)
		{
			JTree tree = (JTree) component;
			StringBuffer buffer = new StringBuffer();
			TreePath[] paths = tree.getSelectionPaths();
			// getSelectionPaths returns null when nothing is selected, so nothing is exported then.
			if (paths == null)
			{
				return null;
			}
			for (int i = 0; i < paths.length; i++)
			{
				OlapTreeNode node = (OlapTreeNode) paths[i]
					.getLastPathComponent();
				Object obj = node.getUserObject();
				if (obj instanceof Element)
				{
					Element element = (Element) obj;
					Cube cube = findEnclosingCube(node);
					// Example: two selected elements give "key1^key2^", with each key keeping its
					// trailing separator.
					buffer.append(olap.encodeElementKey(cube, element, node.getIconName()) + "^");
				}
				else
				if (obj instanceof Level)
				{
					Level level = (Level)obj;
					Cube cube = level.getHierarchy().getDimension().getCube();
					if (level.getHierarchy().getDimension().getDimType() == 1)
					{
						buffer.append(olap.encodeLevelKey(cube, level) + "^");
					}
				}
			}
			String result = buffer.toString();
			// Yields null when no usable node is selected or when the component is not a JTree.
			if (result.length() > 0)
			{
				return new String[] { "OLAP", result };
			}
		}
		return null;
	}

	private Cube findEnclosingCube(OlapTreeNode node)
	{
		// Starts at the parent, not the node itself, and walks up to the root; it throws if no
		// ancestor holds a Cube.
		while ((node = (OlapTreeNode)node.getParent()) != null)
		{
			Object nodeObj = node.getUserObject();
			if (nodeObj instanceof Cube)
			{
				return (Cube)nodeObj;
			}
		}
		throw new IllegalStateException("Illegal OLAP Database Structure");
	}

	@Override
	protected void setImportedText(JComponent component,String value)
	{
	}

	@Override
	protected void onExportDone(JComponent component,boolean result)
	{
	}
}
