/*
 * Base implementation of formula tree nodes: each node holds a name, its argument subterms and the
 * factor it belongs to. Recursive operations such as reset, dependsOn and collectNames walk the
 * args array depth-first, while subclasses supply arity, matching and evaluate. The evaluate*
 * convenience methods wrap their inputs in an ArraySolver, or pass a null state, and delegate to
 * the abstract evaluate. setup must run before toString or isInvalidName, since both read the
 * name.
 */
package de.fenmedor.methods.term;

import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.sysdyn.ArraySolver;
import de.fenmedor.methods.sysdyn.ModelState;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Simulation;

import gnu.regexp.RE;
import gnu.regexp.REException;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AbstractTerm implements Term {
  /**
   * Identifier pattern; names not matching it are written in infix form by toString().
   */
  public static RE identifierPattern = null;
  static {
    try {
      // Anchoring the identifier token pattern with ^ and $ makes a name valid only when the whole
      // string is an identifier, e.g. "sin" matches but "+" or "a b" do not.
      identifierPattern = new RE('^' + FormulaGrammar.TOKEN_PATTERNS[5 /* Identifier */] + '$');
    } catch (REException re) {
      Logger.getLogger(AbstractTerm.class.getPackage().getName()).log(Level.SEVERE,
          I18N.get("Errors").getString("AbstractTerm.init.error"), re);
    }
  }

  protected String name;

  protected Term[] args;

  protected Factor factor;

  protected static ConstTerm[] constants = { new ConstTerm(), new ConstTerm(), new ConstTerm(),
      new ConstTerm(), new ConstTerm() };

  public abstract int arity();

  public abstract boolean matches(int nodeKind, int motherType);

  public abstract double evaluate(ModelState state);

  /**
   * Resets the states of all arguments recursively.
   */
  public void reset() {
    if (args == null) return;
    for (int i = 0; i < args.length; i++) {
      args[i].reset();
    }
  }

  @Override
  public void setFactor(Factor factor) {
    this.factor = factor;
  }

  public Factor getFactor() {
    return this.factor;
  }

  public double evaluateSimulation(Simulation sim, Factor[] factors, double[] values,
      double stepnum, boolean passive) {
    return evaluate(new ArraySolver(sim, factors, values, stepnum, sim.getStepSize(),
        passive));
  }

  public double evaluateAt(double currentTime) {
    return evaluate(new ArraySolver(currentTime));
  }

  public double evaluateWithoutContext() {
    return evaluate((ModelState) null);
  }

  public void setup(String name, Term[] args) {
    // A null name clears the field and throws before args is assigned.
    if (name == null) {
      this.name = null;
      throw new RuntimeException("Error initializing " + name);
    }
    this.name = name;
    this.args = args;
  }

  /**
   * True, if this term has more than one argument, e.g. a+b+c.
   */
  public boolean isSequence() {
    return args != null && args.length > 1;
  }

  public boolean isInvalidName() {
    return AbstractTerm.identifierPattern.getMatch(name) == null;
  }

  /**
   * True, if any argument depends on the given factor.
   */
  public boolean dependsOn(Factor fac) {
    if (args == null) return false;
    for (int i = 0; i < args.length; i++) {
      if (args[i].dependsOn(fac)) return true;
    }
    return false;
  }

  /**
   * Returns the union of the names found in the children, in first-seen order and without
   * duplicates; retVal is only handed down, and a term without args returns a new empty list.
   */
  public List collectNames(List retVal) {
    List collection = new ArrayList();
    if (args == null) return collection;
    for (int i = 0; i < args.length; i++) {
      List act = args[i].collectNames(retVal);
      for (int j = 0; j < act.size(); j++) {
        String el = (String) act.get(j);
        if (!collection.contains(el)) {
          collection.add(el);
        }
      }
    }
    return collection;
  }

  @Override
  public String toString() {
    // Example traces: no args gives "pi()"; one arg with an identifier name gives "sin(x)" and
    // with an operator name "(-(x))"; several args with an operator name become infix "(a+b+c)",
    // and with an identifier name "max(a, b)".
    if (args == null || args.length == 0) {
      return this.name + "(" + ")";
    } else if (args.length == 1) {
      AbstractTerm termArg = (AbstractTerm) args[0];
      if (this.isInvalidName()) return "(" + this.name + "(" + termArg + ")" + ")";
      return this.name + "(" + termArg + ")";
    } else if (args.length > 1 && (this.isInvalidName())) {
      String buf = args[0].toString();
      for (int i = 1; i < args.length; i++)
        buf += this.name + args[i];
      return "(" + buf + ")";
    } else {
      String connector = "(", ret = "";
      for (int i = 0; i < args.length; i++) {
        ret += connector + args[i];
        connector = ", ";
      }
      return this.name + ret + ")";
    }
  }

  public Term[] getArgs() {
    return this.args;
  }

  /**
   * @see de.fenmedor.methods.term.Term#getTag()
   */
  public String getTag() {
    return null;
  }
}
