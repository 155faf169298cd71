/*
 * Shows the priority table next to a step field and up/down buttons, and moves the selected rows
 * by that many places. The table and its PriorityTableModel come from createPriorityTable while
 * the presentation is built. setAbstraction later replaces the model with one built from the given
 * element, merging in any table model passed to setPriorityTableModel before that call. A button
 * click runs inside one undo transaction: it swaps neighbouring priorities one place at a time,
 * then reselects the moved rows. Clicks in the table extend the selection to other rows that share
 * the clicked value.
 */
package de.fenmedor.gui.tools.aggregate;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.swing.DecisiveLabel;
import de.fenmedor.gui.swing.HeaderTooltipTable;
import de.fenmedor.gui.swing.StyledButton;
import de.fenmedor.gui.tools.AbstractSheet;
import de.fenmedor.gui.tools.SheetTool;
import de.fenmedor.i18n.I18N;
import de.fenmedor.Resources;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.Model;
import de.fenmedor.undo.UndoTransaction;

import java.awt.Dimension;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * Sheet which shows the priority order table and lets the user move rows up and down.
 * 
 */
public class PriorityOrderControl extends AbstractSheet {

  private Element2 abstraction;

  private final JComponent presentation;

  private final JScrollPane scrollPane;

  private JTable table;

  private JButton upButton;

  private JButton downButton;

  private JTextField stepField;

  /**
   * Number of places one click moves the selected rows; the step field's focus handler keeps it at
   * one or more.
   */
  private int step = 1;

  private ScreenState2 screenState;

  /**
   * Model in which the buttons swap priorities; createPriorityTable sets it first and
   * setAbstraction replaces it.
   */
  private PriorityTableModel priorityModel;

  /**
   * Extra model merged into each new priority model; it only takes effect if it is set before that
   * model is built.
   */
  private TableModel tableModel;

  private final String smallGap = "7dlu";

  private final String tinyGap = "3dlu";

  private final String mediumGap = "9dlu";

  private final String largeGap = "14dlu";

  private MouseAdapter buttonListener;

  private MouseAdapter tableListener;

