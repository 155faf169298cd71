/*
 * Implements the application's dialog service on Swing: file choosers, wizards, print-service
 * selection, confirmation and message boxes, validated property dialogs, and list choosers. A
 * static stack of windows, seeded with the JOptionPane root frame, supplies the parent for each
 * dialog through currentWindow(). Wizards push their window while they run, so dialogs opened
 * meanwhile sit on top of them. Wizards and validated dialogs open an edit on the model storage
 * before showing. Once the dialog ends, they either reset the returned ErrorSink or report to it,
 * depending on the result code. The last directory approved in a file chooser is stored in
 * AppSettings and is the starting directory of the next chooser created.
 */
package de.fenmedor.gui;

import com.jgoodies.validation.ValidationResultModel;

import de.fenmedor.AppSettings;
import de.fenmedor.FileExtensionFilter;
import de.fenmedor.IFileDialogue;
import de.fenmedor.actions.IDecisiveAction;
import de.fenmedor.gui.controls.ConfigControl;
import de.fenmedor.gui.controls.ListChooserControl;
import de.fenmedor.gui.swing.DecisiveDialog;
import de.fenmedor.gui.tools.SelectionChooser;
import de.fenmedor.gui.tools.bugs.ProjectFileProvider;
import de.fenmedor.gui.wizard.Wizard;
import de.fenmedor.gui.wizard.WizardListener;
import de.fenmedor.gui.wizard.WizardPanelDescriptor;
import de.fenmedor.i18n.I18N;
import de.fenmedor.model.elems.ModelElement;
import de.fenmedor.model.util.ModelUtil;
import de.fenmedor.util.LogConfigurator;

import java.awt.BorderLayout;
import java.awt.GraphicsConfiguration;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.print.DocFlavor;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.ServiceUI;
import javax.print.StreamPrintServiceFactory;
import javax.print.attribute.Attribute;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.Destination;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.OrientationRequested;
import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.filechooser.FileFilter;

public class SwingDialogFactory implements DialogService
{
    /**
     * Used only by decorateComponent.
     */
    private ProjectFileProvider bugReport;
    
    /**
     * Created lazily by ensureFileChooser and then reused, so it keeps its last directory and view
     * state between calls.
     */
    private JFileChooser fileChooser;
    
	/**
	 * One-shot fallback for validated dialogs, run on OK only when no saving action is passed,
	 * then cleared.
	 */
	private IDecisiveAction defaultAction;
	private Logger logger = Logger.getLogger(this.getClass().getPackage().getName());
    
    /**
     * Static, so every instance shares one stack of parent windows; the last element is the
     * current parent.
     */
    private static List openWindows = new ArrayList();

    static
    { 
        // Seeding with the root frame gives currentWindow a non-null parent even before any wizard
        // has pushed a window.
        openWindows.add( JOptionPane.getRootFrame() );
    }
    
    public SwingDialogFactory(ProjectFileProvider bugReport)
    {
        this.bugReport = bugReport;

		// When no directory has been recorded yet, the example directory becomes the starting
		// point for the first file chooser.
		if(AppSettings.getLastlyOpenedDirectory().equals(""))
				AppSettings.setLastlyOpenedDirectory(IFileDialogue.exampleDir);

    }

    static public Window currentWindow()
    {
        Window retval = null;
        // On an empty stack the result stays null, and JOptionPane then uses its default frame.
        if( openWindows.size() >= 1)
        {
            retval = (Window) openWindows.get( openWindows.size() - 1);
        }
        return retval; 
        
    }

    static public void pushWindow( Window window )
    {
        openWindows.add( window );
    }

    static public void popWindow()
    {
        // Removes the most recently pushed window; calls must pair with pushWindow in reverse
        // order.
        openWindows.remove(openWindows.size() - 1 );
    }

    /**
     * @param action
     */
    public void setDefaultAction(IDecisiveAction action)
    {
        this.defaultAction = action;
    }
    
    /**
     * Creates the file chooser on demand.
     */
    private void ensureFileChooser()
    {
        // The chooser starts in the stored directory only when it is first created; later calls
        // keep its current directory.
        if (fileChooser == null)
        {
            fileChooser = new JFileChooser(new File(AppSettings.getLastlyOpenedDirectory()));
        }
    }
    
