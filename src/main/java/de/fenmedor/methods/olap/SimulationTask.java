/*
 * Progress-dialog step that queues the registered simulation action on the Swing event thread, so
 * run returns before the simulation starts.
 */
package de.fenmedor.methods.olap;

import de.fenmedor.gui.swing.ProgressTask;
import de.fenmedor.i18n.I18N;

import java.awt.event.ActionEvent;

import javax.swing.SwingUtilities;

class SimulationTask extends ProgressTask {
	@Override
	protected String getDescription() {
		return I18N.get("GUI").getString("ApplicationFrame.SIMULATION_MENU");
	}

	@Override
	public void run() {
		// Call simulate
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// Looks up the action by name in the owning Olap's registry and fires it with two
				// false arguments.
				olap.actionRegistry.getAction("SystemDynamics.runSimulation").withArguments(new Object[] { false, false }).actionPerformed(
						new ActionEvent(this, -1, getClass().getName()));
			}
		});
	}

	final Olap olap;

	SimulationTask(Olap olap) {
		super();
		this.olap = olap;
	}
}
