/*
 * Renders combo box entries as an opaque label whose text is shortened with an ellipsis to fit the
 * combo box's width. The shortening happens in setText, which getListCellRendererComponent calls
 * before it picks selection or plain list colours.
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

class EllipsisLabelRenderer extends JLabel implements ListCellRenderer {

    private JComponent component = null;

    public EllipsisLabelRenderer(JComboBox c) {
        this.component = c;
        this.setOpaque(true);
        this.setAlignmentX(c.getAlignmentX());
    }

    @Override
    public void setText(String text) {
        if ((text != null) && (this.component != null)) {
            Rectangle r = new Rectangle();
            FontMetrics fm = this.getFontMetrics(this.component.getFont());
            // The limit is the combo box's current width less 30 pixels, so a 130-pixel box allows
            // 100.
            int mw = this.component.getSize().width - 30;
            r.width = fm.stringWidth(text);
            if (r.width > mw) {
                String el = "...";
                int elw = fm.stringWidth(el);
                if (this.getHorizontalAlignment() == JLabel.CENTER) {
                    // Centered text keeps its start: with a 12-pixel ellipsis and 10-pixel
                    // characters, the running width passes 100 on the ninth character, so eight
                    // characters plus the ellipsis remain.
                    int w = elw;
                    int il1;
                    for (il1 = 0; il1 < text.length(); il1++) {
                        w += fm.charWidth(text.charAt(il1));
                        if (w > mw) {
                            break;
                        }
                    }
                    text = text.substring(0, il1) + el;
                    r.width = fm.stringWidth(text);
                } else {
                    // Other alignments keep the end: walking back from the last character, il2
                    // counts the characters after the one that overflowed, so a 15-character text
                    // keeps its last eight behind the ellipsis.
                    int w = elw;
                    int il2 = 0;
                    for (int k = text.length() - 1; k >= 0; k--) {
                        w += fm.charWidth(text.charAt(k));
                        if (w > mw) {
                            il2 = text.length() - k - 1;
                            break;
                        }
                    }
                    text = el + text.substring(text.length() - il2, text.length());
                    r.width = fm.stringWidth(text);
                }
            }
        }
        super.setText(text);
    }

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        // Values are cast to String, so the model must hold strings or null, and a null value
        // skips shortening.
        this.setText((String) value);
        if (isSelected) {
            this.setBackground(list.getSelectionBackground());
            this.setForeground(list.getSelectionForeground());
        }
        else {
            this.setBackground(list.getBackground());
            this.setForeground(list.getForeground());
        }
        return this;
    }
}
