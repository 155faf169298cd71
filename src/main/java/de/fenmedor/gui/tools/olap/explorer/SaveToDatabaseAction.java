/*
 * Lets the user choose among the project's OLAP write factors and writes the chosen ones to the
 * OLAP database. A selection dialog is shown with one selection flag per factor, all initially
 * false, plus validity flags from olap.hasDataFlags. Only when the dialog returns 2 are the
 * factors whose flag is then true written one by one under a wait dialog. A finish message appears
 * only after every write succeeds.
 */
package de.fenmedor.gui.tools.olap.explorer;

import de.fenmedor.actions.ArgumentAction;
import de.fenmedor.gui.WaitDialog;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.olap.Olap;
import de.fenmedor.methods.olap.OlapUtils;
import de.fenmedor.model.EditContext;
import de.fenmedor.model.elems.Factor;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

public class SaveToDatabaseAction extends ArgumentAction {
  private Logger logger = Logger.getLogger(this.getClass().getPackage().getName());
  /**
   * An edit context despite the name; only its project is used, to find the write factors.
   */
  private EditContext database;
  private Olap olap;

  /**
   * Construct this action for the given edit context and OLAP method.
   */
  public SaveToDatabaseAction(EditContext db, Olap olap) {
    super("OlapExplorerTool.saveToDB");
    database = db;
    this.olap = olap;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    FactorSelectionDialog d = new FactorSelectionDialog(
        (Frame) null,
        I18N.get("GUI").getString("OlapDatabaseSaveAction.SaveOLAPFactor"));
    List olapWriteFactors = OlapUtils.findOlapWriteFactors(database.getProject());
    // readFactors, sel and valid all share the same indexes, which the dialog and the loop below
    // rely on.
    Factor[] readFactors = (Factor[]) olapWriteFactors.toArray(new Factor[olapWriteFactors.size()]);
    boolean[] sel = new boolean[readFactors.length];
    boolean[] valid = olap.hasDataFlags(readFactors);
    d.setFactors(readFactors, sel, valid);
    int choose = d.showDialog();
    // Any return value other than 2 aborts without writing.
    if (choose != 2) {
      return;
    }

    List selectedFactors = new ArrayList();
    for (int i = 0; i < sel.length; i++) {
      if (sel[i]) {
        selectedFactors.add(readFactors[i]);
      }
    }
    // With nothing selected, no wait dialog or message is shown.
    if (selectedFactors.size() == 0) return;

    WaitDialog v = new WaitDialog(I18N.get("GUI").getString("Olap.waitWriteData"));
    v.start();
    for (Iterator iterator = selectedFactors.iterator(); iterator.hasNext();) {
      Factor selectedFactor = (Factor) iterator.next();
      logger.info("Save the data in " + selectedFactor.getName());
      // Stops at the first failed write: earlier factors remain written, later ones are skipped,
      // and no finish message is shown.
      if (!olap.writeFactor(selectedFactor)) {
        v.destroy();
        return;
      }
    }
    v.destroy();
    JOptionPane.showMessageDialog(null, I18N.get("GUI").getString("Olap.saveFinish"));
  }


}
