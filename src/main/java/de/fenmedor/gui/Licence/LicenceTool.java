/*
 * Registers three licence actions with the action registry. The show action opens the registration
 * wizard for the demo version, and the upgrade action opens the same wizard for other versions
 * below the highest one. The deregister action starts an external deregistration program. Both
 * wizard actions attach a listener to the wizard. When the listener fires, it clears currentWizard
 * and re-checks the licence. If a non-demo licence is present and the user agrees to restart, it
 * runs the quit action once per open application frame and ends the process. All collaborators
 * come from the children map under fixed names.
 */
package de.fenmedor.gui.Licence;

import components.OpenStart;

import de.fenmedor.AbstractComponent;
import de.fenmedor.ModelerSettings;
import de.fenmedor.actions.AbstractDecisiveAction;
import de.fenmedor.actions.IActionRegistry;
import de.fenmedor.actions.IDecisiveAction;
import de.fenmedor.gui.ConfirmDialog;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.layout.IApplicationFrame;
import de.fenmedor.gui.util.ApplicationFrameUtilities;
import de.fenmedor.gui.wizard.WizardAction;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.ComponentLookup;
import de.fenmedor.methods.licence.LicenceChecker;
import de.fenmedor.methods.licence.LicenceVersions;
import de.fenmedor.methods.licence.util.licence.LicenceValidator;
import de.fenmedor.model.ContextManager2;
import de.fenmedor.util.LogConfigurator;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.logging.Level;

/**
 * Component that takes care of licence registration.
 */
