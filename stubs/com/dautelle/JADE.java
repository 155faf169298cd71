// Stand-in for the JADE units library (com.dautelle): not served from Maven Central; only the members this program calls.
package com.dautelle;

import com.dautelle.units.SI;

/**
 * Entry point of the library.
 */
public final class JADE {

  private JADE() {
  }

  /**
   * Sets up the unit system: the SI units and their symbols become known.
   */
  public static void initialize() {
    SI.getPrefixes();
  }
}
