/*
 * Re-imports the stored factor value imports of a scenario's data sources. setAbstraction stores
 * the scenario, and refresh collects its modified sources whose ref is not a Table. The panel is
 * built on the first getPresentation call. Its button asks for confirmation, shows a wait dialog
 * and calls runImports, which first takes sources referring to chart series, grouped series by
 * series, and then the rest. Every step writes a line to the read-only log area, and a scenario
 * must be set before a run because importData looks up its project.
 */
package de.fenmedor.gui.tools.importing;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import de.fenmedor.gui.WaitDialogThread;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.swing.DecisiveLabel;
import de.fenmedor.gui.swing.StyledButton;
import de.fenmedor.gui.tools.AbstractSheet;
import de.fenmedor.gui.tools.SheetTool;
import de.fenmedor.gui.tools.chart.data.ChartSeries;
import de.fenmedor.gui.tools.importing.wizard.general.ImporterSettings;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.importer.FactorValueImporter;
import de.fenmedor.methods.importer.ImportReport;
import de.fenmedor.model.elems.AccessData;
import de.fenmedor.model.elems.CSVData;
import de.fenmedor.model.elems.IData;
import de.fenmedor.model.elems.Project;
import de.fenmedor.model.elems.Scenario;
import de.fenmedor.model.elems.Table;
import de.fenmedor.model.elems.XLSData;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.table.DefaultTableModel;

/**
 * Sheet that imports the values of all data sources of a scenario again, each with
 * the factor value import settings stored in it, e.g. after the source file changed.
 */
public class RefreshImportControl extends AbstractSheet {
    /**
     * Set by setAbstraction; importData reads its Project ancestor for every source.
     */
    private Scenario scenario;
    private ScreenState2 screenState;
    /**
     * One importer serves every source, reconfigured by each source's settings just before its
     * import.
     */
    private FactorValueImporter importer;
    /**
     * Filled by refresh and read by the button and runImports; it holds only the sources selected
     * for re-import.
     */
    private List dataList = new ArrayList();
    private JComponent presentation;
    private JTextArea logArea = new JTextArea();
    private StyledButton refreshButton;
    private Logger logger = Logger.getLogger(this.getClass().getPackage().getName());

    public RefreshImportControl(SheetTool sheetTool, FactorValueImporter importer, ScreenState2 screenState) {
        super(sheetTool);
        this.importer = importer;
        this.screenState = screenState;
    }

