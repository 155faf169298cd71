/*
 * Builds the popup menu shown over a table in the SimCockpit. The constructor creates the fixed
 * items: add curve, remove, CSV and Excel export, rename, description and freeze, plus background
 * and foreground colour when a TableControl is given. For tables of type "selectedValuesType",
 * setTable appends three registry-provided items only while the table is not frozen. Before the
 * menu is shown, updateSelection stores the table under "selectedTable" in each item's action,
 * which add-curve, remove and freeze read. The exports and parts of the freeze action read the
 * field set by setTable instead, so both calls must refer to the same table. Freezing adds an
 * unlinked copy of the table and re-evaluates which items are enabled.
 */
package de.fenmedor.gui.tools.table;

import de.fenmedor.actions.AbstractDecisiveAction;
import de.fenmedor.actions.IActionRegistry;
import de.fenmedor.actions.IDecisiveAction;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.tools.AbstractMultiSheetTool;
import de.fenmedor.gui.tools.chart.ChartUtilities;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.ComponentLookup;
import de.fenmedor.methods.export.ExportComponent;
import de.fenmedor.model.elems.CurveGroup;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.SimCockpit;
import de.fenmedor.model.elems.Table;
import de.fenmedor.undo.UndoStorage;
import de.fenmedor.undo.UndoTransaction;
import de.fenmedor.util.LogConfigurator;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Kontextmenü, welches über der Tabelle im Simcockpit agiert
 */
public class TableContextMenu extends JPopupMenu {
	
	/**
	 * The logger is named after the package, not the class.
	 */
	private Logger logger = Logger.getLogger(this.getClass().getPackage().getName());

	/**
	 * Set by setTable and by the freeze action. It stays null until setTable is called.
	 */
	private Table table;
	
	private TableControl tableControl;
	
	private ScreenState2 tools;
	
	private JMenuItem addCurveItem;

	private JMenuItem removeTableItem;

	private JMenuItem exportCsvItem;

	private JMenuItem exportExcelItem;
	
	private JMenuItem freezeTableItem;

	private JMenuItem changeValuesItem;

	private JMenuItem addBoldRowItem;

	private JMenuItem removeBoldRowItem;
	
	public TableContextMenu(TableControl tableControl, ScreenState2 tools) {
		this.tableControl = tableControl;
		this.tools = tools;
		// Both fields must be assigned first, because building the items reads the action registry
		// from tools and the colour items from tableControl.
		this.buildItems();
	}
	
	public void setTable(Object newT) {
		table = (Table) newT;
	    // Add-curve and freeze are enabled only while this table is not frozen.
	    this.updateFreezeState(table);
	    
	    // These items are added only here and never removed. Re-adding a component Swing already
	    // holds moves it rather than duplicating it. A table frozen later keeps the items, and
	    // updateSelection disables them.
	    if ("selectedValuesType".equals(table.getType())) {
	      if (!table.getFreezed()) {
	        this.add(changeValuesItem); 
	        this.add(addBoldRowItem); 
	        this.add(removeBoldRowItem);
	      }
	    }
	}
	
	private void buildItems() {
		addCurveItem = createAddCurveItem();
		this.add(addCurveItem);
		
		removeTableItem = createRemoveTableItem();
		this.add(removeTableItem);
		
		exportCsvItem = this.createExportCsvItem();
		this.add(exportCsvItem);
		
		exportExcelItem = this.createExportExcelItem();
		this.add(exportExcelItem);

		this.add(createRenameItem());
		this.add(createDescriptionItem());
		
		freezeTableItem = createFreezeTableItem();
		this.add(freezeTableItem);
	    
	    // These three are created but not added, because setTable decides per table whether they
	    // belong in the menu.
	    changeValuesItem = createChangeValuesItem();
	    addBoldRowItem = this.createAddBoldRowItem();
	    removeBoldRowItem = this.createRemoveBoldRowItem();

		// Registering the remove action lets other tools fetch it by key, as the chooser's
		// openAddTable does when every curve is unticked.
		this.tools.getActionRegistry()
			.registerAction((IDecisiveAction)this.removeTableItem.getAction());
	    
	    // The table field is still null during construction, so this call changes nothing.
	    this.updateFreezeState(this.table);
	    
	    // The colour items come from the TableControl's own popup menu and are only available when
	    // a control exists.
	    if (this.tableControl != null) {
			this.add(this.tableControl.getPopupMenu().createBackgroundItem());
			this.add(this.tableControl.getPopupMenu().createForegroundItem());
		}
	}

