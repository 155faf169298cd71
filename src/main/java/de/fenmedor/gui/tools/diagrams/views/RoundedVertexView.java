/*
 * Paints a vertex with a rounded background when opaque, then the base renderer's painting with
 * selection hidden, then a rectangular outline, shadow strip and fill, a centred icon and the
 * selection outline. The renderer is one static instance shared by all views, and it draws on a
 * copy of the graphics context. The constructor also keeps the cell as a DefaultGraphCell, and
 * perimeter points come unchanged from the base view.
 */
package de.fenmedor.gui.tools.diagrams.views;

import de.fenmedor.gui.ColorScheme;
import de.fenmedor.gui.layout.Icons;

import java.awt.BasicStroke;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Point2D;

import org.jgraph.graph.CellView;
import org.jgraph.graph.CellViewRenderer;
import org.jgraph.graph.DefaultGraphCell;
import org.jgraph.graph.GraphConstants;
import org.jgraph.graph.VertexRenderer;
import org.jgraph.graph.VertexView;

public class RoundedVertexView extends VertexView {

    static VertexRenderer renderer = new VertexRenderer() {

        protected Rectangle bounds;

        @Override
        public void paint(Graphics g) {
            // Works on a copy, disposed at the end, so stroke, colour and clip changes stay local.
            Graphics2D g2d= (Graphics2D)g.create();
            bounds = this.getBounds();
            boolean tmp = this.selected;
            if (super.isOpaque()) {
                g2d.setColor(this.getBackground());
                g2d.fillRoundRect(this.borderWidth-1,this.borderWidth-1,
                        this.bounds.width - this.borderWidth,this.bounds.height - this.borderWidth,
                        CORNER_RADIUS, CORNER_RADIUS);
            }

            // Opacity off keeps the base from filling a square background over the rounded one,
            // and selected false keeps its selection border away; the finally block restores the
            // flag.
            try {
                this.setOpaque(false);
                this.selected = false;
                super.paint(g2d);
            } finally {
                this.selected = tmp;
            }

            g2d.setClip(null);

            g2d.setColor(ColorScheme.getBorderColor());
            g2d.setStroke(new BasicStroke(this.borderWidth));
            g2d.drawRect(this.borderWidth,this.borderWidth, (int)(this.bounds.getWidth()) - this.borderWidth, (int)(this.bounds.getHeight()) - this.borderWidth);

            g2d.setColor(ColorScheme.getShadowColor());
            g2d.fillRect(this.borderWidth,this.borderWidth, (int)(this.bounds.getWidth()) - this.borderWidth, (int)(this.bounds.getHeight()) - this.borderWidth);

            // One pixel smaller than the shadow fill, leaving a shadow strip on the right and
            // bottom.
            g2d.setColor(ColorScheme.getFillColor());
            g2d.fillRect(this.borderWidth,this.borderWidth, (int)(this.bounds.getWidth()) - this.borderWidth -1, (int)(this.bounds.getHeight()) - this.borderWidth -1);

            //TODO Icon soll mitzoomen
            int iconsizehalfed = 8;
            // The offset 8 is half of an assumed 16-pixel icon, so a 60x40 vertex gets its icon at
            // (22,12).
            Icons.ROUNDED_CELL_ICON.paintIcon(this, g2d, (int)(this.bounds.getWidth()) / 2 - iconsizehalfed, (int)(this.bounds.getHeight())/2 - iconsizehalfed);

            if (this.selected) {
                g2d.setStroke(GraphConstants.SELECTION_STROKE);
                g2d.setColor(this.highlightColor);
                g2d.drawRect(this.borderWidth-1,this.borderWidth-1, (int)(this.bounds.getWidth()) - this.borderWidth, (int)(this.bounds.getHeight()) - this.borderWidth);
            }

            g2d.dispose();
        }

        @Override
        protected void installAttributes(CellView view) {
            super.installAttributes(view);
            this.setText("");
        }


    };

    private DefaultGraphCell cell;

    /**
     * Used as both the arc width and the arc height of the rounded background.
     */
    private static int CORNER_RADIUS=10;

    public RoundedVertexView(Object cell) {
        super(cell);
        // A cell of any other type makes this cast throw ClassCastException.
        this.cell=(DefaultGraphCell)cell;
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
