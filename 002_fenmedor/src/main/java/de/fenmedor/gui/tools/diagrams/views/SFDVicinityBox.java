package de.fenmedor.gui.tools.diagrams.views;

import de.fenmedor.gui.tools.diagrams.kits.SFDKit$1;
import de.fenmedor.gui.tools.diagrams.kits.SFDKit$2;
import de.fenmedor.model.elems.AbstractModelElement;
import de.fenmedor.model.elems.Box;
import de.fenmedor.model.elems.Coord;
import de.fenmedor.model.visitors.ModelVisitor;

/**
 * A small model element placed beside a rate
 * and positioned relative to a level.
 */
public class SFDVicinityBox extends AbstractModelElement {

  private int xPos;
  private int yPos;
  private Box level;
  private Box rate;
  private boolean left;
  private int direction;
  private static int labelOffset = 80;

  /**
   * Constructor.
   */
  public SFDVicinityBox(Box level, Box rate) {
    this.level = level;
    this.rate = rate;
  }

  public void updatePosition() {
    if(level != null && rate != null) {
      setPosition(level.getCoord(), rate.getCoord());
    }
  }

  public void setPosition(Coord levelCoord, Coord rateCoord) {
    setPosition(levelCoord.getXpos(), levelCoord.getYpos(),
      rateCoord.getXpos(), rateCoord.getYpos());
  }

  private void setPosition(int xLevel, int yLevel, int xRate, int yRate) {
    // The rate is treated as a 30 by 30 square, so its center is 15 further along each axis; the
    // 17 is a further fixed offset taken from the level's position.
    int xRateCenter = xRate + 15;
    int yRateCenter = yRate + 15;
    int x = xRateCenter - xLevel - 17;
    int y = yRateCenter - yLevel - 17;
    int myX;

    // A difference of exactly 0 counts as left, giving direction -1.
    if (x > 0) {
      direction = 1;
      myX = xRateCenter + labelOffset;
    }
    else {
      myX = xRateCenter - labelOffset;
      direction = -1;
    }

    // The left and right overrides apply only when the horizontal offset is larger than the
    // vertical one. A left box whose rate lies right of the level moves 215 right of the rate's
    // corner; a right box whose rate lies left moves 65 left of it.
    if (Math.abs(x) > Math.abs(y) && left) {
      if (xRate > xLevel) {
        myX = xRate + 15 + 200;
      }
    }
    else if (Math.abs(x) > Math.abs(y) && !left) {
      if (xRate < xLevel) {
        myX = (xRate + 15) - 80;
      }
    }
    // Negative centers are clamped to 0; the 15 taken off turns the center back into a corner. A
    // center of 10 still gives -5.
    setXPos((myX < 0) ? 0 : (myX-15));
    setYPos((yRateCenter < 0) ? 0 : (yRateCenter-15));

  }


  public String toString() {
    return "SFDVicinityBox for rate " + this.rate;
  }

  /**
   * Overrides the accept method of the superclass.
   * Each visitor that wants to handle a diagram containing 
   * this element has to override this method.
   */
  public void accept(ModelVisitor visitor) {
    if (visitor instanceof SFDKit$1) {
      ((SFDKit$1) visitor).visit(this);
    }
    if (visitor instanceof SFDKit$2) {
      ((SFDKit$2) visitor).visit(this);
    }
  }

  /** @return the xPos */
  public int getXPos() {
    return xPos;
  }

  /**
   * @param xPos The xPos.
   */
  public void setXPos(int xPos) {
    this.xPos = xPos;
  }

  /** @return the <code>yPos</code> */
  public int getYPos() {
    return yPos;
  }

  /**
   * @param yPos The yPos.
   */
  public void setYPos(int yPos) {
    this.yPos = yPos;
  }

  public Box getLevel() {
    return this.level;
  }

  public Box getRate() {
    return this.rate;
  }

  public boolean isLeft() {
    return left;
  }

  /** @param left indicates whether the arrowhead is on the left or not */
  public void setLeft(boolean left) {
    this.left = left;
  }

  /** 
   * Returns the direction of the vicinity rectangle.
   * @return	1 right, -1 left
   */
  public int getDirection() {
    return this.direction;
  }


}
