/*
 * Combo box that renders its cells through an EllipsisLabelRenderer given this box.
 */
package de.fenmedor.gui.swing;

import javax.swing.JComboBox;

public class DecisiveComboBox extends JComboBox{

	public DecisiveComboBox() {
		super();
		setRenderer(new EllipsisLabelRenderer(this));
	}

}
