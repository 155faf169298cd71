package de.fenmedor.methods.unit;

/**
 * Thrown when a unit label cannot be read as a unit. The message is the label.
 */
public class UnitException extends Exception {

  /**
   * The label becomes the message, so callers can show which label failed.
   */
  public UnitException(String label) {
    super(label);
  }
}
