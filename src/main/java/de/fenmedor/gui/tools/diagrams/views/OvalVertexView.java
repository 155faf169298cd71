/*
 * Draws a vertex as an oval and lets edges end on the oval instead of on the bounding box. One
 * renderer is shared by all instances: installAttributes configures it for a view, then paint
 * draws the background, either a marked outline or an outline with shadow and fill, the selection
 * oval, and finally the base painting with opacity and selection switched off. getPerimeterPoint
 * intersects the line from the oval's centre towards the given end point with the ellipse.
 */
package de.fenmedor.gui.tools.diagrams.views;

import de.fenmedor.gui.ColorScheme;

import java.awt.BasicStroke;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import org.jgraph.graph.CellView;
import org.jgraph.graph.CellViewRenderer;
import org.jgraph.graph.GraphConstants;
import org.jgraph.graph.VertexRenderer;
import org.jgraph.graph.VertexView;

public class OvalVertexView extends VertexView {

    /**
     * Static and shared, so the fields read in paint are those last set by installAttributes for
     * the view being painted.
     */
    static VertexRenderer renderer = new VertexRenderer() {

        @Override
        public void paint(Graphics graphics) {

            int borderWidth= this.borderWidth;
            Graphics2D g2d=(Graphics2D)graphics;

            Dimension d= getSize();

            boolean tmp = this.selected;
            if (super.isOpaque()) {
                graphics.setColor(super.getBackground());
                graphics.fillOval(borderWidth-1,borderWidth-1,d.width-borderWidth,d.height-borderWidth);
            }

            if (this.bordercolor != null) {
                // Compares by reference, so only the very colour object returned for marked
                // borders selects the thick outline without fill.
                if (this.bordercolor == ColorScheme.getMarkedBorderColor()) {
                    graphics.setColor(ColorScheme.getMarkedBorderColor());
                    g2d.setStroke(GraphConstants.SELECTION_STROKE);
                    graphics.drawOval(borderWidth-1,borderWidth-1,d.width-borderWidth,d.height-borderWidth);
                } else {
                    graphics.setColor(ColorScheme.getBorderColor());
                    g2d.setStroke(new BasicStroke(this.borderWidth));
                    graphics.drawOval(borderWidth-1,borderWidth-1,d.width-borderWidth,d.height-borderWidth);

                    graphics.setColor(ColorScheme.getShadowColor());
                    graphics.fillOval(borderWidth-1,borderWidth-1,d.width-borderWidth,d.height-borderWidth);

                    graphics.setColor(ColorScheme.getFillColor());
                    graphics.fillOval(borderWidth-1,borderWidth-1,d.width-borderWidth-1,d.height-borderWidth-1);
                }
            }

            if (this.selected) {
                g2d.setStroke(GraphConstants.SELECTION_STROKE);
                graphics.setColor(this.highlightColor);
                graphics.drawOval(borderWidth-1,borderWidth-1,d.width-borderWidth,d.height-borderWidth);
            }

            // Base painting runs last and sees no selection, so it adds no rectangular selection
            // border over the oval; the finally block restores the flag.
            try {
                this.setOpaque(false);
                this.selected = false;
                super.paint(graphics);
            } finally {
                this.selected = tmp;
            }

        }

        @Override
        protected void installAttributes(CellView view) {
            super.installAttributes(view);
            // The oval draws its own outline, so the rectangular line border the base renderer
            // makes from the border colour is dropped; a border given in the attributes stays.
            this.setBorder(GraphConstants.getBorder(view.getAllAttributes()));
            this.setText("");
        }
    };

    public OvalVertexView(Object arg0) {
        super(arg0);
    }

    @Override
    public Point2D getPerimeterPoint(Point2D s, Point2D e) {

        // The centre (x1, y1) and the semi-axes a and b come from the bounds, widened by one
        // pixel.
        Rectangle2D oval = this.getBounds();
        double ox = oval.getX();
        double oy = oval.getY();
        double a = (oval.getWidth() + 1) / 2;
        double b = (oval.getHeight() + 1) / 2;
        double x1 = ox + a;
        double y1 = oy + b;
        // Get line slope
        double x = e.getX();
        double y = e.getY();

        double dx = x - x1;
        double dy = y - y1;
        // Directly above or below the centre the slope is undefined, so the top or bottom point is
        // chosen by the sign of dy.
        if (dx == 0) // Vertical
            return new Point((int) x1, (int) (y1 + b * dy / Math.abs(dy)));

        // Substituting y = m x + k, a line through the centre, into the ellipse gives baa x² + bab
        // x + c = 0 with baa = a²m² + b², and bac is the square root of its discriminant. Example:
        // bounds (0,0) 99x49 give a = 50, b = 25 and centre (50,25); for e = (150,25), m is 0, the
        // roots are 100 and 0, and the nearer one gives (100,25).
        double m = dy / dx;
        double k = y1 - m * x1;
        double baa = a * a * m * m + b * b;
        double bab = -2 * x1 * baa;
        double bac = Math.sqrt(bab * bab - 4 * baa
                * (a * a * m * m * x1 * x1 + b * b * x1 * x1 - a * a
                * b * b));

        /**
         *             x=(-bab(+/-)bac)/(2*baa)
         * Wert mit kleinster Distanz zum Zielpunkt wählen
         */
        double xa = (-bab + bac) / (2 * baa);
        double xb = (-bab - bac) / (2 * baa);
        double ya = m * xa + k;
        double yb = m * xb + k;
        double da = Math.sqrt(Math.pow(xa - x, 2.) + Math.pow(ya - y, 2.));
        double db = Math.sqrt(Math.pow(xb - x, 2.) + Math.pow(yb - y, 2.));
        // The root nearer to e is the side of the oval facing the other end of the edge.
        if (da < db) {
            x = xa;
            y = ya;
        } else {
            x = xb;
            y = yb;
        }

        // Coordinates are truncated to whole numbers.
        return new Point((int) x, (int) y);
    }




    public CellViewRenderer getRenderer() {
        return renderer;
    }


}
