/*
 * Wraps an import start panel as the first wizard step. On display it refreshes the panel when it
 * is an SQL, CSV or XLS start panel, and its listener turns Next on for the state "connected" and
 * off for any other state. The next step is the source object given to the constructor, and
 * cleanUp detaches the listener and calls the panel's removeListeners.
 */
package de.fenmedor.gui.tools.importing.wizard;

import de.fenmedor.gui.wizard.WizardListener;
import de.fenmedor.gui.wizard.WizardPanel;
import de.fenmedor.gui.wizard.WizardStep;
import de.fenmedor.model.elems.IData;

public class ImportStartPanel extends WizardStep {
    public final static Object START_PANEL = "startPanel";

    private Object value;

    private WizardPanel wizard = null;

    public ImportStartPanel(WizardPanel wizard, IData element, Object source) {
        super(START_PANEL, wizard);
        // The listener is registered here and must be removed through release, which also clears
        // the panel's own listeners.
        wizard.addListener(wizardListener);
        this.wizard = wizard;
        this.value = source;
    }

    /**
     * Returns null; the following step comes from getNextId.
     */
    public Object getNextStep() {
        return null;
    }

    /**
     * The step that follows, as given to the constructor.
     */
    public Object getNextId() {
        return value;
    }

    public Object getStepId() {
        return START_PANEL;
    }

    @Override
    public void aboutToDisplay(Object arg) {
        super.aboutToDisplay(arg);
        if (wizard instanceof SQLStartPanel) {
            ((SQLStartPanel) wizard).refresh();
        }
        if (wizard instanceof CSVStartPanel) {
            ((CSVStartPanel) wizard).refresh();
        }
        if (wizard instanceof XLSStartPanel) {
            ((XLSStartPanel) wizard).refresh();
        }
    }

    public void cleanUp() {
        if (wizard != null) {
            wizard.removeListener(wizardListener);
            wizard.removeListeners();
        }
    }

    private WizardListener wizardListener = new WizardListener() {
        public void onStepChanged(Object newState) {
            if ("connected".equals(newState)) {
                // Next is set only when it is off, but cleared on every other state.
                if (!getWizard().isNextEnabled()) {
                    getWizard().setNextEnabled(true);
                }
            } else {
                getWizard().setNextEnabled(false);
            }
        }

    };

}
