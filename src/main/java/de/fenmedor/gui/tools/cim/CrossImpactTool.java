/*
 * Opens cross impact matrix sheets for diagrams and subsystems and exports the current matrix as
 * CSV or as an image. The four actions are registered in initialize, which must run first because
 * it also looks up the context manager and component lookup that every action uses. Each open path
 * wraps createSheetView in an undo transaction that is rolled back on any Throwable and always
 * ended. instantiateSheet builds a CrossImpactControl over a diagram control and keeps it in the
 * control field, which getScrollPane, the image export and the CSV export then rely on.
 */
package de.fenmedor.gui.tools.cim;

import de.fenmedor.actions.AbstractDecisiveAction;
import de.fenmedor.actions.IActionRegistry;
import de.fenmedor.actions.IDecisiveAction;
import de.fenmedor.gui.GuiUtilities;
import de.fenmedor.gui.tools.AbstractSingleSheetPopupTool;
import de.fenmedor.gui.tools.ISheet;
import de.fenmedor.gui.tools.ScrollPaneHost;
import de.fenmedor.gui.tools.SheetAdapter;
import de.fenmedor.gui.tools.cim.model.CrossImpactCell;
import de.fenmedor.gui.tools.diagrams.IDiagramControl;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.ComponentLookup;
import de.fenmedor.methods.editor.ElementFactory;
import de.fenmedor.methods.export.CsvFileFilter;
import de.fenmedor.methods.licence.LicenceVersions;
import de.fenmedor.methods.licence.util.licence.ProjectElements;
import de.fenmedor.methods.validation.ValidatorService;
import de.fenmedor.model.ContextManager2;
import de.fenmedor.model.elems.Diagram;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Project;
import de.fenmedor.model.elems.Subsystem;
import de.fenmedor.undo.UndoTransaction;
import de.fenmedor.util.LogConfigurator;

import java.awt.event.ActionEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFileChooser;
import javax.swing.JScrollPane;
import javax.swing.JWindow;
import javax.swing.table.TableModel;

/**
 * handles the GUI interaction for class {@link Diagram} objects
 */
@SuppressWarnings("serial")
class CrossImpactTool extends AbstractSingleSheetPopupTool implements CrossImpactStyles, ScrollPaneHost {

	/**
	 * The logger is named after the package, so all matrix classes can share its log level.
	 */
	private Logger logger = Logger.getLogger(this.getClass().getPackage().getName());
	protected ContextManager2 contextManager;
	private ComponentLookup componentFactory;
	/**
	 * Holds the control of the most recently instantiated sheet; each new sheet replaces it.
	 */
	private CrossImpactControl control;

	/**
	 * Decisive Action: Open context diagram of the current project
	 */
	private final IDecisiveAction openContextAction = new AbstractDecisiveAction("CrossImpactTool.openContext") {
		@Override
		public void actionPerformed(ActionEvent ae) {
			logger.log(Level.FINEST, "Open CIM for current context");
			// Looked up anew from children here, so it shadows the field of the same name.
			ComponentLookup componentFactory = (ComponentLookup) children.get("ComponentFactory");

			Project project = contextManager.getProject();

			// In the demo version more than 20 calculation elements stop the action with a user
			// error before anything opens; 21 elements abort, 20 pass.
			if (LicenceVersions.demoVersion.equals(LicenceVersions.getVersion())) {
				List calEles = ProjectElements.getCalculationElements(project);
				if (calEles.size() > 20) {
					logger.log(Level.FINEST, "Too many factors for demo_version:" + calEles.size());

					LogConfigurator.getErrorHandler().userError("AbstractTool.too_many_factors_for_demo_{0}",
							new Object[] { Integer.valueOf(calEles.size()) });
					return;
				}
			}

			// Validators are paused while the matrix opens and restarted afterwards only if they
			// were running before.
			ValidatorService vs = (ValidatorService) componentFactory.findComponent("Validators");
			boolean src = vs.isRunning();
			vs.stop();

			openFirstDiagramWithSubsystems();

			if (src)
				vs.start();
		}

		@Override
		public void refresh() {
			// The action is enabled only in the worksteps named "Causal_analysis" or
			// "Quantification".
			String methodName = contextManager.getCurrentWorkstep().getName();
			if ((!"Causal_analysis".equals(methodName)) && (!"Quantification".equals(methodName))) {
				setEnabled(false);
			} else {
				setEnabled(true);
				int size = contextManager.getScenario().getElementsByClass(Factor.class).size();
				int size1 = contextManager.getScenario().getElementsByClass(Subsystem.class).size();
				// Disabled only when the scenario has neither a factor nor a subsystem; one of
				// either keeps it enabled.
				if ((size < 1) && (size1 < 1))
					setEnabled(false);

				if (LicenceVersions.starterVersion.equals(LicenceVersions.getVersion()));
			}
		}
	};

