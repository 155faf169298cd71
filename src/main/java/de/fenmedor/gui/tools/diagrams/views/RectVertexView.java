/*
 * Paints a vertex as a rectangle: the background when opaque, then an outline, shadow strip and
 * fill chosen by the border colour, then a selection outline. Last comes the base renderer's
 * painting with opacity and selection turned off. The one renderer is shared by all instances,
 * installAttributes clears the label text before painting, and perimeter points come unchanged
 * from the base view.
 */
package de.fenmedor.gui.tools.diagrams.views;

import de.fenmedor.gui.ColorScheme;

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

/**
 * View fuer Vertex mit rechtwinkligen Eckpunkten
 */
public class RectVertexView extends VertexView {



    static VertexRenderer renderer = new VertexRenderer() {

        protected Rectangle bounds;

        @Override
        public void paint(Graphics g) {

            // Drawing goes straight to the given graphics with no copy, so the clip, stroke and
            // colour set here stay on it after paint returns.
            bounds = this.getBounds();
            boolean tmp = this.selected;

            if (super.isOpaque()) {
                g.setColor(this.getBackground());
                g.fillRect(this.borderWidth-1,this.borderWidth-1,this.bounds.width - this.borderWidth,this.bounds.height - this.borderWidth);
            }

            // Removing the clip lets the border reach the full bounds.
            g.setClip(null);
            if (this.bordercolor != null) {
                // Reference comparison, so only the marked-border colour object itself gives the
                // selection-stroke outline without shadow or fill.
                if (this.bordercolor == ColorScheme.getMarkedBorderColor()) {
                    g.setColor(ColorScheme.getMarkedBorderColor());
                    ((Graphics2D)g).setStroke(GraphConstants.SELECTION_STROKE);
                    g.drawRect(this.borderWidth,this.borderWidth, (int)(this.bounds.getWidth()) - this.borderWidth, (int)(this.bounds.getHeight()) - this.borderWidth);
                } else {
                    g.setColor(ColorScheme.getBorderColor());
                    ((Graphics2D)g).setStroke(new BasicStroke(this.borderWidth));
                    g.drawRect(this.borderWidth,this.borderWidth, (int)(this.bounds.getWidth()) - this.borderWidth, (int)(this.bounds.getHeight()) - this.borderWidth);

                    g.setColor(ColorScheme.getShadowColor());
                    g.fillRect(this.borderWidth,this.borderWidth, (int)(this.bounds.getWidth()) - this.borderWidth, (int)(this.bounds.getHeight()) - this.borderWidth);

                    // One pixel smaller than the shadow fill, so the shadow shows as a strip along
                    // the right and bottom edges.
                    g.setColor(ColorScheme.getFillColor());
                    g.fillRect(this.borderWidth,this.borderWidth, (int)(this.bounds.getWidth()) - this.borderWidth-1, (int)(this.bounds.getHeight()) - this.borderWidth-1);

                }
            }
            if (this.selected) {
                ((Graphics2D)g).setStroke(GraphConstants.SELECTION_STROKE);
                g.setColor(this.highlightColor);
                g.drawRect(this.borderWidth-1,this.borderWidth-1, (int)(this.bounds.getWidth()) - this.borderWidth, (int)(this.bounds.getHeight()) - this.borderWidth);
            }
            // Base painting runs last with opacity off, so it does not cover the fills with its
            // own background, and with selected false, so it draws no second selection border; the
            // finally block restores the flag.
            try {
                this.setOpaque(false);
                this.selected = false;
                super.paint(g);
            } finally {
                this.selected = tmp;
            }
        }

        @Override
        protected void installAttributes(CellView view) {
            super.installAttributes(view);
            // Clearing the text keeps the base painting from drawing a label.
            this.setText("");
        }


    };

    public RectVertexView(Object cell) {
        super(cell);
    }

    @Override
    public Point2D getPerimeterPoint(Point2D p1, Point2D p2) {

        //TODO By calculating the true intersection point, the connecting edge of the link will be drawn properly

        return super.getPerimeterPoint(p1, p2);
    }


    public CellViewRenderer getRenderer() {
        return renderer;
    }

}
