/*
 * Wraps a table model in a HeaderTooltipTable with row selection enabled and uses that table
 * itself as the presentation.
 */
package de.fenmedor.gui.tools.aggregate;

import de.fenmedor.gui.controls.AbstractControl;
import de.fenmedor.gui.swing.HeaderTooltipTable;

import javax.swing.JComponent;
import javax.swing.table.TableModel;

/**
 * Control that shows a table model in a table.
 */
public class PriorityTableControl extends AbstractControl {

  private final JComponent presentation;

  private final HeaderTooltipTable table;

  private TableModel abstraction;

  public PriorityTableControl() {
    table = (HeaderTooltipTable) createTable();
    presentation = table;
  }

  private JComponent createTable() {
    HeaderTooltipTable result = new HeaderTooltipTable();
    result.setEnabled(true);
    result.setRowSelectionAllowed(true);
    result.setColumnSelectionAllowed(false);
    result.transferFocusUpCycle();

    return result;
  }

  public Object getAbstraction() {
    return abstraction;
  }

  public void setAbstraction(Object abstraction) {
    this.abstraction = (TableModel) abstraction;
    // A null model is not passed to the table, which therefore keeps showing its previous model.
    if (this.abstraction != null) {
      table.setModel(this.abstraction);
    }
    refresh();
  }

  public JComponent getPresentation() {
    return presentation;
  }

  public void dispose() {
    presentation.removeAll();
    // Clears the abstraction after removing the table's child components; the table's model stays
    // as it was.
    setAbstraction(null);
  }

  public void refresh(Object token) {
    presentation.revalidate();
    presentation.repaint();
  }

}
