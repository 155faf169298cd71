package de.fenmedor.model.elems;

import de.fenmedor.model.visitors.ModelVisitor;

import java.util.Collection;
import java.util.Iterator;

public class NonlevelResource extends Resource{

	public NonlevelResource() {
		super();
	}

	/**
	 * Lets the visitor do its specific code
	 * Calls the visitee's method in the visitor
	 */
	public void accept(ModelVisitor visitor){
		visitor.visitNonlevelResource(this);
	}

	/**
	 * Needs the resource name convention:
	 * Resource name: Res1
	 * Factor name: Res1NotUsedStock
	 */
	public Factor getNotUsedStockFactor() {
		// Relies on factor names being the resource name plus a suffix, e.g. Res1 gives
		// Res1NotUsedStock.
		return getFactorByName(this.getName() + "NotUsedStock");
	}

	/**
	 * Needs the resource name convention:
	 * Resource name: Res1
	 * Factor name: Res1NotUsedRate
	 */
	public Factor getNotUsedRateFactor() {
		return getFactorByName(this.getName() + "NotUsedRate");
	}

	public Factor getAmountInputFactor(){
		return getFactorByName(this.getName() + "AmountInput");
	}

	public Factor getAmountRateFactor(){
		return getFactorByName(this.getName() + "AmountRate");
	}

	/**
	 * Resource name: Res1
	 * Renames Res1 to newName
	 */
	public void renameInternalFactors(String oldName, String newName) {
		// Every factor ending in a known suffix is renamed to newName plus that suffix, whatever
		// prefix it had before.
		super.renameInternalFactors(oldName, newName);
		Collection factors = getFactors();
		for (Iterator iter = factors.iterator(); iter.hasNext();) {
			Factor f = (Factor) iter.next();
			if(f.getName().endsWith("AmountInput")){
				f.setName(newName + "AmountInput");
			} else if(f.getName().endsWith("AmountRate")){
				f.setName(newName + "AmountRate");
			} else if(f.getName().endsWith("NotUsedRate")){
				String localOldName = f.getName().substring(0,
						f.getName().indexOf("NotUsedRate"));
				f.setName(newName + "NotUsedRate");
				String formText = f.getFormulaText();
				if(!localOldName.equals(newName)) {
					// The old prefix is used with replaceAll, so it acts as a regular expression
					// and every match in the formula text is replaced.
					f.setFormulaText(formText.replaceAll(localOldName, newName));
				}
			} else if(f.getName().endsWith("NotUsedStock")){
				f.setName(newName + "NotUsedStock");
			}

		}
	}
}
