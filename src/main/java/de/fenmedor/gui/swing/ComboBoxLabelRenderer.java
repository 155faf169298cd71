/*
 * Shows combo-box entries as opaque labels and shortens any text wider than the combo box minus 30
 * pixels by adding "...". Centered labels keep the start of the text and append the ellipsis,
 * while other alignments keep the end and prepend it. getListCellRendererComponent sends each
 * value through the overridden setText, so shortening happens on every render and then selection
 * colors are applied.
 */
package de.fenmedor.gui.swing;

import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Rectangle;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;

/**
 * Shortens long strings with ellipsis
 */
class ComboBoxLabelRenderer extends JLabel implements ListCellRenderer {

  private JComponent combo;  
   
   public ComboBoxLabelRenderer(JComboBox c) {
      combo = c;
      setOpaque(true);
      setAlignmentX(c.getAlignmentX());
   }
   
   public void setText(String text) {
      
      if (text != null && combo != null) {
      
         Rectangle clip = new Rectangle();
         // Measures with the combo's font, not the label's own, so widths match what the combo box
         // displays.
         FontMetrics fm = getFontMetrics(combo.getFont ());
         
         // The width budget follows the combo's current size, so the same text can be cut
         // differently after the combo is resized.
         int width = combo.getSize().width - 30;
         
         String ellipsis = "...", txt = "";
         int len;
   
         clip.width = fm.stringWidth(text);
         if (clip.width > width) {
            
            // The running width starts with the ellipsis width, so the kept characters plus "..."
            // together stay within the budget.
            len = fm.stringWidth(ellipsis);
            
            if (getHorizontalAlignment() == SwingConstants.CENTER) {
               int i;
               // Adds character widths from the front; i ends at the first character that would
               // overflow, so substring(0, i) holds only characters that fit.
               for (i=0; i<text.length(); i++) {
                  len += fm.charWidth(text.charAt(i));
                  if (len > width) break;
               }
               txt += text.substring(0, i) + ellipsis;
               clip.width = fm.stringWidth(txt);
            } else {
               int j = 0;
               // Adds character widths from the end; when position i overflows, j counts the
               // characters after it. Example: "abcdef" where "..." plus three characters fit
               // breaks at i = 2, so j = 6 - 3 = 3 and the text becomes "...def".
               for (int i=text.length()-1; i>=0; i--) {
                 len += fm.charWidth(text.charAt(i));
                 if (len > width) {
                    j = text.length() - (i+1);
                    break;
                 }
               }
               txt += ellipsis + text.substring(text.length() - j, text.length());
               clip.width = fm.stringWidth(txt);
            }
         } else {
            txt = text;
         }
         
         text = txt;
      }
      
      super.setText(text);
   }
   
   public Component getListCellRendererComponent(
                                       JList list,
                                       Object value,
                                       int index,
                                       boolean isSelected,
                                       boolean cellHasFocus) {
      // The value must be a String or null; any other type throws ClassCastException here, and
      // null skips the shortening in setText.
      setText ((String) value);
      
      if (isSelected) {
         setBackground(list.getSelectionBackground());
         setForeground(list.getSelectionForeground());
      } else {
         setBackground(list.getBackground());
         setForeground(list.getForeground());
      }      
      
      return this;
    }
}
