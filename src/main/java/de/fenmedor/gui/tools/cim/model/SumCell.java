/*
 * Shows a read-only column total. It uses the inherited colour at exactly 0 or 100 and
 * CrossImpactColors.WHITE_SECOND for any other total.
 */
package de.fenmedor.gui.tools.cim.model;

import de.fenmedor.gui.tools.cim.CrossImpactColors;

import java.awt.Color;

public class SumCell extends ImpactCell {

	public SumCell(CrossImpactModel aModel) {
		super(aModel);
	}

	@Override
	public Color getColor(){
		if (value == 0.0d || value == 100.0d){
			return super.getColor();
		} else {
			return CrossImpactColors.WHITE_SECOND;
		}
	}
	
	@Override
	public boolean isEditable(){
		return false;
	}
}
