// Stand-in for the JADE units library (com.dautelle): not served from Maven Central; only the members this program calls.
package com.dautelle.units;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * A unit: a scale factor times a product of base units with integer exponents. Two units are equal
 * when both agree; they are compatible when their base unit products agree.
 */
public class Unit {

  /** the dimensionless unit */
  public static final Unit ONE = new Unit(1.0, new TreeMap());

  final double factor;

  /** base unit symbol to exponent; exponents are never 0 */
  final SortedMap dimensions;

  /** the labelled units it was made of, label to exponent (read as written, e.g. "km/year"); null if not made of others or labelled itself */
  Map terms;

  Unit(double factor, SortedMap dimensions) {
    this.factor = factor;
    this.dimensions = dimensions;
  }

  public Unit multiply(Unit that) {
    SortedMap dims = new TreeMap(dimensions);
    for (Iterator i = that.dimensions.entrySet().iterator(); i.hasNext();) {
      Map.Entry e = (Map.Entry) i.next();
      Integer old = (Integer) dims.get(e.getKey());
      int sum = (old == null ? 0 : old.intValue()) + ((Integer) e.getValue()).intValue();
      if (sum == 0) {
        dims.remove(e.getKey());
      } else {
        dims.put(e.getKey(), Integer.valueOf(sum));
      }
    }
    return withTerms(new Unit(factor * that.factor, dims), join(termsOf(), that.termsOf(), 1), 1);
  }

  public Unit divide(Unit that) {
    return multiply(that.pow(-1));
  }

  /**
   * @return this unit scaled by the given factor, e.g. m.multiply(1000) is km
   */
  public Unit multiply(double scale) {
    return new Unit(factor * scale, dimensions);
  }

  public Unit pow(int n) {
    SortedMap dims = new TreeMap();
    if (n != 0) {
      for (Iterator i = dimensions.entrySet().iterator(); i.hasNext();) {
        Map.Entry e = (Map.Entry) i.next();
        dims.put(e.getKey(), Integer.valueOf(((Integer) e.getValue()).intValue() * n));
      }
    }
    return withTerms(new Unit(Math.pow(factor, n), dims), termsOf(), n);
  }

  /**
   * @throws IllegalArgumentException if an exponent is not divisible by n
   */
  public Unit root(int n) {
    if (n == 0) {
      throw new ArithmeticException("root of order 0");
    }
    SortedMap dims = new TreeMap();
    for (Iterator i = dimensions.entrySet().iterator(); i.hasNext();) {
      Map.Entry e = (Map.Entry) i.next();
      int exp = ((Integer) e.getValue()).intValue();
      if (exp % n != 0) {
        throw new IllegalArgumentException("root(" + n + ") of " + this + " is not a unit");
      }
      dims.put(e.getKey(), Integer.valueOf(exp / n));
    }
    Unit result = new Unit(Math.pow(factor, 1.0 / n), dims);
    Map parts = termsOf();
    for (Iterator i = parts.values().iterator(); i.hasNext();) {
      if (((Integer) i.next()).intValue() % n != 0) return result;
    }
    for (Iterator i = parts.entrySet().iterator(); i.hasNext();) {
      Map.Entry e = (Map.Entry) i.next();
      e.setValue(Integer.valueOf(((Integer) e.getValue()).intValue() / n));
    }
    return withTerms(result, parts, 1);
  }

  /** the labelled units it was made of, else the unit as its own label */
  private Map termsOf() {
    Map parts = new LinkedHashMap();
    if (terms != null) {
      parts.putAll(terms);
    } else if (!dimensions.isEmpty() || factor != 1.0) {
      parts.put(toString(), Integer.valueOf(1));
    }
    return parts;
  }

  private static Map join(Map a, Map b, int n) {
    Map parts = new LinkedHashMap(a);
    for (Iterator i = b.entrySet().iterator(); i.hasNext();) {
      Map.Entry e = (Map.Entry) i.next();
      Integer old = (Integer) parts.get(e.getKey());
      parts.put(e.getKey(), Integer.valueOf((old == null ? 0 : old.intValue()) + n * ((Integer) e.getValue()).intValue()));
    }
    return parts;
  }

  private static Unit withTerms(Unit unit, Map parts, int n) {
    unit.terms = join(new LinkedHashMap(), parts, n);
    unit.terms.values().removeAll(java.util.Collections.singleton(Integer.valueOf(0)));
    return unit;
  }

  /**
   * @return true, if a quantity in this unit can be converted into the other, e.g. km and m
   */
  public boolean isCompatible(Unit that) {
    return that != null && dimensions.equals(that.dimensions);
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof Unit)) return false;
    Unit that = (Unit) o;
    return dimensions.equals(that.dimensions)
        && Math.abs(factor - that.factor) <= 1e-12 * Math.max(Math.abs(factor), Math.abs(that.factor));
  }

  @Override
  public int hashCode() {
    return dimensions.hashCode();
  }

  /**
   * @return the label given to this unit (see {@link UnitFormat#label}), else its product form,
   *         e.g. "kg*m/s^2"
   */
  @Override
  public String toString() {
    if (terms != null && UnitFormat.exactLabelOf(this) == null) return format(terms, 1.0);
    String label = UnitFormat.labelOf(this);
    if (label != null) return label;
    return format(dimensions, factor);
  }

  /** e.g. "kg*m/s^2" */
  private static String format(Map parts, double factor) {
    StringBuilder num = new StringBuilder();
    StringBuilder den = new StringBuilder();
    for (Iterator i = parts.entrySet().iterator(); i.hasNext();) {
      Map.Entry e = (Map.Entry) i.next();
      int exp = ((Integer) e.getValue()).intValue();
      StringBuilder sb = exp > 0 ? num : den;
      if (sb.length() > 0) sb.append('*');
      sb.append(e.getKey());
      if (Math.abs(exp) != 1) sb.append('^').append(Math.abs(exp));
    }
    if (factor != 1.0) {
      num.insert(0, num.length() > 0 ? factor + "*" : String.valueOf(factor));
    }
    if (num.length() == 0) num.append('1');
    return den.length() == 0 ? num.toString() : num + "/" + den;
  }
}
