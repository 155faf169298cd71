package de.fenmedor.gui.swing;

import de.fenmedor.gui.GuiUtilities;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;

/**
 * Styled JComboBox
 */
public class StyledComboBox extends JComboBox {
   
   /**
    * Constructor
    */
   public StyledComboBox () {
      super ();
      applyFont ();
   }
   
   /**
    * Constructor
    * 
    * @param items Initial items array.
    */
   public StyledComboBox (Object[] items) {
      super (items);
      applyFont ();
   }
   
   /**
    * Constructor
    * 
    * @param dataModel Initial items dataModel.
    */
   public StyledComboBox (ComboBoxModel dataModel) {
      super (dataModel);
      applyFont ();
   }
   
   /**
    * Apply the default font.
    */
   private void applyFont () {
      setFont (GuiUtilities.getDefaultFont ());
   }

}
