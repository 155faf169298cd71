/*
 * Builds and shows the application's dialogs: file choosers, wizards, print-service selection,
 * confirmations, messages, password prompts and list choosers. A static stack of windows, seeded
 * with the option-pane root frame, supplies the parent for most dialogs through currentWindow, and
 * runWizard pushes and pops its wizard window around its run. Property-change dialogs and
 * non-modal wizards wrap their work in an undo transaction that commits only when the dialog
 * returns OK and is aborted otherwise. One file chooser per instance is created on first use and
 * reused, and each approved choice writes its directory back to the settings.
 */
package de.fenmedor.gui;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.validation.ValidationResultModel;

import de.fenmedor.IFileDialogue;
import de.fenmedor.ModelerSettings;
import de.fenmedor.actions.IDecisiveAction;
import de.fenmedor.ExtensionFileFilter;
import de.fenmedor.gui.controls.ListChooserControl;
import de.fenmedor.gui.controls.Control;
import de.fenmedor.gui.swing.DecisiveLabel;
import de.fenmedor.gui.swing.OkCancelDialog;
import de.fenmedor.gui.tools.bugs.BugReportSource;
import de.fenmedor.gui.tools.Selectable;
import de.fenmedor.gui.wizard.Wizard;
import de.fenmedor.gui.wizard.WizardAction;
import de.fenmedor.gui.wizard.WizardStep;
import de.fenmedor.i18n.I18N;
import de.fenmedor.model.util.ModelUtilities;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.undo.UndoTransaction;
import de.fenmedor.util.LogConfigurator;

import java.awt.BorderLayout;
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
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

public class DialogFactory implements ConfirmDialog {
	private BugReportSource bugReportSource;
	private JFileChooser fileChooser;
	/**
	 * One-shot fallback action run after OK in showChangePropertiesDialog when no close action is
	 * passed; it is cleared after it runs.
	 */
	private IDecisiveAction decisiveAction;
	private Logger logger = Logger.getLogger(getClass().getPackage().getName());

    /**
     * Shared by all instances; the last element is the parent for new dialogs, so each pushWindow
     * must be matched by one popWindow.
     */
    private static List windowStack = new ArrayList();
    /**
     * Set only by the two-argument constructor and null-checked before use; the longer
     * showChangePropertiesDialog overload clears or runs its pending runnables.
     */
    private ScreenState screenState;

    static {
        // Seeding with the root frame gives currentWindow a parent even before any window has been
        // pushed.
        windowStack.add(JOptionPane.getRootFrame());
    }

	public DialogFactory(BugReportSource bugReportSource) {
		this.bugReportSource = bugReportSource;
		// An empty stored directory is replaced by the example directory, so the chooser built
		// later in ensureFileChooser has a start directory.
		if (ModelerSettings.getLastlyOpenedDirectory().equals("")) {
			ModelerSettings.setLastlyOpenedDirectory(IFileDialogue.exampleDirectory);
		}
	}

    public DialogFactory(BugReportSource bugReportSource, ScreenState screenState) {
        this(bugReportSource);
        this.screenState = screenState;
    }

    /**
     * Returns the top of the window stack, or null only if the stack has been popped empty.
     */
    public static Window currentWindow() {
        Window w = null;
        if (windowStack.size() >= 1) w = (Window) windowStack.get(windowStack.size() - 1);

        return w;
    }

    public static void pushWindow(Window window) {
        windowStack.add(window);
    }

    public static void popWindow() {
        // Removes the top entry; on an empty stack ArrayList throws IndexOutOfBoundsException.
        windowStack.remove(windowStack.size() - 1);
    }

	public void setDecisiveAction(IDecisiveAction decisiveAction1) {
		decisiveAction = decisiveAction1;
	}

	private void ensureFileChooser() {
		// The settings directory is read only when the chooser is created; after that the chooser
		// keeps its own current directory between calls.
		if (fileChooser == null) fileChooser = new JFileChooser(new File(ModelerSettings.getLastlyOpenedDirectory()));
	}

