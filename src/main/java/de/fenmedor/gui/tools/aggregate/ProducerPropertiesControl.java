/*
 * Builds the property sheet for the producer that a box refers to. The sheet holds start and stop
 * value fields, a stop-absolute checkbox, a resource table, a priority-order table with a listing
 * button, and an embedded resources-use control. Text typed into a start or stop field is
 * committed when the field loses focus. The text is parsed as a number and written into the cached
 * start or stop factor and its "input" series, inside an undo transaction on the element's
 * storage. setAbstraction swaps in another box and resyncs the checkbox and the fields from its
 * producer.
 */
package de.fenmedor.gui.tools.aggregate;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.validation.ValidationResultModel;

import de.fenmedor.AppUtils;
import de.fenmedor.actions.IActionRegistry;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.controls.Control;
import de.fenmedor.gui.swing.DecisiveCheckBox;
import de.fenmedor.gui.swing.DecisiveLabel;
import de.fenmedor.gui.swing.PlaceholderTextField;
import de.fenmedor.gui.swing.StyledButton;
import de.fenmedor.gui.tools.AbstractSheet;
import de.fenmedor.gui.tools.SheetTool;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.editor.ElementEditor;
import de.fenmedor.model.elems.Box;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Model;
import de.fenmedor.model.elems.Producer;
import de.fenmedor.model.elems.XYSeries;
import de.fenmedor.undo.UndoStorage;
import de.fenmedor.undo.UndoTransaction;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;


/**
 * The sheet keeps the edited box and its producer, and works out every widget state from them on
 * construction and in setAbstraction.
 */
public class ProducerPropertiesControl extends AbstractSheet {
   @SuppressWarnings("unused")
   private JComponent presentation;

   /**
    * Holds the box being edited, typed as Element2; it is cast back to Box wherever its ref or the
    * table models need it.
    */
   private Element2 abstraction;

   /**
    * This is the box's ref, cast to Producer; setAbstraction allows it to be null and then leaves
    * the widgets unchanged.
    */
   private Producer producer;
   /**
    * Cached so that setValues writes into the same factor instance whose formula text the start
    * field shows.
    */
   private Factor startFactor;
   private Factor stopFactor;
   private Control validationControl;
   private Control resourcesControl;

   @SuppressWarnings("unused") private ScreenState2 context;
   private ElementEditor aggregateEditor;

   private PlaceholderTextField startField;
   private PlaceholderTextField stopField;
   private JTable priorityTable;
   private PriorityOrderTableModel priorityModel;
   private JButton priorityOrderButton;
   /**
    * Points to the last field built by createField, which is stopField after createPresentation;
    * dispose detaches focusListener from this field only.
    */
   private PlaceholderTextField editedField;
   @SuppressWarnings("unused") private JButton priorityButton;
   private JCheckBox stopAbsoluteBox;
   /**
    * Both the start field and the stop field share this listener; the field's name ("Start" or
    * "Stop") tells setValues which factor to change.
    */
   private FocusListener focusListener = new FocusAdapter() {
      @Override
      public void focusLost(FocusEvent e) {
         // Wenn das Textfeld den Focus verliert, dann Undo
         // vorbereiten:
         UndoTransaction ut = abstraction.getStorage().createEdit(
               I18N.get("Undo").getString("UndoableEdit.setDuration"), true);

         try {

            // neuen Wert aus dem Textfeld holen
            String valueString = ((PlaceholderTextField)e.getSource()).getText();
            String whatField = ((PlaceholderTextField)e.getSource()).getName();
            setValues(valueString, whatField);

         }
         catch (Throwable ex) {
            // Any Throwable, including runtime errors from the factor or series, aborts the
            // transaction so that partial changes are rolled back.
            ut.abort(ex, "ProducerPropertiesControl.setDuration");
         } finally {
            // The transaction is ended in finally, so it is closed whether setValues succeeds or
            // fails.
            ut.end();
         }
      }
   };