    /**
     * @see DialogService#chooseFile(File, int, FileFilter, String)
     */
    public File chooseFile(File suggestion, int mode, FileFilter filter, String actionTag)
    {
        ensureFileChooser();

        // Clearing earlier filters first leaves the given filter as the only added filter and the
        // active one.
        fileChooser.resetChoosableFileFilters();
        fileChooser.addChoosableFileFilter(filter); // the current filter is the last added
        if (suggestion != null)
        {
            fileChooser.setSelectedFile(suggestion);
        } else {
        	// An empty file clears the previous selection, so a stale name is not offered again.
        	fileChooser.setSelectedFile(new File(""));
        }
        
        Window cw = currentWindow();
        int outcome;
        // With a custom approve label the mode is ignored; otherwise mode 0 gives a save dialog,
        // and any other value gives an open dialog.
        if(actionTag == null)
        {
	        if (mode == 0)
	        {
	            outcome = fileChooser.showSaveDialog(cw);
	        } else if (mode == 1)
	        {
	            outcome = fileChooser.showOpenDialog(cw);
	        }else
	        {
	        	outcome = fileChooser.showOpenDialog(cw);
	        }
        }
        else
	        outcome = fileChooser.showDialog(cw, actionTag );
        // Cancelling or closing the dialog returns null and leaves the stored directory unchanged.
        if (outcome == JFileChooser.APPROVE_OPTION )
        {
        	// remember this directory
        	AppSettings.setLastlyOpenedDirectory(fileChooser.getCurrentDirectory().getAbsolutePath());
            return fileChooser.getSelectedFile();
        } else
        {
            return null;
        }
    }
    
    /**
     * @see DialogService#chooseFileWithExtension(File, int, String, String)
     */
    public File chooseFileWithExtension(File suggestion, int mode, String extension, String actionTag)
    {

		// A bare extension gets a leading dot unless ModelUtil marks it as special, e.g. "xml"
		// becomes ".xml".
		if ((extension != null) && (!extension.startsWith(".")))
		{
			if (!ModelUtil.isSpecialExtension(extension))
			{
				extension = '.' + extension;	
			}
			
		}
        FileFilter filter = (extension == null) ? null : new FileExtensionFilter("", extension);
        File result = chooseFile(suggestion, mode, filter, actionTag);
        // A chosen path lacking the extension gets it appended, e.g. "report" becomes "report.xml"
        // in the same folder; a null extension leaves the choice unchanged.
        if ((result != null) && (extension != null) && (!result.getPath().endsWith(extension)))
        {
            result = new File(result.getParentFile(), result.getName() + extension);
        }
        return result;
    }
    
    /**
     * Run a wizard
     * @param _wizardPanels the panels
     * @param _title a title
     * @param listener the listener
     * @param controller the controller whose storage records the edit
     * @param instant if true, show the wizard without waiting for its result
     */
    public void runWizard(
        WizardPanelDescriptor[] _wizardPanels,
        String _title,
        WizardListener listener,
        GuiController controller,
        boolean instant)
    {
        Wizard wizard = new Wizard(instant);
        wizard.setTitle(_title);
        // Every panel is registered under its own identifier, and the first one becomes the
        // starting panel.
        for (int i = 0; i < _wizardPanels.length; i++)
        {
            wizard.registerPanel(_wizardPanels[i].getIdentifier(),
                _wizardPanels[i]);
        }
        if (_wizardPanels.length > 0)
        {
            wizard.setCurrentPanel(_wizardPanels[0].getIdentifier());
        }
        // Pushed before showing, so dialogs opened from the wizard's panels use its window as
        // their parent.
        pushWindow( wizard.getWindow() );

        // In instant mode the listener receives the outcome, and no storage edit is opened.
        if (instant)
        {
            if (listener != null)
            {
                wizard.addWizardListener(listener);
            }
            wizard.show();
        } else
        {
            // Stays 2 if showModal throws, so the finally block then takes the report branch.
            int resultCode = 2;

            // The edit is opened under the wizard's title before the modal loop, so changes made
            // by the panels fall inside it.
            de.fenmedor.undo.ErrorSink errorSink = 
            controller.
                getModel().
                    getScenario().
                        getStorage().
                            beginEdit(_title, true);
                
            try
            {
                resultCode = wizard.showModal();
            } catch (Throwable e)
            {
                errorSink.report(e, _title);
            } finally
            {
                // Result 0 resets the error sink; any other code, including an exception, reports
                // to it with null arguments.
                if (resultCode == 0)
                {
                    errorSink.reset();
                } else
                {
                    errorSink.report(null, null);
                }
            }
        }
        
        // Runs once show() or showModal() has returned, balancing the push above.
        popWindow();
    }
    
