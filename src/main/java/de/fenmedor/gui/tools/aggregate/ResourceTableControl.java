/*
 * Shows a table model, passed in as the abstraction, in a HeaderTooltipTable inside a scroll pane.
 * A mouse click starts editing the cell at the lead row and column selection. When the table loses
 * focus to a component outside it while a Double column is being edited, the edit is stopped so
 * the entered value is written to the model. dispose removes both listeners, empties the scroll
 * pane and clears the model field.
 */
package de.fenmedor.gui.tools.aggregate;

import de.fenmedor.gui.controls.AbstractControl;
import de.fenmedor.gui.swing.HeaderTooltipTable;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

public class ResourceTableControl extends AbstractControl {
   private final JComponent presentation;
   private final HeaderTooltipTable table;
   private TableModel tableModel;
   private MouseAdapter mouseListener;
   private FocusListener focusListener;

   public ResourceTableControl() {
      // createTable also assigns mouseListener and focusListener, which dispose removes later; the
      // table must exist before createPresentation wraps it.
      table = (HeaderTooltipTable)createTable();
      presentation = createPresentation();
   }

   private JComponent createTable() {
      HeaderTooltipTable result = new HeaderTooltipTable();
      result.setEnabled(true);
      result.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
      // Renderers für Spalten setzen:
      result.setDefaultRenderer(Double.class, new DefaultTableCellRenderer() {
         @Override
         protected void setValue(Object value) {
            super.setValue(value);

         }
      });

      result.setRowSelectionAllowed(true);
      // With both row and column selection allowed, a click leaves row and column lead indices
      // that the mouse listener turns into one cell to edit.
      result.setColumnSelectionAllowed(true);
      result.transferFocusUpCycle();

      mouseListener = new MouseAdapter() {

         @Override
         public void mouseClicked(MouseEvent e) {
            // Reads through the table field, which is assigned once createTable returns, before
            // any click can arrive.
            ListSelectionModel rows = table.getSelectionModel();
            TableColumnModel cols = table.getColumnModel();
            int row = rows.getLeadSelectionIndex();
            int col = cols.getSelectionModel().getLeadSelectionIndex();
            // Trigger edit of the selected cell
            table.editCellAt(row, col);
         }
      };
      result.addMouseListener(mouseListener);
      
      
      // When focus leaves during an edit, the edited value is written back to the
      // model. Only Double columns are written.
      focusListener = new FocusListener() {
         
         @Override
         public void focusLost(FocusEvent e) {
            JTable table = (JTable)e.getSource();
            // Focus moving to a child of the table, such as the cell editor, is ignored, so the
            // edit continues.
            if (table.isEditing() && !table.isAncestorOf(e.getOppositeComponent())) {
               int col = table.getEditingColumn();
               // Only edits in Double columns are stopped here; edits in columns of other types
               // stay open.
               if (table.getColumnClass(col) == Double.class) {
                  table.getCellEditor().stopCellEditing();
               }

            }

         }
         
         @Override
         public void focusGained(FocusEvent e) {
            // Nothing
            
         }
      };
      result.addFocusListener(focusListener);
      
      return result;
   }

   private JComponent createPresentation() {
      JScrollPane result = new JScrollPane(table);
      result.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
      result.setFocusable(false);
      return result;
   }

   public Object getAbstraction() {
      return tableModel;
   }

   public void setAbstraction(final Object abstraction) {
      // A null abstraction leaves the table's current model in place but still clears tableModel
      // and refreshes.
      tableModel = (TableModel)abstraction;
      if (tableModel != null) {
         table.setModel(tableModel);
      }
      refresh();
   }

   public JComponent getPresentation() {
      return presentation;
   }

   public JTable getTable() {
      return table;
   }

   public void dispose() {
      table.removeMouseListener(mouseListener);
      table.removeFocusListener(focusListener);
      presentation.removeAll();
      // Clears tableModel through setAbstraction(null), which keeps the table's model as it is.
      setAbstraction(null);
   }

   /**
    * The argument is ignored; the scroll pane is only revalidated and repainted.
    */
   public void refresh(Object abstraction) {
      presentation.revalidate();
      presentation.repaint();
   }
}
