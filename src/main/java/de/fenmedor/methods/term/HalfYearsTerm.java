/*
 * Constant term whose text form is "halfYears"; only toString is overridden.
 */
package de.fenmedor.methods.term;

final class HalfYearsTerm extends ConstantTerm {
    
    @Override
    public String toString() {
        return "halfYears";
    }
}