   /**
    * Expects clicks from a JButton named "up" or "down", and moves the selected priority row one
    * step in that direction.
    */
   private MouseAdapter mouseListener = new MouseAdapter() {
      private int selectedRow = -1;

      @Override
      public void mouseClicked(MouseEvent e) {
         super.mouseClicked(e);
         selectedRow = priorityTable.getSelectedRow();
         // When no row is selected, only a message is shown and no undo transaction is opened.
         if (selectedRow < 0) {
            context.getDialogHandler().showTextMessage(
                  I18N.get("GUI").getString("ProducerPropertiesControl.info.noRowSelected"));
            return;
         }
         UndoTransaction ut = abstraction.getStorage().createEdit(
               I18N.get("Undo").getString("UndoableEdit.alterPriority"), true);
         try {
            int newRow = selectedRow;
            String direction = "";
            if (((JButton)e.getSource()).getName().equals("up")) {
               newRow--;
               direction = "up";
            } else if (((JButton)e.getSource()).getName().equals("down")) {
               newRow++;
               direction = "down";
            }
            // The move only happens inside the table bounds. With selectedRow 0 and "up", newRow
            // is -1, so nothing moves, but moveSelection still runs and reports the highest
            // priority.
            if (newRow >= 0 && newRow < priorityTable.getRowCount()) {
               priorityModel.movePriority(selectedRow, direction);
               priorityModel.fireTableDataChanged();
            }
            moveSelection(direction, priorityTable.getRowCount());
         } catch (Throwable ex) {
            ut.abort(ex, "ProducerPropertiesControl.alterPriority");
         } finally {
            ut.end();
         }
      }

      // Computes the selection from selectedRow, the row as it was before the move. With rowCount
      // 5, selectedRow 4 and "down", newSelection is 5, so the selection is cleared and the
      // lowest-priority message is shown.
      private void moveSelection(String direction, int rowCount) {
         int newSelection = -1;
         if (direction.equals("up")) {
            newSelection = selectedRow - 1;
         } else if (direction.equals("down")) {
            newSelection = selectedRow + 1;
         }
         if (newSelection >= 0 && newSelection < rowCount) {
            priorityTable.setRowSelectionInterval(newSelection, newSelection);
         } else if (newSelection < 0) {
            priorityTable.clearSelection();
            context.getDialogHandler().showTextMessage(
                  I18N.get("GUI").getString("ProducerPropertiesControl.info.highestPriority"));
         } else if (newSelection >= rowCount - 1) {
            priorityTable.clearSelection();
            context.getDialogHandler().showTextMessage(
                  I18N.get("GUI").getString("ProducerPropertiesControl.info.lowestPriority"));
         }

      }
   };
   private final String gapSmall = "7dlu";
   private final String gapTiny = "3dlu";

   private final String gapMedium = "9dlu";
   private final String gapLarge = "14dlu";
   private final String columnSpecs = "74dlu,7dlu,74dlu,3dlu,26dlu";
   /**
    * Yields 13 rows. With the leading gapSmall row that the layout adds, the form has 14 rows, and
    * row 14 is the 78dlu row used for the resources-use control.
    */
   private final String rowSpecs = gapMedium + "," + gapTiny
                                   + ","
                                   + "2dlu, 12dlu,20dlu,"
                                   + gapMedium
                                   + ","
                                   + gapTiny
                                   + ","
                                   + "36dlu,14dlu,10dlu,14dlu,"
                                   + gapTiny
                                   + ", 78dlu";

   /**
    * The box's ref must be a Producer, or the cast throws ClassCastException. The aggregate editor
    * is looked up by the component name "AggregateEditing".
    */
   public ProducerPropertiesControl(final Box box, final SheetTool sheetTool, ScreenState2 context) {
      super(sheetTool);
      abstraction = box;
      producer = (Producer)((Box)abstraction).getRef();
      this.context = context;

      aggregateEditor = (ElementEditor)context.getMethods().findComponent("AggregateEditing");
      // Must run before createPresentation, which places resourcesControl's presentation and
      // passes it the resource table.
      createResourcesUseControl();

      presentation = createPresentation();
   }

