/*
 * Context menu for one table view. It offers adding curves, removing the table, CSV and Excel
 * export, renaming, showing a description and freezing, plus value and bold-row edits for
 * selected-values tables. The constructor builds the fixed items once. Before an item runs,
 * setTable and updateItems must store the target table (and row and mouse position) in the items'
 * actions. Freezing and removal wrap their model changes in an undo transaction that is rolled
 * back on an exception and ended in every case, and the add-curve and freeze items follow the
 * table's frozen flag.
 */
package de.fenmedor.gui.tools.table;

import de.fenmedor.actions.DecisiveAction;
import de.fenmedor.actions.IActionRegistry;
import de.fenmedor.actions.IDecisiveAction;
import de.fenmedor.gui.EditorFrame;
import de.fenmedor.gui.tools.AbstractMultiSheetTool;
import de.fenmedor.gui.tools.chart.ChartTool2;
import de.fenmedor.gui.tools.chart.ChartUtilities;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.ComponentFactory;
import de.fenmedor.methods.export.Exportable;
import de.fenmedor.model.elems.CurveGroup;
import de.fenmedor.model.elems.ModelElement;
import de.fenmedor.model.elems.SimCockpit;
import de.fenmedor.model.elems.Table;
import de.fenmedor.undo.UndoRecorder;
import de.fenmedor.undo.UndoTransaction;
import de.fenmedor.util.LogSetup;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class TablePopupMenu extends JPopupMenu
  {
    /**
     * Logger named after the package; only the freeze action writes to it, when the table has no
     * parent sheet.
     */
    private Logger logger = Logger.getLogger(this.getClass().getPackage()
        .getName());

    /**
     * Set by setTable and by the freeze action; the export and freeze actions read it directly
     * rather than the "selectedTable" value.
     */
    private Table table;
    /**
     * May be null; buildMenu then skips the colour items, but rename, description and freeze
     * dereference it.
     */
    private TableControl tableControl;

    private EditorFrame context;

    private JMenuItem addCurveItem;
    private JMenuItem removeTableItem;
    private JMenuItem exportCsvItem;
    private JMenuItem exportExcelItem;
    private JMenuItem freezeItem;
    /**
     * These three items are built in buildMenu but only added to the menu by setTable.
     */
    private JMenuItem changeValuesItem;
    private JMenuItem addBoldRowItem;
    private JMenuItem removeBoldRowItem;

    public TablePopupMenu(TableControl tableControl, EditorFrame context)
    {
      this.tableControl = tableControl;
      this.context = context;

      buildMenu();
    }

    /**
     * The argument must be a non-null Table: another type fails the cast, and null fails at
     * getType.
     */
    public void setTable(Object table)
    {
      this.table = (Table)table;
      updateEnabledState(this.table);
      // The value and bold-row items are appended at the end of the menu, and only for unfrozen
      // tables of type "selectedValuesType".
      if ("selectedValuesType".equals(this.table.getType()) && !this.table.getFreezed())
      {
        this.add(changeValuesItem);
        this.add(addBoldRowItem);
        this.add(removeBoldRowItem);
      }
    }

    private void buildMenu()
    {
      addCurveItem = createAddCurveItem();
      this.add(addCurveItem);

      removeTableItem = createRemoveTableItem();
      this.add(removeTableItem);

      exportCsvItem = createExportCsvItem();
      this.add(exportCsvItem);

      exportExcelItem = createExportExcelItem();
      this.add(exportExcelItem);

      this.add(createRenameItem());
      this.add(createDescriptionItem());

      freezeItem = createFreezeItem();
      this.add(freezeItem);

      changeValuesItem = createChangeValuesItem();
      addBoldRowItem = createAddBoldRowItem();
      removeBoldRowItem = createRemoveBoldRowItem();
      // The cast holds because createRemoveTableItem builds its action from DecisiveAction.
      context.getActionRegistry().registerAction((IDecisiveAction)removeTableItem.getAction());
      // No table has been set during construction, so this call changes nothing here;
      // updateEnabledState ignores null.
      updateEnabledState(table);
      if (tableControl != null)
      {
        this.add(tableControl.getPopupMenu().createBackgroundItem());
        this.add(tableControl.getPopupMenu().createForegroundItem());
      }
    }

    /**
     * Stores the clicked table under "selectedTable" in each fixed item's action. For
     * selected-values tables, it also stores the mouse position and the row, and enables those
     * items only if the table is unfrozen.
     */
    public void updateItems(Table table, MouseEvent e, int selectedRow)
    {
      addCurveItem.getAction().putValue("selectedTable", table);
      removeTableItem.getAction().putValue("selectedTable", table);
      exportCsvItem.getAction().putValue("selectedTable", table);
      exportExcelItem.getAction().putValue("selectedTable", table);
      freezeItem.getAction().putValue("selectedTable", table);
      if ("selectedValuesType".equals(table.getType()))
      {
        changeValuesItem.getAction().putValue("selectedTable", table);
        final int x = e.getX();
        final int y = e.getY();
        changeValuesItem.getAction().putValue("xpos", x);
        changeValuesItem.getAction().putValue("ypos", y);
        changeValuesItem.setEnabled(!table.getFreezed());

        addBoldRowItem.getAction().putValue("selectedTable", table);
        addBoldRowItem.setEnabled(!table.getFreezed());
        // A negative row means no row is selected, so the item is disabled and any "selectedRow"
        // from an earlier call stays in the action; for example, -1 disables both bold-row items.
        if (selectedRow < 0)
          addBoldRowItem.setEnabled(false);
        else
          addBoldRowItem.getAction().putValue("selectedRow", selectedRow);

        removeBoldRowItem.getAction().putValue("selectedTable", table);
        removeBoldRowItem.setEnabled(!table.getFreezed());
        if (selectedRow < 0)
          removeBoldRowItem.setEnabled(false);
        else
          removeBoldRowItem.getAction().putValue("selectedRow", selectedRow);
      }
    }

    private JMenuItem createDescriptionItem()
    {
      IDecisiveAction action = new DecisiveAction(
          "SimcockpitDescriptionTool.showDescription") {

        public void actionPerformed(ActionEvent e)
        {

          // Runs a copy of the registered description action whose argument is the control's
          // abstraction, not the "selectedTable" value.
          context.getActionRegistry()
              .getAction("SimcockpitDescriptionTool.showDescription")
              .copyWithArgs(new Object[] {
                TablePopupMenu.this.tableControl.getAbstraction() }).actionPerformed(e);

        }
      };
      return action.getMenuItem();
    }

    private JMenuItem createFreezeItem()
    {
      IDecisiveAction action = new DecisiveAction("TablePopup.FreezeTable") {

        public void actionPerformed(ActionEvent e)
        {
          // The target comes from "selectedTable", which updateItems must have stored.
          final Table t = (Table)this.getValue("selectedTable");
          UndoRecorder x = t.getStorage();
          final String undoString = I18N.get("Undo").getString(
              "UndoableEdit.freezeTable");
          UndoTransaction trans = x.createEdit(undoString, true);
          try
          {

            ComponentFactory methods = context.getActionMethods();

            // The sheet is taken from the table last given to setTable. Without a parent the
            // action only logs and still freezes.
            SimCockpit sheet = (SimCockpit)TablePopupMenu.this.table.getParentElement();
            if (sheet != null)
            {
              ((AbstractMultiSheetTool)methods.getTool("SimCockpitTool")).openSheet(sheet);
            }
            else
            {
              logger.log(Level.INFO, "ChartTool.ADD_CURVES_ACTION, no simcockpit found");
            }

            // The deep copy becomes a sibling of the original under the same parent and is handed
            // to the chart tool as the frozen table.
            Table frozenTab = TablePopupMenu.this.copyForFreeze(t);
            t.getParentElement().addElement(frozenTab);
            ((ChartTool2)context.getActionMethods().getTool("ChartTool"))
                .addFrozenTable(frozenTab);

            ChartUtilities.freezeGroup(t);
            // The control and menu are pointed back at the original, and its frozen flag then
            // decides whether add-curve and freeze stay enabled.
            TablePopupMenu.this.tableControl.setAbstraction(t);
            TablePopupMenu.this.table = t;
            TablePopupMenu.this.updateEnabledState(t);
          }
          catch (Exception ex)
          {
            // Every exception is caught and rolled back here and not rethrown.
            trans.rollback(ex, undoString);
          }
          finally
          {
            // Ending the transaction runs after both success and rollback.
            trans.end();
          }
        }
      };
      return action.getMenuItem();
    }

    /**
     * Only the add-curve and freeze items depend on the flag here; updateItems handles the
     * selected-values items.
     */
    private void updateEnabledState(Table t)
    {
      if (t != null)
      {
        boolean enabled = !t.getFreezed();
        addCurveItem.setEnabled(enabled);
        freezeItem.setEnabled(enabled);
      }
    }

    /**
     * Clears the trace on the clone and on the first CurveGroup found in it; if the clone holds
     * two groups, the second keeps its trace.
     */
    private Table copyForFreeze(Table table)
    {
      Table result = (Table)table.deepClone();
      result.setTrace(null);

      List list = result.getElementsByClass(CurveGroup.class);
      if (!list.isEmpty())
        ((CurveGroup)list.get(0)).setTrace(null);
      return result;
    }

    private JMenuItem createExportCsvItem()
    {
      IDecisiveAction action = new DecisiveAction("TablePopup.ExportTableCSV") {

        public void actionPerformed(ActionEvent e)
        {
          Exportable exp = (Exportable)TablePopupMenu.this.context.getActionMethods()
              .getExportable("Exporting");
          IDecisiveAction expAction = TablePopupMenu.this.context.getActionRegistry()
              .getAction("Exporting.exportCSV");
          // The exporter receives the table last set by setTable or the freeze action, and
          // SHOW_FILECHOOSER asks it to show a file chooser.
          expAction.putValue("Table", TablePopupMenu.this.table);
          expAction.putValue("SHOW_FILECHOOSER", Boolean.TRUE);
          expAction.actionPerformed(e);
        }
      };
      return action.getMenuItem();
    }

    private JMenuItem createExportExcelItem()
    {
      IDecisiveAction action = new DecisiveAction("TablePopup.ExportTableExcel") {

        public void actionPerformed(ActionEvent e)
        {
          Exportable exp = (Exportable)TablePopupMenu.this.context.getActionMethods()
              .getExportable("Exporting");
          IDecisiveAction expAction = TablePopupMenu.this.context.getActionRegistry()
              .getAction("Exporting.exportXLS");
          // Same hand-off as the CSV item, but to the registry's "Exporting.exportXLS" action.
          expAction.putValue("Table", TablePopupMenu.this.table);
          expAction.putValue("SHOW_FILECHOOSER", Boolean.TRUE);
          expAction.actionPerformed(e);
        }
      };
      return action.getMenuItem();
    }

    private JMenuItem createRenameItem()
    {
      IDecisiveAction action = new DecisiveAction("TablePopup.RenameTable") {

        public void actionPerformed(ActionEvent e)
        {
          // Renaming only starts inline editing on the control's title label; the edit itself is
          // committed elsewhere.
          TablePopupMenu.this.tableControl.getTitleLabel().startEditing();
        }
      };
      return action.getMenuItem();
    }

    private JMenuItem createChangeValuesItem()
    {
      // Unlike the other items, these three reuse registry actions instead of new DecisiveAction
      // instances.
      IDecisiveAction action = context.getActionRegistry().getAction(
          "TableTool.changeSelectedValues");
      return action.getMenuItem();
    }

    private JMenuItem createAddBoldRowItem()
    {
      IDecisiveAction action = context.getActionRegistry().getAction(
          "TableTool.addBoldRow");
      return action.getMenuItem();
    }

    private JMenuItem createRemoveBoldRowItem()
    {
      IDecisiveAction action = context.getActionRegistry().getAction(
          "TableTool.removeBoldRow");
      return action.getMenuItem();
    }

    private JMenuItem createAddCurveItem()
    {
      final IActionRegistry registry = context.getActionRegistry();

      IDecisiveAction action = new DecisiveAction("TablePopup.AddCurve") {

        public void actionPerformed(ActionEvent e)
        {
          final Table curveTable = (Table)this.getValue("selectedTable");
          // The table's curve group is passed as the argument of a copy of the table chooser's
          // open action.
          final CurveGroup cG = curveTable.getCurveGroup();
          IDecisiveAction openAddTableAction = registry.getAction(
              "TableChooserTool.openAddTable").copyWithArgs(
              new Object[] { cG });
          openAddTableAction.actionPerformed(e);
        }
      };
      return action.getMenuItem();
    }

    private JMenuItem createRemoveTableItem()
    {
      IDecisiveAction action = new DecisiveAction("TablePopup.RemoveTable") {

        public void actionPerformed(ActionEvent e)
        {
          // Removal detaches the group's references instead of deleting the table itself.
          final Table curveTable = (Table)this.getValue("selectedTable");
          final CurveGroup cG = curveTable.getCurveGroup();
          final String undoString = I18N.get("Undo").getString(
              "UndoableEdit.removeTable", cG.getName());
          UndoTransaction trans = cG.getStorage().createEdit(undoString, true);
          try
          {
            List<ModelElement> refs = cG.getRefs();

            // The loop ends only if each removeRefs call shrinks the list that getRefs returned,
            // taking its first element every time.
            while (refs.size() > 0)
            {
              cG.removeRefs(refs.get(0));
            }

            AbstractMultiSheetTool sheetTool = (AbstractMultiSheetTool)context.getActionMethods()
                .getTool("SimCockpitTool");
            // The current sheet is reopened after all references are gone.
            sheetTool.openSheet((SimCockpit)sheetTool.getCurrentSheet());

          }
          catch (Throwable ex)
          {
            // Any Throwable, including errors, rolls back the edit and is then reported through
            // the error handler.
            trans.rollback(ex, "TablePopup.RemoveTable");
            LogSetup.getErrorHandler().errorWithCause("ChartControl.CurvePopup.rollback_REMOVE", ex);
          }
          finally
          {
            trans.end();
          }
        }
      };
      return action.getMenuItem();
    }

  }
