/*
 * Paints a 13-pixel check box itself: a filled background, a border black when enabled and gray
 * when not, and a check mark or an inner square by state.
 */
package de.fenmedor.gui.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 * The check box a tree row shows for the state of its node: 0 unchecked, 1 checked, 2 partly
 * checked (some children checked).
 */
public class NodeIconPanel extends JPanel {

    private static final int SIZE = 13;

    private int state;

    public NodeIconPanel() {
        setOpaque(false);
        setPreferredSize(new Dimension(SIZE, SIZE));
    }

    /**
     * Only stores the state; it shows on the next paint, and any value other than 1 or 2 draws an
     * empty box.
     */
    public void setState(int state) {
        this.state = state;
    }

    public int getState() {
        return state;
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        int s = SIZE - 1;
        g.setColor(UIManager.getColor("Tree.textBackground") != null
                ? UIManager.getColor("Tree.textBackground") : Color.WHITE);
        g.fillRect(0, 0, s, s);
        Color mark = isEnabled() ? Color.BLACK : Color.GRAY;
        g.setColor(mark);
        g.drawRect(0, 0, s, s);
        if (state == 1) {
            // check mark
            g.drawLine(3, 6, 5, 8);
            // Each stroke is drawn twice, one pixel apart, to make the mark two pixels thick.
            g.drawLine(3, 7, 5, 9);
            g.drawLine(5, 8, 9, 4);
            g.drawLine(5, 9, 9, 5);
        } else if (state == 2) {
            g.fillRect(3, 3, s - 5, s - 5);
        }
    }
}
