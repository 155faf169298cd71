package de.fenmedor.gui.tools.sysdyn;

import de.fenmedor.Preferences;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Acts on the OLAP reload checkbox: stores its state as a preference and registers a single revert
 * of the earlier value.
 */
class SimulationControl$3 implements ActionListener {
	private boolean olapReloadDone;
	
	final SimulationControl owner;
	
	SimulationControl$3(final SimulationControl owner) {
		this.owner = owner;
		this.olapReloadDone = false;
	}
	
	public void actionPerformed(final ActionEvent e) {
		if (!this.olapReloadDone) {
			// the original setting is handed over once so it can be put back later
			final boolean previous = Preferences.isOlapDataReload();
			this.owner.screenState.addRevertAction(new Runnable() {
				final boolean old = previous;
				
				public void run() {
					Preferences.setOlapDataReload(this.old);
				}
			});
			// Later clicks must not register another revert, or the first saved value would be
			// lost.
			this.olapReloadDone = true;
		}
		Preferences.setOlapDataReload(this.owner.olapReloadCheckBox.isSelected());
	}
};
