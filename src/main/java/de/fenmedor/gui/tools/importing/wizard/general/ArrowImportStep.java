package de.fenmedor.gui.tools.importing.wizard.general;

import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.wizard.WizardStep;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.importer.ArrowImporter;
import de.fenmedor.model.elems.IData;

/**
 *
 * Ein Wizard Step für den Pfeil-Import.
 *
 */
public class ArrowImportStep extends WizardStep {

    /**
     * Step identifier also used by other steps to navigate here.
     */
    public static final Object ID = "ArrowImport";

    private ImportPanel panel;

    public ArrowImportStep( IData data, ArrowImporter arrowImporter, ScreenState2 wizardHost ) {
        super( ID, null );
        panel = new ImportPanel( arrowImporter, data, I18N.get( "Model" ).getString( "ArrowImport" ), wizardHost );
        setPanel( panel );

    }

    /**
     * The step order is the factor import wizard, then arrow import, then factor value import.
     */
    public Object getPreviousId() {
        return FactorImportWizard.ID;
    }

    public Object getNextId() {
        return FactorValueImportStep.ID;
    }

    public Object getId() {
        return ID;
    }

    @Override
    public void aboutToDisplay( Object lastStepId ) {
        super.aboutToDisplay( lastStepId );
        // The panel reloads its tables and mappings each time the step is entered.
        panel.refresh();
    }

    public void cleanUp() {
        // Runs again when the tool disposes the sheet, after the wizard closed.
        if (panel != null) panel.removeListeners();
        panel = null;
    }

}
