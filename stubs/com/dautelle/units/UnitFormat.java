// Stand-in for the JADE units library (com.dautelle): not served from Maven Central; only the members this program calls.
package com.dautelle.units;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads and writes units by their labels. Labels are shared by all formats: a unit labelled once
 * prints with that label, and the label reads back as that unit. A label may carry an SI prefix
 * ("km", "ms") and an exponent ("m^2", "s-1", "m²"); units are joined by "*" or "/".
 */
public abstract class UnitFormat extends Format {

  private static final Map UNITS_BY_LABEL = new HashMap();

  private static final Map LABELS_BY_UNIT = new HashMap();

  /**
   * Gives the unit a label; units made of it then read with that label (e.g. "[t]/h" for a t made as 1000*kg).
   * 
   * @return the unit
   */
  public static synchronized Unit label(Unit unit, String label) {
    unit.terms = null;
    UNITS_BY_LABEL.put(label, unit);
    LABELS_BY_UNIT.put(unit, label);
    return unit;
  }

  /** @return the label given to the unit, or null */
  static synchronized String exactLabelOf(Unit unit) {
    return (String) LABELS_BY_UNIT.get(unit);
  }

  /**
   * @return the label of the unit, else for a scaled unit a labelled unit of the same kind with an
   *         SI prefix (e.g. "km", "mg"; the shortest if several fit), else null
   */
  static synchronized String labelOf(Unit unit) {
    String label = (String) LABELS_BY_UNIT.get(unit);
    if (label != null) return label;
    // an unscaled unit reads as its product form (e.g. "[people]"), not as a prefix on a prefixed label
    if (Math.abs(unit.factor - 1.0) <= 1e-12) return null;
    String[] prefixes = SI.getPrefixes();
    double[] factors = SI.getFactors();
    for (java.util.Iterator i = LABELS_BY_UNIT.entrySet().iterator(); i.hasNext();) {
      Map.Entry e = (Map.Entry) i.next();
      Unit labelled = (Unit) e.getKey();
      if (!labelled.isCompatible(unit)) continue;
      for (int j = 0; j < prefixes.length; j++) {
        if (labelled.multiply(factors[j]).equals(unit)) {
          String candidate = prefixes[j] + e.getValue();
          if (label == null || candidate.length() < label.length()) label = candidate;
        }
      }
    }
    return label;
  }

  /**
   * @return the unit of the label, with or without SI prefix, or null if the label is unknown
   */
  public Unit unitFor(CharSequence label) {
    String[] prefixes = SI.getPrefixes();
    double[] factors = SI.getFactors();
    String name = label.toString();
    synchronized (UnitFormat.class) {
      Unit unit = (Unit) UNITS_BY_LABEL.get(name);
      if (unit != null) return unit;
      for (int i = 0; i < prefixes.length; i++) {
        if (name.length() > prefixes[i].length() && name.startsWith(prefixes[i])) {
          Unit base = (Unit) UNITS_BY_LABEL.get(name.substring(prefixes[i].length()));
          if (base != null) return base.multiply(factors[i]);
        }
      }
    }
    return null;
  }

  /**
   * Reads an exponent such as "^2", "-1", "2" or "²". No exponent (null or empty) is 1.
   */
  public int parseExponent(CharSequence exponent) throws ParseException {
    if (exponent == null) return 1;
    StringBuilder digits = new StringBuilder();
    for (int i = 0; i < exponent.length(); i++) {
      char c = exponent.charAt(i);
      if (c == '^' && i == 0) continue;
      if (c == '-' || c == '\u207b') digits.append('-');
      else if (Character.isDigit(c)) digits.append(c);
      else if (c == '\u00b9') digits.append('1');
      else if (c == '\u00b2') digits.append('2');
      else if (c == '\u00b3') digits.append('3');
      else if (c >= '\u2070' && c <= '\u2079') digits.append((char) ('0' + (c - '\u2070')));
      else throw new ParseException("exponent " + exponent, i);
    }
    if (digits.length() == 0) return 1;
    try {
      return Integer.parseInt(digits.toString());
    } catch (NumberFormatException e) {
      throw new ParseException("exponent " + exponent, 0);
    }
  }

  /**
   * @return true for the characters of an exponent: digits, '^', '-' and superscripts
   */
  public boolean isExponent(char c) {
    return c == '^' || c == '-' || Character.isDigit(c) || c == '\u00b9' || c == '\u00b2'
        || c == '\u00b3' || (c >= '\u2070' && c <= '\u207b');
  }

  /**
   * @return true for the characters of a unit label: letters and a few signs such as '%' or '°'
   */
  public boolean isUnitIdentifierPart(char c) {
    return Character.isLetter(c) || c == '_' || c == '%' || c == '\u00b0' || c == '$'
        || c == '\u20ac' || c == '\u00b5';
  }

  /**
   * Reads a unit expression such as "kg*m/s^2".
   */
  @Override
  public Object parseObject(String source, ParsePosition pos) {
    Unit result = Unit.ONE;
    boolean divide = false;
    int i = pos.getIndex();
    try {
      while (i < source.length()) {
        char c = source.charAt(i);
        if (c == '*' || c == ' ' || c == '\u00b7') {
          i++;
          continue;
        }
        if (c == '/') {
          divide = true;
          i++;
          continue;
        }
        int start = i;
        while (i < source.length() && isUnitIdentifierPart(source.charAt(i))) i++;
        Unit unit = start == i ? null : unitFor(source.substring(start, i));
        if (unit == null) {
          pos.setErrorIndex(start);
          return null;
        }
        int expStart = i;
        while (i < source.length() && isExponent(source.charAt(i))) i++;
        int exp = parseExponent(source.substring(expStart, i));
        result = result.multiply(unit.pow(divide ? -exp : exp));
        divide = false;
      }
    } catch (ParseException e) {
      pos.setErrorIndex(i);
      return null;
    }
    pos.setIndex(i);
    return result;
  }

  @Override
  public StringBuffer format(Object unit, StringBuffer toAppendTo, FieldPosition pos) {
    return toAppendTo.append(unit);
  }
}
