/*
 * Draws a bold 9-point text of the default font, centred in a box that is always 16 pixels high
 * and whose width is fixed once at construction from the measured text.
 */
package de.fenmedor.gui.layout;

import de.fenmedor.gui.GuiUtilities;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.Icon;

/**
 * Icon that shows a short text, used where no image is at hand.
 */
public class TextIcon implements Icon {

    private static final int HEIGHT = 16;

    private final String text;
    private final Font font;
    private final int width;

    public TextIcon(String text) {
        this.text = text;
        this.font = GuiUtilities.getDefaultFont().deriveFont(Font.BOLD, 9f);
        // A 1x1 image gives a Graphics for measuring before any component is at hand; it is
        // disposed right after the metrics are read.
        Graphics g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).getGraphics();
        FontMetrics fm = g.getFontMetrics(font);
        g.dispose();
        // At least square: a text 10 pixels wide gives max(16, 14) = 16, one 30 pixels wide gives
        // 34, two pixels of margin on each side.
        this.width = Math.max(HEIGHT, fm.stringWidth(text) + 4);
    }

    public void paintIcon(Component c, Graphics g, int x, int y) {
        // A copy of the Graphics, so the hint, font and colour set here do not leak into the
        // caller's painting.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g2.setFont(font);
        g2.setColor(c != null ? c.getForeground() : Color.BLACK);
        FontMetrics fm = g2.getFontMetrics();
        int tx = x + (width - fm.stringWidth(text)) / 2;
        int ty = y + (HEIGHT - fm.getHeight()) / 2 + fm.getAscent();
        g2.drawString(text, tx, ty);
        g2.dispose();
    }

    public int getIconWidth() {
        return width;
    }

    public int getIconHeight() {
        return HEIGHT;
    }
}
