package de.fenmedor.methods.sysdyn;

/**
 * A numerical integration method: advances the levels of one model state into the next.
 */
public interface Solver {

   String getName();

   /**
    * current is the state advanced from, and next receives the resulting levels.
    */
   void step(ModelState current, ModelState next);
}
