/*
 * Makes buttons that use the application's default font: each of the five constructors passes its
 * arguments to JButton and then calls init.
 */
package de.fenmedor.gui.swing;

import de.fenmedor.gui.GuiUtilities;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;

public class StyledButton extends JButton {
   
   // pass on the parent constructors
   public StyledButton () {
      super ();
      init ();
   }
   
   public StyledButton (String label) {
      super (label);
      init ();
   }
   
   public StyledButton (String label, Icon icon) {
      super (label, icon);
      init ();
   }
   
   public StyledButton (Action a) {
      super (a);
      init ();
   }
   
   public StyledButton (Icon icon) {
      super (icon);
      init ();
   }
   
   /**
    * Runs after the JButton constructor, so the font set here replaces the look-and-feel default.
    */
   private void init () {      
      applyFont ();      
   }
   
   private void applyFont () {
      this.setFont (GuiUtilities.getDefaultFont ());
   }
   

}