	/**
	 * Must run before each display so the actions act on the clicked table. The row is the row
	 * under the pointer and is negative when there is none.
	 */
	public void updateSelection(Table table, MouseEvent event, int row) {
		addCurveItem.getAction().putValue("selectedTable", table);
		
		removeTableItem.getAction().putValue("selectedTable", table);
		
		exportCsvItem.getAction().putValue("selectedTable", table);
		
		exportExcelItem.getAction().putValue("selectedTable", table);
		
		freezeTableItem.getAction().putValue("selectedTable", table);

	    if ("selectedValuesType".equals(table.getType())) {
	      this.changeValuesItem.getAction().putValue("selectedTable", table);
	      // The pointer position in the event's coordinates goes to the change-values action as
	      // "xpos" and "ypos".
	      int x = event.getX();
	      int y = event.getY();
	      this.changeValuesItem.getAction().putValue("xpos", Integer.valueOf(x));
	      this.changeValuesItem.getAction().putValue("ypos", Integer.valueOf(y));
	      this.changeValuesItem.setEnabled(!table.getFreezed());
	      
	      this.addBoldRowItem.getAction().putValue("selectedTable", table);
	      this.addBoldRowItem.setEnabled(!table.getFreezed());
	      // With no row under the pointer, for example -1, both bold-row items are disabled and
	      // their earlier "selectedRow" value is left in place.
	      if (row < 0)
	      {
	        this.addBoldRowItem.setEnabled(false);
	      } else {
	        this.addBoldRowItem.getAction().putValue("selectedRow", Integer.valueOf(row));
	      }
	      this.removeBoldRowItem.getAction().putValue("selectedTable", table);
	      this.removeBoldRowItem.setEnabled(!table.getFreezed());
	      if (row < 0) {
	        this.removeBoldRowItem.setEnabled(false);
	      } else {
	        this.removeBoldRowItem.getAction().putValue("selectedRow", Integer.valueOf(row));
	      }
	    }
	}