	private final IDecisiveAction openDiagramAction = new AbstractDecisiveAction("CrossImpactTool.openDiagram") {

		@Override
		public void actionPerformed(ActionEvent ae) {
			// Argument 0 is resolved through lookup; when that yields null the action does nothing
			// and opens no transaction.
			Object diagram = getArgument(0);
			Object abstraction = lookup(diagram);
			if (abstraction != null) {
				UndoTransaction trans = ((Element2) abstraction).getStorage().createEdit(
						I18N.get("Undo").getString("UndoableEdit.showMatrix"), true);
				try {
					createSheetView(abstraction);
				} catch (Throwable any) {
					trans.rollback(any, "CrossImpactTool.openDiagram");
				} finally {
					trans.end();
				}
			}
		}
	};

	/**
	 * Decisive Action: open subsystem matrix
	 */
	private final IDecisiveAction openSubsystemAction = new AbstractDecisiveAction("CrossImpactTool.openSubsystem") {

		@Override
		public void actionPerformed(ActionEvent ae) {
			// The argument must be a Subsystem; anything else fails the cast before a transaction
			// exists.
			Subsystem subsystem = (Subsystem) getArgument(0);

			// open undo transaction
			UndoTransaction trans = subsystem.getStorage().createEdit(
					I18N.get("Undo").getString("UndoableEdit.showMatrix"), true);
			try {
				openSubsystemMatrix(subsystem);
			} catch (Throwable any) {
				trans.rollback(any, "CrossImpactTool.openSubsystem");
			} finally {
				trans.end();
			}
		}
	};
	
	private final IDecisiveAction exportCsvAction = new AbstractDecisiveAction("CrossImpactTool.exportCsv") {

		@Override
		public void actionPerformed(ActionEvent ae) {
			// Assumes the active sheet is a SheetAdapter whose control is a CrossImpactControl, as
			// created by instantiateSheet.
			CrossImpactControl control = (CrossImpactControl) ((SheetAdapter) getActiveSheet()).getControl();
			exportCsv(control.getTableModel());	
		}
		
		private void exportCsv(TableModel cim) {
			// Each table row becomes one line with cells joined by ";" and no separator after the
			// last one, so a three column row is written as "a;b;c".
			String sep = ";";
			String extension = ".csv";
			try {
				String modelName = contextManager.getProject().getName();
				JFileChooser fileChooser = new JFileChooser();
				// Proposes the project name plus ".csv" as the file name.
				fileChooser.setSelectedFile(new File(modelName + extension));
				fileChooser.setFileFilter(new CsvFileFilter());
				if (fileChooser.showSaveDialog(null) == JFileChooser.APPROVE_OPTION) {
				
					String path = fileChooser.getSelectedFile().getPath();
					// The extension is appended only when missing: "model" becomes "model.csv",
					// "model.csv" stays as it is.
					if(!fileChooser.getSelectedFile().getPath().endsWith(extension)){
						path += extension;
					}
					BufferedWriter out = new BufferedWriter(new FileWriter(path));
					for (int row =0; row< cim.getRowCount(); row ++) {
						for (int col =0 ; col< cim.getColumnCount(); col++) {
							// Every value in the table model must be a CrossImpactCell, since each
							// one is cast before its text is taken.
							out.write(((CrossImpactCell)cim.getValueAt(row, col)).getText());
							if (col != cim.getColumnCount() - 1)
								out.write(sep);
						}
						out.newLine();
					}
					out.close();
				}
			} catch (IOException ioe) {
				// A failed write is only logged at warning level; no message reaches the user.
				logger.log(Level.WARNING, I18N.get("Errors").getString("CrossImpactTool.csvExport_failed_{0}", ioe));
			}
		}
	};
	
	/**
	 * Create a cross impact sheet for a diagram
	 */
	@Override
	protected ISheet instantiateSheet(Object abstraction) {
		// Only Diagram abstractions get a sheet; for anything else null is returned, which showAt
		// checks.
		if (abstraction instanceof Diagram) {
			// create diagram control using the DiagramTool
			IDiagramControl diagramControl = (IDiagramControl) componentFactory.findTool("DiagramTool").createSheet(abstraction);
			// create cim control

			control = new CrossImpactControl(diagramControl, this, screenState);
			addPopupListener();

			ISheet sheet = new SheetAdapter(this, control);
			sheet.setAbstraction(abstraction);
			return sheet;
		}
		return null;
	}

