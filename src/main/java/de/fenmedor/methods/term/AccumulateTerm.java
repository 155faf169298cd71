package de.fenmedor.methods.term;

import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.sysdyn.ModelState;

public class AccumulateTerm extends AbstractTerm {
   
   /**
    * The sum is kept across calls, and the time stamp prevents adding twice within one step.
    */
   private double accumulated;// momentan aufgelaufener wert
   private double lastTime = Double.NaN;// Zeitpunkt, zu dem letztes addieren statt fand
 
   public AccumulateTerm() {
      super();
   }

   public void reset() {
      super.reset();
      accumulated = 0d;
   }

   /**
    * liefert entweder wert, der bisher aufgelaufen ist oder, falls
    * intervall beendet ist, das ergebnis
    */
   public double evaluate(ModelState state) {
      
      // A repeated call at the same time returns the current sum without adding again.
      if (state.getTime() == lastTime) { // no more accumulation
         return accumulated;
      }
      accumulated += args[0].evaluate(state);
      lastTime = state.getTime();
      // At getMaxX the sum is returned and then cleared, so the next run starts at zero. reset
      // does not clear lastTime.
      if (lastTime == state.getSimulation().getMaxX()) {
         // interval has ended: return accumulated value
         double res = accumulated;
         accumulated = 0d;
         return res;
      }
      // return actual accumulated value
      return accumulated;
   }

   public int arity() {
      return 1;
   }

   public boolean matches(int q, int r) {
      return (q==1 && r==1);
   }

   /**
    * liefert tag
    */
   public java.lang.String getTag() {
      String errorMsg = null;
      // Returns an error text if the argument is not a variable, and null otherwise.
      if (!(args[0] instanceof VariableTerm)) {
         errorMsg = I18N.get("Errors")
							.getString("AccumulateTerm.param0_must_be_variableTerm");
      }
      return errorMsg;
   }

   public int getKind(){
      return 1;
   }
   
   public boolean allowsType(int ofType) {
      return ofType == 1;
   }
}
