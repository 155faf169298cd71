// Stand-in for the JADE units library (com.dautelle): not served from Maven Central; only the members this program calls.
package com.dautelle.units;

import java.util.TreeMap;

/**
 * A unit that is not made of others, e.g. the metre or a unit the user names.
 */
public class BaseUnit extends Unit {

  private BaseUnit(String symbol) {
    super(1.0, new TreeMap());
    dimensions.put(symbol, Integer.valueOf(1));
  }

  /**
   * @return the base unit of the symbol; the same symbol always gives an equal unit
   */
  public static BaseUnit getInstance(String symbol) {
    if (symbol == null || symbol.length() == 0) {
      throw new IllegalArgumentException("empty symbol");
    }
    return new BaseUnit(symbol);
  }
}
