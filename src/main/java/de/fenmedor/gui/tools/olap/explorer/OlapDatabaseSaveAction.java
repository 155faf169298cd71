/*
 * Lets the user pick which OLAP write factors of the current project to write, then writes them
 * one by one while a wait dialog is shown. The dialog's selectable flags come from
 * olap.hasDataFlags. Its check states start false and are filled in through the shared
 * selectionStates array. Writing stops at the first factor for which writeFactor returns false,
 * and then no finish message appears. Exceptions are shown through OlapUtils.showError, and the
 * wait dialog is destroyed on every path once it has started.
 */
package de.fenmedor.gui.tools.olap.explorer;

import de.fenmedor.actions.AbstractDecisiveAction;
import de.fenmedor.gui.WaitDialogThread;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.olap.Olap;
import de.fenmedor.methods.olap.OlapUtils;
import de.fenmedor.model.ContextManager2;
import de.fenmedor.model.elems.Factor;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

public class OlapDatabaseSaveAction extends AbstractDecisiveAction {

  private final Logger log = Logger.getLogger(this.getClass().getPackage().getName());
  private final ContextManager2 factorSource;
  private final Olap olap;

  public OlapDatabaseSaveAction(ContextManager2 factorSource, Olap olap) {
    super("OlapExplorerTool.saveToDB");
    this.factorSource = factorSource;
    this.olap = olap;
  }

  public void actionPerformed(ActionEvent arg0) {
    FactorSelectionDialog dialog = new FactorSelectionDialog(null, I18N.get("GUI").getString("OlapDatabaseSaveAction.SaveOLAPFactor"));
    List factorsList = OlapUtils.findOlapWriteFactors(factorSource.getProject());

    Factor[] factors = (Factor[]) factorsList.toArray(new Factor[factorsList.size()]);
    // Every entry starts false. The dialog's tree writes the user's checks into this same array,
    // which is read after OK.
    boolean[] selectionStates = new boolean[factors.length];
    dialog.setFactors(factors, selectionStates, olap.hasDataFlags(factors));
    int result = dialog.showDialog();

    // the dialog returns 2 when confirmed with OK
    if (result != 2) {
      return;
    }

    List selectedFactors = new ArrayList();

    for (int i = 0; i < selectionStates.length; i++) {
      if (selectionStates[i]) {
        selectedFactors.add(factors[i]);
      }
    }

    // With nothing checked, no wait dialog and no message are shown.
    if (selectedFactors.size() == 0) {
      return;
    }

    WaitDialogThread progress = new WaitDialogThread(I18N.get("GUI").getString("Olap.waitWriteData"));
    progress.start();

    try {
      Iterator it = selectedFactors.iterator();
      while (it.hasNext()) {
        Factor factor = (Factor) it.next();
        log.info("Save the data in " + factor.getName());

        if (!olap.writeFactor(factor)) {
          // Returning here still runs the finally block, so the wait dialog is destroyed. The
          // finish message is skipped.
          return;
        }
      }
      JOptionPane.showMessageDialog(null, I18N.get("GUI").getString("Olap.saveFinish"));
    } catch (Exception e) {
      OlapUtils.showError(e);
    } finally {
      progress.destroy();
    }
  }

}
