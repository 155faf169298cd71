/*
 * Constant term whose text form is "months"; only toString is overridden.
 */
package de.fenmedor.methods.term;

final class MonthsTerm extends ConstantTerm {
    
    @Override
    public String toString() {
        return "months";
    }
}