	/**
	 * Item mit Beschreibung 
	 */
	private JMenuItem createDescriptionItem() {
		IDecisiveAction action = new AbstractDecisiveAction("SimcockpitDescriptionTool.showDescription") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Delegates to the shared description action, passing the control's current
                // abstraction as its argument.
                IDecisiveAction groupAction = TableContextMenu.this.tools.getActionRegistry().getAction("SimcockpitDescriptionTool.showDescription");
                groupAction.withArguments(new Object[] { TableContextMenu.this.tableControl.getAbstraction() }).actionPerformed(e);
            }
		};
		return action.asMenuItem();
	}
	
	/**
	 * Item zum Kopieren der Tabelle/ des Diagramms
	 */
	private JMenuItem createFreezeTableItem() {
		IDecisiveAction action = new AbstractDecisiveAction("TablePopup.FreezeTable") {
	        @Override
	        public void actionPerformed(ActionEvent e) {
			    // Reads the table stored by updateSelection, not the table field.
			    Table old = (Table)getValue("selectedTable");
			    
			    UndoStorage storage = old.getStorage();
				String message = I18N.get("Undo").getString("UndoableEdit.freezeTable");
				UndoTransaction trans = storage.createEdit(message, true);
				try {
	                
	                ComponentLookup methods = TableContextMenu.this.tools.getMethods();
	                // The cockpit is taken from the parent of the table field. When there is no
	                // parent, an info message is logged and the freeze still proceeds.
	                SimCockpit sim = (SimCockpit)TableContextMenu.this.table.getParentElement();
	                if (sim != null) {
	                	AbstractMultiSheetTool simCockpitTool = (AbstractMultiSheetTool)methods.findTool("SimCockpitTool");
	                	// Tells the cockpit tool that the cockpit changed.
	                	simCockpitTool.elementChanged(sim);
	                } else {
	                	TableContextMenu.this.logger.log(Level.INFO, "ChartTool.ADD_CURVES_ACTION, no simcockpit found");
	                }
	                
	                // The copy is detached from the trace and is added next to the original under
	                // the same parent, then given its own sheet view.
	                Table newTable = TableContextMenu.this.copyForFreeze(old);
	                old.getParentElement().addElement(newTable);

	                TableContextMenu.this.tools.getMethods().findTool("TableTool").createSheetView(newTable);
	                
					ChartUtilities.freezeChart(old);
					
					// The control and this menu keep pointing at the original. The freeze state is
					// then re-read from the original's frozen flag.
					TableContextMenu.this.tableControl.setAbstraction(old);
	                TableContextMenu.this.table = old;
	                
	                TableContextMenu.this.updateFreezeState(old);
	                
				} catch (Exception ex) {
	                // A failure at any step, including a failed cast, goes to the transaction's
	                // rollback.
	                trans.rollback(ex, message);
				} finally {
					trans.end();
				}
	        }
	    };
	    return action.asMenuItem();
	}
	
	private void updateFreezeState(Table table) {
		// A null table is skipped, which happens during construction. Only the add-curve and
		// freeze items depend on the frozen flag here.
		if (table != null) {
	        boolean enabled = !table.getFreezed();
	        this.addCurveItem.setEnabled(enabled);
	        this.freezeTableItem.setEnabled(enabled);
	    }
	}
	
	/**
	 * Kopie der Tabelle ohne Trace erstellen
	 */
	private Table copyForFreeze(Table old) {
		// The whole table is deep-cloned. The trace is then cleared on the clone and on only the
		// first CurveGroup found inside it. With two groups, the second keeps its trace.
		Table newTable = (Table)old.deepClone();
    	newTable.setTrace(null);
    	
    	List groups = newTable.getElementsByClass(CurveGroup.class);
        if (!groups.isEmpty()) {
            CurveGroup g = (CurveGroup)groups.get(0);   
            g.setTrace(null);
        }
        return newTable;
	}
	
	/**
	 * Item zum Export von Tabellen
	 */
	private JMenuItem createExportCsvItem() {
		IDecisiveAction action = new AbstractDecisiveAction("TablePopup.ExportTableCSV") {
	        @Override
	        public void actionPerformed(ActionEvent e) {
	            ExportComponent ec = (ExportComponent)TableContextMenu.this.tools.getMethods().findComponent("Exporting");
	            IDecisiveAction export = TableContextMenu.this.tools.getActionRegistry().getAction("Exporting.exportCSV");
	            // The export receives the table field set by setTable, together with a flag asking
	            // it to show a file chooser.
	            export.putValue("Table", TableContextMenu.this.table);
	            export.putValue("SHOW_FILECHOOSER", Boolean.TRUE);
	            export.actionPerformed(e);
	        }
	    };
	    return action.asMenuItem();
	}

	private JMenuItem createExportExcelItem() {
		IDecisiveAction action = new AbstractDecisiveAction("TablePopup.ExportTableExcel") {
	        @Override
	        public void actionPerformed(ActionEvent e) {
	            ExportComponent ec = (ExportComponent)TableContextMenu.this.tools.getMethods().findComponent("Exporting");
	            IDecisiveAction export = TableContextMenu.this.tools.getActionRegistry().getAction("Exporting.exportXLS");
	            // Same flow as the CSV item, but delegating to the "Exporting.exportXLS" action.
	            export.putValue("Table", TableContextMenu.this.table);
	            export.putValue("SHOW_FILECHOOSER", Boolean.TRUE);
	            export.actionPerformed(e);
	        }
	    };
	    return action.asMenuItem();
	}
	
	private JMenuItem createRenameItem() {
		IDecisiveAction action = new AbstractDecisiveAction("TablePopup.RenameTable") {
	        @Override
	        public void actionPerformed(ActionEvent e) {
	        	// Renaming happens in place on the control's title label, not in a dialog.
	        	TableContextMenu.this.tableControl.getTitleLabel().startEditing();
	        }
	    };
	    return action.asMenuItem();
	}
	
	
	private JMenuItem createChangeValuesItem() {
	    // These actions belong to the table tool and are looked up while the menu is built, so
	    // they must already be registered by then.
	    return tools.getActionRegistry().getAction("TableTool.changeSelectedValues").asMenuItem();
	}
	
	private JMenuItem createAddBoldRowItem() {
	    return tools.getActionRegistry().getAction("TableTool.addBoldRow").asMenuItem();
	}
	
	private JMenuItem createRemoveBoldRowItem() {
		return tools.getActionRegistry().getAction("TableTool.removeBoldRow").asMenuItem();
	}
	
	/**
	 * Neue Kurve hinzufügen
	 */
	private JMenuItem createAddCurveItem() {
		final IActionRegistry ar = this.tools.getActionRegistry();
		IDecisiveAction action = new AbstractDecisiveAction("TablePopup.AddCurve") {
	        @Override
	        public void actionPerformed(ActionEvent e) {
	            // Opens the curve chooser for the selected table's curve group. The chooser then
	            // ticks the curves the group already references.
	            CurveGroup curveGroup = ((Table)getValue("selectedTable")).getCurveGroup();
	            IDecisiveAction t = ar.getAction("TableChooserTool.openAddTable");
	            t.withArguments(new Object[] { curveGroup }).actionPerformed(e);
	        }
	    };
	    return action.asMenuItem();
	}
	
	/**
	 * Item zum Entfernen der Tabelle
	 */
	private JMenuItem createRemoveTableItem() {
		IDecisiveAction action = new AbstractDecisiveAction("TablePopup.RemoveTable") {
	        @Override
	        public void actionPerformed(ActionEvent e) {
	            CurveGroup curveGroup = ((Table)getValue("selectedTable")).getCurveGroup();
	            
	            // Every removed reference belongs to one transaction named after the curve group.
	            UndoStorage storage = curveGroup.getStorage();
	            String message = I18N.get("Undo").getString("UndoableEdit.removeTable", curveGroup.getName());
	            UndoTransaction trans = storage.createEdit(message, true);
	            try {
					List l = curveGroup.getRefs();
					// Always removes the first entry. The loop therefore ends only when removeRefs
					// shrinks the very list getRefs returned.
					while (l.size() > 0) {
		                curveGroup.removeRefs((Element2)l.get(0));
		            }
		            // Refreshes whichever cockpit the cockpit tool currently shows, not a cockpit
		            // derived from the table.
		            AbstractMultiSheetTool simCockpitTool = (AbstractMultiSheetTool)TableContextMenu.this.tools.getMethods().findTool("SimCockpitTool");
		            SimCockpit sim = (SimCockpit)simCockpitTool.getAbstraction();
		            simCockpitTool.elementChanged(sim);
				} catch (Throwable e1) {
					trans.rollback(e1, "TablePopup.RemoveTable");
					LogConfigurator.getErrorHandler().errorWithCause("ChartControl.CurvePopup.rollback_REMOVE", e1);
				} finally {
					trans.end();
				}
				
	        }
	    };
	    return action.asMenuItem();
	}
	
}
