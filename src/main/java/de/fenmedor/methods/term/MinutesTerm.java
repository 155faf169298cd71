/*
 * Constant term whose text form is "minutes"; only toString is overridden.
 */
package de.fenmedor.methods.term;

final class MinutesTerm extends ConstantTerm {
    
    @Override
    public String toString() {
        return "minutes";
    }
}
