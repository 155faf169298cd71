/*
 * Collects a scenario's XLS and CSV export elements that refer to a Table and lets the user
 * rewrite them all with one button. setAbstraction stores the scenario and calls refresh, which
 * fills the two lists. getPresentation builds the panel once, and the button handler reads those
 * lists when it is clicked, so it works on the latest refresh. A click that passes the empty check
 * and the overwrite question starts a simulation, then queues a runnable on the DecisiveThread
 * queue that fires the export actions and writes progress lines to logArea.
 */
package de.fenmedor.gui.tools.exporting;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import de.fenmedor.actions.IDecisiveAction;
import de.fenmedor.gui.WaitDialogThread;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.swing.DecisiveLabel;
import de.fenmedor.gui.swing.StyledButton;
import de.fenmedor.gui.thread.RunnableQueue;
import de.fenmedor.gui.tools.AbstractSheet;
import de.fenmedor.gui.tools.SheetTool;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.export.ExportComponent;
import de.fenmedor.model.elems.CSVData;
import de.fenmedor.model.elems.Scenario;
import de.fenmedor.model.elems.Table;
import de.fenmedor.model.elems.XLSData;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.text.BadLocationException;

/**
 * Sheet that re-runs a simulation and then rewrites all XLS and CSV exports of a scenario whose
 * reference is a Table, without showing a file chooser.
 */
public class RefreshExportControl extends AbstractSheet {
    /**
     * Set only through setAbstraction; refresh reads it, so that call has to come first.
     */
    private Scenario scenario;
    private ScreenState2 screenState;
    /**
     * Stays null, not empty, when no XLS export of the scenario refers to a Table; the button
     * handler and the queued runnable both check for null before using it.
     */
    private List xlsDataList = null;
    private List csvDataList = null;
    /**
     * Built by the first getPresentation call and returned unchanged afterwards, so the panel is
     * created at most once per sheet.
     */
    private JComponent presentation;
    /**
     * Written by both the button handler and the queued runnable through appendToLog, and never
     * cleared, so entries from earlier runs stay visible.
     */
    private JTextArea logArea = new JTextArea();
    private StyledButton refreshButton;
    private Logger logger = Logger.getLogger(this.getClass().getPackage().getName());
    
    public RefreshExportControl(SheetTool sheetTool, ScreenState2 screenState) {
        super(sheetTool);
        this.screenState = screenState;
    }
    
