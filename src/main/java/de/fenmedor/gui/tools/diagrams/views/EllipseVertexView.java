package de.fenmedor.gui.tools.diagrams.views;

import java.awt.Point;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import org.jgraph.graph.CellViewRenderer;
import org.jgraph.graph.VertexRenderer;

/**
 * Vertex view drawn as an ellipse, so edges attach where the line to the centre crosses its
 * outline.
 */
public class EllipseVertexView extends BaseVertexView
{

    VertexRenderer renderer = new EllipseRenderer( cell );

    public EllipseVertexView( Object cell )
    {
        super( cell );
    }

    public Point2D getPerimeterPoint( Point2D source, Point2D p )
    {

        Rectangle2D bounds = getBounds();

        double x = bounds.getX();

        double y = bounds.getY();

        // Semi-axes with one pixel added to the size; a 100 by 50 box gives a = 50.5 and b = 25.5.
        double a = (bounds.getWidth() + 1) / 2;

        double b = (bounds.getHeight() + 1) / 2;

        double x0 = x + a;

        double y0 = y + b;

        double px = p.getX();

        double py = p.getY();

        double dx = px - x0; // x position difference between source point 0 and
                                // current point

        double dy = py - y0; // y position difference

        // Special case for a vertical line

        if ( dx == 0 )
        {

            // Vertical line: the top or bottom point of the ellipse, chosen by the sign of dy; if
            // p is the centre, dy is zero too and the division gives NaN.
            return new Point( (int) x0, (int) ( y0 + b * dy / Math.abs( dy ) ) );

        }
        else
        {

            // Trace line from 0 to p
            double s = dy / dx;

            double i = y0 - s * x0;

            // Sets up the equation to solve where trace crosses ellipse
            double A = a * a * s * s + b * b;
            // Quadratic for where the line through the centre meets the ellipse; both roots lie
            // symmetric about x0.
            double B = -2 * x0 * A;
            double rad = B * B - 4 * (A * (a * a * s * s * x0 * x0 + b * b * x0 * x0 - a * a * b * b));
            double x1 = (-B + Math.sqrt( rad )) / (2 * A);
            double x2 = (-B - Math.sqrt( rad )) / (2 * A);

            double y1 = s * x1 + i;
            double y2 = s * x2 + i;

            // Which root is closer to target point, and so correct answer?
            double d1 = Math.sqrt( Math.pow( (x1 - px), 2 ) + Math.pow( (y1 - py), 2 ) );
            double d2 = Math.sqrt( Math.pow( (x2 - px), 2 ) + Math.pow( (y2 - py), 2 ) );

            // Of the two crossings, the one nearer p is on the side facing the other end of the
            // edge.
            if ( d1 < d2 )
            {
                px = x1;
                py = y1;
            }
            else
            {
                px = x2;
                py = y2;
            }

            // Coordinates are truncated toward zero, not rounded.
            return new Point( (int) px, (int) py );
        }
    }

    public CellViewRenderer getRenderer()
    {
        return renderer;
    }
}
