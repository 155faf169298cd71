package de.fenmedor.gui.tools.explorer;

import de.fenmedor.AppSettings;
import de.fenmedor.Resources;
import de.fenmedor.gui.layout.Icons;
import de.fenmedor.gui.swing.EmphasizedTreeNode;
import de.fenmedor.gui.swing.IconProvider;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Subsystem;

import java.awt.Color;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

/*************************************************************************************************************************
 * ExplorerNode is an extended DefaultMutableTreeNode providing some additional features needed for the display in the model explorer tree.
 * Mainly a special cache is implemented for better (recursive) summary count display (coloring is implemented as well).
 *************************************************************************************************************************/
public class ExplorerNode extends ElementNode2 implements IconProvider, EmphasizedTreeNode
{
	/** The number of factors of this node and all its children */
	private int factorCount;

	/** The number of subsystems of this node and all its children */
	private int subsystemCount;

	/** A flag if this node is expanded */
	private boolean expanded;

	/** The color of this node */
	private Color color = Color.black;

	/** The icon shown for factor nodes */
	private static final Icon factorIcon = Resources.getIcon("brkp_obj.gif");

	public ExplorerNode(Object userObject)
	{
		super(userObject);
		initCounts(userObject);
	}

	/*************************************************************************************************************************
	 * Initialize the count of subsystems and factors 
	 * @param userObject
	 *************************************************************************************************************************/
	private void initCounts(Object userObject)
	{
		// Nodes holding neither a Factor nor a Subsystem keep their current counts, which start at
		// 0 in a new node.
		if (userObject instanceof Factor)
		{
			factorCount = 1;
			subsystemCount = 0;
		}
		else if (userObject instanceof Subsystem)
		{
			factorCount = 0;
			subsystemCount = 1;
		}
	}

	/*************************************************************************************************************************
	 * This string override is used for display 
	 * @see java.lang.Object#toString()
	 *************************************************************************************************************************/
	@Override
	public String toString()
	{
		Object userObject = getUserObject();
		if (userObject instanceof Factor)
		{
			Factor f = (Factor) userObject;
			return f.getName();
		}
		else if (userObject instanceof Subsystem)
		{
			Subsystem s = (Subsystem) userObject;
			if (AppSettings.isShowStatisticsData())
			{
				// Example: a subsystem covering 4 factors and itself shows as "Name (4,1)",
				// because its own subsystem count is included.
				String countText = " (" + factorCount + "," + subsystemCount + ")";
				return s.getName() + countText;
			}
			else
			{
				return s.getName();
			}
		}
		else
		{
			// Fails with a NullPointerException when the user object is null.
			return userObject.toString();
		}
	}

	/*************************************************************************************************************************
	 * Override the add method to recalculate the cached counts
	 * @see javax.swing.tree.DefaultMutableTreeNode#add(javax.swing.tree.MutableTreeNode)
	 *************************************************************************************************************************/
	@Override
	public void add(MutableTreeNode newChild)
	{
		// The cast assumes every child is a DefaultMutableTreeNode; the count is raised before
		// super.add, so a factor child adds 1 to this node and every ExplorerNode ancestor. Only 1
		// is added even if the child already carries its own subtree counts.
		Object result = ((DefaultMutableTreeNode) newChild).getUserObject();
		if (result instanceof Factor)
		{
			addFactors(1);
		}
		else if (result instanceof Subsystem)
		{
			addSubsystems(1);
		}
		// Counts are changed before attaching, so if super.add throws, the cached counts stay
		// raised.
		super.add(newChild);
	}

	/*************************************************************************************************************************
	 * Add an amount of factors to the cached counts
	 * @param count The number of factors to add
	 *************************************************************************************************************************/
	private void addFactors(int count)
	{
		// Change the number
		factorCount += count;

		// Handle parent objects
		TreeNode parentNode = getParent();
		if (parentNode instanceof ExplorerNode)
		{
			((ExplorerNode) parentNode).addFactors(count);
		}
	}

