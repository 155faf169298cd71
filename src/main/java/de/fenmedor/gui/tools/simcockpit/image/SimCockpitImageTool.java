/*
 * Manages image sheets for SimCockpit views through a multi-sheet tool. initialize fetches its
 * collaborators from the children map and registers the open and remove actions. Open asks for an
 * image file and, when a project is open, stores the file relative to the project directory,
 * copying it in if it lies outside. It then places a new Imagebox at the coordinates given as
 * arguments, inserts it into the active SimCockpit inside an undo edit, and opens a sheet for it.
 * Remove deletes an Imagebox from its parent SimCockpit inside an undo edit. createSheet gives new
 * images the project storage when they have none.
 */
package de.fenmedor.gui.tools.simcockpit.image;

import de.fenmedor.IFileDialogue;
import de.fenmedor.actions.DecisiveAction;
import de.fenmedor.actions.IActionRegistry;
import de.fenmedor.actions.IDecisiveAction;
import de.fenmedor.gui.ScreenState;
import de.fenmedor.gui.tools.AbstractMultiSheetTool;
import de.fenmedor.gui.tools.ISheet;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.ComponentLookup;
import de.fenmedor.model.elems.Coord;
import de.fenmedor.model.elems.Imagebox;
import de.fenmedor.model.elems.Project;
import de.fenmedor.model.elems.SimCockpit;
import de.fenmedor.model.ContextManager2;
import de.fenmedor.undo.UndoStorage;
import de.fenmedor.undo.UndoTransaction;
import de.fenmedor.util.LogConfigurator;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.logging.Level;

import org.apache.commons.io.FileUtils;

public class SimCockpitImageTool extends AbstractMultiSheetTool implements SimCockpitImageToolApi {

	private ComponentLookup componentFactory2;
	private ContextManager2 contextManager2;
	private ScreenState screenState;
	private IFileDialogue fileDialogue;
	
	@Override
	public void initialize() {
		super.initialize();
		componentFactory2= (ComponentLookup) children.get("ComponentFactory");
		contextManager2 = (ContextManager2) children.get("ContextManager");
		screenState = (ScreenState) children.get("Screenstate");
		// The file dialogue is looked up through the component factory, so the factory must be
		// fetched first.
		fileDialogue= (IFileDialogue) componentFactory2.findComponent("FileDialogue");
		IActionRegistry actionRegistry = (IActionRegistry) children.get("ActionRegistry");
		actionRegistry.registerAction(openAction);
		actionRegistry.registerAction(removeAction);
	}

	
	private IDecisiveAction openAction = new DecisiveAction("SimCockpitImageTool.open") {
		@Override
		public void actionPerformed(ActionEvent event) {
			Imagebox imagebox= new Imagebox();
			// check for project, i.e. where the file will be saved
			String file = fileDialogue.chooseFile(null, "image");
			// A cancelled choice, or a path that does not exist, does nothing.
			if ( file != null && new File(file).exists() ) {
				Project project = contextManager2.getProject();
				// A non-empty relative directory means a project is open.
				if ( project.getRelativeDirectory().equals("") == false ) {
					//we have a project
					String onlyFile = file.substring(file.lastIndexOf(File.separator) +1).trim();
					try {
						if ( file.equals(project.getRelativeDirectory()+onlyFile ) ) {
						}
						else {
							if (file.startsWith(project.getRelativeDirectory() ) ) {
								onlyFile = file.substring(project.getRelativeDirectory().length());
							}
							else {
								// Only the bare name is kept, since the copy lands directly in the
								// project directory.
								FileUtils.copyFileToDirectory(new File(file.trim()), new File(project.getRelativeDirectory()));
							}
						}
					}
					catch (Exception ex) {
						// Even after an error, the file is reduced to onlyFile below.
						LogConfigurator.getErrorHandler().userError("HyperlinkControl.File.noMove", new Object[] {ex.getMessage()}) ;
					}
					file = onlyFile;
				}
				// Without a project, file keeps its full path. The control then joins the empty
				// relative directory and the full path.
				imagebox.setAbstractpath(project.getRelativeDirectory());
				imagebox.setFilename(file);
				Coord coord= new Coord();
				// Argument 0 becomes the x position and argument 1 the y position.
				Integer height= (Integer) getArgument(0);
				Integer width= (Integer) getArgument(1);
				coord.setXpos(height);
				coord.setYpos(width);
				imagebox.addElement(coord);
				// get sim from view
				SimCockpit sim = (SimCockpit) screenState.getMethods().findTool("SimCockpitTool").getActiveSheet().getAbstraction();
				((AbstractMultiSheetTool) componentFactory2.findTool("SimCockpitTool")).elementChanged(sim);
				String undoName= I18N.get("Undo").getString("UndoableEdit.addSimulationImage");
				UndoTransaction transaction= sim.getStorage().createEdit(undoName, true);
				try {
					// The new image goes in at the first Imagebox position, ahead of any existing
					// images.
					int position = sim.getFirstPositionOfClass(Imagebox.class);
					sim.addElement(position, imagebox);
				} catch (Exception e) {
					transaction.abort(e, undoName);
				} finally {
					transaction.end();
				}
				// create sheet
				createSheetView(imagebox);
			}
		};
	};

	private IDecisiveAction removeAction = new DecisiveAction("SimCockpitImageTool.remove") {
		@Override
		public void actionPerformed(ActionEvent event) {
			// Argument 0 must be an Imagebox whose parent is a SimCockpit with a storage.
			Imagebox localImage = (Imagebox) getArgument(0);
			SimCockpit sim= (SimCockpit) localImage.getParentElement();
			// inform SimCockpitTool that the model was changed
			((AbstractMultiSheetTool) componentFactory2.findTool("SimCockpitTool")).elementChanged(sim);
			String undoName= I18N.get("Undo").getString("UndoableEdit.removeSimulationImage");
			UndoTransaction transaction= sim.getStorage().createEdit(undoName, true);
			try {
				sim.removeElement(localImage);
			} catch (Exception e) {
				transaction.abort(e, undoName);
				e.printStackTrace();
				// end still runs in finally before the return.
				return;
			} finally {
				transaction.end();
			}
		};
	};
	
	
	protected ISheet instantiateSheet(Object abstraction) {
		SimCockpitImageControl control = new SimCockpitImageControl(this, screenState);
		control.setAbstraction(abstraction);
		return control;
	}

	@Override
	public ISheet createSheetView(Object element) {
		ISheet newSheet= null;
		// Other element types return null and leave currentSheet unchanged.
		if ( element instanceof Imagebox ) {
			Imagebox localImage= (Imagebox) element;
			if (localImage != null) {
				newSheet= createSheet (localImage);
			} else {
				LogConfigurator.getErrorHandler().systemError("SimCockpitTextTool.open.dont.know.what.to.do.with.{0}.{1}", new Object[] {
						element.getClass().getName(), element }, null);
			}
			logger.log(Level.FINE, "activateSheet, chart : {0}", localImage);
			currentSheet= newSheet;
		}
		return newSheet;
	}

	@Override
	public ISheet createSheet(Object abstraction) {
		SimCockpitImageControl control= (SimCockpitImageControl) instantiateSheet(abstraction);
		if (control != null) {
			Imagebox localImage= (Imagebox) control.getAbstraction();
			// An imagebox without storage is given the project's storage, so the control's undo
			// transactions have a storage to run on.
			if (localImage.getStorage() == null) {
				logger.fine("Table without IStorage !");
				UndoStorage contextStorage = contextManager.getProject().getStorage();
				localImage.setStorage(contextStorage);
			}
		}
		return control;
	}
}