   /**
    * Lays out the labels, fields, checkbox, tables and button on a FormLayout, and caches the
    * start and stop factors of the current producer.
    */
   private JComponent createPresentation() {
      // Columns add up to 13: gap, 82, gap, 82, gap, 10, 18, the five columnSpecs entries, then a
      // final gap. The panel spans all 13 columns
      // through con.xywh(1, 14, 13, 1).
      FormLayout layout = new FormLayout(gapSmall
                                         + ",82dlu,"
                                         + gapSmall
                                         + ",82dlu,"
                                         + gapTiny
                                         + ",10dlu,18dlu,"
                                         + columnSpecs
                                         + ","
                                         + gapSmall,
            gapSmall + "," + rowSpecs);

      CellConstraints con = new CellConstraints();
      // also create the panel:
      PanelBuilder builder = new PanelBuilder(layout);
      // Label Ressourcen:
      String labelString = I18N.get("GUI").getString("ProducerPropertiesControl.resources.label");
      // Spans columns 2 to 6 in layout row 7, the 9dlu gapMedium row; the resource table below it
      // takes rows 9 to 13.
      builder.add(new DecisiveLabel(labelString), con.xyw(2, 7, 5));

      // Tabelle für Ressourcen:
      builder.add(createResourceTable(), con.xywh(2, 9, 5, 5));

      // Beschriftung Start
      String labelStart = I18N.get("GUI").getString("ProducerPropertiesControl.start.label");
      DecisiveLabel startLabel = new DecisiveLabel(labelStart);
      String toolTip = I18N.get("GUI").getString("ProducerPropertiesControl.start.tooltip");
      startLabel.setToolTipText(toolTip);
      builder.add(startLabel, con.xy(2, 2));
      // The factors are cached here because setValues writes to these instances. They belong to
      // the current producer and are replaced in setAbstraction.
      startFactor = producer.getStartValueFactor();
      startField = createField(startFactor, "Start");
      builder.add(startField, con.xywh(2, 4, 1, 2));

      // Beschriftung Stopp
      String labelStopp = I18N.get("GUI").getString("ProducerPropertiesControl.stop.label");
      DecisiveLabel stoppLabel = new DecisiveLabel(labelStopp);
      toolTip = I18N.get("GUI").getString("ProducerPropertiesControl.stop.tooltip");
      stoppLabel.setToolTipText(toolTip);
      builder.add(stoppLabel, con.xy(4, 2));

      stopFactor = producer.getStopValueFactor();
      stopField = createField(stopFactor, "Stop");
      builder.add(stopField, con.xywh(4, 4, 1, 2));

      // Beschriftung Absolutwert
      String labelStopAbsolute = I18N.get("GUI").getString(
            "ProducerPropertiesControl.stopAbsolute.label");
      DecisiveLabel stopAbsoluteLabel = new DecisiveLabel(labelStopAbsolute);
      stopAbsoluteBox = createStopAbsoluteCB();
      // The item listener is already attached at this point. Because it compares the producer's
      // flag with the box state, syncing the box here does not record an undo edit.
      stopAbsoluteBox.setSelected(producer.getStopAbsolute());
      stopAbsoluteBox.setHorizontalAlignment(SwingConstants.LEFT);
      builder.add(stopAbsoluteLabel, con.xy(2, 6));
      builder.add(stopAbsoluteBox, con.xy(4, 6));

      // Label Priorität:
      String priorityLabel = I18N.get("GUI").getString(
            "ProducerPropertiesControl.priority.label");
      builder.add(new DecisiveLabel(priorityLabel), con.xywh(8, 2, 2, 2));

      // Tabelle für Prioritäten:
      JComponent priorityTab = createPriorityTable();

      // Button für Listen Priorität
      IActionRegistry registry = context.getActionRegistry();
      // The action gets priorityModel as its argument, and createPriorityTable, called just above,
      // is what assigns that field.
      priorityOrderButton = new StyledButton(registry.getAction(
            "PriorityOrderTool.listPriorities").withArguments(
            new Object[] { priorityModel }));
      // Covers columns 9 to 12 and rows 2 to 4, to the right of the priority label.
      builder.add(priorityOrderButton, con.xywh(9, 2, 4, 3));

      // The priority table spans columns 8 to 12 and rows 6 to 13, beside the resource table.
      builder.add(priorityTab, con.xywh(8, 6, 5, 8));
      // Verf. Ressourcen:
      builder.add(resourcesControl.getPresentation(), con.xywh(1, 14, 13, 1));

      return builder.getPanel();
   }