    private JComponent createPresentation() {
        // Columns are margin, growing label, margin, button, margin; rows are margin, label and
        // button, margin, log, margin.
        FormLayout layout = new FormLayout(
                "7dlu, pref:grow, 7dlu, pref, 7dlu",
                "7dlu, pref,      7dlu, pref, 7dlu");
        PanelBuilder builder = new PanelBuilder(layout);
        CellConstraints constraints = new CellConstraints();
        DecisiveLabel label = new DecisiveLabel(
                "<html><table width=\"300px\"><tr><td valign=\"top\">" +
                I18N.get("GUI").getString("RefreshImportControl.label.description") +
                "</td></tr></table></html>");
        refreshButton = new StyledButton(I18N.get("GUI").getString("RefreshImportControl.button.invoke_refresh"));
        refreshButton.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent event) {
                // With nothing collected, a message is logged and no confirmation or wait dialog
                // is shown.
                if (dataList.isEmpty()) {
                    appendToLog(I18N.get("GUI").getString("RefreshImportControl.no_imports_found"));
                    return;
                }
                // A confirm result of 1 ends the action without importing or logging.
                if (screenState.getDialogHandler().showConfirmMessage(I18N.get("GUI").getString(
                        "RefreshImportControl.ok2Overwrite"), false) == 1)
                    return;
                WaitDialogThread progressDialog = new WaitDialogThread(
                        I18N.get("GUI").getString("WaitMessage.text"));
                progressDialog.start();
                // The finally block logs the closing line and destroys the wait dialog even when
                // an import throws.
                try {
                    runImports();
                } finally {
                    appendToLog(I18N.get("GUI").getString("RefreshImportControl.logger.break"));
                    progressDialog.destroy();
                }
            }
        });
        builder.add(label, constraints.xy(2, 2));
        builder.add(refreshButton, constraints.xy(4, 2));
        logArea.setEditable(false);
        JScrollPane scrollPane = new JScrollPane(logArea, ScrollPaneConstants.
                VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setPreferredSize(new Dimension(520, 320));
        // The log spans columns 2 to 4, under both the label and the button.
        builder.add(scrollPane, constraints.xyw(2, 4, 3));
        return builder.getPanel();
    }

    /**
     * Imports every collected data source again; sources feeding chart series are taken
     * series by series.
     */
    void runImports() {
        // Each helper list gets its own copy: groupByRef removes non-series sources from the list
        // it is given, so passing dataList would lose them from the next run. For example, [A→S1,
        // B, C→S1] gives the group S1 = [C, A] (built from the end) and others = [B], so C, A and
        // then B are imported.
        List others = new ArrayList(dataList);
        SeriesGroups groups = new SeriesGroups(new ArrayList(dataList));
        // Keys come from a HashMap, so the order in which series are processed is not fixed.
        for (Iterator it = groups.getRefs().iterator(); it.hasNext();) {
            ChartSeries series = (ChartSeries) it.next();
            appendToLog(I18N.get("GUI").getString("RefreshImportControl.logger.series_{0}", series.getNameForDisplay()));
            List group = groups.getGroup(series);
            for (int i = 0; i < group.size(); i++) {
                importData((IData) group.get(i));
                // Grouped sources are removed from others so the final loop does not import them a
                // second time.
                others.remove(group.get(i));
            }
        }
        // Only sources whose ref is not a ChartSeries are left here.
        for (int i = 0; i < others.size(); i++) {
            importData((IData) others.get(i));
        }
    }

    /**
     * Runs the stored factor value import of one data source and logs its report.
     */
    private void importData(IData data) {
        appendToLog(I18N.get("GUI").getString("RefreshImportControl.logger.import_{0}", data.getName()));
        // File sources store their name relative to the project directory, as the import wizards set it.
        String dir = ((Project) scenario.getAncestorByClass(Project.class)).getRelativeDirectory();
        if (data instanceof XLSData) ((XLSData) data).setRelativeDir(dir);
        if (data instanceof CSVData) ((CSVData) data).setRelativeDir(dir);
        if (data instanceof AccessData) ((AccessData) data).setRelativeDir(dir);
        // A non-null message means the connection failed, so it is logged and this source is
        // skipped.
        String message = data.validateConnection();
        if (message != null) {
            appendToLog(message);
            return;
        }
        // Reading the settings also sets the importer's target factor and keep-values flag.
        ImporterSettings settings = data.getImporterConfiguration(importer);
        String[] keys = settings.getKeys();
        // Without keys or a table name there is nothing to map, so the source is skipped with a
        // log line.
        if (keys == null || keys.length == 0 || settings.getTable() == null) {
            appendToLog(I18N.get("GUI").getString("RefreshImportControl.logger.no_settings"));
            return;
        }
        // columns runs parallel to keys: for keys {k1, k2} it holds the columns mapped to k1 and
        // k2, in that order.
        String[] columns = new String[keys.length];
        for (int i = 0; i < keys.length; i++) {
            columns[i] = settings.getMapping(keys[i]);
        }
        // A null model or a source that reports no import possible ends with the "nothing
        // imported" message.
        DefaultTableModel model = data.getTableContent(settings.getTable(), columns);
        if (model == null || !data.isImportPossible()) {
            appendToLog(I18N.get("Errors").getString("SeriesImportPanel.nothingWasImported"));
            return;
        }
        // The same keys array goes to the importer, matching the column order requested from the
        // table.
        ImportReport report = importer.importSubsystems(model, keys);
        appendToLog(report.format());
    }

    /**
     * This sheet has no selection of its own; its abstraction is the scenario.
     */
    public Object getSelection() { return null; }
    public void setSelection(Object selected) {}
    public void dispose() {}
    public Object getAbstraction() { return scenario; }

    public JComponent getPresentation() {
        // The panel is created only once, and refreshButton exists only after this first call.
        if (presentation == null)
            this.presentation = createPresentation();
        return presentation;
    }

    /**
     * Collects the data sources of the scenario that are set up for an import; sources
     * that refer to a table are exports and are left to the refresh export.
     */
    public void refresh(Object o) {
        // The list is cleared first so that repeated refreshes do not collect a source twice.
        dataList.clear();
        List all = scenario.findElementsByClass(IData.class);
        for (int i = 0; i < all.size(); i++) {
            IData data = (IData) all.get(i);
            // Sources that report no modification are skipped as well.
            if (data.hasBeenModified() && !(data.getRef() instanceof Table)) {
                dataList.add(data);
                logger.log(Level.INFO, "RefreshImportControl.refresh found " + data);
            }
        }
    }

    /**
     * Setting the scenario immediately collects its data sources.
     */
    public void setAbstraction(Object elem) {
        // The cast requires a Scenario, and the data sources are collected right away.
        this.scenario = (Scenario) elem;
        refresh(null);
    }

    private void appendToLog(String message) {
        // Each message goes on its own line.
        logArea.append(message + "\n");
    }

    /**
     * Maps each ChartSeries to the list of data sources that refer to it.
     */
    private class SeriesGroups
    {
       private HashMap groups;

       public SeriesGroups(List candidates)
       {
         this.groups = new HashMap();

         this.groups = groupByRef(candidates);
       }

       /**
        * Groups the data elements by their chart series reference; elements without
        * such a reference are removed from the given list.
        */
       private HashMap groupByRef(List candidates)
       {
         HashMap result = new HashMap();
         if (!(candidates.isEmpty()))
         {
           // The walk runs from the end so that removing index i does not shift entries still to
           // be visited.
           int i = candidates.size() - 1;
           while (i >= 0)
           {
             IData item = (IData)candidates.get(i);
             if (!(item.getRef() instanceof ChartSeries))
             {
               candidates.remove(i);
             } else {
               ChartSeries ref = (ChartSeries)item.getRef();
               // The first source of a series creates its list, and later ones append to it; put
               // stores the same list again.
               List series = (List)result.get(ref);
               if (series == null) {
                 series = new ArrayList();
               }
               series.add(item);
               result.put(ref, series);
             }
             --i;
           }
         }
         return result;
       }

       /**
        * The key set is a view of the map, and it holds only series that have at least one source.
        */
       public Set getRefs() {
         return this.groups.keySet();
       }

       public List getGroup(Object ref) {
         // Returns null for a series that has no group.
         return ((List)this.groups.get(ref));
       }
     }
}
