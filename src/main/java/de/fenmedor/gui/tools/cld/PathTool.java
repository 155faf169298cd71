/*
 * Popup tool that opens a sheet showing one path, reached from a LoopLabel or a Path, and can
 * export that sheet as an image. initialize must run first. It takes the screen state and action
 * registry from children and registers the open action. Each sheet wraps a new PathControl, which
 * the tool keeps for scroll-pane access and popups.
 */
package de.fenmedor.gui.tools.cld;

import de.fenmedor.actions.AbstractDecisiveAction;
import de.fenmedor.actions.IActionRegistry;
import de.fenmedor.actions.IDecisiveAction;
import de.fenmedor.gui.GuiUtilities;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.tools.AbstractSingleSheetPopupTool;
import de.fenmedor.gui.tools.ISheet;
import de.fenmedor.gui.tools.ScrollPaneHost;
import de.fenmedor.gui.tools.SheetAdapter;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.graph.IPath;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.LoopLabel;
import de.fenmedor.model.elems.Path;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JScrollPane;
import javax.swing.JWindow;

class PathTool extends AbstractSingleSheetPopupTool implements ScrollPaneHost {

	private IActionRegistry actionRegistry;

	private ScreenState2 screenState4;

	private Logger logger = Logger.getLogger(getClass().getPackage().getName());

	private PathControl pathControl;
	
	private final IDecisiveAction openAction = new AbstractDecisiveAction(
			"PathTool.open") {
		@Override
		public void actionPerformed(ActionEvent e) {
			// Argument 0 wins; without one, the current selection is used. Only an object that
			// lookup turns into a Path opens a sheet.
			final Object o = getArgument(0);
			Object currentSubsystem = (o == null ?
					(Element2) screenState4.getSelection() : o);
					logger.fine("in OPEN_ACTION (" + currentSubsystem + ")");
					Object abs = lookup(currentSubsystem);
			if (abs != null)
				createSheetView(abs);
		}
	};	
	
    public PathTool () {
    	super(false, false );
    }	
	
	@Override
	public void initialize() {
		super.initialize();
        this.screenState4 = (ScreenState2) children.get("Screenstate");
        this.registerActions();
	}
	
    private void registerActions() {
        this.actionRegistry = (IActionRegistry) children.get("ActionRegistry");
        this.actionRegistry.registerAction(this.openAction);
    }
    
	@Override
	public Object lookup(Object key) {
		// A LoopLabel yields the Path it refers to, a Path is used as is, and anything else gives
		// null.
		Path result = null;
		if (key instanceof LoopLabel) {
			result = (Path) ((LoopLabel) key).getRef();
		} else {
			if (key instanceof Path) {
				result = (Path) key;
			}
		}
		return result;
	}
	

	@Override
	public String getTitle() {
		IPath path = (IPath) currentSheet.getAbstraction();
		// Polarity 1 gives a balancing-loop title, 0 a reinforcing-loop title, and any other value
		// a plain path title.
		int polarity = path.getPolarity();
		if (polarity == 1) {
			return I18N.get("GUI").getString(
					"PathTool.title_for_balancing_loop_{0}", path.getName());
		} else {
			if (polarity == 0) {
				return I18N.get("GUI").getString(
						"PathTool.title_for_reinforcing_loop_{0}", path
								.getName());
			} else {
				return I18N.get("GUI").getString("PathTool.title_for_{0}",
						path.getName());
			}
		}
	}
	
	public JScrollPane getScrollPane() {
		// Comes from the PathControl of the most recently instantiated sheet.
		return pathControl.getSender();
	}
	
	public void showAt(Element2 element2, String title, String pngExport,
			   int w, int h) {

		logger.log(Level.FINE, "Exporting: Save Loop Image of the Subsystem " + element2.getName());
		Object abstraction = lookup(element2);
		ISheet createdSheet = createSheet(abstraction);
		if (null == createdSheet) {
			// did not find something to show
			return;
		}
		createdSheet.activate();
		// A packed window lays out the sheet so it has a size before its scroll pane is exported.
		JWindow win = new JWindow();
		win.setContentPane(createdSheet.getPresentation());
		win.pack();
		try {
			GuiUtilities.exportImage(getScrollPane(), title, pngExport, w, h);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		win.dispose();
		// Afterwards the tool is pointed at the exported path.
		setAbstraction(abstraction);
	}
	
	@Override
	protected ISheet instantiateSheet(Object o) {

		// Every sheet gets a fresh PathControl. It replaces the field, so popups and exports refer
		// to the newest one.
		this.pathControl = new PathControl(this, this.screenState4);
		this.pathControl.setAbstraction(o);
		this.addPopupListener();
		return new SheetAdapter(this, pathControl);
	}
	
}
