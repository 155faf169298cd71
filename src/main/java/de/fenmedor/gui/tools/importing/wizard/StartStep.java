/*
 * The first step of a wizard: it wraps a start panel, listens to that panel's state reports to
 * switch the wizard's Next button, and refreshes the panel before it is shown. cleanUp detaches
 * the listener, getNextId returns null, and getData returns the context given to the constructor.
 */
package de.fenmedor.gui.tools.importing.wizard;

import de.fenmedor.gui.wizard.WizardPanel;
import de.fenmedor.gui.wizard.WizardListener;
import de.fenmedor.gui.wizard.WizardStep;
import de.fenmedor.model.elems.IData;

/**
 * First step of the import wizard.
 * 
 */
public class StartStep extends WizardStep {

	public static final Object PANEL_ID = "startPanel";

	private WizardPanel panel5 = null;

	/**
	 * Any state other than "connected", null included, disables Next, and the isNextEnabled check
	 * skips re-enabling Next when it is already on.
	 */
	private WizardListener connectionListener = new WizardListener() {

		public void onStepChanged(Object state) {
			if ("connected".equals(state)) {
				if (!getWizard().isNextEnabled()) {
					getWizard().setNextEnabled(true);
				}
			} else {
				getWizard().setNextEnabled(false);
			}

		}
	};

	private Object context;

	public StartStep(WizardPanel panel, IData gui, Object context) {

		super(PANEL_ID, panel);
		panel.addListener(connectionListener);
		panel5 = panel;
		this.context = context;
		

	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see de.fenmedor.gui.wizard.WizardStep#getNextId()
	 */
	@Override
	public Object getNextId() {

		return null;

	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see de.fenmedor.gui.wizard.WizardStep
	 */
	public Object getData() {
		return context;
	}

	public Object getId() {
		return PANEL_ID;
	}

	/**
	 * Refreshes the panel to reflect the active connection
	 */
	@Override
	public void aboutToDisplay(Object detailsId) {
		super.aboutToDisplay(detailsId);

		// The type checks are independent, so a panel of none of these three types is shown
		// without a refresh.
		if (panel5 instanceof SQLStartPanel) {
			((SQLStartPanel) panel5).refresh();
		}
		if (panel5 instanceof CSVStartPanel) {
			((CSVStartPanel) panel5).refresh();
		}
		if (panel5 instanceof XLSStartPanel) {
			((XLSStartPanel) panel5).refresh();
		}
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see de.fenmedor.gui.wizard.WizardStep#cleanUp()
	 */
	@Override
	public void cleanUp() {
		if (panel5 != null) {
			panel5.removeListener(connectionListener);
			panel5.removeListeners();
		}
	}

}
