package de.fenmedor.gui.tools.templates;

import de.fenmedor.actions.AbstractDecisiveAction;
import de.fenmedor.actions.IActionRegistry;
import de.fenmedor.actions.IDecisiveAction;
import de.fenmedor.gui.DialogFactory;
import de.fenmedor.gui.tools.AbstractSingleSheetTool;
import de.fenmedor.gui.tools.ISheet;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.licence.LicenceVersions;
import de.fenmedor.model.elems.Project;
import de.fenmedor.model.elems.Signature;
import de.fenmedor.model.ContextManager2;

import java.awt.event.ActionEvent;

/**
 * Registers secureProjectAction and opens either the normal or the FENMEDOR template sheet,
 * depending on fenmedorMode.
 */
class TemplatesTool extends AbstractSingleSheetTool implements
		TemplatesToolInterface {

	/**
	 * Read by instantiateSheet and getTitle. It is only true while the second sheet is being created.
	 */
	private boolean fenmedorMode = false;

	@Override
	public void initialize() {
		super.initialize();
		this.registerAction();
	}

	
	private void registerAction() {
		final IActionRegistry actionRegistry2 = (IActionRegistry) super.children.get("ActionRegistry");
		actionRegistry2.registerAction(secureProjectAction);
	}

	/* ----------------------------- Action --------------------------------- */


	public final IDecisiveAction secureProjectAction = new AbstractDecisiveAction("TemplatesTool.secureProject") {

				@Override
				public void actionPerformed(ActionEvent evt) {
					
					/**
					 * ask for the project password
					 */
					Project project = screenState.getModel().getProject();
					Signature signature = project.getSignature();
					boolean check = true;
					
							// The password is asked for only when a check with null passes.
							// Otherwise check stays true and the sheet opens without a prompt.
							if (signature.passwordCheck(null)) {
								String title = I18N.get("GUI").getString("TemplatesTool.enterPasswordDialog_title");
								String text  = I18N.get("GUI").getString("TemplatesTool.enterPasswordDialog_message_{0}",
										signature.getCopyrightMessage());

								DialogFactory ff = new DialogFactory(null);
								check = signature.passwordCheck(ff.askPassword(title, text));
							}

							
							
							
							if (check) {
								
								ISheet sh = createSheetView(project);
								// If the master password was entered, a second sheet is built in
								// FENMEDOR mode. The flag is reset right after, so later calls use
								// the normal sheet and title.
								if (sh instanceof TemplatesControl && ((TemplatesControl) sh).masterPwEntered()) {
									fenmedorMode = true;
									createSheetView(project);
									fenmedorMode = false;	
								}
								ContextManager2 model2 = screenState.getModel();
								// Exploration is enabled only when the current workstep is already
								// Project_definition. The switch below happens either way.
								if (model2.getCurrentWorkstep().getName().equals("Project_definition")) {
									model2.setWorkstepEnabled("Exploration",
											true);
								}
								model2.setWorkstep("Project_definition");

							}

							

				}
				
				
				@Override
				public void refresh () {
					// Demo licences always disable this action; every other version enables it.
					if (LicenceVersions.demoVersion.equals(LicenceVersions.getVersion())) {
						setEnabled(false);
					} else {
						setEnabled(true);
					}
				}
	};
	
	
	
	@Override
	protected ISheet instantiateSheet(Object o) {
		ISheet output = null;
		if (!fenmedorMode) {
			output = new TemplatesControl(this, screenState);
			output.setAbstraction(o);
		}
		else {
			output = new FenmedorTemplatesControl(this, screenState);
			output.setAbstraction(o);
		}

		return output;
	}

	@Override
	public String getTitle() {
		if (fenmedorMode) {
			return "FENMEDOR " + I18N.get("GUI").getString("TemplatesTool.Title");
		}
		return I18N.get("GUI").getString("TemplatesTool.Title");
	}
	
	
	
	@Override
	public ISheet createSheetView(Object abstraction) {
		// A null sheet skips showing and setAbstraction and is returned as null.
		ISheet sheet = createSheet(abstraction);
		if (sheet != null) {
			sheet.activate();
			// Uses getTitle, so the title follows fenmedorMode at the moment this is called.
			toolPane.showChangePropertiesDialog(sheet.getPresentation(), getTitle(),
	  				  (Project)abstraction,
  				  action,
  				  sheet.getValidationResultModel(),
	  				  false,
  				  hasStatusBar, hierarchical, true);

			setAbstraction(abstraction);
		}

		return sheet;
	}


}
