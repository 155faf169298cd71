package de.fenmedor.gui.tools.diagrams.views;

import de.fenmedor.gui.tools.diagrams.kits.SFDKit$1;
import de.fenmedor.gui.tools.diagrams.kits.SFDKit$2;
import de.fenmedor.model.elems.Edge;
import de.fenmedor.model.visitors.ModelVisitor;

public class SFDVicinityArrow extends Edge {

  private boolean giving;
  private SFDVicinityBox vicinityBox;

  /**
   * Constructor.
   * @param vicinityBox box that is connected to the arrow
   * @param left value passed to the box's left flag
   */
  public SFDVicinityArrow(SFDVicinityBox vicinityBox, boolean left) {
    // Sets the left flag on the shared box, so the box's position also depends on this arrow.
    this.vicinityBox = vicinityBox;
    this.vicinityBox.setLeft(left);
  }

  public String toString() {
    return "SFDVicinityArrow connected to Box: " + this.vicinityBox;
  }

  /**
   * Overwrites the accept method from <code>Edge</code>.
   * Each visitor that wants to handle a diagram containing 
   * this element has to override this method.
   */
  public void accept(ModelVisitor visitor) {
    // Both checks run, so a visitor matching both types visits this twice.
    if (visitor instanceof SFDKit$1) {
      ((SFDKit$1) visitor).visit(this);
    }
    if (visitor instanceof SFDKit$2) {
      ((SFDKit$2) visitor).visit(this);
    }
  }

  /** @return	 true if the arrow signalizes giving, false else */
  public boolean isGiving() {
    return giving;
  }

  /**
   * Sets the arrow to be giving or not.
   * @param giving boolean value: true if the box should be giving
   */
  public void setGiving(boolean giving) {
    this.giving = giving;
  }

  /** @return the vicinity box connected to the arrow */
  public SFDVicinityBox getVicinityBox() {
    return vicinityBox;
  }

}
