/*
 * Paints a diagram vertex as a framed box with a centered icon and no label text, by giving each
 * view its own JGraph vertex renderer. The renderer's paint runs in a fixed order. If the renderer
 * is opaque, it fills a rounded background. It then lets the superclass paint with opacity and
 * selection switched off, and draws a gray frame and two light gray fills over the cell bounds.
 * After that it draws the icon, and finally a selection rectangle if the cell was selected.
 * Because the fills come after the superclass call, they cover whatever the superclass drew inside
 * the bounds.
 */
package de.fenmedor.gui.tools.diagrams.views;

import java.awt.BasicStroke;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Point2D;

import org.jgraph.graph.CellView;
import org.jgraph.graph.CellViewRenderer;
import org.jgraph.graph.GraphConstants;
import org.jgraph.graph.VertexRenderer;
import org.jgraph.graph.VertexView;

import de.fenmedor.gui.GuiUtilities;
import de.fenmedor.gui.layout.Icons;

public class FramedVertexView extends VertexView {

    // ----- Konstruktor -----------------------------------------------------------------------

    public FramedVertexView(Object cell) {
        super(cell);
    }

    // ----- overridden methods of superclass --------------------------------------------------
    @Override
    public java.awt.geom.Point2D getPerimeterPoint(java.awt.geom.Point2D source, java.awt.geom.Point2D p) {
        return super.getPerimeterPoint(source, p);
	}

    @Override
    public CellViewRenderer getRenderer() {
        // Returns the per-instance renderer declared below, so each view paints through its own
        // renderer object and its own cellBounds field.
        return renderer;
    }


	// ----- static variables ------------------------------------------------------------------
    private static int arcSize = 10;

	// ----- members ---------------------------------------------------------------------------

    protected VertexRenderer renderer = new VertexRenderer() {

        // ----- members -----------------------------------------------------------------------

        protected Rectangle cellBounds;

        @Override
        public void paint(Graphics g1) {
            // Works on a copy of the graphics, so the stroke, colour and clip changes below end
            // with dispose and do not reach the caller's graphics.
            Graphics2D g = (Graphics2D) g1.create();
            cellBounds = getBounds();
            // The selected flag is saved here because it is cleared before the superclass paints.
            // The finally block puts it back even if super.paint throws, and the selection
            // rectangle at the end depends on it.
            boolean tmp = selected;
            if (isOpaque()) {
                g.setColor(getBackground());
                // With borderWidth 1 and bounds 100x50, this fills the rounded rectangle at 0,0
                // with size 99x49.
                g.fillRoundRect(borderWidth - 1, borderWidth - 1, cellBounds.width - borderWidth, cellBounds.height - borderWidth, arcSize, arcSize);
            }
            // the superclass paints without selection; the selection frame is drawn below
            try {
                setOpaque(false);
                selected = false;
                super.paint(g);
            } finally {
                selected = tmp;
            }
            // Removes whatever clip the superclass left, so the frame and the fills can reach the
            // full cell bounds.
            g.setClip(null);

            g.setColor(GuiUtilities.getGray());
            g.setStroke(new BasicStroke(borderWidth));
            // With borderWidth 1 and bounds 100x50, the frame is drawn at 1,1 with size 99x49.
            g.drawRect(borderWidth, borderWidth, ((int) cellBounds.getWidth() - borderWidth), ((int) cellBounds.getHeight() - borderWidth));

            g.setColor(GuiUtilities.getLightGray());
            g.fillRect(borderWidth, borderWidth, ((int) cellBounds.getWidth() - borderWidth), ((int) cellBounds.getHeight() - borderWidth));

            g.setColor(GuiUtilities.getLightGray228());
            // This fill is one pixel narrower and shorter than the previous one. With bounds
            // 100x50 it is 98x48, leaving a one-pixel strip of the lighter gray at the right and
            // bottom edges.
            g.fillRect(borderWidth, borderWidth, ((int) cellBounds.getWidth() - borderWidth - 1), ((int) cellBounds.getHeight() - borderWidth - 1));

            paintIcon(g);

            if (selected) {
                g.setStroke(GraphConstants.SELECTION_STROKE);
                g.setColor(highlightColor);
                g.drawRect(borderWidth-1, borderWidth-1, ((int) cellBounds.getWidth() - borderWidth), ((int) cellBounds.getHeight() - borderWidth));
            }
            g.dispose();
        }

        private void paintIcon(Graphics g) {
            int iconWidth = 8;
            // Puts the icon 8 pixels left of and above the cell centre, which centres a 16-pixel
            // icon. A cell 100 wide gives x = 50 - 8 = 42.
            Icons.VERTEX_ICON.paintIcon(this, g, ((int) cellBounds.getWidth() / 2 - iconWidth), ((int) cellBounds.getHeight() / 2 - iconWidth));
        }

        @Override
        protected void installAttributes(CellView view) {
            super.installAttributes(view);
            // Clears the text after the superclass has installed the cell's attributes, so the
            // cell's value is never painted as a label.
            setText("");
        }
    };
}