	/*************************************************************************************************************************
	 * Add an amount of subsystems to the cached counts
	 * @param count The number of subsystems to add
	 *************************************************************************************************************************/
	private void addSubsystems(int count)
	{
		// Change the number
		subsystemCount += count;

		// Handle parent objects
		TreeNode parentNode = getParent();
		if (parentNode instanceof ExplorerNode)
		{
			((ExplorerNode) parentNode).addSubsystems(count);
		}
	}

	/*************************************************************************************************************************
	 * Override the remove method to recalculate the cached counts
	 * @see javax.swing.tree.DefaultMutableTreeNode#remove(int)
	 *************************************************************************************************************************/
	@Override
	public void remove(int index)
	{
		super.remove(index);
		// Recounting happens after removal so the removed child is no longer summed; the walk then
		// rebuilds every ancestor up to the root.
		recountNode(this);
	}

	/*************************************************************************************************************************
	 * Recount the cached counts of the given node, assuming that the children have consisten numbers 
	 * @param node
	 *************************************************************************************************************************/
	private void recountNode(ExplorerNode node)
	{
		// Init for the node itself
		node.initCounts(node.getUserObject());

		// Recalculate
		int childCount = node.getChildCount();
		// Example: a subsystem with children holding (2,0) and (3,1) ends with factorCount 5 and
		// subsystemCount 2, counting itself as 1.
		for (int i = 0; i < childCount; i++)
		{
			// Every child must be an ExplorerNode, otherwise this cast fails during a remove.
			ExplorerNode child = (ExplorerNode) node.getChildAt(i);
			node.factorCount += child.factorCount;
			node.subsystemCount += child.subsystemCount;
		}

		// Recalculate all parent nodes
		TreeNode parentNode = node.getParent();
		if (parentNode instanceof ExplorerNode)
		{
			recountNode((ExplorerNode) parentNode);
		}
	}

	/*************************************************************************************************************************
	 * A factor or subsystem icon is displayed at the node 
	 * @see de.fenmedor.gui.swing.IconProvider#getIcon(boolean)
	 *************************************************************************************************************************/
	public Icon getIcon(boolean expanded)
	{
		if (getUserObject() instanceof Subsystem)
		{
			return Icons.SUBSYSTEM;
		}
		else
		{
			// Any node that does not hold a Subsystem, including root or plain nodes, gets the
			// factor icon.
			return factorIcon;
		}
	}

	/*************************************************************************************************************************
	 * Return if the user object is equal, the user object is assumed to be unique
	 * @see javax.swing.tree.DefaultMutableTreeNode#equals(java.lang.Object)
	 *************************************************************************************************************************/
	@Override
	public boolean equals(Object obj)
	{
		if (obj == null)
		{
			return false;
		}
		if (this == obj)
		{
			return true;
		}
		if (!(obj instanceof ExplorerNode))
		{
			return false;
		}
		ExplorerNode f = (ExplorerNode) obj;
		// Two distinct nodes with equal user objects are equal, so a user object should appear in
		// one node only; a null user object here throws.
		return this.getUserObject().equals(f.getUserObject());
	}

	/*************************************************************************************************************************
	 * Return the hash code of the user object that is assumed to be unique
	 * @see javax.swing.tree.DefaultMutableTreeNode#hashCode()
	 *************************************************************************************************************************/
	@Override
	public int hashCode()
	{
		return this.getUserObject().hashCode();
	}

	/*************************************************************************************************************************
	 * Some getter/setter
	 *************************************************************************************************************************/
	public boolean isExpanded()
	{
		return expanded;
	}

	public void setExpanded(boolean expanded)
	{
		this.expanded = expanded;
	}

	public void setColor(Color col)
	{
		color = col;
	}

	public Color getColor()
	{
		return color;
	}
}