	/**
	 * Returns the chosen file, or null when the dialog is cancelled or closed. Without a title,
	 * type 0 shows a save dialog, 1 an open dialog and any other value an open dialog after
	 * setting the custom type; with a title, JFileChooser.showDialog uses it as the approve button
	 * text.
	 */
	public File showFileDialog(File preselection, int type, FileFilter fileFilter, String title) {
		ensureFileChooser();
		// Drops the filters of earlier calls so only the accept-all filter and the given one are
		// offered.
		fileChooser.resetChoosableFileFilters();
		fileChooser.addChoosableFileFilter(fileFilter);

		// A file with no name replaces any selection left over from the previous call.
		if (preselection != null) fileChooser.setSelectedFile(preselection);
		else fileChooser.setSelectedFile(new File(""));

        Window frame = currentWindow();
        int retVal;
		if (title == null) {
			// type 0: save, type 1: open
			if (type == 0) retVal = fileChooser.showSaveDialog(frame);
			else if (type == 1) {
				retVal = fileChooser.showOpenDialog(frame);
                fileChooser.setDialogType(JFileChooser.CUSTOM_DIALOG);
			}
			else {
				fileChooser.setDialogType(JFileChooser.CUSTOM_DIALOG);
				retVal = fileChooser.showOpenDialog(frame);
			}
		}
		else retVal = fileChooser.showDialog(frame, title);

		// Only an approved choice updates the stored directory, so cancelling leaves the next
		// session's start directory unchanged.
		if (retVal == JFileChooser.APPROVE_OPTION){
			ModelerSettings.setLastlyOpenedDirectory(
				     fileChooser.getCurrentDirectory().getAbsolutePath());
			return fileChooser.getSelectedFile();
		} else return null;
	}

	/**
	 * @param typicalExt extension with or without "."; null allowed
	 */
	public File showFileDialogWithExtension(File preselection, int type, String typicalExt, String title) {
		// Puts a dot in front of the extension, e.g. "xml" becomes ".xml"; null, dotted or
		// isEmptyString values are left as they are.
		if (typicalExt != null && !typicalExt.startsWith(".") && !ModelUtilities.isEmptyString(typicalExt)) {
			typicalExt = "." + typicalExt; //$NON-NLS-1$
		}

		File f = showFileDialog(preselection, type,
				typicalExt == null ? null : new ExtensionFileFilter("", typicalExt), title);
		// Appends the extension when the chosen path lacks it: choosing "diagram" with ".xml"
		// returns "diagram.xml" in the same parent directory, while "diagram.xml" comes back
		// unchanged.
		return f != null && typicalExt != null && !f.getPath().endsWith(typicalExt)
				? new File(f.getParentFile(), f.getName() + typicalExt) : f;
	}

	/**
	 * Registers each step under its id and starts at the first; the wizard window is pushed as
	 * current parent while it runs so nested dialogs open over it. In the modal case start() runs
	 * the wizard; otherwise showDialog runs inside an undo transaction on the project storage, and
	 * screenState2 is dereferenced only in that branch.
	 */
	public void runWizard(WizardStep[] steps, String title, WizardAction actionToFinishWizard, ScreenState2 screenState2, boolean modal) {
		Wizard wizard = new Wizard(modal);
		wizard.setTitle(title);
		for (int i = 0; i < steps.length; i++)
            wizard.addStep(steps[i].getId(), steps[i]);

        if(steps.length > 0) wizard.setStartStep(steps[0].getId());

		pushWindow(wizard.getWindow());
		if (modal) {
			if (actionToFinishWizard != null) wizard.addListener(actionToFinishWizard);
			wizard.start();
		}
		else {
			if (actionToFinishWizard != null) wizard.addListener(actionToFinishWizard);

			// Starts as 2, JOptionPane.CANCEL_OPTION, so an exception from showDialog leaves a
			// non-OK result and the transaction is aborted.
			int result = 2;
			UndoTransaction undoTransaction = screenState2.getModel().getProject().getStorage().createEdit(title, false);
			try {
				result = wizard.showDialog();
			}
			catch (Throwable t) {
				undoTransaction.abort(t, title);
			}
			finally {
				// a result of 0 commits the transaction, anything else rolls it back
				if (result == JOptionPane.OK_OPTION) undoTransaction.commit();
				else undoTransaction.abort(null, null);
			}
		}
		// Restores the parent window that was current before the wizard.
		popWindow();
	}

