/*
 * Carries an error message as a term that always evaluates to NaN; toString and getTag both return
 * the message, so it also serves as the term's error tag.
 */
package de.fenmedor.methods.term;

import de.fenmedor.methods.sysdyn.ModelState;

/**
 * Returns a term representing String <it>s</it> that can not be evaluated.
 * 
 */
public class ErrorTerm extends AbstractTerm {
   private String message;

   public ErrorTerm(String message) {
      this.message = message;
   }

   public double evaluate(ModelState s) {
      return Double.NaN;
   }

   public String toString() {
      return message;
   }

   public int arity() {
      return 1;
   }

   public boolean matches(int q, int r) {
      return false;
   }

   public boolean allowsType(int t) {
      return t == 0;
   }

   public int getKind() {
      return 0;
   }
   
   public String getTag(){
   	return message; 
   }
}
