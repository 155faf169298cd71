/*
 * Tool that opens String nodes in one reusable DummyControl sheet rooted at a configured
 * directory. parametrize sets the directory, initialize builds the sheet and registers the open
 * action, and each open replaces what that sheet shows.
 */
package de.fenmedor.gui.tools.dummy;

import de.fenmedor.actions.AbstractDecisiveAction;
import de.fenmedor.actions.IActionRegistry;
import de.fenmedor.actions.IDecisiveAction;
import de.fenmedor.gui.tools.AbstractTool;
import de.fenmedor.gui.tools.ISheet;
import de.fenmedor.gui.tools.SheetAdapter;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Properties;
import java.util.logging.Logger;

class DummyTool extends AbstractTool implements DummyToolSpec {
  private Logger logger = Logger.getLogger(getClass().getPackage().getName());
	private String baseDir;
  private final IDecisiveAction openAction = new AbstractDecisiveAction("Dummy.open") {
    @Override
    public void actionPerformed(ActionEvent e) {
          Object arg = getArgument(0);
          logger.fine("in OPENACTION (" + arg + ")");
        // Only arguments that look up to a String are opened; anything else is ignored.
        Object node = lookup(arg);
        if (node instanceof String) {
          createSheetView(node);
        }
      }
    };
  @Override
  public void parametrize(Properties args) {
		super.parametrize(args);
		baseDir = args.getProperty("BASEDIR");
		// Without BASEDIR a fixed relative path is used; a configured value has its forward
		// slashes turned into the platform separator.
		if (baseDir == null) {
			baseDir = "src/de/fenmedor/resources/mockup";
		} else {
			baseDir = baseDir.replace('/', File.separatorChar);
		}
  }
  @Override
  public void initialize() {
    super.initialize();
    // baseDir is read here, so parametrize must run first for the configured directory to reach
    // the control.
    currentSheet  = new SheetAdapter(this, new DummyControl(baseDir));
		registerActions();
  }
  private void registerActions() {
    IActionRegistry ar = (IActionRegistry) children.get("ActionRegistry");
    ar.registerAction(openAction);
  }
  @Override
  public ISheet createSheet(Object node) {
    if (node instanceof String)	{
      // Every node reuses the same sheet, so opening one file replaces the previous one;
      // non-String nodes yield null.
      currentSheet.setAbstraction(node);
      return currentSheet;
    }
    return null;
  }
  @Override
  public void setAbstraction(Object abstraction) {
  }
  @Override
  public ISheet createSheetView(Object node) {
    return createSheet(node);
  }

	@Override
	public ISheet[] getSheets() {
		return new ISheet[] { currentSheet };
	}
}