    public PrintService selectPrintService(DocFlavor flavor,
            PrintRequestAttributeSet printRequestAttributes)
    {
        if (printRequestAttributes == null)
        {
            printRequestAttributes = new HashPrintRequestAttributeSet();
        }

        // On platforms other than Mac OS, one copy, ISO A4 and landscape are added to the
        // attribute set, including a set passed in by the caller.
        boolean isMac = System.getProperty("os.name").trim().startsWith("Mac");
        if (!isMac)
        {
            printRequestAttributes.add(new Copies(1));
            printRequestAttributes.add(MediaSizeName.ISO_A4);
            printRequestAttributes.add(OrientationRequested.LANDSCAPE);
        }

        logPrintRequest(flavor, printRequestAttributes);
        PrintService printService = null;
        PrintService[] printers = null;

        if (printers == null || printers.length == 0)
        {
            // The chooser offers only the default print service; without one, an error key is
            // reported and null returned.
            PrintService defaultPrinter = PrintServiceLookup.lookupDefaultPrintService();
            logger.fine("the default print service is = " + defaultPrinter);
            if (defaultPrinter == null)
            {
                LogConfigurator.getErrorHandler().report("DialogFactory.no_print_service_found");
                return null;
            } else
            {
                printers = new PrintService[] { defaultPrinter };
                // Opens the print dialog at screen position 50,50; it returns null when the user
                // cancels and may add attributes such as a Destination.
                printService =
                    ServiceUI.printDialog((GraphicsConfiguration) null,
                        50,
                        50,
                        printers,
                        defaultPrinter,
                        flavor,
                        printRequestAttributes);
            }

        } else
        {
            printService =
                ServiceUI.printDialog((GraphicsConfiguration) null,
                    50,
                    50,
                    printers,
                    printers.length == 0 ? null: printers[0],
                    flavor,
                    printRequestAttributes);
        }
        // A Destination attribute means the user chose to print to a file.
        Destination fileDestination = (Destination) printRequestAttributes.get(Destination.class);
        // The selected service is then replaced with a stream service writing PostScript to that
        // file. On any exception, such as a missing stream factory, the service from the dialog is
        // returned unchanged.
        if (printService != null && fileDestination != null)
        {
            String mimeType = DocFlavor.BYTE_ARRAY.POSTSCRIPT.getMimeType();
            try
            {
                File psFile = new File(fileDestination.getURI());
                FileOutputStream fos = new FileOutputStream(psFile);
                StreamPrintServiceFactory[] streamFactories =
                    StreamPrintServiceFactory.lookupStreamPrintServiceFactories(flavor, mimeType);
                StreamPrintServiceFactory streamFactory = streamFactories[0];
                PrintService storePrintService = streamFactory.getPrintService(fos);
                printService = storePrintService;
            } catch (Exception e)
            {
                // ignore
            }

        }
        return printService;

    }

    /**
     * @param flavor
     * @param printRequestAttributes
     */
    private void logPrintRequest(DocFlavor flavor, PrintRequestAttributeSet printRequestAttributes)
    {
        logger.fine("flavor = " + flavor);
        // Logged at FINE level, so the attributes appear only when the logger is configured to
        // show that level.
        Attribute[] attributesArray = printRequestAttributes.toArray();
        for (int i = 0; i < attributesArray.length; i++)
        {
            logger.fine("attributesArray i = " + attributesArray[i]);
        }
    }