  /**
   * The listeners are created before the presentation because createPresentation attaches
   * buttonListener to the buttons and createPriorityTable attaches tableListener to the table.
   */
  public PriorityOrderControl(SheetTool tool, ScreenState2 screenState) {
    super(tool);

    this.screenState = screenState;

    buttonListener = new MouseAdapter() {

      private int[] selectedRows;

      public void mouseClicked(MouseEvent e) {
        super.mouseClicked(e);
        // JTable returns selected rows in ascending order, so index 0 is the topmost selected row
        // and the last entry is the bottommost.
        selectedRows = table.getSelectedRows();
        if (selectedRows.length == 0) {
          screenState.getDialogHandler().showTextMessage(
              I18N.get("GUI").getString(
                  "ProducerPropertiesControl.info.noRowSelected"));
        } else {
          // All swaps made by one click go into this single undoable edit.
          UndoTransaction trans = abstraction.getStorage()
              .createEdit(
                  I18N.get("Undo").getString(
                      "UndoableEdit.alterPriority"), true);
          try {
            // The name given in createButton tells the up button from the down button.
            if (((JButton) e.getSource()).getName().equals("up")) {
              if (selectedRows[0] == 0) {
                screenState.getDialogHandler().showTextMessage(
                    I18N.get("GUI").getString(
                        "ProducerPropertiesControl.info.highestPriority"));
              } else {
                // Clamps the move so the topmost row stops at row 0. For example, top row 3 with
                // step 5 gives count 3, and every selected row then moves three places.
                int count = step;
                if (selectedRows[0] - count < 0) {
                  count = selectedRows[0];
                }
                // Rows move top first, so each row's upper neighbour has already moved out of the
                // way. Rows 2 and 3 with step 1 become rows 1 and 2, so the block stays together.
                for (int i = 0; i < selectedRows.length; i++) {
                  for (int j = 0; j < count; j++) {
                    priorityModel.swapPriority(selectedRows[i],
                        selectedRows[i] - 1);
                    // Tracks the row's new position for the next swap and for the reselection
                    // below.
                    selectedRows[i]--;
                  }
                  priorityModel.fireTableDataChanged();
                }
              }
            } else if (((JButton) e.getSource()).getName().equals("down")) {
              if (selectedRows[selectedRows.length - 1] == (table
                  .getRowCount() - 1)) {
                screenState.getDialogHandler().showTextMessage(
                    I18N.get("GUI").getString(
                        "ProducerPropertiesControl.info.lowestPriority"));
              } else {
                // Clamps so the bottommost row stops at the last row. For example, last selected
                // row 7 of 10 rows with step 5: 7 + 5 > 9, so count = 10 - 7 - 1 = 2.
                int count = step;
                if (selectedRows[selectedRows.length - 1] + count > table
                    .getRowCount() - 1) {
                  count = table.getRowCount() -
                      selectedRows[selectedRows.length - 1] -
                      1;
                }
                // Rows move bottom first, mirroring the upward case, so a selected block stays
                // contiguous.
                for (int i = selectedRows.length - 1; i >= 0; i--) {
                  for (int j = 0; j < count; j++) {
                    priorityModel.swapPriority(selectedRows[i],
                        selectedRows[i] + 1);
                    selectedRows[i]++;
                  }
                  priorityModel.fireTableDataChanged();
                }
              }
            }
            // Selects the rows at their new positions, so repeated clicks keep moving the same
            // elements.
            table.clearSelection();
            for (int row : selectedRows) {
              table.addRowSelectionInterval(row, row);
            }
          } catch (Throwable exc) {
            // Any failure aborts the edit under this key; end is still called in the finally
            // block.
            trans.abort(
                exc,
                "ProducerPropertiesControl.alterPriority");
          } finally {
            trans.end();
          }
        }
      }

    };

    tableListener = new MouseAdapter() {

      // selects all other rows that hold the same value in the clicked column
      public void mouseClicked(MouseEvent e) {
        super.mouseClicked(e);
        // Clicks in the last two columns don't extend the selection.
        if (table.getSelectedColumn() < table.getColumnCount() - 2) {
          int row =
              table.getSelectionModel().getLeadSelectionIndex();
          int column = table.getColumnModel()
              .getSelectionModel().getLeadSelectionIndex();
          // Values are compared as strings in the lead column; rows with a null value are never
          // added.
          String marked = (String) table.getValueAt(row, column);
          for (int i = 0; i < table.getRowCount(); i++) {
            if (i != row) {
              String value =
                  (String) table.getValueAt(i, column);
              if (value != null && value.equals(marked)) {
                table.addRowSelectionInterval(i, i);
              }
            }
          }
        }
      }

      public void mousePressed(MouseEvent event) {
        JTable table = (JTable) event.getSource();
        // Sets column 0's tooltip to the model's column-0 text for the lead selected row, using a
        // new renderer on every press.
        int row = table.getSelectionModel().getLeadSelectionIndex();
        TableColumnModel columnModel = table.getColumnModel();
        DefaultTableCellRenderer descriptionRenderer =
            new DefaultTableCellRenderer();
        String desc =
            (String) table.getModel().getValueAt(row, 0);
        descriptionRenderer.setToolTipText(desc);
        TableColumn column0 = columnModel.getColumn(0);
        column0.setCellRenderer(descriptionRenderer);
      }

    };

    // createPresentation, called next, replaces this table and priorityModel with the ones from
    // createPriorityTable.
    table = (JTable) createTable();
    presentation = createPresentation();
    // presentation must already be set, because this scroll pane wraps it.
    scrollPane = createScrollPane();
  }

  protected void setPriorityTableModel(TableModel tableModel) {
    this.tableModel = tableModel;
  }

  private JComponent createTable() {
    JTable result = new HeaderTooltipTable();
    result.setEnabled(true);
    result.setRowSelectionAllowed(false);
    result.setColumnSelectionAllowed(false);
    result.setCellSelectionEnabled(true);
    result.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    result.transferFocusUpCycle();

    return result;
  }

