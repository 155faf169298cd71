/*
 * Wraps a single-selection table in a scroll pane and shows an XYSeriesTableModel in it. Numbers
 * are formatted to the configured digit count, and the second-last column is shown as a date
 * unless the series is in element-only mode. setAbstraction installs the model and then sets the
 * renderers, so the formats they read exist before any painting. A right-click menu offers to
 * clear the series behind the current model.
 */
package de.fenmedor.gui.tools.olap.explorer;

import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.controls.AbstractControl;
import de.fenmedor.gui.swing.HeaderTooltipTable;
import de.fenmedor.gui.util.MouseUtilities;
import de.fenmedor.i18n.I18N;
import de.fenmedor.model.util.DateUtilities;
import de.fenmedor.ModelerSettings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Control for Tabular view of DataSeries.
 */
public class OlapTableControl extends AbstractControl {
  private final JComponent presentation;
  private final HeaderTooltipTable table;
  private final ScreenState2 context;
  /**
   * Null until the first XYSeriesTableModel is given, which is why the clear menu item checks for
   * it.
   */
  private XYSeriesTableModel abstraction;
  /**
   * Both formats are assigned in setColumnRenderers and read by the renderers below at paint time.
   */
  private SimpleDateFormat timeFormat;
  private NumberFormat numberFormat;
  private JPopupMenu contextMenu;

  public OlapTableControl(ScreenState2 context) {
    this.context = context;
    table = createTable();
    presentation = createPresentation();
    contextMenu = createContextMenu();
  }

  private JPopupMenu createContextMenu() {
    JPopupMenu result = new JPopupMenu();
    JMenuItem item = new JMenuItem(I18N.get("GUI").getString("OlapTableControl.clearData"));
    result.add(item);
    item.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        if (abstraction != null) {
          // Clears the data of the series behind the current table model.
          abstraction.getSeries().clear();
        }
      }
    });
    return result;
  }

  private HeaderTooltipTable createTable() {
    HeaderTooltipTable result = new HeaderTooltipTable();
    result.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    result.setRowSelectionAllowed(true);
    result.addMouseListener(new MouseAdapter() {
      public void mousePressed(MouseEvent e) {
        // MouseUtilities decides what counts as a popup trigger, and the menu opens at the click
        // point.
        if (MouseUtilities.isPopupOrRightClick(e)) {
          contextMenu.show(table, e.getX(), e.getY());
        }
      }
    });
    return result;
  }

  private JComponent createPresentation() {
    return new JScrollPane(table);
  }

  public HeaderTooltipTable getTable() {
    return table;
  }

  public Object getAbstraction() {
    return abstraction;
  }

  /**
   * Anything that is not a XYSeriesTableModel, null included, is ignored, so dispose leaves the old
   * model in place.
   */
  public void setAbstraction(Object object) {
    if (object instanceof XYSeriesTableModel) {
      abstraction = (XYSeriesTableModel) object;
      table.setModel(abstraction);
      setColumnRenderers();
      refresh();
    }
  }

  private void setColumnRenderers() {
    table.setDefaultRenderer(Double.class, numberRenderer);
    // Mode 1 is the element-only entry of the combo box in OlapTimeSeriesControl. Every other
    // mode, combined with a scenario time unit other than nounit, gets a date renderer on the time
    // column.
    if (1 != abstraction.getSeries().getOlapElementTime()) {
      String timeUnit = context.getModel().getScenario().getModel().getTimeUnit();
      if (!"nounit".equals(timeUnit)) {
        timeFormat = (SimpleDateFormat) DateUtilities.formatsByName.get(timeUnit);
        // For example, with four columns the time column is index 2.
        int timeColumn = table.getColumnModel().getColumnCount() - 2; //second last column
        TableColumn column = table.getColumnModel().getColumn(timeColumn);
        column.setCellRenderer(dateRenderer);
      }
    }
    //always done
    numberFormat = NumberFormat.getNumberInstance();
    // A digit count of 2 fixes both bounds, so 3.14159 shows as 3.14 and 3 as 3.00. A negative
    // count keeps the default fraction digits of the locale's number format.
    int digits = ModelerSettings.getTableFormat();
    if (digits >= 0) {
      numberFormat.setMinimumFractionDigits(digits);
      numberFormat.setMaximumFractionDigits(digits);
    }
  }

  private final DefaultTableCellRenderer dateRenderer = new DefaultTableCellRenderer() {
    protected void setValue(Object value) {
      // The cell value is a Double of milliseconds since the epoch, and the fraction is dropped,
      // so 1500.7 becomes 1500 ms.
      long l = ((Double) value).longValue();
      Date date = new Date(l);
      super.setValue(timeFormat.format(date));
    }
  };
  private final DefaultTableCellRenderer numberRenderer = new DefaultTableCellRenderer() {
    protected void setValue(Object value) {
      super.setValue(numberFormat.format(value));
    }
  };

  public final JComponent getPresentation() {
    return presentation;
  }

  /**
   * The argument is not used; only the scroll pane is relaid out and repainted.
   */
  public void refresh(Object object) {
    presentation.revalidate();
    presentation.repaint();
  }

  public void dispose() {
    // Removing the scroll pane's children detaches the table from the presentation.
    presentation.removeAll();
    setAbstraction(null);
  }
}
