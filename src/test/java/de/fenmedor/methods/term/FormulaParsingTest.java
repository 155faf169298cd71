package de.fenmedor.methods.term;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.fenmedor.methods.term.grammar.FormulaParseException;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Model;
import de.fenmedor.model.elems.Producer;
import de.fenmedor.model.elems.Resource;
import de.fenmedor.model.elems.Scenario;
import de.fenmedor.model.elems.Simulation;

import org.junit.Test;

/**
 * The formula language as FormulaParsing reads it: operators, precedence, functions, errors.
 */
public class FormulaParsingTest {

  private final FormulaParsing parsing = new FormulaParsing();

  private double value(String formula) throws FormulaParseException {
    // Parsed without a factor and evaluated without a simulation context.
    return parsing.parseFormula(null, formula).evaluateWithoutContext();
  }

  private String errorOf(String formula) {
    try {
      Term t = parsing.parseFormula(null, formula);
      // Reaching this line means no error was raised; the printed term shows what was read
      // instead.
      fail(formula + " was read as " + t);
      return null;
    } catch (FormulaParseException e) {
      return e.getMessage();
    }
  }

  /** Job: a formula typed in is read into a term that computes its value. */
  @Test
  public void formulaIsParsedAndEvaluated() throws Exception {
    // The condition holds, so max × 2 = 10, plus abs(-2) = 2, gives 12.
    Term t = parsing.parseFormula(null, "if(3 > 2, max(1, 5, 3) * 2, 0) + abs(-2)");
    assertEquals(12.0, t.evaluateWithoutContext(), 1e-12);
  }

  /** Job: a wrong formula is reported with the program's message. */
  @Test
  public void wrongFormulasAreReported() throws Exception {
    String unknown = errorOf("2 * foo(3)");
    // The messages give positions counted from 1: 5 is where foo starts, and 7 is just past the
    // end of "(1 + 2".
    assertTrue(unknown, unknown.contains("foo") && unknown.contains("5"));
    String open = errorOf("(1 + 2");
    assertTrue(open, open.contains("\")\"") && open.contains("7"));
    // a closing bracket too many: the rest is kept as an error term
    Term rest = parsing.parseFormula(null, "1 + 2)");
    assertTrue(rest instanceof ErrorTerm);
    // An error term evaluates to NaN.
    assertTrue(Double.isNaN(rest.evaluateWithoutContext()));
  }

  @Test
  public void precedenceAndAssociativity() throws Exception {
    assertEquals(7, value("1 + 2 * 3"), 0);
    assertEquals(9, value("(1 + 2) * 3"), 0);
    // Minus is left associative: (10 − 4) − 3.
    assertEquals(3, value("10 - 4 - 3"), 0);
    assertEquals(9, value("10 - 4 + 3"), 0);
    assertEquals(2, value("8 / 2 / 2"), 0);
    // ^ is right associative: 2 ^ (3 ^ 2) = 2 ^ 9.
    assertEquals(512, value("2 ^ 3 ^ 2"), 0);
    // ^ binds tighter than unary minus: −(2 ^ 2).
    assertEquals(-4, value("-2 ^ 2"), 0);
    assertEquals(3, value("7 % 4"), 0);
    assertEquals(1.5e-3, value("1.5e-3"), 0);
  }

  @Test
  public void comparisonsAndLogic() throws Exception {
    // True is 1 and false is 0.
    assertEquals(1, value("1 < 2"), 0);
    assertEquals(0, value("2 <= 1"), 0);
    assertEquals(1, value("3 >= 3"), 0);
    assertEquals(1, value("2 == 2"), 0);
    assertEquals(1, value("2 <> 3"), 0);
    assertEquals(1, value("2 != 3"), 0);
    // comparisons bind tighter than "and", "and" tighter than "or"
    assertEquals(0, value("1 < 2 and 3 < 2"), 0);
    // Read as (1 > 2 and 3 > 2) or 1 == 1, which is 0 or 1, giving 1.
    assertEquals(1, value("1 > 2 and 3 > 2 or 1 == 1"), 0);
    assertEquals(1, value("not(1 > 2)"), 0);
  }

  @Test
  public void functions() throws Exception {
    assertEquals(1, value("min(4, 1, 3)"), 0);
    assertEquals(4, value("sqrt(16)"), 1e-12);
    assertEquals(20, value("if(1 > 2, 10, 20)"), 0);
    assertEquals(Math.exp(1), value("exp(1)"), 1e-12);
  }

  @Test
  public void printedFormulaReadsBack() throws Exception {
    Term t = parsing.parseFormula(null, "[Stock] * 2 + max(1, [Inflow])");
    // Printed fully bracketed with numbers as doubles, so reparsing the print gives the same print
    // again.
    assertEquals("(([Stock]*2.0)+max(1.0, [Inflow]))", t.toString());
    Term again = parsing.parseFormula(null, t.toString());
    assertEquals(t.toString(), again.toString());
  }

  /** Job: a producer's formulas weigh a resource by its cell of the simulation's resource matrix
   *  ({resource#producer}, as an imported plan's Ex and ProcAll factors do). */
  @Test
  public void resourceCoefficientReadsTheSimulationMatrix() throws Exception {
    Scenario scenario = new Scenario();
    Model model = new Model();
    scenario.addElement(model);
    Resource mason = new Resource();
    mason.setName("Mason");
    model.addElement(mason);
    Producer walls = new Producer();
    walls.setName("Walls");
    model.addElement(walls);
    Simulation sim = new Simulation();
    scenario.addElement(sim);
    // The matrix must exist before setValue; row Mason, column Walls holds 0.5.
    sim.initializeDynamicalMatrix();
    sim.getDynamicalMatrix().setValue("Mason", "Walls", 0.5);
    Factor ex = new Factor();
    model.addElement(ex);
    // {Mason#Walls} reads that matrix cell: 2 × 0.5 = 1.
    Term t = parsing.parseFormula(ex, "2 * {Mason#Walls}");
    // Evaluated against the simulation with no factors or values, at time 0.
    assertEquals(1.0, t.evaluateSimulation(sim, new Factor[0], new double[0], 0, false), 0);
  }
}
