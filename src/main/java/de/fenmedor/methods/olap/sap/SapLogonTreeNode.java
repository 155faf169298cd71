/*
 * Wraps a logon item as a Swing tree node that can also be used as a NamedEntity. It supplies an
 * icon chosen by the item's origin and takes its name and display text from the item's toString.
 */
package de.fenmedor.methods.olap.sap;

import de.fenmedor.gui.swing.TooltipIcon;
import de.fenmedor.ResourceLoader;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;

import org.jdesktop.swingx.SapLogonItem;
import org.palo.api.NamedEntity;

public class SapLogonTreeNode extends DefaultMutableTreeNode implements TooltipIcon, NamedEntity {
	
	/**
	 * Both icons are loaded once, when the class initialises, and are shared by all nodes.
	 */
	private static final Icon entryIcon = ResourceLoader.loadIcon("sap/sapentry.gif");
	private static final Icon altEntryIcon = ResourceLoader.loadIcon("sap/sapentry2.png");
	private final SapLogonItem item;
	
	public SapLogonTreeNode(SapLogonItem item) {
		super(item);
		this.item = item;
	}
	
	public Icon getIcon(boolean expanded) {
		// Only an Origin equal to "USEREDIT" gets entryIcon; any other value, null included, gets
		// altEntryIcon, whatever the expanded state.
		return "USEREDIT".equals(item.Origin) ? entryIcon : altEntryIcon;
	}
	
	public String getName() {
		return item.toString();
	}
	
	@Override
	public String toString() {
		return getName();
	}
	
	public String getTooltipText() {
		// No tooltip is offered for these nodes.
		return null;
	}
}
