/*
 * Declares the dialog operations that GUI code calls, so callers depend on this interface rather
 * than on a concrete dialog class. The operations cover choosing files, selecting a print service,
 * confirmations, editing a ModelElement's properties, picking from a list and running a wizard.
 * The interface itself holds no state.
 */
package de.fenmedor.gui;

import com.jgoodies.validation.ValidationResultModel;

import de.fenmedor.actions.IDecisiveAction;
import de.fenmedor.gui.wizard.WizardListener;
import de.fenmedor.gui.wizard.WizardStep;
import de.fenmedor.model.elems.ModelElement;

import java.io.File;
import java.util.List;

import javax.print.DocFlavor;
import javax.print.PrintService;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.filechooser.FileFilter;

public interface DialogService {
	/**
	 * Both file choosers take the current selection, an int mode passed as SAVE_LOAD_OFF and a
	 * title. They differ in how filtering is given: as an extension string here, or as a
	 * FileFilter below.
	 */
	public File chooseFile(File selectedFile, int SAVE_LOAD_OFF,
          String extension,String title);
	public File chooseFileWithFilter(File selectedFile, int SAVE_LOAD_OFF,
          FileFilter filter,String title);

	public PrintService selectPrintService(DocFlavor flavor,
        PrintRequestAttributeSet attributes);

	/**
	 * Declared to throw InterruptedException, so each caller must catch or propagate it, unlike
	 * askOkCancel and askYesNo.
	 */
	public boolean confirm(Object message,
                       String title,
                       boolean plainlook,
                       boolean confirm) throws InterruptedException;

	/**
	 * Reports the outcome of editing the element as an int, not a boolean.
	 */
	public int editPropertiesWithOptions(final Object dialogContainer, final String title,
			final ModelElement element,
			final Action runPermanently, final ValidationResultModel resultModel , final boolean first, final boolean second,final boolean third, final boolean fourth);
	public int editProperties(final Object dialogContainer,final String title, final ModelElement element,
			final Action runPermanently,final ValidationResultModel resultModel,final boolean complete, final boolean withPreview);
	public boolean askOkCancel(Object message,String title) ;
	public boolean askYesNo(Object message,String title);
	public void showComponentMessage(JComponent comp, String title) ;
	public void displayComponent(JComponent comp, boolean reportMode);
	public int askYesNoWithPanel(String message, final boolean errorMessage);
	public void showComponentsMessage(final JComponent[] comps, final String title);
	public void showMessage(String message);
	/**
	 * Uses raw List types, so callers must cast the returned elements themselves.
	 */
	public List chooseFromList(List list, List selection, String windowMsg, String header);
        
    public void setDecisiveAction(IDecisiveAction action);
    /**
     * Takes the wizard steps as an ordered array, together with a listener and the owning
     * EditorFrame.
     */
    public void runWizard(WizardStep[] steps,String title, WizardListener listener, EditorFrame frame, boolean visualization);

}
