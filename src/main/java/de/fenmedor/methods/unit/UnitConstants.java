package de.fenmedor.methods.unit;

/**
 * Unit names shared by the model and the series.
 */
public interface UnitConstants {

  /** the unit of a value or time axis that has none */
  String NO_UNIT = "nounit";
}