	/**
	 * Lets the user pick a print service for the flavor and returns it, or null when no service
	 * exists or the dialog is cancelled. When os.name does not start with "Mac", one copy, ISO A4
	 * and landscape are added to the attribute set, which is the caller's own set when one is
	 * given, so the caller also sees these and any choices made in the dialog.
	 */
	public PrintService choosePrintService(DocFlavor familyOfPrintServices,
			PrintRequestAttributeSet attributes) {
		if (attributes == null) attributes = new HashPrintRequestAttributeSet();
		if (!System.getProperty("os.name").trim().startsWith("Mac")) {
			attributes.add(new Copies(1));
			attributes.add(MediaSizeName.ISO_A4);
			attributes.add(OrientationRequested.LANDSCAPE);
		}
		logPrintRequest(familyOfPrintServices, attributes);

		PrintService[] nativePrint = null;
		PrintService service = null;
		nativePrint = PrintServiceLookup.lookupPrintServices(familyOfPrintServices, attributes);
		// With no matching service, the system default is offered alone; with no default either,
		// an info message key is reported and null returned.
		if (nativePrint == null || nativePrint.length == 0) {
			service = PrintServiceLookup.lookupDefaultPrintService();
			logger.fine("the default print service is = " + service); //$NON-NLS-1$
			if (service == null) {
				LogConfigurator.getErrorHandler().info("DialogFactory.no_print_service_found"); //$NON-NLS-1$
				return null;
			}
            service = ServiceUI.printDialog(null, 50, 50, new PrintService[]{service}, service,
                    familyOfPrintServices, attributes);
        } else {
			// Preselects the system default if it is among the matches, otherwise the first match.
			int i = indexOfService(nativePrint, PrintServiceLookup.lookupDefaultPrintService());
            service = ServiceUI.printDialog(null, 50, 50, nativePrint,
                    nativePrint.length == 0 ? null : nativePrint[i], familyOfPrintServices, attributes);
        }
		// A Destination attribute, which the print dialog sets for printing to a file, switches to
		// a stream print service that writes PostScript into that file; the first factory found is
		// used.
		Destination destination = (Destination) attributes.get(Destination.class);
		if (destination != null) {
            String strMimeType =
                    DocFlavor.BYTE_ARRAY.POSTSCRIPT.getMimeType();

 			try
            {
                File outputFile = new File(destination.getURI());

                FileOutputStream fos =
                        new FileOutputStream(outputFile);

                StreamPrintServiceFactory[] psFactory =
                        StreamPrintServiceFactory.lookupStreamPrintServiceFactories(familyOfPrintServices,strMimeType);
                // If no factory exists or the file cannot be opened, the exception is swallowed
                // and the service chosen in the dialog is returned.
                service = psFactory[0].getPrintService(fos);

            }
            catch (Exception e)
            {
            }

		}
		return service;
	}

	/**
	 * Matches by reference, not equals; a null or absent default yields 0, so the first service is
	 * preselected.
	 */
	private int indexOfService(PrintService[] nativePrint, PrintService defaultService) {
		int indexOfService = 0;
		for (int i = 0; i < nativePrint.length; i++) {
			if (nativePrint[i] == defaultService) {
				indexOfService = i;
				break;
			}
		}
		return indexOfService;
	}

	/**
	 * Logs at FINE, so the flavor and attributes appear only when the package logger allows that
	 * level.
	 */
	private void logPrintRequest(DocFlavor familyOfPrintServices, PrintRequestAttributeSet attributes) {
		logger.fine("flavor = " + familyOfPrintServices); //$NON-NLS-1$
		Attribute[] attributesArray = attributes.toArray();
		for (int i = 0; i < attributesArray.length; i++) {
			Attribute p = attributesArray[i];
			logger.fine("attributesArray i = " + p); //$NON-NLS-1$
		}
	}

