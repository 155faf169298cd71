/*
 * Paints a diagram vertex as a square box with a centred tool icon and its label text cleared. The
 * view keeps one renderer, handed to JGraph by getRenderer. paint runs on a Graphics copy: an
 * optional rounded background, then the base paint with selection and opacity off, then outline,
 * shade and fill. After that come the icon and a highlight frame when selected. Perimeter points
 * are those of the base vertex view.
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
import org.jgraph.graph.GraphConstants;
import org.jgraph.graph.VertexRenderer;
import org.jgraph.graph.VertexView;

public class ToolIconBoxView extends VertexView
{

    protected VertexRenderer renderer = new VertexRenderer()
    {

        protected Rectangle bounds;

        public void paint( Graphics g )
        {
            // The copied Graphics confines stroke, colour and clip changes to this paint and is
            // disposed at the end.
            Graphics2D g2 = (Graphics2D) g.create();
            bounds = getBounds();
            // The selection flag is held here and cleared for the base paint so that no base
            // selection border is drawn. The finally block puts it back before the highlight step.
            boolean tmp = selected;
            if ( isOpaque() )
            {
                g2.setColor( getBackground() );
                // When opaque, a background with rounded corners is filled, inset by borderWidth -
                // 1.
                g2.fillRoundRect( borderWidth - 1, borderWidth - 1, bounds.width - borderWidth, bounds.height - borderWidth, arcSize, arcSize );
            }
            try
            {
                setOpaque( false );
                selected = false;
                super.paint( g2 );
            }
            finally
            {
                selected = tmp;
            }
            
            // color border
            g2.setClip( null );

            g2.setColor( ColorScheme.getOutlineColor() );
            g2.setStroke( new BasicStroke( borderWidth ) );
            g2.drawRect( borderWidth, borderWidth, (int) bounds.getWidth() - borderWidth, (int) bounds.getHeight() - borderWidth );
            
            g2.setColor( ColorScheme.getShadeColor() );
            g2.fillRect( borderWidth, borderWidth, (int) bounds.getWidth() - borderWidth, (int) bounds.getHeight() - borderWidth );
           
            
            g2.setColor( ColorScheme.getFillColor() );
            // The fill stops one pixel short of the shade on the right and bottom, leaving a thin
            // shade edge.
            g2.fillRect( borderWidth, borderWidth, (int) bounds.getWidth() - borderWidth - 1, (int) bounds.getHeight() - borderWidth - 1 );
            

            paintLogo( g2 );

            if ( selected )
            {
                g2.setStroke( GraphConstants.SELECTION_STROKE );
                g2.setColor( highlightColor );
                g2.drawRect( borderWidth - 1, borderWidth - 1, (int) bounds.getWidth() - borderWidth, (int) bounds.getHeight() - borderWidth );
            }
            g2.dispose();
        }

        private void paintLogo( Graphics g )
        {
            int logoSize = 8;
            // The icon's corner goes 8 pixels up and left of the centre. For 50x50 bounds that is
            // (17, 17).
            Icons.toolBoxIcon.paintIcon( this, g, (int) bounds.getWidth() / 2 - logoSize, (int) bounds.getHeight() / 2 - logoSize );

        }

        protected void installAttributes( CellView view )
        {
            super.installAttributes( view );
            // The label text is blanked once the attributes are installed, leaving only the icon.
            setText( "" );
        }

    };

    /**
     * Arc size of the opaque background, one value for all instances.
     */
    private static int arcSize = 10;

    public ToolIconBoxView( Object cell )
    {
        super( cell );
    }

    public Point2D getPerimeterPoint( Point2D source, Point2D p )
    {
        return super.getPerimeterPoint( source, p );

    }

    public CellViewRenderer getRenderer()
    {
        return renderer;
    }

}
