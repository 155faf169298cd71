/*
 * Sheet tool that imports data for an XYSeries through a wizard. On initialize it fetches the
 * context manager and action registry from its children and registers the open action. Given a
 * series and a type key, that action reuses the default-scenario element of the matching class
 * that references the series, or otherwise reuses or creates one in the current scenario's
 * exchange. It then opens a sheet for the data and series pair. createSheetView activates that
 * sheet, runs its wizard descriptors in a dialog, and on cancel closes the connection held by
 * Access or SQL data.
 */
package de.fenmedor.gui.tools.importing;

import de.fenmedor.actions.AbstractDecisiveAction;
import de.fenmedor.actions.IActionRegistry;
import de.fenmedor.actions.IDecisiveAction;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.tools.AbstractSingleSheetTool;
import de.fenmedor.gui.tools.ISheet;
import de.fenmedor.gui.tools.SheetTool;
import de.fenmedor.gui.wizard.WizardAction;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.ComponentLookup;
import de.fenmedor.methods.editor.EditingUtilities;
import de.fenmedor.model.ContextManager2;
import de.fenmedor.model.elems.AccessData;
import de.fenmedor.model.elems.CSVData;
import de.fenmedor.model.elems.Exchange;
import de.fenmedor.model.elems.IData;
import de.fenmedor.model.elems.SQLData;
import de.fenmedor.model.elems.XLSData;
import de.fenmedor.model.elems.XYSeries;

import java.awt.event.ActionEvent;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

class SeriesImportTool extends AbstractSingleSheetTool implements SheetTool {

    protected ContextManager2 contextManager;

    @Override
    public void initialize() {
        super.initialize();
        // findOrCreateData reads this field, so initialize must run before the open action is
        // triggered.
        contextManager = (ContextManager2) children.get("ContextManager");
        registerAction();
    }
    
    private IActionRegistry actionRegistry;

    private void registerAction() {
    	actionRegistry = (IActionRegistry) children.get("ActionRegistry");
        actionRegistry.registerAction(openAction);
    }

    @Override
    protected ISheet instantiateSheet(Object abstraction2) {
        ScreenState2 screenState = (ScreenState2) children.get("Screenstate");
        SeriesImportControl sc = new SeriesImportControl(
                screenState, (ComponentLookup) children
                        .get("ComponentFactory"), this);
        sc.setAbstraction(abstraction2);
        return sc;
    }

    @Override
    public String getTitle() {
        return I18N.get("GUI").getString("ImportTool.windowTitle");
    }

    @Override
    public final ISheet createSheetView(Object abstraction) {

        ISheet sheet = createSheet(abstraction);
        if (sheet != null) {
            sheet.activate();
            // Cancel handler that releases the database connection of the active sheet's data
            // element; CSV and XLS elements get no close call here.
            WizardAction cancelAction = new WizardAction() {
                public void perform(int id) {
                    ISheet activeSheet = getActiveSheet();
                    // With no active sheet there is no data element whose connection could be
                    // released.
                    if (activeSheet == null) {
                        return;
                    }
                    IData abstraction = (IData) activeSheet.getAbstraction();

                    if(abstraction instanceof AccessData) {
                        ((AccessData)abstraction).closeConnection();
                    } else if(abstraction instanceof SQLData) {
                        try {
                            ((SQLData)abstraction).closeConnection();
                        } catch (SQLException e) {
                            // A failed close is only logged, so cancelling still finishes without
                            // an exception.
                            logger.info(I18N.get("Errors").getString("SQLData.couldnotclose"));
                        }
                    }
                }
            };
            // The cast assumes createSheet yields the SeriesImportControl built by instantiateSheet.
            screenState.getDialogHandler().runWizard(
                    ((SeriesImportControl) sheet).getDescriptors(),
                    getTitle(),
                    cancelAction, screenState, false);
            // The tool's abstraction is stored only when a sheet was created; if createSheet
            // yields null, the abstraction is left unchanged and null is returned.
            setAbstraction(abstraction);
        }
        return sheet;
    }

    private IDecisiveAction openAction = new AbstractDecisiveAction(
            "SeriesImportTool.open") {
        @Override
        public void actionPerformed(ActionEvent e) {
            // Argument 0 is the series and argument 1 the type key. The keys "csv", "sql" and
            // "access" select those data classes, and every other value selects XLS.
            XYSeries ser = (XYSeries) getArgument(0);
            String type = getArgument(1).toString();

            // Looks in the project's default scenario for elements of the chosen class that
            // reference this series. For example, a series already linked to a CSVData element
            // reopens with that same element instead of a new one.
            List projectData = ser.getProject().getScenarios().getDefaultScenario()
                    .findElementsByRef(ser, classFor(type));
            IData data = null;
            if (projectData.isEmpty()) {
                data = findOrCreateData(type, ser);
            } else {
                data = (IData) projectData.get(0);
            }
            // The sheet abstraction is a two-element array with the data element first and the
            // series second.
            createSheetView(new Object[] { data, ser });

        }

        // Uses the same key-to-class mapping as findOrCreateData, so both lookups agree on the
        // class for a given type.
        private Class classFor(String type) {
            Class returnValue;
            if("csv".equals(type))
                returnValue = CSVData.class;
            else if("sql".equals(type))
                returnValue = SQLData.class; 
            else if("access".equals(type))
                returnValue = AccessData.class;
            else 
                returnValue = XLSData.class;
            return returnValue;
        }

    };

    // Reuses an unmodified data element of the requested type, otherwise creates a new one.
    private IData findOrCreateData(String type, XYSeries ser) {

        Class clazz;
        if("csv".equals(type))
            clazz = CSVData.class;
        else if("sql".equals(type))
            clazz = SQLData.class;
        else if("access".equals(type))
            clazz = AccessData.class;
        else 
            clazz = XLSData.class;

        IData data = null;

        // Unlike the open action, which uses the series' project default scenario, this searches
        // the context manager's current scenario.
        Exchange exchange = contextManager.getScenario().getExchange();

        List list = exchange.getElementsByClass(clazz);

        // The first element whose hasBeenModified is false wins. Each branch casts to the same
        // class used for the lookup, so the casts match the listed elements.
        for (Iterator iter = list.iterator(); iter.hasNext();) {
            IData cur = (IData) iter.next();
            boolean found=false;

            if("csv".equals(type))
            {
                if(!(((CSVData)cur).hasBeenModified()))
                {
                    found=true;
                }
            }else if("sql".equals(type))
            {
                if(!(((SQLData)cur).hasBeenModified()))
                {
                    found=true;
                }
            }else if("access".equals(type))
            {
                if(!(((AccessData)cur).hasBeenModified()))
                {
                    found=true;
                }
            }
            else {
                if(!(((XLSData)cur).hasBeenModified()))
                {
                    found=true;
                }
            }

            if (found) {
                data = cur;
                break;
            }
        }

        // Reached when the exchange holds no element of this class or all of them report
        // modifications; a new element of the type is then created in the exchange.
        if (data == null)
            data = EditingUtilities.createData(exchange, type);
        // Reused and newly created elements alike get the series as their reference before being
        // returned.
        data.setRef(ser);
        return data;
    }
}
