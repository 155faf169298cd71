package de.fenmedor.methods.term;

import de.fenmedor.methods.sysdyn.ModelState;

/**
 * <code>x = y</code> is defined as
 * <ul>
 * <li>1 if x = y
 * <li>0 otherwise
 * </ul>
 * 
 */
final class EqualTerm extends BinaryTerm {

   EqualTerm() {
      super();
   }

   /**
    * Returns 1.0 if the args are equal (within 1.0E-10), otherwise 0.0
    */
   public double evaluate(ModelState s) {
		double a = args[0].evaluate(s);
		double b = args[1].evaluate(s);
		
		/* epsilon test */
		if(Math.abs(a-b)<1.0E-10){ 
			return 1.0;
			
		}else if (a == b){
			return 1.0;
			
		}else{
			return 0.0;
		}
   }
}
