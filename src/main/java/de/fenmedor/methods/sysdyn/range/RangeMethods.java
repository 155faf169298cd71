/*
 * Collects range terms and sets the first simulation's range amount, inside an undo transaction,
 * to the number of value combinations the terms span.
 */
package de.fenmedor.methods.sysdyn.range;

import de.fenmedor.AbstractComponent;
import de.fenmedor.methods.sysdyn.ISimulation;
import de.fenmedor.methods.term.RangeTerm;
import de.fenmedor.model.EditorContext;
import de.fenmedor.model.util.ProjectQueries;
import de.fenmedor.undo.UndoTransaction;

import java.util.ArrayList;
import java.util.List;

class RangeMethods extends AbstractComponent implements IRangeMethods
{
  private EditorContext contextManager;
  private final List terms = new ArrayList();

  /**
   * Must run before updateRangeAmount, which reads the project through the context manager taken
   * from the child components.
   */
  @Override
  public void initialize()
  {
    super.initialize();
    this.contextManager = ((EditorContext)this.children.get("ContextManager"));
  }

  public void clearTerms()
  {
    this.terms.clear();
  }

  public void addTerm(RangeTerm termRep)
  {
    this.terms.add(termRep);
  }

  public List getTerms()
  {
    // Returns the internal list itself, so changes made through it affect the terms used for the
    // count.
    return this.terms;
  }

  public void updateRangeAmount()
  {
    List simulations = ProjectQueries.listSimulations(this.contextManager.getProject());
    // With no simulation in the project, nothing is written.
    if (simulations.size() > 0) {
      ISimulation simulation = (ISimulation)simulations.get(0);
      int rangeResultAmount = 1;
      // The amount is the product of the terms' value counts: terms with 3 and 4 values give 12,
      // and with no terms the amount stays 1.
      for (int i = 0; i < this.terms.size(); i++) {
        RangeTerm termRep = (RangeTerm)this.terms.get(i);
        rangeResultAmount *= termRep.getValues().length;
      }
      UndoTransaction vt = simulation.getStorage().createEdit("amount", false);
      try
      {
        simulation.setRangeAmount(rangeResultAmount);
      }
      catch (Exception x) {
        vt.reportError(x, "amount");
      } finally {
        vt.end();
      }
    }
  }
}
