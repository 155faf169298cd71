/*
 * Constant term whose text form is "hours"; only toString is overridden.
 */
package de.fenmedor.methods.term;

final class HoursTerm extends ConstantTerm {
    
    @Override
    public String toString() {
        return "hours";
    }
}
