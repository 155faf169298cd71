/*
 * A Resource whose four helper factors are found by name: the resource name plus a fixed suffix.
 * When the resource is renamed, renameInternalFactors first runs the parent's renaming. It then
 * sets each factor with a matching suffix to the new name plus that suffix. For the NotUsedRate
 * factor it also rewrites the old prefix inside the formula.
 */
package de.fenmedor.model.elems;

import de.fenmedor.model.visitors.ElementVisitor2;

import java.util.Collection;

public class NonlevelResource extends Resource {

    /**
     * {@inheritDoc}
     */
    public void accept(ElementVisitor2 v) {
        v.visitNonlevelResource(this);
    }
    
    /** Liefert Factor fuer nicht benoetigte Stocks */
    public Factor getNotUsedStockFactor() {
    	// For example, a resource named "Steel" looks up "SteelNotUsedStock".
    	return getFactorByName(getName() + "NotUsedStock");
	}
    
    /** Liefert Factor fuer nicht benoetigte Waren */
    public Factor getNotUsedRateFactor() {
    	return getFactorByName(getName() + "NotUsedRate");
	}
    
    /** Liefert Factor fuer zugehoerige Inputs */
    public Factor getAmountInputFactor() {
    	return getFactorByName(getName() + "AmountInput");
	}
    
    /** Liefert Factor fuer Stock-Aenderung */
    public Factor getAmountRateFactor() {
    	return getFactorByName(getName() + "AmountRate");
	}

    /** Gibt den internen Wrapping-Faktoren die neuen Namen */
	protected void renameInternalFactors(String oldName, String newName) {
		
		super.renameInternalFactors(oldName, newName);
		Collection factors = getFactors();
		for (Factor factor : (Collection<Factor>)factors) {
			
			// Matching is by suffix only, so any factor ending this way is renamed whatever its
			// prefix.
			if (factor.getName().endsWith("AmountInput")) {
				
				factor.setName(newName + "AmountInput");
			} else if (factor.getName().endsWith("AmountRate")) {
				
				factor.setName(newName + "AmountRate");
			} else if (factor.getName().endsWith("NotUsedRate")) {
				
				String name = factor.getName();
				// The text before the first "NotUsedRate" is the factor's previous prefix; for
				// example, "OreNotUsedRate" gives "Ore".
				int index = name.indexOf("NotUsedRate");
				String newFactorName = name.substring(0, index);
				factor.setName(newName + "NotUsedRate");
				
				String formula = factor.getFormulaText();
				if (!newFactorName.equals(newName)) {
					// replaceAll treats the old prefix as a regular expression and replaces every
					// occurrence. For example, renaming "Ore" to "Steel" turns "OreAmountRate - x"
					// into "SteelAmountRate - x".
					formula = formula.replaceAll(newFactorName, newName);
					factor.setFormulaText(formula);
				}
				
			} else if (factor.getName().endsWith("NotUsedStock")){
				
				factor.setName(newName + "NotUsedStock");
			}
		}
    }
}
