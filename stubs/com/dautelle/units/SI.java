// Stand-in for the JADE units library (com.dautelle): not served from Maven Central; only the members this program calls.
package com.dautelle.units;

/**
 * The SI units and prefixes. Loading the class labels the units with their symbols.
 */
public final class SI {

  private static final String[] PREFIXES = { "Y", "Z", "E", "P", "T", "G", "M", "k", "h", "da",
      "d", "c", "m", "\u00b5", "n", "p", "f", "a", "z", "y" };

  private static final double[] FACTORS = { 1e24, 1e21, 1e18, 1e15, 1e12, 1e9, 1e6, 1e3, 1e2,
      1e1, 1e-1, 1e-2, 1e-3, 1e-6, 1e-9, 1e-12, 1e-15, 1e-18, 1e-21, 1e-24 };

  public static final Unit SECOND = UnitFormat.label(BaseUnit.getInstance("s"), "s");

  static {
    Unit m = UnitFormat.label(BaseUnit.getInstance("m"), "m");
    Unit kg = UnitFormat.label(BaseUnit.getInstance("kg"), "kg");
    Unit a = UnitFormat.label(BaseUnit.getInstance("A"), "A");
    UnitFormat.label(BaseUnit.getInstance("K"), "K");
    UnitFormat.label(BaseUnit.getInstance("mol"), "mol");
    UnitFormat.label(BaseUnit.getInstance("cd"), "cd");
    UnitFormat.label(kg.multiply(1e-3), "g");
    Unit n = UnitFormat.label(kg.multiply(m).multiply(SECOND.pow(-2)), "N");
    Unit j = UnitFormat.label(n.multiply(m), "J");
    Unit w = UnitFormat.label(j.multiply(SECOND.pow(-1)), "W");
    UnitFormat.label(n.multiply(m.pow(-2)), "Pa");
    UnitFormat.label(SECOND.pow(-1), "Hz");
    UnitFormat.label(a.multiply(SECOND), "C");
    Unit v = UnitFormat.label(w.multiply(a.pow(-1)), "V");
    UnitFormat.label(v.multiply(a.pow(-1)), "ohm");
    UnitFormat.label(m.pow(3).multiply(1e-3), "l");
    Unit h = UnitFormat.label(SECOND.multiply(3600), "h");
    Unit d = UnitFormat.label(h.multiply(24), "d");
    UnitFormat.label(SECOND.multiply(60), "min");
    UnitFormat.label(d.multiply(7), "week");
    UnitFormat.label(d.multiply(30), "month");
    UnitFormat.label(d.multiply(90), "quarter");
    UnitFormat.label(d.multiply(180), "halfyear");
    UnitFormat.label(d.multiply(365), "year");
  }

  private SI() {
  }

  /**
   * @return the scale factors of the prefixes, in the order of {@link #getPrefixes()}
   */
  public static double[] getFactors() {
    return FACTORS.clone();
  }

  /**
   * @return the SI prefixes, e.g. "k" for 1000
   */
  public static String[] getPrefixes() {
    return PREFIXES.clone();
  }
}
