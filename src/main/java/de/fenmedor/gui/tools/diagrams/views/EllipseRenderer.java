/*
 * Paints an elliptical vertex with no label text. Depending on the border colour it draws either a
 * plain marked outline, or an outline covered by shade and fill ovals. It adds a highlight oval
 * when selected, then lets the base renderer paint with opacity and selection off. paint draws
 * straight on the caller's Graphics, so the stroke, colour and removed clip stay in effect
 * afterwards.
 */
package de.fenmedor.gui.tools.diagrams.views;

import java.awt.BasicStroke;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import org.jgraph.graph.CellView;
import org.jgraph.graph.GraphConstants;
import org.jgraph.graph.VertexRenderer;

import de.fenmedor.gui.ColorScheme;

class EllipseRenderer extends VertexRenderer
{
    /**
     * Bounds of the renderer, taken on each paint.
     */
    protected Rectangle bounds;

    /**
     * Constructs an ellipse renderer.
     * 
     * @param cell not used
     */
    public EllipseRenderer( Object cell )
    {
    }

    /**
     * Paint the renderer.
     */
    public void paint( Graphics g )
    {
        Graphics2D g2 = (Graphics2D) g;
        int b = borderWidth;
        bounds = getBounds();
        boolean tmp = selected;

        // draw the background if needed
        if ( isOpaque() )
        {
            g.setColor( getBackground() );
            // The background oval is inset by borderWidth - 1 on the top and left.
            g.fillOval( b - 1, b - 1, bounds.width - b, bounds.height - b );
        }

        // draw the border
        g.setClip( null );

        if ( bordercolor != null )
        {
            // This is a reference comparison, so it matches only when the installed border colour
            // is the same object ColorScheme returns. In that case only an outline is drawn and
            // the interior gets no shade or fill.
            if ( bordercolor == ColorScheme.getMarkedBorderColor() )
            {
                g.setColor( ColorScheme.getMarkedBorderColor() );

                ((Graphics2D) g).setStroke( GraphConstants.SELECTION_STROKE );
                g.drawOval( b, b, (int) bounds.getWidth() - b, (int) bounds.getHeight() - b );
            }
            else
            {
                g.setColor( ColorScheme.getOutlineColor() );

                ((Graphics2D) g).setStroke( new BasicStroke( b ) );
                g.drawOval( b, b, (int) bounds.getWidth() - b, (int) bounds.getHeight() - b );

                g.setColor( ColorScheme.getShadeColor() );
                g.fillOval( b, b, (int) bounds.getWidth() - b, (int) bounds.getHeight() - b );

                g.setColor( ColorScheme.getFillColor() );
                // The fill oval is one pixel smaller than the shade oval, so a one-pixel shade rim
                // shows at the right and bottom.
                g.fillOval( b, b, (int) bounds.getWidth() - b - 1, (int) bounds.getHeight() - b - 1 );
            }
        }

        if ( selected )
        {

            // draw the highlight border
            g2.setStroke( GraphConstants.SELECTION_STROKE );

            g.setColor( highlightColor );

            // The highlight oval is offset one pixel up and left of the outline oval.
            g.drawOval( b - 1, b - 1, (int) bounds.getWidth() - b, (int) bounds.getHeight() - b );

        }

        // paint the foreground
        try
        {
            // The base renderer paints last, without a background or selection border. The saved
            // flag is restored in the finally block even if it throws.
            setOpaque( false );
            selected = false;
            super.paint( g );
        }
        finally
        {
            selected = tmp;
        }

    }

    protected void installAttributes( CellView view )
    {
        super.installAttributes( view );
        // The label text is cleared so the ellipse shows no text.
        setText( "" );
    }

}
