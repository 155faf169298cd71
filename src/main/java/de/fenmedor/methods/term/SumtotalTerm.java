package de.fenmedor.methods.term;

import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.sysdyn.ISimulation;
import de.fenmedor.methods.sysdyn.ModelState;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Model;
import de.fenmedor.model.elems.SimSeries;

/**
 * A function to obtain the sum-totals of a variable. For time-based simulations:
 * sumtotal([variable], begin, end) For other simulations: sumtotal([variable],
 * beginstep, endstep) sums up all values in the simulation run between begin and end value,
 * e.g. the values in the SimSeries of the given variable or resource
 */
public class SumtotalTerm extends AbstractTerm {

  /**
   * Factor for the current argument
   */
  private Factor variableFactor;

  /**
   * Name of the current variable
   */
  private String variableName = "";

  @Override
  public int arity() {
    return 1;
  }

  @Override
  public String getTag() {
    String result = null;

    if (!(args[0] instanceof VariableTerm)) {
      return I18N.get("Errors").getString("SumtotalTerm.param0_must_be_variableTerm");
    } else if (!(args[1] instanceof ConstTerm) && !(args[1] instanceof DateTerm)) {
      return I18N.get("Errors").getString("SumtotalTerm.param1_date_or_const");
    } else if (!(args[2] instanceof ConstTerm) && !(args[2] instanceof DateTerm)) {
      return I18N.get("Errors").getString("SumtotalTerm.param2_date_or_const");
    }
    // Bounds are compared without context, so they must be constants or dates.
    if (args[1].evaluateWithoutContext() > args[2].evaluateWithoutContext()) {
      return I18N.get("Errors").getString("SumtotalTerm.param2_greater_param1");
    }

    VariableTerm term = (VariableTerm) args[0];
    Factor fa = getFactor();

    variableName = term.getFactorName();

    if (fa != null) {
      fa.setAnalyseFactor(true);

      Model m = (Model) fa.getAncestorByClass(Model.class);

      // noUnit Simulation doesn't allow to use dateTerms
      if ("nounit".equals(m.getSimulation().getTimeUnit())) {
        if (args[2] instanceof DateTerm || args[1] instanceof DateTerm) {
          return I18N.get("Errors").getString("SumtotalTerm.use_numbers");
        }
      } else {
        // Simulations with a time unit only allow to use dates (dateTerms)
        if (args[2] instanceof ConstTerm || args[1] instanceof ConstTerm) {
          return I18N.get("Errors").getString("SumtotalTerm.use_dates");
        }
      }
    }
    return result;
  }

  @Override
  public boolean matches(int pos, int type) {
    // Positions 1 to 3 take numeric arguments.
    return (1 <= pos && pos <= 3) && type == 1;
  }

  @Override
  public double evaluate(ModelState st) {
    // Stays NaN when no series point lies within the bounds, so an empty range differs from a sum
    // of 0.
    double sum = Double.NaN;
    int bnd = 0;

    ISimulation sim = st.getSimulation();

    if (sim == null) {
      return Double.NaN;
    }

    double d1 = args[1].evaluateWithoutContext();
    double d2 = args[2].evaluateWithoutContext();

    // The factor is looked up once and kept; it is not cleared by reset.
    if (variableFactor == null) {
      variableName = ((VariableTerm) args[0]).getFactorName();
      variableFactor = sim.getFactorByName(variableName);
    }

    SimSeries series = variableFactor.getSimSeries();
    if (series != null) {
      double[] xvalues = series.getXValues();

      for (int i = 0; i < series.getLength(); i++) {
        double d = xvalues[i];

        // Both bounds inclusive; values are fetched by x value, not by index.
        if (d1 <= d && d <= d2) {
          if (bnd == 0) {
            bnd = 1;
            sum = 0;
          }
          sum += series.getValue(d);
        }
      }
    }
    return sum;
  }

  public boolean allowsType(int type) {
    return type == 3;
  }

  public int getKind() {
    return 3;
  }

  @Override
  public void setFactor(Factor fa) {
    // Marks the factor for analysis before storing it; a null factor throws.
    fa.setAnalyseFactor(true);
    super.setFactor(fa);
  }
}
