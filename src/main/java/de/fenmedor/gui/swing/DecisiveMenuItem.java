/*
 * Menu item that sets the shared default font from GuiUtilities at the end of each of its three
 * constructors, including the Action-based one.
 */
package de.fenmedor.gui.swing;

import de.fenmedor.gui.GuiUtilities;

import javax.swing.Action;
import javax.swing.JMenuItem;

public class DecisiveMenuItem extends JMenuItem{
	
	public DecisiveMenuItem() {
        super();
        applyFont();
    }

    public DecisiveMenuItem(Action action) {
        super(action);
        applyFont();
    }
	
    public DecisiveMenuItem(String s) {
        super(s);
        applyFont();
    }
    
    private void applyFont(){
    	this.setFont(GuiUtilities.getDefaultFont());
    }
}