   /**
    * Toggling the box flips the producer's stop-absolute flag inside its own undo transaction,
    * then passes the producer to the aggregate editor through addProducer.
    */
   private JCheckBox createStopAbsoluteCB() {
      JCheckBox result = new DecisiveCheckBox();
      result.addItemListener(new ItemListener() {

         public void itemStateChanged(final ItemEvent e) {
            if (producer != null) {
               boolean absolute = producer.getStopAbsolute();
               boolean willBeAbsolute = stopAbsoluteBox.isSelected();
               // Only a real change opens a transaction, so the programmatic setSelected calls
               // that mirror the producer's flag create no undo entry.
               if (absolute != willBeAbsolute) {
                  UndoStorage storage = producer.getStorage();
                  String undoText = I18N.get("Undo").getString("UndoableEdit.changeStopAbsolute");
                  UndoTransaction ut = storage.createEdit(undoText,
                        true);
                  try {
                     producer.setStopAbsolute(willBeAbsolute);
                     aggregateEditor.addProducer(producer);
                  } catch (Exception ex) {
                     // The undo text itself is passed as the abort context string.
                     ut.abort(ex, undoText);
                  } finally {
                     ut.end();
                  }
               }
            }

         }
      });
      return result;
   }

   /**
    * Wraps the box in a ResourcesTableModel and passes the resulting JTable to the resources-use
    * control.
    */
   private JComponent createResourceTable() {
      ResourceTableControl aggregateTableControl = new ResourceTableControl();
      aggregateTableControl.setAbstraction(new ResourcesTableModel((Box)abstraction));
      if (resourcesControl != null) {
         ((ResourcesUseControl)resourcesControl).setResourcesTable(aggregateTableControl.getTable());
      }

      return aggregateTableControl.getPresentation();
   }

   /**
    * The priority model is built from the box and the model of the context's current scenario, and
    * it is also kept in priorityModel for the listing button.
    */
   private JComponent createPriorityTable() {
      PriorityTableControl priorityControl = new PriorityTableControl();
      Model model = context.getModel().getScenario().getModel();
      priorityModel = new PriorityOrderTableModel((Box)abstraction, model);
      priorityControl.setAbstraction(priorityModel);
      priorityTable = (JTable)priorityControl.getPresentation();
      priorityTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
      TableColumn column = priorityTable.getColumnModel().getColumn(0);
      // The row count is read only once, at build time. For example, 12 rows give the first column
      // a minimum width of 183 instead of 200.
      if (priorityTable.getRowCount() < 9) {
         column.setMinWidth(200);
      } else {
         column.setMinWidth(183);
      }
      priorityTable.getColumnModel().getColumn(1).setMinWidth(30);
      priorityTable.addMouseListener(new MouseAdapter() {

         @Override
         public void mouseClicked(MouseEvent e) {
            // nothing
         }

         @Override
         public void mousePressed(MouseEvent e) {
            JTable target = (JTable)e.getSource();
            // Uses the lead selection row at the moment of the press to pick the tooltip text.
            int row = target.getSelectionModel().getLeadSelectionIndex();

            TableColumnModel columnModel = target.getColumnModel();
            DefaultTableCellRenderer renderer = new DefaultTableCellRenderer();
            // Installs a new renderer for column 0 on each press, so the tooltip of the whole
            // column becomes that row's column-0 text.
            renderer.setToolTipText((String)target.getModel().getValueAt(row, 0));
            columnModel.getColumn(0).setCellRenderer(renderer);
         }

      });
      JScrollPane scroller = new JScrollPane(priorityTable);
      scroller.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
      scroller.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
      // The scroll pane itself is made non-focusable; only the table inside it takes focus.
      scroller.setFocusable(false);
      return scroller;
   }

