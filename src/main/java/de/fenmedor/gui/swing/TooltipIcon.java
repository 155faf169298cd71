package de.fenmedor.gui.swing;

import javax.swing.Icon;

/** 
 * Tree items that supply their own icon and tooltip text.
 */
public interface TooltipIcon {

	/**
	 * The flag lets an item return a different icon for its expanded and collapsed states.
	 */
	public Icon getIcon(boolean expanded);
	
	public String getTooltipText();
	
}
