package de.fenmedor.methods.term;

import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.sysdyn.ModelState;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.util.math.DynamicalMatrix;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/** The procallif term is a special type of the if term, used for the
 * ProcessAll-Factor. It behaves like the if term, but additionally
 * updates the entries of the resources referenced by its arguments
 * for the ProcessAll-Factor in the DynamicalMatrix.
 */
public class ProcallIfTerm extends IfTerm {

  private String resourceName = "";

  protected Factor procallFactor;

  private Logger logger = Logger.getLogger(getClass().getPackage().getName());
  
  private DynamicalMatrix dynamicalMatrix;
  
  private List names;

  /**
   * Constructor
   */
  public ProcallIfTerm() {
    super();
    names = new ArrayList();
  }
  

  /**
   * Setter for all resources currently checked by the ifterms of the factor
   * @param names
   */
  private void setNames(List names) {
    this.names = names;
  }


  @Override
  public double evaluate(ModelState st) {
    
    logger.log(Level.FINE, "ProcallIfTerm********************** " + st.getTime());

    // The condition is evaluated before the branch test below, so the arguments are evaluated
    // again; terms with state may advance twice per step.
    double result = super.evaluate(st);
    dynamicalMatrix = st.getSimulation().getDynamicalMatrix();
    
    /* only terms with three arguments are handled */
    if (this.args.length == 3) {

      // First argument is the condition
      // Second argument is the body
      // Third argument the following procall-construct
      if (result == args[1].evaluate(st)) {
        /* if condition is true */ 
    	
        /* mark the entry of the resource of the body,
         * unmark the entry of the resource of the third argument
         */ 	
        updateDynamicalMatrix(args[1].toString(),true);
        updateDynamicalMatrix(args[2].toString(),false);
		
		
        /* if the third argument is also a procall construct,
         * evaluate it with the shared list of names and take over
         * its resource if it yields the same result
         */
        if (isProcallBranch()) {
          ProcallIfTerm term = (ProcallIfTerm)this.args[2];
          // The nested term shares this list, so names collected on every level count when
          // checking for an already marked entry.
          term.setNames(names);
          if (term.evaluate(st) == result) {
            this.resourceName = term.getResourceName();
          }
        }
       } else {
        /* if condition is false */
        
        if (isProcallBranch()) {
          // if argument 3 contains a procall-if-construct
          /* unmark the entries of the resources of
           * the body and of the third argument
           */ 
          updateDynamicalMatrix(args[1].toString(),false);
          updateDynamicalMatrix(args[2].toString(),false);
          
          
          /* evaluate argument 3 with the shared list of names and
           * take over its resource if it yields the same result
           */
          ProcallIfTerm term = (ProcallIfTerm)this.args[2];
          term.setNames(names);
          if (term.evaluate(st) == result) {
            this.resourceName = term.getResourceName();
          }
        } else {
          // if argument 3 not contains a procall-if-construct
          
          /* mark the entry of the resource of the third argument
           */ 
          updateDynamicalMatrix(args[2].toString(), true);
          
          /* unmark the entry of the resource of the body
           */ 
          updateDynamicalMatrix(args[1].toString(), false);
        }
       }
    }
    return result;
  }
  /**
   * Checks whether the third argument is a procall-if-term
   * @return
   */
  private boolean isProcallBranch() {
    // Only a nested procall-if-term counts as a branch.
    return (this.args[2] instanceof ProcallIfTerm);
  }
  /**
   * Updates the entry of the dynamical matrix for the resource referenced
   * in the given term string and the ProcessAll-Factor.
   * @param pString term string containing the resource reference in brackets
   * @param flag if true, the entry may be marked,
   * otherwise only an already marked entry keeps its value.
   */
  private void updateDynamicalMatrix (String pString,  boolean flag) { 
    // Expects a bracketed reference such as "[Oil_res]"; without brackets indexOf yields -1 and
    // substring throws.
    String resource =  pString.substring(pString.indexOf("[")+1, pString.indexOf("]"));
    // Drops the last three characters of the reference, so "Oil_res" becomes "Oil"; fewer than
    // three characters throws.
    resourceName = resource.substring(0, resource.length()-3);

    if (!names.contains(resourceName)) names.add(resourceName);
    
    if (procallFactor != null && dynamicalMatrix != null) {
      String procallFacName = procallFactor.getName();
      // Drops the last seven characters of the factor name to get the column key; shorter names
      // throw.
      procallFacName = procallFacName.substring(0, procallFacName.length()-7);

      try {
        
        double doublevalue;
        if (flag) {
          // Only the first resource among the shared names gets marked; later ones get 0 unless
          // already marked.
          if (!dynamicalMatrix.containsUsedResource(procallFacName, names)) {
            dynamicalMatrix.setUsedResource(procallFacName, resourceName);
            doublevalue = 1.0;
          } else {
            doublevalue = 0.0;
          }
          if (dynamicalMatrix.hasUsedResource(procallFacName, resourceName))
            doublevalue = 1.0;
        } else {
          if (dynamicalMatrix.hasUsedResource(procallFacName, resourceName))
            doublevalue = 1.0;
          else
            doublevalue = 0.0;
        }
        logger.log(Level.FINE, "DynamicalMatrix: " +
                   this.factor+ ": " +
                   resourceName + "," + procallFacName + " = " +doublevalue);
        
        dynamicalMatrix.setValue(resourceName, procallFacName, doublevalue);
        
      } catch (ArrayIndexOutOfBoundsException e) {
        logger.log(Level.FINER, "amount of producers differs" +
                   "from amount of resources");
      }
    } else {
      logger.log(Level.SEVERE, I18N.get("Errors").getString(
      	  "ProcallIfTerm_procallFac_or_dynamicalMatrix_is_null"));
    }
  }

  /**
   * @return the name of the currently investigated resource
   */
  public String getResourceName() {
    return resourceName;
  }

}
