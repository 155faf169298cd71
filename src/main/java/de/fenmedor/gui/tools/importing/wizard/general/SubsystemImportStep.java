/*
 * Wizard step that shows a subsystem import panel, placed between the wizard's start step and the
 * factor import step. The panel is refreshed each time the step is about to be displayed.
 */
package de.fenmedor.gui.tools.importing.wizard.general;

import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.tools.importing.wizard.StartStep;
import de.fenmedor.gui.wizard.WizardStep;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.importer.SubsystemImporter;
import de.fenmedor.model.elems.IData;
import de.fenmedor.model.elems.Scenario;

import javax.swing.JPanel;

public class SubsystemImportStep extends WizardStep
{
    private ImportPanel panel3;

    public final static Object STEP_ID = "SubsystemImport";

    public SubsystemImportStep(IData somethingToImport, SubsystemImporter importer, Scenario scenario, ScreenState2 c)
    {
        // The placeholder JPanel given to the superclass is replaced by the import panel just
        // below.
        super(STEP_ID, new JPanel());
        panel3 = new SubsystemImportPanel(importer, somethingToImport, I18N
				.get("Model").getString("SubsystemImport"), scenario, c);
        setPanel(panel3);
    }


    
    public Object getPreviousId()
    {
        return StartStep.PANEL_ID;
    }

    public Object getNextId()
    {
        return FactorImportStep.STEP_ID;
    }

    public Object getStepId() {
    	return STEP_ID;
    }
    
    @Override
    public void aboutToDisplay(Object target) {
    	super.aboutToDisplay(target);
    	// Unlike the factor step, this method does not catch exceptions from the refresh, so they
    	// reach the caller.
    	panel3.refresh();
    }
    
	public void releasePanel() {
		// Drops the panel reference; any later aboutToDisplay would fail on null.
		panel3 = null;
	}

}
