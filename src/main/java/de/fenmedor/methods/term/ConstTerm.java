package de.fenmedor.methods.term;

import de.fenmedor.methods.sysdyn.ModelState;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Simulation;

/**
 * String representation of constant is the number itself, e.g.
 * "5" (without quotes):<br>
 * <br>
 * 
 */
public class ConstTerm extends AbstractTerm {
	
	/**
	 * enthaelt konstantenwert
	 */
	protected double value;

	/**
	 * value 0;
	 */
	public ConstTerm() {
		this(0d);
	}

	/**
	 * Term with given value.
	 */
	public ConstTerm(double value) {
		super();
		this.value = value;
	}

	/**
	 * The value does not depend on model state or time.
	 */
	public final double evaluateWithoutContext() {
		return value;
	}

   /**
    * Returns the constant value.
    */
   public final double evaluate(ModelState s) {
      return evaluateWithoutContext();
   }
  
   /**
    * Returns the constant value.
    */
   public final double evaluateAt(double t) {
      return evaluateWithoutContext();
   }
   
   /**
    * Ignores parameters and returns <tt>this.evaluateWithoutContext();</tt>
    */
   public final double evaluateSimulation(Simulation sim, Factor[] effective, double[] values, double t, boolean useRK2) {
   	// All simulation arguments are ignored.
   	return evaluateWithoutContext();
   }

	/**
	 * Returns string representation of constant value, e.g. "3.14".
	 */
	public String toString() {
		// The text uses Java's double formatting, so 5 becomes "5.0".
		return value + "";
	}

	public int arity() {
		return 1;
	}

	/**
	 * Never matches any pair of types.
	 */
	public boolean matches(int firstType, int secondType) {
		return false;
	}

	/**
	 * Only allowed type is 0.
	 */
	public boolean allowsType(int t) {
		return t == 0;
	}

	/**
	 * Returns kind of this term.
	 */
	public int getKind() {
		return 0;
	}
}