class LicenceTool
	extends AbstractComponent {

    // --- members ------------------------------

    /**
     * Set when the wizard is displayed.
     */
    private LicenceWizard currentWizard;

    /**
     * Action that starts the licence registration wizard.
     */
    private final IDecisiveAction showWizardAction = new AbstractDecisiveAction(
	    "LicenceTool.showWizard"){

	@Override
	public void actionPerformed(final ActionEvent e){

	    WizardAction actionRestart = new WizardAction() {

		// The button code is ignored. Every notification clears currentWizard and re-checks the
		// licence from scratch, so a registration just finished in the wizard leads to the restart
		// question.
		public void perform(final int buttonpressed){
		    // reset currentWizard
		    currentWizard = null;

		    boolean licence = false;
		    // If the validator denies access, the failure is logged and licence stays false.
		    // ModelerSettings.isLicenceAvailable is then the only way to reach the restart prompt.
		    try {
			licence = LicenceValidator.isLicensed();
		    } catch (LicenceAccessDeniedException ex) {
			// describe the reason why the licence check
			// is interrupted
			logger.log(Level.WARNING, "Main.accesDenied: {0}",
				new Object[] { ex });
		    }

		    // click on the button to accept the popup to restart
		    if (!LicenceVersions.currentVersion
			    .equals(LicenceVersions.demoVersion)
			    && (licence || ModelerSettings.isLicenceAvailable())) {

			if (((ScreenState2) children.get("Screenstate"))
				.getDialogHandler().confirmYesNo(
					I18N.get("GUI").getString(
						"LicenceTool.restart"),
					I18N.get("GUI").getString(
						"LicenceTool.restartTitle"))) {
			    // exit all remaining frames
			    int framecount = ApplicationFrameUtilities
				    .getApplicationFrames().size();

			    // The frame count is read once, before the loop, so the quit action runs exactly
			    // that many times even while frames close. With two frames open, it runs twice.
			    while (framecount > 0) {
				logger.fine("window " + framecount + " closing");

				((IActionRegistry) children.get("ActionRegistry"))
					.getAction("FileDialogue.quit")
					.actionPerformed(null);

				--framecount;
			    }
			    LicenceChecker.removeInstance();
			    System.exit(0);
			}
		    }
		}

	    };

	    ScreenState2 sc = (ScreenState2) children.get("Screenstate");
	    // Each call builds a fresh wizard. It stays in currentWizard until the listener clears it.
	    currentWizard = new LicenceWizard(sc);
	    currentWizard.addListener(actionRestart);
	    currentWizard.show();
	    ((ContextManager2) children.get("ContextManager"))
		    .setTitle(LicenceVersions
			    .getEditionName());
	}

	@Override
	public void refresh(){
	    // Enabled only while the running version equals the demo version.
	    if (LicenceVersions.demoVersion.equals(LicenceVersions.getVersion())) {
		this.setEnabled(true);
	    } else {
		this.setEnabled(false);
	    }
	}
    };

    private final IDecisiveAction upgradeWizardAction = new AbstractDecisiveAction(
	    "LicenceTool.upgradeWizard"){

	@Override
	public void actionPerformed(final ActionEvent e){

	    // This listener repeats the restart logic of the show action, so a change to one must be
	    // made in both.
	    WizardAction actionRestart = new WizardAction() {

		public void perform(final int buttonpressed){
		    // reset currentWizard
		    currentWizard = null;

		    boolean licence = false;
		    try {
			licence = LicenceValidator.isLicensed();
		    } catch (LicenceAccessDeniedException ex) {
			// describe the reason why the licence check
			// is interrupted
			logger.log(Level.WARNING, "Main.accesDenied: {0}",
				new Object[] { ex });
		    }

		    // click on the button to accept the popup to restart
		    if (!LicenceVersions.currentVersion
			    .equals(LicenceVersions.demoVersion)
			    && (licence || ModelerSettings.isLicenceAvailable())) {

			if (((ScreenState2) children.get("Screenstate"))
				.getDialogHandler().confirmYesNo(
					I18N.get("GUI").getString(
						"LicenceTool.restart"),
					I18N.get("GUI").getString(
						"LicenceTool.restartTitle"))) {
			    // exit all remaining frames
			    int framecount = ApplicationFrameUtilities
				    .getApplicationFrames().size();

			    while (framecount > 0) {
				logger.fine("window " + framecount + " closing");

				((IActionRegistry) children.get("ActionRegistry"))
					.getAction("FileDialogue.quit")
					.actionPerformed(null);

				--framecount;
			    }
			    LicenceChecker.removeInstance();
			    System.exit(0);
			}
		    }
		}

	    };

	    ScreenState2 sc = (ScreenState2) children.get("Screenstate");
	    currentWizard = new LicenceWizard(sc);
	    currentWizard.addListener(actionRestart);
	    currentWizard.show();
	    ((ContextManager2) children.get("ContextManager"))
		    .setTitle(LicenceVersions
			    .getEditionName());
	}

	@Override
	public void refresh(){
	    // Disabled for the highest version and for the demo version, so it is enabled exactly when
	    // the show action is not, except at the highest version where both are off.
	    if (LicenceVersions.highestVersion.equals(LicenceVersions.getVersion())
		    || LicenceVersions.demoVersion.equals(LicenceVersions
			    .getVersion())) {
		this.setEnabled(false);
	    } else {
		this.setEnabled(true);
	    }
	}
    };

    private final IDecisiveAction deregisterAction = new AbstractDecisiveAction(
	    "LicenceTool.deregistration"){

	@Override
	public void actionPerformed(final ActionEvent e){
	    // check for mac
	    String fileName = "deregister.jar";

	    // On systems whose name starts with Mac, the app bundle replaces the jar. Both are
	    // resolved against the working directory from user.dir.
	    String os = System.getProperty("os.name", "");
	    if (os.startsWith("Mac")) {
		fileName = "Deregister.app";
	    }

	    String command = System.getProperty("user.dir") + File.separator
		    + fileName;

	    try {
		// With a settings document, the user must confirm first. Then the main frame is
		// unregistered and disposed, the program is started and the process exits. Without a
		// settings document, the program is started directly and the application keeps running.
		if (ModelerSettings.hasSettingsDocument()) {

		    final ScreenState2 screenState = (ScreenState2) children
			    .get("Screenstate");
		    final ConfirmDialog dialog = screenState
			    .getDialogHandler();
		    boolean result = false;
		    // An interrupted dialog leaves result false, which counts as a refusal.
		    try {
			result = dialog
				.showYesNoCancel(
					I18N
						.get("GUI")
						.getString(
							"LicenceTool.Deregister.text"),
					I18N.get("GUI").getString(
						"LicenceTool.restartTitle"),
					false, false);
		    } catch (InterruptedException e1) {
		    }
		    if (result) {
			ComponentLookup lookup = (ComponentLookup) children
				.get("ComponentFactory");
			IApplicationFrame frame = (IApplicationFrame) lookup
				.findComponent("AppFrame");
			ApplicationFrameUtilities.unregisterFrame(frame);
			frame.getFrame().dispose();
			OpenStart.Launch(command);
			System.exit(0);
		    }
		} else {
		    // Just launch the deregistration program
		    OpenStart.Launch(command);
		}
	    } catch (Exception ex) {
		// Any exception from the dialog, the lookup or the launch is reported with the command
		// path instead of being passed on.
		LogConfigurator
			.getErrorHandler()
			.printMessage(
				"LicenceTool.deregister_{0}", new Object[]{command});
	    }
	}
    };

    // --- constructor --------------------------

    /** Standard Constructor. */
    public LicenceTool(){

	super();
    }

    // --- public methods -----------------------

    /**
     * Registers the licence actions at the action registry.
     */
    @Override
    public void initialize(){

	// The actions need the ActionRegistry child, so they are registered in initialize after the
	// superclass setup.
	super.initialize();
	IActionRegistry ar = (IActionRegistry) children.get("ActionRegistry");
	ar.registerAction(showWizardAction);
	ar.registerAction(upgradeWizardAction);
	ar.registerAction(deregisterAction);
    }
}