    /**
     * @see DialogService#showConfirmWithCancel(Object, String, boolean, boolean)
     */
    public boolean showConfirmWithCancel(Object question, String title, boolean ok, boolean cancel) throws InterruptedException
    {
        // With ok set the dialog offers Yes, No and Cancel; otherwise it offers OK and Cancel,
        // where OK has the same value as YES_OPTION.
        int first = ok ? JOptionPane.YES_NO_CANCEL_OPTION : JOptionPane.OK_CANCEL_OPTION;
        // The message type only changes the icon: cancel gives plain, otherwise ok gives question
        // and neither gives warning.
        int def = cancel ? JOptionPane.PLAIN_MESSAGE : (ok ? JOptionPane.QUESTION_MESSAGE : JOptionPane.WARNING_MESSAGE);
        int result = JOptionPane.showConfirmDialog(currentWindow(), question, title, first, def);
        switch (result)
        {
            case JOptionPane.YES_OPTION:
                return true;
            case JOptionPane.NO_OPTION:
                return false;
            // Cancel, or closing the dialog, raises InterruptedException, so callers can tell an
            // abort apart from No.
            default:
                throw new InterruptedException();
        }
    }

    /**
     * @see DialogService#showValidatedDialog(Object, String, ModelElement, Action, ValidationResultModel, boolean, boolean, boolean)
     */
    public synchronized int showValidatedDialog(Object userInterface, String title, ModelElement element, Action savingAction, ValidationResultModel model, boolean ok, boolean cancel, boolean apply)
    {
    	// Stays 2 when the dialog throws, so the finally block then reports to the error sink.
    	int result = 2;
        // The edit label is the localized "change properties" text filled with the dialog title,
        // opened before showing so the saving action runs inside it.
        de.fenmedor.undo.ErrorSink errorSink = 
            element.getStorage().beginEdit(
                I18N.get("Undo").getString("UndoableEdit.change_properties_{0}",title),
                false);        

            try
            {
                result = new DecisiveDialog(ok, cancel, apply).showDialog(userInterface, title, model);
                if (result == DecisiveDialog.RESULT_OK)
                {
                	// A given savingAction takes precedence. Otherwise the default action runs
                	// once, with the element as event source, and is cleared so the next dialog
                	// does not reuse it.
                	if (savingAction != null)
                	{
                		savingAction.actionPerformed(new ActionEvent(element, ActionEvent.ACTION_PERFORMED, "save"));
                	} else if (this.defaultAction != null)
                	{
                		this.defaultAction.actionPerformed(new ActionEvent(element, ActionEvent.ACTION_PERFORMED, "save"));
                		this.setDefaultAction(null);
                	}
                }
            } catch (Throwable e)
            {
                errorSink.report(e, "UndoableEdit.change_properties_{0}");
            } finally
            {
                // Result 0 resets the error sink; any other result reports to it with null
                // arguments.
                if (result == 0)
                {
                    errorSink.reset();
                } else
                {
                    errorSink.report(null, null);
                }
            }
       return result; 
    }
    
    /**
     * @see DialogService#showValidatedDialogWithoutExtras(Object, String, ModelElement, Action, ValidationResultModel, boolean, boolean)
     */
    public synchronized int showValidatedDialogWithoutExtras(Object userInterface, String title, ModelElement element, Action savingAction, ValidationResultModel model, boolean ok, boolean cancel)
    {
    	int result = 2;
        // Same flow as showValidatedDialog, but without an Apply button and with an isolated edit
        // instead of a normal one.
        de.fenmedor.undo.ErrorSink errorSink = 
            element.getStorage().beginIsolatedEdit(
                I18N.get("Undo").getString("UndoableEdit.change_properties_{0}",title),
                false);

            try
            {
                result = new DecisiveDialog(ok, cancel, false).showDialog(userInterface, title, model);
                if (result == DecisiveDialog.RESULT_OK)
                {
                	if (savingAction != null)
                	{
                		savingAction.actionPerformed(new ActionEvent(element, ActionEvent.ACTION_PERFORMED, "save"));
                	} else if (this.defaultAction != null)
                	{
                		this.defaultAction.actionPerformed(new ActionEvent(element, ActionEvent.ACTION_PERFORMED, "save"));
                		this.setDefaultAction(null);
                	}
                }
            } catch (Throwable e)
            {
                errorSink.report(e, "UndoableEdit.change_properties_{0}");
            } finally
            {
                if (result == 0)
                {
                    errorSink.reset();
                } else
                {
                    errorSink.report(null, null);
                }
            }
       return result; 
    }
    
