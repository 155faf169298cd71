package de.fenmedor.gui.tools;

import de.fenmedor.gui.ConfirmDialog;
import de.fenmedor.gui.ScreenState;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.licence.LicenceVersions;
import de.fenmedor.methods.licence.util.licence.ProjectElements;
import de.fenmedor.model.ContextManager2;
import de.fenmedor.model.elems.Aggregate;
import de.fenmedor.model.elems.Diagram;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.Model;
import de.fenmedor.model.elems.Path;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.util.List;
import java.util.logging.Level;

import javax.swing.Action;

/**
 * A helper implementation of a SheetTool that consists of a single sheet
 * which is shown in the tool pane.
 * 
 */

public abstract class AbstractSingleSheetTool extends AbstractTool {
    /**
     * The panel wrapping tool's ISheets.
     */
    protected ConfirmDialog toolPane;
    /**
     * true if the tool displays a toolbar, false otherwise.
     */
    protected final boolean hasToolbar;
    /**
     * true if the tool displays a statusbar, false otherwise.
     */
    protected final boolean hasStatusBar;

    /**
     * Recomputed on each createSheetView, but only set for the types below; for any other
     * abstraction the value from the previous call is kept.
     */
    protected boolean hierarchical = false;
    
    /**
     * Action passed to the tool pane together with the sheet.
     */
    protected Action action;

    protected ScreenState screenState;

    /**
     * Instantiates the tool including a toolbar and a statusbar.
     */
    public AbstractSingleSheetTool() {
        this(true, true);
    }

    /**
     * Instantiates the tool.
     * 
     * @param toolbar
     *            true if the tool should display a toolbar
     * @param statusbar
     *            true if the tool should display a statusbar
     */
    public AbstractSingleSheetTool(final boolean toolbar,
            final boolean statusbar) {
        hasToolbar = toolbar;
        hasStatusBar = statusbar;

        action = null;
    }

    /**
     * Initializes the tool and looks up the screen state and its tool pane.
     */
    @Override
    public void initialize() {
    	super.initialize();

        screenState = (ScreenState)children.get("Screenstate");
        // The dialog handler also acts as the tool pane that displays the sheet.
        toolPane = screenState.getDialogHandler();
    }

    @Override
    public void refresh() {
        checkInitialized();
    }

    @Override
    public void reset() {
        checkInitialized();
    }

    /**
     * This tool has only one sheet.
     * 
     * @return the current ISheet
     */
    @Override
    public final ISheet[] getSheets() {
        if (currentSheet != null) {
            return new ISheet[] { currentSheet };
        } else {
            return new ISheet[0];
        }
    }

    /**
     * Creates the sheet for the specified abstraction and makes it the current one.
     */
    @Override
    public final ISheet createSheet(Object abstraction) {
    	currentSheet = instantiateSheet(abstraction);
        
    	return currentSheet;
    }

    /**
     * Creates an ISheet for the specified abstraction and displays it in the
     * tool pane. In the demo and starter versions the run command is disabled
     * if the project has more than 20 factors, counting those in the clipboard.
     */
    @Override
    public ISheet createSheetView(final Object abstraction) {
        if (abstraction instanceof Object[]) {
            // Array abstractions carry their type string at index 1.
            Object[] paras = (Object[])abstraction;
            String type = (String)paras[1];
            hierarchical = "causeTree".equals(type)
					|| "useTree".equals(type);
        } else if (abstraction instanceof Diagram) {
			hierarchical = "cld".equals(((Diagram)abstraction).getType());
        } else if (abstraction instanceof Path) {
        	hierarchical = true;
        } else 	if (abstraction instanceof Model) {
        	hierarchical = true;
        } else 	if (abstraction instanceof Aggregate) {
			hierarchical = true;
        }
        final ISheet sheet = createSheet(abstraction);

        Element2 element = null;
        if(abstraction instanceof Element2) {
        	element = (Element2)abstraction;
        } else {
        	element = ((ContextManager2)children.get("ContextManager")).getProject();
        }

        boolean enableRunCommand = false;
        if (sheet != null) {

            enableRunCommand = true;

            // Limit of 20 factors counts both the project's calculation elements and the factors
            // in the clipboard; for example, 18 + 3 = 21 disables running.
            if (LicenceVersions.demoVersion.equals(LicenceVersions.getVersion())
                    || LicenceVersions.starterVersion.equals(LicenceVersions.getVersion())) {
                List factors = ProjectElements.getCalculationElements(((ContextManager2)children.get("ContextManager")).getProject());
                logger.log(Level.FINE, "AbstractSingleSheet:factors size = "
                        + factors.size());
                int clipboard = ProjectElements.countClipboardFactors();

                if (factors.size() + clipboard > 20) {
                    // Offered only when the project alone is within the limit, so clearing the
                    // clipboard could help.
                    if (factors.size() <= 20 && clipboard > 0) {
                        try {
                            String message = I18N.get("GUI").getString(
                                    "AbstractSingleSheet.clipboard");
                            String title = I18N.get("GUI").getString(
                                    "AbstractSingleSheet.clipboard.title");

                            if (screenState
                                    .getDialogHandler()
                                    .showYesNoCancel(
                                            message,
                                            title, false, false)) {

                                Clipboard clipBoard = Toolkit
                                        .getDefaultToolkit()
                                        .getSystemClipboard();
                                StringSelection selection = new StringSelection(
                                        "No factors in clipboard allowed for this version");
                                // Overwrites the system clipboard with plain text, removing the
                                // copied factors.
                                clipBoard.setContents(selection, selection);
                            }
                        } catch (Exception exc) {

                        }
                    }

                    // Uses the count taken before the clipboard was replaced, so running stays
                    // disabled for this sheet even if the user agreed.
                    if (factors.size() + clipboard > 20) {
                        enableRunCommand = false;
                    }

                }

            }
            sheet.activate();
            toolPane.showChangePropertiesDialog(sheet.getPresentation(),
                    getTitle(), element, action, sheet
                            .getValidationResultModel(), hasToolbar, hasStatusBar, hierarchical, enableRunCommand);
            // Closes the sheet right after showing it; the tool pane holds its presentation, and
            // currentSheet becomes null.
            setAbstraction(abstraction);
        }

        return sheet;
    }

    /**
     * Deactivates and disposes the current sheet and resets it to null.
     * 
     * @param abstraction
     *            the current ISheet's abstraction
     */
    @Override
    public final void setAbstraction(final Object abstraction) {
        // The argument is ignored; whichever sheet is current is closed.
        if (currentSheet != null) {
        	currentSheet.deactivate();
        	currentSheet.dispose();
        }

        currentSheet = null;
    }

    /**
     * Template method that creates a sheet for this tool. Subclasses are
     * expected to perform any necessary initializations and
     * initialize layout elements before actually returning the created ISheet.
     * 
     * @param abstraction
     *            the abstraction to bind the generated sheet to
     * @return the generated sheet
     */
    protected abstract ISheet instantiateSheet(Object abstraction);
}