	/**
	 * Returns true for YES (OK shares the value 0) and false for NO; Cancel or closing the window
	 * throws InterruptedException. A wide dialog gets Yes/No/Cancel buttons, otherwise OK/Cancel,
	 * where Cancel returns 2 and so throws. The icon is plain when resizable, else question for
	 * wide and warning for narrow dialogs.
	 */
	public boolean showYesNoCancel(final Object presentation, final String title, boolean isWideDialog, boolean isResizable) throws InterruptedException {
		int optType = isWideDialog ? JOptionPane.YES_NO_CANCEL_OPTION : JOptionPane.OK_CANCEL_OPTION;
		int msgType = isResizable ? JOptionPane.PLAIN_MESSAGE : (isWideDialog ? JOptionPane.QUESTION_MESSAGE : JOptionPane.WARNING_MESSAGE);
		int retValue = JOptionPane.showConfirmDialog(currentWindow(), presentation, title, optType, msgType);
		switch (retValue) {
			case JOptionPane.YES_OPTION:
				return true;
			case JOptionPane.NO_OPTION:
				return false;
			default: 
				throw new InterruptedException();
		}
	}

	/**
	 * Shows an OK/cancel dialog inside an undoable edit on the element's storage and returns the
	 * dialog result. On OK the close action, or failing that the one-shot decisive action, runs
	 * with the element as source and command "save"; then the edit commits and pending runnables
	 * are cleared, while any other result aborts the edit and runs them. A thrown error aborts the
	 * edit with its cause.
	 */
	public synchronized int showChangePropertiesDialog(final Object presentation, final String title, Element2 element,
			Action actionOkToClose, ValidationResultModel validationResult, boolean isWideDialog, boolean isResizable,
			boolean showValidationErrorsSeperately, boolean hideCancelButton) {
        // Starts as a non-OK value so a failure before showDialog returns never leads to a commit.
        int result = 2;
        UndoTransaction undoTransaction = element.getStorage().createEdit(
				I18N.get("Undo").getString("UndoableEdit.change_properties_{0}", title),
				true);
		try {
			result = new OkCancelDialog(isWideDialog, isResizable, showValidationErrorsSeperately, hideCancelButton).showDialog(presentation, title, validationResult);
			if (result == OkCancelDialog.RESULT_OK) {
				if (actionOkToClose != null) actionOkToClose.actionPerformed(new ActionEvent(element,
						ActionEvent.ACTION_PERFORMED, "save")); //$NON-NLS-1$
                else if (decisiveAction != null) {
                    decisiveAction.actionPerformed(new ActionEvent(element, ActionEvent.ACTION_PERFORMED, "save")); //$NON-NLS-1$
					// Cleared after use so the decisive action fires for one confirmed dialog
					// only.
					setDecisiveAction(null);
                }
            }
		}
		catch (Throwable t) {
			undoTransaction.abort(t, "UndoableEdit.change_properties_{0}");
			return result;
		}
		finally {
			// a result of 0 commits the transaction, anything else rolls it back
			if (result == OkCancelDialog.RESULT_OK){
					undoTransaction.commit();
					if(screenState!=null)
						screenState.clearPendingRunnables();
			}
			else {
				undoTransaction.abort(null, null);
				if(screenState!=null)
					screenState.runPendingRunnables();
			}
		}
		return result;
	}

	/**
	 * Same flow as the longer overload, but with fixed dialog options and without touching the
	 * pending runnables of screenState.
	 */
	public synchronized int showChangePropertiesDialog(final Object presentation, final String title, Element2 element,
			Action actionOkToClose, ValidationResultModel validationResult, boolean isWideDialog, boolean isResizable) {
        int result = 2;
        UndoTransaction undoTransaction = element.getStorage().createEdit(
				I18N.get("Undo").getString("UndoableEdit.change_properties_{0}", title),
				true);
		try {
			result = new OkCancelDialog(isWideDialog, isResizable, false).showDialog(presentation, title, validationResult);
			if (result == OkCancelDialog.RESULT_OK) {
				if (actionOkToClose != null) actionOkToClose.actionPerformed(new ActionEvent(element,
						ActionEvent.ACTION_PERFORMED, "save")); //$NON-NLS-1$
                else if (decisiveAction != null) {
                    decisiveAction.actionPerformed(new ActionEvent(element, ActionEvent.ACTION_PERFORMED, "save")); //$NON-NLS-1$
					setDecisiveAction(null);
                }
            }
		}
		catch (Throwable t) {
			undoTransaction.abort(t, "UndoableEdit.change_properties_{0}");
			return result;
		}
		finally {
			if (result == OkCancelDialog.RESULT_OK) undoTransaction.commit();
			else undoTransaction.abort(null, null);
		}
		return result;
	}

