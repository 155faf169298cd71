/*
 * Holds one import data container (SQL, CSV or XLS) and builds the wizard steps that import
 * subsystems, factors, factor values and arrows from it. It also builds a separate two-step set
 * for XLS data records. setAbstraction swaps the container: it moves the property listener from
 * the old container to the new one, then cleans up and drops both cached step arrays, so
 * getDescriptors and getDescriptorsForDataRecord rebuild against the new data on their next call.
 * Any property change on the current container triggers refresh, and dispose detaches the listener
 * and cleans up whatever steps were built.
 */
package de.fenmedor.gui.tools.importing;

import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.tools.AbstractSheet;
import de.fenmedor.gui.tools.SheetTool;
import de.fenmedor.gui.tools.importing.wizard.CSVStartPanel;
import de.fenmedor.gui.tools.importing.wizard.ImportStartPanel;
import de.fenmedor.gui.tools.importing.wizard.SQLStartPanel;
import de.fenmedor.gui.tools.importing.wizard.XLSStartPanel;
import de.fenmedor.gui.tools.importing.wizard.general.ArrowImportStep;
import de.fenmedor.gui.tools.importing.wizard.general.FactorImportWizard;
import de.fenmedor.gui.tools.importing.wizard.general.FactorValueImportStep;
import de.fenmedor.gui.tools.importing.wizard.general.SubsystemImportWizard;
import de.fenmedor.gui.wizard.WizardPanel;
import de.fenmedor.gui.wizard.WizardStep;
import de.fenmedor.methods.ComponentLookup;
import de.fenmedor.methods.importer.ArrowImporter;
import de.fenmedor.methods.importer.FactorImporter;
import de.fenmedor.methods.importer.FactorValueImporter;
import de.fenmedor.methods.importer.SubsystemImporter;
import de.fenmedor.model.elems.CSVData;
import de.fenmedor.model.elems.IData;
import de.fenmedor.model.elems.SQLData;
import de.fenmedor.model.elems.Scenario;
import de.fenmedor.model.elems.XLSData;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;

/**
 * This sheet encapsulates all the importing
 * functions for the different data containers
 * SQL, CSV, and XLS.
 * 
 */
public class GeneralImportControl extends AbstractSheet
{

	/**
	 * The container being imported from; it is only set through setAbstraction and stays null
	 * until then.
	 */
	private IData data;

	private ScreenState2 screenState;

	private ComponentLookup componentFactory;

	/**
	 * Registered on the current data only, so it must be removed before data is replaced or the
	 * sheet disposed, otherwise the old container keeps calling refresh on this sheet.
	 */
	private PropertyChangeListener dataListener = new PropertyChangeListener()
	{

		public void propertyChange(PropertyChangeEvent e)
		{
			refresh();
		}

	};

	/**
	 * Cache for getDescriptors; null means the steps are not yet built or were invalidated by a
	 * new abstraction.
	 */
	private WizardStep[] descriptors = null;

	/**
	 * Cache for getDescriptorsForDataRecord; stays null for data other than XLSData.
	 */
	private WizardStep[] recordDescriptors = null;

	public GeneralImportControl(ScreenState2 screenState, ComponentLookup componentFactory,
		SheetTool tool)
	{
		super(tool);
		this.screenState = screenState;
		this.componentFactory = componentFactory;
	}

	/**
	 * Cleans up the wizard steps if getDescriptors or getDescriptorsForDataRecord has built them;
	 * descriptors stays null until one of them does.
	 */
	public void dispose()
	{
		if (data != null) { data.removePropertyChangeListener(dataListener); }

		// The null check sits in the loop condition, so an array that was never built is skipped
		// without a separate if.
		for (int i = 0; descriptors != null && i < descriptors.length; i++)
		{
			descriptors[i].cleanUp();
		}
		for (int i = 0; recordDescriptors != null && i < recordDescriptors.length; i++)
		{
			recordDescriptors[i].cleanUp();
		}
	}

	public Object getAbstraction()
	{
		return data;
	}

