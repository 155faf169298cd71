/*
 * Makes radio-button menu items in the application's default font, set right after the
 * JRadioButtonMenuItem constructor runs.
 */
package de.fenmedor.gui.swing;

import de.fenmedor.gui.GuiUtilities;

import javax.swing.JRadioButtonMenuItem;

/**
 * Styled JRadioButtonMenuItem
 */
public class StyledRadioMenuItem extends JRadioButtonMenuItem {
   
   /**
    * Constructor
    */
   public StyledRadioMenuItem () {
      super ();
      applyFont ();      
   }
   
   /**
    * Apply the default font.
    */
   private void applyFont () {
      this.setFont (GuiUtilities.getDefaultFont ());
   }
}