	/**
	 * Shows OK/Cancel buttons; OK returns true because OK_OPTION equals YES_OPTION, while Cancel
	 * or closing returns false.
	 */
	public boolean confirmYesNoCancel(Object presentation, String title) {
		return JOptionPane.showConfirmDialog(currentWindow(), presentation, title, JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.PLAIN_MESSAGE) == JOptionPane.YES_OPTION;
	}

	public boolean confirmYesNo(Object presentation, String title) {
		return JOptionPane.showConfirmDialog(currentWindow(), presentation, title, JOptionPane.YES_NO_OPTION,
				JOptionPane.PLAIN_MESSAGE) == JOptionPane.YES_OPTION;
	}

	/**
	 * Always shows the error icon, whatever the panel contains.
	 */
	public void showMessage(JComponent messagePanel, String title) {
		JOptionPane.showMessageDialog(currentWindow(), messagePanel, title, JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * All messages are stacked vertically in the given order, so every message is shown.
	 */
	public void showMessages(JComponent[] messages, String title) {
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		for (int i = 0; i < messages.length; i++) {
			panel.add(messages[i]);
		}
		JOptionPane.showMessageDialog(currentWindow(), panel, title, JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Returns the raw JOptionPane result: YES_OPTION, NO_OPTION or CLOSED_OPTION.
	 */
	public int showConfirmMessage(String string, boolean blocking) {
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		panel.add(new DecisiveLabel(string), BorderLayout.CENTER);
		return JOptionPane.showConfirmDialog(currentWindow(), panel, null, JOptionPane.YES_NO_OPTION);
	}

	public void showTextMessage(String message) {
		JOptionPane.showMessageDialog(currentWindow(), message);
	}

	/**
	 * Defers creating the bug report sheet to the Swing event thread; with a null source nothing
	 * is shown.
	 */
	public void reportComponent(final JComponent component, final boolean warning) {
		SwingUtilities.invokeLater(new Runnable() {

			public void run() {
				if (bugReportSource != null) bugReportSource.createSheetView(component);
			}
		});
	}

	/**
	 * Shows the message and a password field in a three-column form: 7dlu margins around a growing
	 * middle column, and rows of margin, message, margin, a 14dlu field row and margin. Returns
	 * the typed password on OK and an empty string otherwise; the dialog has no parent window
	 * rather than the current one.
	 */
	public String askPassword(String title, String message) {
        String DLU = "7dlu"; //$NON-NLS-1$
        String TDLU = "14dlu"; //$NON-NLS-1$
		FormLayout form = new FormLayout(DLU + "," + "pref:grow," + DLU, DLU + ", pref:grow," + DLU + "," + TDLU
		+ "," + DLU);

		CellConstraints cc = new CellConstraints();
		PanelBuilder builder = new PanelBuilder(form);
		builder.add(new DecisiveLabel(message), cc.xy(2, 2));
		JPasswordField password = new JPasswordField();
		builder.add(password, cc.xy(2, 4));
		password.requestFocus();
		int accept = JOptionPane.showOptionDialog(null, builder.getPanel(),
				title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null, null, null);

		return accept == JOptionPane.OK_OPTION ? new String(password.getPassword()) : ""; //$NON-NLS-1$
	}

	/**
	 * Returns the selected descriptors, or null when the dialog is cancelled.
	 */
	public List chooseList(List descriptors, List preselection, String title, String columnHeader) {
		ListChooserControl listChooser = new ListChooserControl();
		listChooser.setColumnHeader(columnHeader);
		return chooseListWith(descriptors, preselection, title, listChooser);
	}

	/**
	 * The control must also implement Selectable; both casts throw ClassCastException otherwise.
	 */
	private List chooseListWith(List descriptors, List preselection, String title, Control listChooser) {
		listChooser.setAbstraction(descriptors);
		((Selectable)listChooser).setSelection(preselection);
		int result = new OkCancelDialog(true, true, true).showDialog(listChooser.getPresentation(), title,	listChooser.getValidationResultModel() );
		return result == OkCancelDialog.RESULT_OK ? (List)((Selectable)listChooser).getSelection() : null;
	}
}
