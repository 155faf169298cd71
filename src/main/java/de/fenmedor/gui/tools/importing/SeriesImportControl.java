/*
 * Holds a data container and the XY series it feeds, and builds a two-step wizard that imports
 * factor values from SQL, CSV, XLS or Access data into that series. setAbstraction expects an
 * Object array with the container at index 0 and the series at index 1. Both must be set before
 * getDescriptors first builds and caches the steps. Unlike GeneralImportControl, it registers no
 * listener on the container and drops no cached steps, so a later setAbstraction leaves the steps
 * built for the earlier data in place.
 */
package de.fenmedor.gui.tools.importing;

import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.tools.AbstractSheet;
import de.fenmedor.gui.tools.SheetTool;
import de.fenmedor.gui.tools.importing.wizard.AccessStartPanel;
import de.fenmedor.gui.tools.importing.wizard.CSVStartPanel;
import de.fenmedor.gui.tools.importing.wizard.ImportStartPanel;
import de.fenmedor.gui.tools.importing.wizard.SQLStartPanel;
import de.fenmedor.gui.tools.importing.wizard.XLSStartPanel;
import de.fenmedor.gui.tools.importing.wizard.series.SeriesImportWizard;
import de.fenmedor.gui.wizard.WizardPanel;
import de.fenmedor.gui.wizard.WizardStep;
import de.fenmedor.methods.ComponentLookup;
import de.fenmedor.methods.importer.FactorValueImporter;
import de.fenmedor.model.elems.AccessData;
import de.fenmedor.model.elems.CSVData;
import de.fenmedor.model.elems.IData;
import de.fenmedor.model.elems.SQLData;
import de.fenmedor.model.elems.XLSData;
import de.fenmedor.model.elems.XYSeries;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;

/**
 * This sheet encapsulates all the importing
 * functions for adding datapoints to the
 * factors of the series.
 * 
 */
public class SeriesImportControl extends AbstractSheet
{

	private IData data;

	/**
	 * Target of the import; passed to SeriesImportWizard when the steps are built.
	 */
	private XYSeries series;

	private ScreenState2 screenState;

	private ComponentLookup componentFactory;

	private PropertyChangeListener dataListener = new PropertyChangeListener()
	{

		public void propertyChange(PropertyChangeEvent e)
		{
			refresh();
		}

	};

	private WizardStep[] descriptors = null;

	public SeriesImportControl(ScreenState2 screenState, ComponentLookup componentFactory,
		SheetTool tool)
	{
		super(tool);
		this.screenState = screenState;
		this.componentFactory = componentFactory;
	}

	public void dispose()
	{
		if (data != null) { data.removePropertyChangeListener(dataListener); }

		for (int i = 0; i < descriptors.length; i++)
		{
			descriptors[i].cleanUp();
		}
	}

	public Object getAbstraction()
	{
		return data;
	}

	public void setAbstraction(Object abstraction)
	{
		// The cast requires an array; e.g. new Object[] { csvData, series } sets data to the
		// container and series to the series, and a non-array argument throws ClassCastException.
		Object[] a = (Object[]) abstraction;

		this.data = (IData) a[0];
		this.series = (XYSeries) a[1];

	}

	public void refresh(Object argument)
	{
	}

	public JComponent getPresentation()
	{
		return null;
	}

	public WizardStep[] getDescriptors()
	{
		if (descriptors == null)
		{
			descriptors = new WizardStep[2];
			WizardPanel wp = null;
			// Access data is accepted here in addition to the three container types of the general
			// import; any other type leaves the start panel null.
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
			else if (data instanceof AccessData)
			{
				AccessStartPanel asp = new AccessStartPanel((AccessData) data, screenState);
				wp = asp;
			}
			// The start step is given the id of SeriesImportWizard, the step placed right after it
			// at index 1.
			descriptors[0] =
				new ImportStartPanel(wp, data, SeriesImportWizard.ID);
			// The series read by setAbstraction is handed to the wizard together with the factor
			// value importer looked up by name.
			descriptors[1] = new SeriesImportWizard(data, (FactorValueImporter) componentFactory
				.findComponent("FactorValueImporter"), series, screenState);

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

}
