package de.fenmedor.methods.term;

/**
 * A formula that cannot be read. It tells where the fault starts and how many characters it
 * spans; a length of 0 means no position is known.
 */
public class FormulaException extends Exception {

  private final int position;

  private final int length;

  /**
   * Both values are kept as given; nothing checks their range here.
   */
  public FormulaException(String message, int position, int length) {
    super(message);
    this.position = position;
    this.length = length;
  }

  public int getPosition() {
    return position;
  }

  public int getLength() {
    return length;
  }
}
