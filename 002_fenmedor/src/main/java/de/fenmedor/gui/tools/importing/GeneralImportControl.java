/*
 * Connects one import data source to the wizard descriptors that the importing tool runs.
 * setAbstraction switches to a new IData: it moves the change listener over and throws away both
 * cached descriptor arrays. getDescriptors and getDescriptorsForDataRecord then rebuild their
 * arrays lazily from the current data, the project's scenario and importer components looked up by
 * name in the registry. Any property change on the data triggers refresh(), and dispose
 * unregisters the listener and disposes whatever descriptors are cached.
 */
package de.fenmedor.gui.tools.importing;

import de.fenmedor.gui.GuiContext;
import de.fenmedor.gui.tools.AbstractSheet;
import de.fenmedor.gui.tools.GuiTool;
import de.fenmedor.gui.tools.importing.wizard.CsvImportWizard;
import de.fenmedor.gui.tools.importing.wizard.ImportDescriptorWrapper;
import de.fenmedor.gui.tools.importing.wizard.SqlImportWizard;
import de.fenmedor.gui.tools.importing.wizard.XlsImportWizard;
import de.fenmedor.gui.tools.importing.wizard.general.ArrowImportDescriptor;
import de.fenmedor.gui.tools.importing.wizard.general.FactorImportDescriptor;
import de.fenmedor.gui.tools.importing.wizard.general.FactorValueImportDescriptor;
import de.fenmedor.gui.tools.importing.wizard.general.SubsystemImportDescriptor;
import de.fenmedor.gui.wizard.WizardDescriptor;
import de.fenmedor.gui.wizard.WizardStep;
import de.fenmedor.methods.ComponentFactory;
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

public class GeneralImportControl
	extends AbstractSheet
{
	private IData data;
	
	private GuiContext project;
	private ComponentFactory registry;

	/**
	 * Registered only on the current data object and moved whenever setAbstraction switches data.
	 */
	private PropertyChangeListener changeListener = new PropertyChangeListener()
	{
		public void propertyChange(PropertyChangeEvent ev)
		{
			refresh();
		};
	};


	/**
	 * Five entries once built; null until the first getDescriptors call and again after each data
	 * switch.
	 */
	private WizardDescriptor[] descriptors = null;

	/**
	 * Built only for XLSData; for any other source it stays null.
	 */
	private WizardDescriptor[] recordDescriptors = null;


	/**
	 * Constructor for the GeneralImportControl object
	 * 
	 * @param project
	 * @param registry
	 * @param parent
	 */
	public GeneralImportControl(GuiContext project, ComponentFactory registry, GuiTool parent)
	{
		super(parent);
		
		this.project = project;
		this.registry = registry;
	}


	public void dispose()
	{
		// Melde dich als Observer ab
		if ( data != null )
		{
			data.removePropertyChangeListener(changeListener);
		}

		// Disposen aller WizardDescriptoren!
		if ( this.descriptors != null )
		{
			for (int i = 0; i < this.descriptors.length; i++)
				this.descriptors[i].dispose();
		}
		if ( this.recordDescriptors != null )
		{
			for (int i = 0; i < this.recordDescriptors.length; i++)
				this.recordDescriptors[i].dispose();
		}
	}

	public Object getAbstraction()
	{
		return data;
	}


	public void setAbstraction(Object abstraction)
	{
		// Values that are not IData, including null, and the instance already held are ignored, so
		// null cannot clear the current data.
		if ( ( abstraction instanceof IData ) && ( data != abstraction ) )
		{
			// The old descriptors are disposed and nulled so the next getter call rebuilds them
			// for the new data instead of returning ones bound to the old source.
			if ( data != null ) data.removePropertyChangeListener(changeListener);
			data = (IData) abstraction;
			if ( descriptors != null ) for (WizardDescriptor d : descriptors) d.dispose();
			if ( recordDescriptors != null ) for (WizardDescriptor d : recordDescriptors) d.dispose();
			descriptors = null;
			recordDescriptors = null;
			if ( data != null ) data.addPropertyChangeListener(changeListener);
			refresh();
		}
	}


	public void refresh(Object reason)
	{
		// TODO: Sinnvolle Refresh-Gründe definieren
	}


	/*
	 * TODO: Evtl. kann man hier ja noch eine Auswahl von Wizards/o.a.
	 * entscheiden lassen?!
	 */
	public JComponent getPresentation()
	{
		// No component of its own; the sheet works only through its descriptors.
		return null;
	}


	@Override
	public WizardDescriptor[] getDescriptors()
	{
		// Built once and cached. Switching to another data object in setAbstraction rebuilds them.
		if ( descriptors == null )
		{
			// Fixed order: index 0 is the source-specific wizard step, then subsystems, factors,
			// factor values and arrows.
			descriptors = new WizardDescriptor[5];
			// The scenario is read once here, so a later scenario change reaches the descriptors
			// only after a rebuild.
			Scenario s = project.getModel().getScenario();
			WizardStep wizard = null;

			
			// For a source that is neither SQL, CSV nor XLS, wizard stays null and the wrapper
			// receives null.
			if ( data instanceof SQLData )
				wizard = new SqlImportWizard((SQLData) data);
			else if ( data instanceof CSVData )
				wizard = new CsvImportWizard((CSVData) data,project);
			else if ( data instanceof XLSData )
				wizard = new XlsImportWizard((XLSData) data,project);
			// The wrapper is tagged with the subsystem descriptor's identifier.
			descriptors[0] = new ImportDescriptorWrapper(wizard,data, SubsystemImportDescriptor.IDENTIFIER);

			// Teilsysteme
			descriptors[1] = new SubsystemImportDescriptor(data, (SubsystemImporter)registry.getComponent("SubsystemImporter"), s,project);
			// Impactfaktoren
			descriptors[2] = new FactorImportDescriptor(data,(FactorImporter)registry.getComponent("FactorImporter") , s,project);
			// Impactwerte
			descriptors[3] = new FactorValueImportDescriptor(data,(FactorValueImporter)registry.getComponent("FactorValueImporter"), s,project);
			// Pfeile
			descriptors[4] = new ArrowImportDescriptor(data, (ArrowImporter)registry.getComponent("ArrowImporter"),project);
		}
		return descriptors;
	}

	public void setSelection(Object selection)
	{
	}

	public Object getSelection()
	{
		return null;
	}

	public WizardDescriptor[] getDescriptorsForDataRecord()
	{
		// Cached separately from getDescriptors. For data that is not XLS this returns null.
		if( recordDescriptors == null && data instanceof XLSData )
		{
			// Index 0 wraps a fresh XLS wizard step, separate from the one in getDescriptors,
			// tagged with the record wizard's identifier; index 1 is the record wizard itself.
			recordDescriptors = new WizardDescriptor[2];
			
			WizardStep wizard = null;
			wizard = new XlsImportWizard((XLSData) data, project);
			recordDescriptors[0] = new ImportDescriptorWrapper(wizard,data, DataRecordImportWizard.IDENTIFIER);
			
			// Datensätze der Szenarien
			recordDescriptors[1] = new DataRecordImportWizard((XLSData)data, project);
		}
		return recordDescriptors;
	}

}