  private JPanel createPresentation() {
    // Columns are gap, growing table, gap, a 38dlu control column and gap. Rows 3, 5, 7 and 9 hold
    // the label, the step field and the up and down buttons, with rows 4, 6 and 8 as spacers; the
    // table spans rows 2 to 9.
    FormLayout layout = new FormLayout(smallGap + ",fill:10dlu:grow," + smallGap + "," +
        "38dlu" +
        "," + smallGap,
        smallGap + ",fill:10dlu:grow," + mediumGap + "," + tinyGap + "," +
            largeGap + ",10dlu," + largeGap + ",10dlu," + largeGap + "," +
            smallGap);
    CellConstraints cellConstraints = new CellConstraints();
    PanelBuilder panelBuilder = new PanelBuilder(layout);

    panelBuilder.add(createPriorityTable(), cellConstraints
        .xywh(2, 2, 1, 8));

    final String stepLabel = I18N.get("GUI").getString(
        "PriorityOrderControl.steps.label");
    JLabel stepsLabel = new DecisiveLabel(stepLabel);
    panelBuilder.add(stepsLabel, cellConstraints.xy(4, 3));

    stepField = new JTextField("1");
    stepField.addFocusListener(new FocusListener() {

      public void focusGained(FocusEvent e) {
      }

      public void focusLost(FocusEvent e) {
        try {
          // Zero becomes 1 and a negative value becomes its absolute value, so "-3" gives step 3
          // and the field shows 3.
          step = new Integer(stepField.getText()).intValue();
          if (step == 0) {
            step = 1;
          }
          step = Math.abs(step);
          stepField.setText(String.valueOf(Math.abs(step)));
        } catch (NumberFormatException exc) {
          // For text that is not an integer, only the field is reset to "1"; step keeps its
          // previous value.
          stepField.setText("1");
        }
      }

    });
    panelBuilder.add(stepField, cellConstraints.xy(4, 5));

    upButton = createButton("up", "search_prev.gif");
    panelBuilder.add(upButton, cellConstraints.xy(4, 7));

    downButton = createButton("down", "search_next.gif");
    panelBuilder.add(downButton, cellConstraints.xy(4, 9));

    return panelBuilder.getPanel();
  }

  private JScrollPane createScrollPane() {
    JScrollPane result = new JScrollPane(presentation,
        ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
        ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    result.setPreferredSize(new Dimension(630, 372));

    return result;
  }

  private JButton createButton(String name, String imageUrl) {
    JButton result = new StyledButton();

    // The icon is set only if the resource is found; otherwise the button has none.
    URL url = Resources.getResourceUrl("de/fenmedor/resources/icons/" + imageUrl);
    if (url != null) {
      ImageIcon image = new ImageIcon(url);
      result.setIcon(image);
    }

    result.setName(name);
    // The shared listener reads the name set above to choose the direction.
    result.addMouseListener(buttonListener);

    return result;
  }

  // ****Control implementation****

  public void dispose() {
    // don't care
  }

  public Object getAbstraction() {
    return abstraction;
  }

  public JComponent getPresentation() {
    return scrollPane;
  }

  public void refresh(Object token) {
    presentation.revalidate();
    presentation.repaint();
  }

  public void setAbstraction(Object token) {
    abstraction = (Element2) token;
    // The abstraction must be a Model; any other Element2 throws a ClassCastException here.
    priorityModel = new PriorityTableModel((Model) abstraction);
    if (tableModel != null) {
      priorityModel.addTableModel(tableModel);
    }

    table.setModel(priorityModel);
    table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
    // Auto-resize is off, so each column is given a 50-pixel minimum width to keep it readable.
    for (int i_colidx = 0; i_colidx < table.getColumnCount(); i_colidx++) {
      table.getColumnModel().getColumn(i_colidx).setMinWidth(50);
    }

    refresh();
  }

  /**
   * Method to create the table that represents the priorities.
   */
  private JComponent createPriorityTable() {
    PriorityTableControl prioritytableControl = new PriorityTableControl();

    // Built from the screen state's current scenario model because no abstraction is set yet while
    // the constructor runs.
    Model model = screenState.getModel().getScenario().getModel();
    PriorityTableModel tm = new PriorityTableModel(model);
    if (tableModel != null) {
      tm.addTableModel(tableModel);
    }
    priorityModel = tm;
    prioritytableControl.setAbstraction(tm);
    JTable table = (JTable) prioritytableControl.getPresentation();
    // From here on, the listeners and buttons act on the control's table through this field.
    this.table = table;

    table.setColumnSelectionAllowed(false);
    table.setRowSelectionAllowed(true);
    // Adds same-value row selection and the column-0 tooltip described in tableListener.
    table.addMouseListener(tableListener);
    table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
    // choose min width for all columns
    for (int i_colidx = 0; i_colidx < table.getColumnCount(); i_colidx++) {
      TableColumn col = table.getColumnModel().getColumn(i_colidx);
      col.setMinWidth(50);
      col.setPreferredWidth(100);
    }
    // The table is wrapped in its own scroll pane so wide tables scroll horizontally inside the
    // form cell.
    JScrollPane jsp = new JScrollPane(table);
    jsp
        .setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
    jsp
        .setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    jsp.setPreferredSize(new Dimension(368, 50));
    jsp.setFocusable(false);
    return jsp;
  }

  public Object getSelection() {
    // No selection is exposed, and setSelection below ignores its argument.
    return null;
  }

  public void setSelection(Object token) {

  }

}
