/*
 * Tree node that wraps one SapLogonItem, shows it by the item's toString and picks its icon from
 * the item's Origin field.
 */
package de.fenmedor.methods.olap.sap;

import de.fenmedor.ResourceLoader;
import de.fenmedor.gui.swing.IconSource;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;

import org.jdesktop.swingx.SapLogonItem;
import org.palo.api.NamedEntity;

public class SapLogonNode extends DefaultMutableTreeNode implements IconSource, NamedEntity
{
   private static final Icon userEditIcon = ResourceLoader.loadIcon("sap/sapentry.gif");
   private static final Icon entryIcon = ResourceLoader.loadIcon("sap/sapentry2.png");

   private final SapLogonItem item;

   public SapLogonNode(SapLogonItem item)
   {
      super(item);
      this.item = item;
   }

   public Icon getIcon(boolean selected)
   {
      // Items whose Origin is exactly "USEREDIT" get the first icon; any other value, null
      // included, gets the second.
      return "USEREDIT".equals(item.Origin) ? userEditIcon : entryIcon;
   }

   public String getName()
   {
      return item.toString();
   }

   @Override
   public String toString()
   {
      return getName();
   }

   public String getLabel()
   {
      return null;
   }
}
