// Stand-in for the old SwingX basic look of JXLoginPanel: paints the banner text on a gradient.
package org.jdesktop.swingx.plaf.basic;

import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;

import org.jdesktop.swingx.JXLoginPanel;
import org.jdesktop.swingx.plaf.LoginPanelUI;

public class BasicLoginPanelUI extends LoginPanelUI {
    private final JXLoginPanel panel;

    public BasicLoginPanelUI(JXLoginPanel panel) {
        this.panel = panel;
    }

    public static ComponentUI createUI(JComponent c) {
        return new BasicLoginPanelUI((JXLoginPanel) c);
    }

    @Override
    public Image getBanner() {
        int w = 400, h = 60;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        Color end = panel.getBackground() != null ? panel.getBackground() : Color.WHITE;
        g.setPaint(new GradientPaint(0, 0, new Color(49, 121, 242), w, 0, end));
        g.fillRect(0, 0, w, h);
        String text = panel.getBannerText();
        if (text != null) {
            g.setFont(new Font("Dialog", Font.BOLD, 24));
            g.setColor(Color.WHITE);
            g.drawString(text, 16, 40);
        }
        g.dispose();
        return img;
    }
}