    /**
     * @see DialogService#showValidatedDialogDelegate(Object, String, ModelElement, Action, ValidationResultModel, boolean, boolean)
     */
    public synchronized int showValidatedDialogDelegate(Object userInterface, String title, ModelElement element, Action savingAction, ValidationResultModel model, boolean ok, boolean cancel)
    {
		// Forwards to showValidatedDialog with Apply disabled, so it opens a normal edit, not an
		// isolated one.
		return showValidatedDialog(userInterface, title, element, savingAction, model, ok, cancel, false);
    }
    
    /**
     * @see DialogService#showYesNoDialog(Object, String)
     */
    public boolean showYesNoDialog(Object userInterface, String title)
    {
        // True only when Yes is pressed; No or closing the dialog gives false.
        return (JOptionPane.showConfirmDialog(currentWindow(), userInterface, title, JOptionPane.YES_NO_OPTION, JOptionPane.PLAIN_MESSAGE)
        										== JOptionPane.YES_OPTION ) ;
    }
    
    /**
     * @see DialogService#showOkCancelDialog(Object, String)
     */
    public boolean showOkCancelDialog(Object userInterface, String title)
    {
        // OK_OPTION and YES_OPTION share the same value, so this is true exactly when OK is
        // pressed.
        return (JOptionPane.showConfirmDialog(currentWindow(), userInterface, title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE)
									== JOptionPane.YES_OPTION ) ;
    }
    
    /**
     * @see DialogService#showComponentMessage(JComponent, String)
     */
    public void showComponentMessage(JComponent content, String title)
    {
        // Always shown with the error message type.
        JOptionPane.showMessageDialog(currentWindow(),
            content,
            title,
            JOptionPane.ERROR_MESSAGE);
    }
    
    /**
     * @see DialogService#showComponentsMessage(JComponent[], String)
     */
    public void showComponentsMessage(JComponent[] content, String title)
    {
        JPanel contentPanel = new JPanel();
        contentPanel.setLayout(new BoxLayout(contentPanel, BoxLayout.Y_AXIS));
        // The components are stacked vertically, so every element of content stays
        // visible.
        for (int i = 0; i < content.length; i++)
        {
        	contentPanel.add(content[i]);
        }
        JOptionPane.showMessageDialog(currentWindow(),
            contentPanel,
            title,
            JOptionPane.INFORMATION_MESSAGE);
    }
    
    /**
     * @see DialogService#showTextMessage(String)
     */
    public void showTextMessage(String string)
    {
        JOptionPane.showMessageDialog(currentWindow(), string);
    }
    
    /* (non-Javadoc)
     * @see de.fenmedor.gui.DialogService#decorateComponent(javax.swing.JComponent, boolean)
     */
    
    public void decorateComponent(JComponent component, boolean decorate) {
    	// Delegates to the bug-report provider given to the constructor.
    	bugReport.decorate(component);
    }



	public List chooseFromList(List selectionCandidates,
			List initialSelection, String dialogTitle, String columnHeader) {
        // The column header is set before delegating, since the shared helper only sets candidates
        // and selection.
        ListChooserControl control = new ListChooserControl();
        control.setColumnHeader(columnHeader);
		return chooseFromListControl(selectionCandidates,
				initialSelection, dialogTitle, control);
	}

	/**
	 * @param selectionCandidates
	 * @param initialSelection
	 * @param dialogTitle
	 * @param control
	 */
	private List chooseFromListControl(List selectionCandidates,
			List initialSelection, String dialogTitle, ConfigControl control) {
		// The control must also implement SelectionChooser, or the casts here throw
		// ClassCastException.
		control.setAbstraction(selectionCandidates);
        ((SelectionChooser)control).setSelection(initialSelection);
        int questionResult = new DecisiveDialog(true, true).showDialog(control.getPresentation(),
                dialogTitle, control.getValidationResultModel());
        // Only OK returns the selection; cancel or close yields null, which differs from an empty
        // selection.
        if (questionResult == DecisiveDialog.RESULT_OK)
        {
        	return (List)((SelectionChooser)control).getSelection();
        } else
        {
        	return null;
        }
	}
}
