/*
 * Wraps SeriesImportPanel as a wizard step that goes from the start panel straight to finishing.
 * Step signals from the panel switch the wizard's Next button on and off. Tables are loaded each
 * time the step is shown, and the import runs when the wizard reports the FINISH step.
 */
package de.fenmedor.gui.tools.importing.wizard.series;

import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.tools.importing.wizard.ImportStartPanel;
import de.fenmedor.gui.wizard.WizardListener;
import de.fenmedor.gui.wizard.WizardStep;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.importer.FactorValueImporter;
import de.fenmedor.model.elems.IData;
import de.fenmedor.model.elems.XYSeries;

public class SeriesImportWizard extends WizardStep {
	public static final Object ID = "SeriesImport";

	private SeriesImportPanel panel;
	/**
	 * Next is enabled only while the panel reports ISVALID; any other signal disables it.
	 */
	private WizardListener stateListener = new WizardListener(){

		@Override
        public void onStepChanged(Object step) {
			if ("ISVALID".equals(step))
				getWizard().setNextEnabled(true);
			else
				getWizard().setNextEnabled(false);
		}};

	public SeriesImportWizard(IData data, FactorValueImporter importer,
            XYSeries series, ScreenState2 frame) {
		// The superclass gets no panel; the series panel is set once it is built and its listener
		// is attached.
		super(ID, null);
		panel = new SeriesImportPanel(importer, data,
		I18N.get("GUI").getString("SeriesImpDescriptor.dialog.title_{0}", series.getName()),
		series, frame);
		panel.addListener(stateListener);
		setPanel(panel);
	}

    @Override
    public Object getPreviousId() {
        return ImportStartPanel.START_PANEL;
    }

    @Override
    public Object getNextId() {
        return "FINISH";
    }

    @Override
    public Object getId() {
        return ID;
    }
    @Override
    public void aboutToDisplay(Object param) {
        super.aboutToDisplay(param);
        // Tables and stored mappings are loaded again on every display, not only at construction.
        panel.loadTables();
    }
	@Override
    public void onStepChanged(Object step) {
		super.onStepChanged(step);
		// The import runs after the superclass has handled the step change.
		if ("FINISH".equals(step)) {
			panel.performImport();
		}
	}
	@Override
    public void cleanUp() {
		panel = null;
	}
}
