package de.fenmedor.gui.swing;

import de.fenmedor.model.elems.Simulation;

import javax.swing.JComponent;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;
import javax.swing.SpinnerListModel;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;

/**
 * Spinner creating its own editor for date models and holding the
 * simulation shared by all instances.
 */
public class DecisiveSpinner extends JSpinner {
	/**
	 * This is static, so setSimulation on any instance changes the value seen by all spinners.
	 */
	static Simulation simulation;

	/**
	 * Creates the editor matching the type of the given model.
	 */
	@Override
	protected JComponent createEditor( SpinnerModel model )
	{
		// Date models get a project editor instead of the JSpinner default; the other known types
		// keep the standard editors.
		if( model instanceof SpinnerDateModel ) {
			return new DateSpinnerEditor(this);
		}
		if( model instanceof SpinnerListModel ) {
			return new JSpinner.ListEditor(this);
		}
		if( model instanceof SpinnerNumberModel ) {
			return new JSpinner.NumberEditor(this);
		}
		return new JSpinner.DefaultEditor(this);
	}


	public void setSimulation(Simulation sim) {
		simulation = sim;
	}
}
