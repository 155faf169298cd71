/*
 * Ties one SFDVicinityBox to a diagram edge and carries a giving flag; the constructor also sets
 * that box's left flag, and only SFDKit.DefaultSFDVisitor reacts to it, through
 * visitVicinityArrow.
 */
package de.fenmedor.gui.tools.diagrams.views;

import de.fenmedor.gui.tools.diagrams.kits.SFDKit;
import de.fenmedor.model.elems.Edge;
import de.fenmedor.model.visitors.ElementVisitor2;

public class SFDVicinityArrow extends Edge{

  /**
   * This changes the given box's left flag, which later decides how the box is placed.
   */
  public SFDVicinityArrow(SFDVicinityBox vicinityBox, boolean isLeft) {
    this.vicinityBox = vicinityBox;
    // The box is changed in place, so a later arrow built on the same box overrides this side.
    this.vicinityBox.setLeft(isLeft);
  }

	@Override
	public String toString(){
	 return "SFDVicinityArrow connected to Box: " + this.vicinityBox;
	}

	@Override
	public void accept(ElementVisitor2 ev){
		// Any other visitor type does nothing here.
		if(ev instanceof SFDKit.DefaultSFDVisitor)
			((SFDKit.DefaultSFDVisitor)ev).visitVicinityArrow(this);
	}

  public boolean isGiving() {
		return giving;
	}

	public void setGiving(boolean giving) {
		this.giving = giving;
	}

	public SFDVicinityBox getVicinityBox() {
    return vicinityBox;
  }

  /**
   * Stays false until setGiving is called.
   */
  private boolean giving;

  private SFDVicinityBox vicinityBox;
}
