/*
 * Paints a caption centred above a component, optionally followed by an icon, and reserves a
 * 20-pixel strip at the top through its insets. The text is drawn above the given y and the icon
 * at a fixed negative y, so the clip is removed before drawing. The icon appears only when the
 * constructor flag and the application frame's descriptions setting are both on.
 */
package de.fenmedor.gui.tools.diagrams.views;

import de.fenmedor.gui.GuiUtilities;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.layout.Icons;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

import javax.swing.SwingConstants;
import javax.swing.border.AbstractBorder;
import javax.swing.border.Border;

public class LabeledBorder
    extends AbstractBorder implements Border, SwingConstants {
  private ScreenState2 settings;
  private Color borderColor = Color.BLACK;
  protected String label;
  private boolean showIcon;
  private boolean bold = false;

  public LabeledBorder(String label, boolean showIcon, boolean bold, ScreenState2 state) {
    super();
    settings = state;
    this.label = label;
    this.showIcon = showIcon;
    this.bold = bold;
  }

  public boolean isBorderOpaque() {
    return true;
  }

  public void paintBorder(Component c, Graphics graphics, int x, int y, int width, int height) {

    Graphics2D g2 = (Graphics2D) graphics.create();
    Rectangle clip = g2.getClipBounds();
    // Skips drawing entirely when the visible clip area is empty.
    if (clip.height > 0 && clip.width > 0) {
      g2.setClip(null);
      // When the flag is set, the caption uses an italic form of the default font.
      if (bold) {
        g2.setFont(GuiUtilities.getDefaultFont().deriveFont(Font.ITALIC));
        g2.setStroke(new BasicStroke(1f));
      }
      Rectangle2D textRect = g2.getFontMetrics().getStringBounds(label, null);
      int textWidth = (int) textRect.getWidth();
      int textHeight = (int) textRect.getHeight();
      g2.setColor(borderColor);
      // The label is centred in the width and the icon starts 7 pixels past its end. With width
      // 200 and text width 60, the text starts at x+70 and the icon at x+137.
      int iconStart = x + (width - textWidth) / 2 + textWidth + 7;
      int textStart = x + (width - textWidth) / 2;
      int textDiff = 5;
      // This value is not offset by y.
      int iconY = -20;
      boolean iconsEnabled = settings.getApplicationFrame().isDescriptionsShown();
      if (showIcon && iconsEnabled)
        Icons.labelIcon.paintIcon(c, g2, iconStart, iconY);
      // The baseline sits textHeight minus 5 above y, so a 16-pixel-high string lands at y-11.
      g2.drawString(label, textStart, y - textHeight + textDiff);
    }

    g2.dispose();
  }

  public Insets getBorderInsets(Component c) {
    // Returns a fresh Insets on every call.
    return new Insets(20, 0, 0, 0);
  }
}
