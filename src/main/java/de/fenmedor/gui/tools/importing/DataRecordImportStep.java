/*
 * Wizard step that shows a DataRecordImportPanel for an XLSData element. It links back to the
 * import start panel and forward to the FINISH id, and refreshes the panel each time the step is
 * displayed.
 */
package de.fenmedor.gui.tools.importing;

import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.tools.importing.wizard.ImportStartPanel;
import de.fenmedor.gui.wizard.WizardStep;
import de.fenmedor.model.elems.XLSData;

import javax.swing.JPanel;

public class DataRecordImportStep extends WizardStep {
    private DataRecordImportPanel importControl;
    public static final Object DATA_RECORD_IMPORT_ID = "DataRecordImport";

    public DataRecordImportStep(XLSData abstraction,
            ScreenState2 screenState) {
        // The superclass takes a panel at construction, so a placeholder JPanel is passed and then
        // replaced once the import panel has been built.
        super(DATA_RECORD_IMPORT_ID, new JPanel());
        importControl = new DataRecordImportPanel(abstraction, screenState);
        setPanel(importControl);
    }

    public Object getPreviousId() {
        return ImportStartPanel.START_PANEL;
    }

    public Object getNextId() {
        return "FINISH";
    }

    @Override
    public void aboutToDisplay(Object prev) {
        super.aboutToDisplay(prev);
        importControl.refresh();
    }
    
    /**
     * After this call getImportControl returns null and aboutToDisplay will fail.
     */
    public void cleanUp(){
        importControl = null;
    }

    public Object getId() {
        return DATA_RECORD_IMPORT_ID;
    }

    public DataRecordImportPanel getImportControl() {
        return importControl;
    }

}
