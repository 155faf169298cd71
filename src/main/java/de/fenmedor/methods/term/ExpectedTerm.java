/*
 * Evaluates to a factor's "expected" XY series at the current simulation time. With no argument it
 * uses the term's own factor; with one VariableTerm argument it looks up the factor of that name
 * through the simulation. getTag validates the arguments and returns a localized error text, or
 * null when they are acceptable. A missing factor or series gives NaN rather than an error.
 */
package de.fenmedor.methods.term;

import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.sysdyn.ISimulation;
import de.fenmedor.methods.sysdyn.ModelState;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.XYSeries;

public class ExpectedTerm extends AbstractTerm {

    @Override
    public int arity() {
        return 1;
    }

    @Override
    public boolean matches(int n, int type) {
        return type == 1 && n == 1;
    }

    @Override
    public String getTag() {
        // A non-null tag signals invalid arguments: more than one argument, or a single argument
        // that is not a VariableTerm.
        if (args.length > 1) {
            return I18N.get("Errors")
                    .getString("ExpectedTerm.param0_must_be_variableTerm");
        }
        if ((args.length == 1) && !(args[0] instanceof de.fenmedor.methods.term.VariableTerm)) {
            return I18N.get("Errors")
                    .getString("ExpectedTerm.param0_must_be_variableTerm");
        }
        return null;
    }

    public boolean allowsType(int type) {
        return (type == 0) || (type == 1);
    }

    public int getKind() {
        return args.length;
    }

    @Override
    public boolean dependsOn(Factor f) {
        if (args.length == 0) {
            return false;
        }
        return args[0].dependsOn(f);
    }

    @Override
    public double evaluateWithoutContext() {
        // This term always needs a ModelState, because both the simulation and the time come from
        // it.
        throw new IllegalArgumentException("need a IModelState to evaluate VariableTerm");
    }

    @Override
    public double evaluate(ModelState ms) {
        ISimulation engine = ms.getSimulation();
        Factor f = null;
        if (args.length == 0) {
            f = getFactor();
        } else {
            // The cast relies on getTag's check; any other argument type would throw
            // ClassCastException here.
            f = engine.getFactorByName(((de.fenmedor.methods.term.VariableTerm) args[0]).factorName);
        }
        if (f == null) {
            return Double.NaN;
        }
        XYSeries expected = f.getXYSeriesWithType("expected");
        if (expected == null) {
            return Double.NaN;
        }
        return expected.getValue(ms.getTime());
    }
}