    /**
     * Lays out a five-by-five form grid: the label and the button share row 2, and the log pane
     * fills row 4, with 7dlu gaps around everything.
     */
    private JComponent createPresentation() {
        
        // Only column 2 grows, so extra width goes to the label and the log while the button keeps
        // its preferred size.
        FormLayout layout = new FormLayout(
                "7dlu, pref:grow, 7dlu, pref, 7dlu",
                "7dlu, pref,      7dlu, pref, 7dlu");
        PanelBuilder builder = new PanelBuilder(layout);
        CellConstraints constraints = new CellConstraints();
        // The text sits in an HTML table cell 300px wide, so it wraps there instead of widening
        // the sheet.
        DecisiveLabel label = new DecisiveLabel(
                "<html><table width=\"300px\"><tr><td valign=\"top\">" +
                I18N.get("GUI").getString("RefreshExportControl.label.description") +
                "</td></tr></table></html>");
        refreshButton = new StyledButton(I18N.get("GUI").getString("RefreshExportControl.button.invoke_refresh"));
        // The lists are read at click time, so the handler acts on whatever the latest refresh
        // found.
        refreshButton.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent event) {
                // Nothing is done only when both lists are empty or unset.
                if (xlsDataList == null || xlsDataList.size() == 0) {
                    if (csvDataList == null || csvDataList.size() == 0) {
                        appendToLog(I18N.get("GUI").getString(
                                "RefreshExportControl.no_exports_found"));
                        return;
                    }
                }
                // Answer 1 from the question dialog means the user declined overwriting.
                if (screenState.getDialogHandler().showConfirmMessage(I18N.get("GUI").getString(
                        "RefreshImportControl.ok2Overwrite"), false) == 1)
                    return;
                // The simulation runs first so the exported tables hold fresh results.
                screenState.getActionRegistry().getAction("SystemDynamics.runSimulation").
                        withArguments(new Object[] { Boolean.FALSE }).actionPerformed(new ActionEvent(this,
                                -1, this.getClass().getName()));
                // The run goes on in the background thread's queue; the exports wait behind it
                // there, so they hold the new run's results.
                ((RunnableQueue) screenState.getMethods().findComponent("DecisiveThread")).enqueue(new Runnable() {
                    public void run() {
                        // Shown on the queue thread for the whole export batch and destroyed only
                        // after the final log line.
                        WaitDialogThread progressDialog = new WaitDialogThread(
                                I18N.get("GUI").getString("WaitMessage.text"));
                        progressDialog.start();
                        ExportComponent exportComponent = (ExportComponent) screenState.getMethods().
                                findComponent("Exporting");

                        // All XLS exports run before any CSV export. The same registered action
                        // object is reused for each one, so its Table value is overwritten right
                        // before every call.
                        if (xlsDataList != null) {
                            for (int i = 0; i < xlsDataList.size(); i++) {
                                XLSData xlsData = (XLSData) xlsDataList.get(i);
                                appendToLog(I18N.get("GUI").getString("RefreshExportControl.logger.{0}_export",
                                        I18N.get("GUI").getString("XLSData.officialName")));
                                appendToLog(I18N.get("GUI").getString(
                                        "RefreshExportControl.filename_{0}", xlsData.getFilename()));
                                Table table = (Table) xlsData.getRef();
                                IDecisiveAction exportXLS = screenState.getActionRegistry()
                                        .getAction("Exporting.exportXLS");
                                exportXLS.putValue("Table", table);
                                // Put again on every pass, just before the call, so the flag is
                                // false whatever was set on the shared action before.
                                exportXLS.putValue("SHOW_FILECHOOSER", Boolean.FALSE);
                                exportXLS.actionPerformed(event);
                            }
                        }
                        if (csvDataList != null) {
                            for (int i = 0; i < csvDataList.size(); i++) {
                                CSVData csvData = (CSVData) csvDataList.get(i);
                                appendToLog(I18N.get("GUI").getString("RefreshExportControl.logger.{0}_export",
                                        I18N.get("GUI").getString("CSVData.officialName")));
                                appendToLog(I18N.get("GUI").getString(
                                        "RefreshExportControl.filename_{0}", csvData.getFileList().get(0)));
                                Table table = (Table) csvData.getRef();
                                IDecisiveAction exportCSV = screenState.getActionRegistry()
                                        .getAction("Exporting.exportCSV");
                                exportCSV.putValue("Table", table);
                                exportCSV.putValue("SHOW_FILECHOOSER", Boolean.FALSE);
                                exportCSV.actionPerformed(event);
                            }
                        }
                        appendToLog(I18N.get("GUI").getString(
                                "RefreshImportControl.logger.break"));
                        System.gc();
                        progressDialog.destroy();
                    }
                });
            }
        });
        builder.add(label, constraints.xy(2, 2));
        builder.add(refreshButton, constraints.xy(4, 2));
        logArea.setEditable(false);
        // The area is still empty here, so getLineCount() is 1, the start offset is 0 and the
        // caret stays at the top; a BadLocationException is ignored.
        try {
            // Moves the caret to the start of the last line so the log scrolls to the newest
            // entry.
            logArea.setCaretPosition(logArea.getLineStartOffset(logArea.getLineCount() - 1));
        } catch (BadLocationException badLocExc) {}
        JScrollPane scrollPane = new JScrollPane(logArea, ScrollPaneConstants.
                VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setPreferredSize(new Dimension(520, 320));
        // The log spans columns 2 to 4, under both the label and the button, at a preferred size
        // of 520 by 320 pixels.
        builder.add(scrollPane, constraints.xyw(2, 4, 3));
        return builder.getPanel();
    }

    /**
     * The sheet tracks no selection: getSelection gives null, and setSelection and dispose do
     * nothing.
     */
    public Object getSelection() { return null; }
    public void setSelection(Object selected) {}
    public void dispose() {}
    public Object getAbstraction() { return scenario; }

    public JComponent getPresentation() {
        if (presentation == null)
            this.presentation = createPresentation();
        return presentation;
    }
    
    /**
     * The lists are rebuilt from the current scenario on each call.
     */
    public void refresh(Object o) {
        // Clearing both lists first means that a scenario with no matching exports leaves them
        // null and never keeps the previous scenario's entries.
        xlsDataList = null;
        csvDataList = null;
        List xlsList = scenario.findElementsByClass(XLSData.class);
        for (int i = 0; i < xlsList.size(); i++) {
            XLSData xlsData = (XLSData) xlsList.get(i);
            // Only exports that refer to a Table are kept, because the export runnable casts
            // getRef() to Table; for example, three XLSData of which one refers to a Table give a
            // list of one.
            if (xlsData.getRef() instanceof Table) {
                if (xlsDataList == null) {
                    xlsDataList = new ArrayList();
                }
                xlsDataList.add(xlsData);
                // Each kept export is logged at INFO through the package logger, not in the
                // sheet's log area.
                logger.log(Level.INFO, I18N.get("GUI").getString(
                        "RefreshExportControl.refresh.found_xls_{0}", xlsData));
            }
        }
        List csvList = scenario.findElementsByClass(CSVData.class);
        for (int i = 0; i < csvList.size(); i++) {
            CSVData csvData = (CSVData) csvList.get(i);
            if (csvData.getRef() instanceof Table) {
                if (csvDataList == null) {
                    csvDataList = new ArrayList();
                }
                csvDataList.add(csvData);
                logger.log(Level.INFO, I18N.get("GUI").getString(
                        "RefreshExportControl.refresh.found_csv_{0}", csvData));
            }
        }
    }
    
    /**
     * Setting the scenario immediately collects its exports.
     */
    public void setAbstraction(Object elem) {
        // A non-Scenario argument fails this cast with a ClassCastException, so refresh never runs
        // for it.
        this.scenario = (Scenario) elem;
        refresh(null);
    }
    
    private void appendToLog(String message) {
        logArea.append(message + "\n");
    }
}