   /**
    * Builds a field from the factor's formula text. The field name must be "Start" or "Stop" for
    * setValues to map edits back to a factor.
    */
   private PlaceholderTextField createField(Factor factor, String name) {
      editedField = new PlaceholderTextField(context);
      editedField.setName(name);
      // On platforms other than Linux, the field takes the default border of a fresh JScrollPane.
      if (!AppUtils.isLinux()) {
         JScrollPane scroll = new JScrollPane();
         Border border = scroll.getBorder();
         editedField.setBorder(border);
      }
      editedField.setText(factor.getFormulaText());
      editedField.addFocusListener(focusListener);

      return editedField;
   }

   private void createResourcesUseControl() {
      resourcesControl = new ResourcesUseControl(context);
   }

   public void setSelection(final Object object) {
      throw new UnsupportedOperationException();

   }

   public Object getSelection() {
      throw new UnsupportedOperationException();
   }

   public Object getAbstraction() {
      return abstraction;
   }

   /**
    * The new abstraction must be a Box whose ref is a Producer. The checkbox, the cached factors
    * and the start and stop fields are synced only when that producer is not null.
    */
   public void setAbstraction(final Object object) {
      // The resources-use control is updated first, even when the new box has no producer.
      resourcesControl.setAbstraction(object);
      abstraction = (Element2)object;
      producer = (Producer)((Box)abstraction).getRef();
      if (producer != null) {
         boolean absolute = producer.getStopAbsolute();
         stopAbsoluteBox.setSelected(absolute);
         startFactor = producer.getStartValueFactor();
         stopFactor = producer.getStopValueFactor();
         // The fields show the formula text of the newly cached factors, which are the ones later
         // edits will change.
         startField.setText(startFactor.getFormulaText());
         stopField.setText(stopFactor.getFormulaText());
      }

   }

   /**
    * Builds the panel lazily if it is still null.
    */
   public JComponent getPresentation() {
      if (presentation == null) {
         presentation = createPresentation();
      }
      return presentation;
   }

   /**
    * Detaches the shared focus listener from editedField and disposes the resources-use control.
    */
   public void dispose() {
      resourcesControl.dispose();
      if (editedField != null) {
         editedField.removeFocusListener(focusListener);
      }

      if (priorityButton != null) {
         priorityButton.removeMouseListener(mouseListener);
      }

   }

   /**
    * Delegates to validationControl when it is set, and otherwise falls back to the inherited
    * result model.
    */
   @Override
   public ValidationResultModel getValidationResultModel() {
      if (validationControl != null) {
         return validationControl.getValidationResultModel();
      }
      return super.getValidationResultModel();
   }

   /**
    * Den neuen Start- bzw. Stoppwert auf den zugehörigen Faktor setzen.
    *
    * @param valueString
    *           neuer Wert
    * @param whatField
    *           Name des Feldes, das geändert werden soll
    */
   private void setValues(String valueString, String whatField) {
      // The text is parsed before any write. For "12.5" in the start field, the start factor's
      // formula text becomes "12.5" and every existing x of its "input" series is added again with
      // y 12.5. A field name other than "Start" or "Stop" changes nothing.
      Factor factor = null;
      XYSeries series = null;
      try {
         double value = Double.parseDouble(valueString);
         if (whatField.equals("Start")) {
            factor = startFactor;
            startFactor.setFormulaText(valueString);
            series = startFactor.getXYSeriesWithType("input");

         } else if (whatField.equals("Stop")) {
            factor = stopFactor;
            stopFactor.setFormulaText(valueString);
            series = stopFactor.getXYSeriesWithType("input");

         }
         // A factor with no "input" series only gets its formula text changed.
         if (series != null) {
            double[] xValues = series.getXValues();
            for (double inX : xValues) {
               series.addValue(inX, value);
            }
         }
      }
      catch (NumberFormatException nfe) {
         // Abbruch, alte Werte wiederherstellen:
         if (whatField.equals("Start")) {
            // On unparsable text such as "abc", the field is reset to the factor's formula text,
            // so it shows the last accepted value again.
            startField.setText(startFactor.getFormulaText());
         } else if (whatField.endsWith("Stop")) {
            stopField.setText(stopFactor.getFormulaText());
         }
      }
   }

   /**
    * Only the resources-use control is refreshed; the fields and the priority table stay as they
    * are.
    */
   public void refresh(Object object) {
      resourcesControl.refresh(object);
   }

}