	/**
	 * Look up the context manager and the component factory and register the actions
	 */
	@Override
	public void initialize() {
		super.initialize();
		// The parent is initialized before the lookups, and registration comes last because the
		// actions use the looked-up components.
		this.contextManager = (ContextManager2) children.get("ContextManager");
		this.componentFactory = (ComponentLookup) children.get("ComponentFactory");
		registerActions();
	}

	@Override
	protected void createPopupMenu() {
		super.createPopupMenu();
		// The CSV export item is appended after the items the base class adds.
		popupMenu.add(exportCsvAction.asMenuItem());
	}
	
	/**
	 * Register action instances for use by command id.
	 */
	private void registerActions() {
		// lookup command registry and register the local actions with it
		IActionRegistry registry = (IActionRegistry) children.get("ActionRegistry");
		registry.registerAction(this.openContextAction);
		registry.registerAction(this.openDiagramAction);
		registry.registerAction(this.openSubsystemAction);
		registry.registerAction(this.exportCsvAction);
		
	}

	/**
	 * Open first diagram with subsystems
	 */
	public void openFirstDiagramWithSubsystems() {
		// Collects the diagrams that reference the current scenario's model.
		List dias = contextManager.getProject().findElementsByRef(contextManager.getScenario().getModel(), Diagram.class);
		// search from the last diagram backwards
		for (int i = dias.size() - 1; i >= 0; i--) {
			Diagram dia = (Diagram) dias.get(i);
			// The loop runs from the last diagram backwards and stops at the first one that opens.
			// If opening fails, the transaction is rolled back, ended by the finally block, and
			// the next earlier candidate is tried. Example: with diagrams A, B, C where only A and
			// C may have subsystems, C is tried first and A only if C throws.
			if (dia.mayHaveSubsystems()) {
				// open first diagram that may have subsystems
				UndoTransaction trans = dia.getStorage().createEdit(
						I18N.get("Undo").getString("UndoableEdit.showMatrix"), true);
				try {
					createSheetView(dia);
				} catch (Throwable any) {
					trans.rollback(any, "CrossImpactTool.openContext");
					// try the next diagram
					continue;
				} finally {
					trans.end();
				}

				// done
				break;
			}
		}
	}

	/**
	 * Open the cross impact matrix for a subsystem
	 * 
	 * @param subsystem
	 *            the subsystem to show
	 */
	protected void openSubsystemMatrix(Subsystem subsystem) {
		Object result = null;
		Diagram diagram = null;
		// With no diagram for the subsystem a new "cld" diagram is created; otherwise the last
		// diagram in the list is used.
		List diagrams = contextManager.getProject().findElementsByRef(subsystem, Diagram.class);
		if (diagrams.isEmpty()) {
			logger.info(I18N.get("Errors").getString("CrossImpactTool.creating_new_{0}-diagram", "cld"));
			// create new
			ElementFactory creator = (ElementFactory) componentFactory.findComponent("Editing");
			diagram = creator.createDiagramFor(contextManager.getProject(), subsystem, "cld");
		} else {
			// use the last one
			diagram = (Diagram) diagrams.get(diagrams.size() - 1);
		}
		createSheetView(diagram);
	}

	/**
	 * Valid only after instantiateSheet has set control; before that this throws a
	 * NullPointerException.
	 */
	public JScrollPane getScrollPane() {
		return this.control.getSender();
	}

	/**
	 * Export the matrix of the element's last diagram as an image
	 */
	public void showAt(Element2 element, String fileName, String imageFormat, int imageWidth, int imageHeight) {
		logger.log(Level.FINE, "Exporting: Save Matrix Image of the Subsystem " + element.getName());

		// At least one diagram must reference the element; with an empty list the index of -1
		// throws.
		List diagrams = contextManager.getProject().findElementsByRef(element, Diagram.class);
		Diagram diagram = (Diagram) diagrams.get(diagrams.size() - 1);

		// create the sheet:
		ISheet sheet = createSheet(diagram);
		if (sheet == null)
			return;
		// activate the sheet:
		sheet.activate();
		// create a window containing the control
		JWindow window = new JWindow();
		// set content pane to the presentation:
		window.setContentPane(sheet.getPresentation());
		// force a lay out
		window.pack();
		try {
			// getScrollPane reads the control that instantiateSheet set while the sheet was
			// created just above, so this sheet is what gets exported.
			GuiUtilities.exportImage(getScrollPane(), fileName, imageFormat, imageWidth, imageHeight);
		} catch (IOException e) {
			// An export failure is only printed; the window is still disposed and the abstraction
			// restored.
			e.printStackTrace();
		}
		// free resources:
		window.dispose();
		// restore tool state
		setAbstraction(diagram);
	}

}