	public void setAbstraction(Object abstraction)
	{
		// Anything that is not an IData, including null, is ignored, and so is the container
		// already held, so repeated calls with the same container keep the cached steps.
		if (abstraction instanceof IData && data != abstraction)
		{
			if (data != null) { data.removePropertyChangeListener(dataListener); }
			this.data = (IData) abstraction;
			// Steps built for the old container hold that container, so they are cleaned up and
			// dropped; the next getDescriptors call builds fresh ones.
			for (int i = 0; descriptors != null && i < descriptors.length; i++) { descriptors[i].cleanUp(); }
			for (int i = 0; recordDescriptors != null && i < recordDescriptors.length; i++) { recordDescriptors[i].cleanUp(); }
			descriptors = null;
			recordDescriptors = null;
			// The listener moves to the new container before refresh, so later changes on it reach
			// this sheet.
			if (data != null) { data.addPropertyChangeListener(dataListener); }
			refresh();
		}

	}

	public void refresh(Object argument)
	{
	}

	/**
	 * No component is supplied; GeneralImportTool shows this sheet by running the steps from
	 * getDescriptors in a wizard.
	 */
	public JComponent getPresentation()
	{
		return null;
	}

	/**
	 * Builds the five wizard steps once and caches them; setAbstraction with another data container
	 * makes the next call build them again.
	 */
	public WizardStep[] getDescriptors()
	{
		if (descriptors == null)
		{
			descriptors = new WizardStep[5];
			// The scenario is read once per build and shared by the subsystem, factor and factor
			// value steps; the arrow step is not given one.
			Scenario scenario = screenState.getModel().getScenario();
			WizardPanel wp = null;
			// Picks the start panel matching the container type; for any other IData, wp stays
			// null and ImportStartPanel receives null.
			if (data instanceof SQLData)
			{
				SQLStartPanel ssp = new SQLStartPanel((SQLData) data);
				wp = ssp;
			}
			else if (data instanceof CSVData)
			{
				CSVStartPanel csp = new CSVStartPanel((CSVData) data, screenState);
				wp = csp;
			}
			else if (data instanceof XLSData)
			{
				XLSStartPanel xsp = new XLSStartPanel((XLSData) data, screenState);
				wp = xsp;
			}
			// The start step is given the id of SubsystemImportWizard, the step placed right after
			// it at index 1.
			descriptors[0] =
				new ImportStartPanel(wp, data, SubsystemImportWizard.ID);
			// Each importer is looked up by name and cast to its type, so the component factory
			// must hold a matching component under each of the four names.
			descriptors[1] = new SubsystemImportWizard(data, (SubsystemImporter) componentFactory
				.findComponent("SubsystemImporter"), scenario, screenState);
			descriptors[2] = new FactorImportWizard(data, (FactorImporter) componentFactory
				.findComponent("FactorImporter"), scenario, screenState);
			descriptors[3] = new FactorValueImportStep(data,
				(FactorValueImporter) componentFactory.findComponent("FactorValueImporter"),
				scenario, screenState);
			descriptors[4] = new ArrowImportStep(data, (ArrowImporter) componentFactory
				.findComponent("ArrowImporter"), screenState);
		}
		return descriptors;
	}

	public void setSelection(Object o)
	{
	// this Sheet does not have any selection-functions
	}

	public Object getSelection()
	{
		return null;
	}

	/**
	 * Get descriptors for the DataRecord-import-wizard.
	 * 
	 * @return WizardSteps for the import wizard
	 */
	public WizardStep[] getDescriptorsForDataRecord()
	{
		// Cached apart from getDescriptors. Only XLSData gets steps here; otherwise null is
		// returned.
		if (recordDescriptors == null)
		{
			if (data instanceof XLSData)
			{
				recordDescriptors = new WizardStep[2];
				XLSStartPanel ssp = new XLSStartPanel((XLSData) data, screenState);
				// The start step here is given the data record import id, matching
				// DataRecordImportStep at index 1.
				recordDescriptors[0] =
					new ImportStartPanel(ssp, data, DataRecordImportStep.DATA_RECORD_IMPORT_ID);
				recordDescriptors[1] = new DataRecordImportStep((XLSData) data, screenState);
			}
		}
		return recordDescriptors;
	}

}
