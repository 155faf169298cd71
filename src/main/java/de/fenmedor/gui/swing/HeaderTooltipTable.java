/*
 * Creates JTables in the application's default font whose header shows the hovered column's header
 * value as a tooltip. createDefaultTableHeader returns an anonymous JTableHeader that works out
 * the tooltip from the mouse position on each request.
 */
package de.fenmedor.gui.swing;

import de.fenmedor.gui.GuiUtilities;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JTable;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;

public class HeaderTooltipTable
      extends JTable
{
   
   public HeaderTooltipTable () {
      super ();
      configureFont ();
   }
   
   public HeaderTooltipTable (TableModel m) {
      super (m);
      configureFont ();
   }
   
   private void configureFont () {
      setFont (GuiUtilities.getDefaultFont ());
   }
   
   @Override
   protected JTableHeader createDefaultTableHeader ()
   {
      return new JTableHeader (columnModel)
      {
         @Override
         public String getToolTipText (MouseEvent e)
         {
            String tip = "";
            Point p = e.getPoint ();
            
            // The logger is named after the package of the anonymous header class, and its message
            // is logged only at FINER.
            Logger logger = Logger.getLogger (getClass ().getPackage ().getName ());

            // getColumnIndexAtX returns -1 outside all columns; with the test index > 0, that case
            // and the first column both get an empty tip.
            int index = columnModel.getColumnIndexAtX (p.x);            
            if (index > 0) {
               logger.log (Level.FINER, "DecisiveTable: ho ho ho " + index);
               tip = columnModel.getColumn (index).getHeaderValue ().toString ();
            }
            return tip;
         }
      };
   }
   
}
