/*
 * A tree whose single shared cell renderer styles each node by its interfaces and model data, and
 * which reads node tooltips on hover. Nodes implementing TooltipIcon supply their icon and tooltip
 * text, and Checkable nodes are drawn bold when their content is valid. For ElementNode2 nodes
 * whose user object is a Factor, Subsystem or Aggregate, the colors come from the matching Box
 * found through EditingUtilities. The constructor installs the renderer and enables tooltips so
 * that getToolTipText(MouseEvent) is consulted.
 */
package de.fenmedor.gui.swing;

import de.fenmedor.gui.GuiUtilities;
import de.fenmedor.gui.tools.explorer.ElementNode2;
import de.fenmedor.methods.editor.EditingUtilities;
import de.fenmedor.model.elems.Aggregate;
import de.fenmedor.model.elems.Box;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Subsystem;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.MouseEvent;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * Method tree that uses the editor's font and colors nodes after their model boxes
 * <br/>
 */
public class BoxTree extends JTree 
{

	/**
	 * Static, so every BoxTree instance shares this renderer and any state set on it.
	 */
	private static final DefaultTreeCellRenderer renderer = new DefaultTreeCellRenderer()
	{

		@Override
		public Component getTreeCellRendererComponent(JTree tree,
				Object value, boolean sel, boolean expanded, boolean leaf,
				int row, boolean hasFocus)
		{
			DefaultTreeCellRenderer r = (DefaultTreeCellRenderer) super
					.getTreeCellRendererComponent(tree, value, sel, expanded,
							leaf, row, hasFocus);
			if (value instanceof TooltipIcon)
			{
				TooltipIcon icon = (TooltipIcon) value;
				r.setIcon(icon.getIcon(expanded));
				r.setToolTipText(icon.getTooltipText());
			}			
			Font font = GuiUtilities.getDefaultFont();
			
			// Nodes that are not Checkable always get the plain default font.
			if (value instanceof Checkable)
			{
				Checkable check = (Checkable) value;
				if (check.isContentValid()) 
				{
					// bold font = valid method
					r.setFont(font.deriveFont(Font.BOLD));
				}
				else
				{
					// normal font = invalid method
					r.setFont(font);
				}
			}
			else
			{
				r.setFont(font);
			}

			// Selected rows get white text regardless of node type; otherwise an ElementNode2
			// starts with its own text color, which box colors then replace for the three model
			// types.
			if (sel)
			{
				r.setForeground(Color.white);
			}
			else if (value instanceof ElementNode2)
			{
				ElementNode2 elementNode = (ElementNode2) value;
				r.setForeground(elementNode.getTextColor());
                Object userO = elementNode.getUserObject();
                if (userO instanceof Factor)
                {
                    Factor f = (Factor) userO;
                    applyBoxColors(r, EditingUtilities.factorBox(f));
                }
                else if (userO instanceof Subsystem)
                {
                    applyBoxColors(r, EditingUtilities.parentSubsystemBox((Subsystem) userO));
                }
                else if (userO instanceof Aggregate)
                {
                    applyBoxColors(r, EditingUtilities.aggregateBox((Aggregate) userO));
                }
			}
            else
            {
				r.setForeground(Color.black);
            }

			return r;
		}

        // The non-selection background is a property of the renderer itself rather than of this
        // call, so it stays in effect for the cells painted after this one. A null box gives black
        // text on white.
        private void applyBoxColors(final DefaultTreeCellRenderer r, final Box box)
        {
            if (box != null)
            {
                Color BG = box.getColor();
                // don't use the black background because it makes the icon vanish
                if (BG == null || Color.BLACK.equals(BG))
                {
                    BG = Color.WHITE;
                }
                setBackgroundNonSelectionColor(BG);
                Color C = box.getFontcolor();
                if (C != null)
                {
                    r.setForeground(C);
                }
                else
                {
                    r.setForeground(Color.BLACK);
                }
            }
            else
            {
                r.setForeground(Color.BLACK);
                setBackgroundNonSelectionColor(Color.WHITE);
            }
        }

    };



    public BoxTree(TreeModel newModel) 
    {
		super(newModel);
		setCellRenderer(renderer);
		// A non-null tooltip text registers the tree with Swing's tooltip manager, which then
		// calls getToolTipText(MouseEvent) for each hover.
		setToolTipText("");
    }
	
	

	@Override
	public String getToolTipText(MouseEvent event) 
	{
		  // -1 means no row lies under the pointer. Returning null there shows no tooltip, and it
		  // also keeps getPathForLocation from returning null below.
		  if(getRowForLocation(event.getX(), event.getY()) == -1)
		         return null;

		  TreePath path = getPathForLocation(event.getX(), event.getY());
		  Object node = path.getLastPathComponent();
		  if (node instanceof TooltipIcon)
		  {
			  TooltipIcon icon = (TooltipIcon)node;
			  return icon.getTooltipText();
		  }
		  else
		  {
			  return null;
		  }
	}
	
	

}
