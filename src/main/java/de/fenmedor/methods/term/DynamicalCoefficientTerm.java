/*
 * Reads one coefficient, addressed by row and column name, from the simulation's dynamical matrix
 * at evaluation time. It renders as a braced row#column pair, matches no operand types and reports
 * no factor dependencies.
 */
package de.fenmedor.methods.term;

import de.fenmedor.methods.sysdyn.ModelState;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.util.math.DynamicalMatrix;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class DynamicalCoefficientTerm extends AbstractTerm {
   
   public String rowName;
   public String colName;
   public DynamicalMatrix matrix;

   private Logger logger = Logger.getLogger(getClass().getPackage().getName());

   public DynamicalCoefficientTerm() {
      super();
   }
   
   public String toString() {
   	return "\\{" + rowName + "#" + colName + "\\}";
   }

   public int arity() {
      return 1;
   }

   public boolean matches(int q, int r) {
      return false;
   }

   public int getKind() {
      return 0;
   }

   public boolean allowsType(int ofType) {
      return ofType == 0;
   }

   public boolean dependsOn(Factor f) {
      return false;
   }

   public final double evaluate(ModelState s) {
      // The matrix is fetched again on every evaluation and overwrites the field; when the
      // simulation has none, the call logs at FINE and returns 1.0.
      matrix = s.getSimulation().getDynamicalMatrix();
      if (matrix != null) { 
         return matrix.getValue(rowName, colName);
      } else {
      	logger.log(Level.FINE, "Dynamical matrix was null");
      	return 1.0;
      }
   }
}
