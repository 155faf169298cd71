/*
 * Paints a vertex as an arrow symbol: two parallel slanted strokes, a double horizontal shaft and
 * a four-point arrowhead. There are two static renderers shared by every view, and variant picks
 * between them. fillArrow puts a white quadrilateral behind the slanted strokes and fills the
 * head. drawArrow outlines the same parts and is used for the border colour when opaque and for
 * the highlight when selected. The base renderer paints last, with opacity and selection switched
 * off.
 */
package de.fenmedor.gui.tools.diagrams.views;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;

import org.jgraph.graph.CellViewRenderer;
import org.jgraph.graph.GraphConstants;
import org.jgraph.graph.VertexRenderer;
import org.jgraph.graph.VertexView;

import de.fenmedor.gui.ColorScheme;

public class ArrowVertexView extends VertexView
{
    /**
     * Renderer used when variant is 1. With gap 3 and length 30, the head points are x {cx+30,
     * cx+45, cx+30, cx+36} and y {cy-9, cy, cy+9, cy}, so the tip is 45 pixels right of centre and
     * the notch is at cx+36.
     */
    static VertexRenderer renderer = new VertexRenderer()
    {
        private static int gap = 3;
        private static int length = 30;

        public void paint( Graphics g )
        {
            Graphics2D g2 = (Graphics2D) g;
            int b = borderWidth - 1;
            int w = getWidth();
            int h = getHeight();
            // The centre is computed with b = borderWidth - 1. For a width of 100 and borderWidth
            // 1, b is 0 and cx is (100 + 1) / 2 = 50.
            int cx = (w - b + 1) / 2;
            int cy = (h - b + 1) / 2;
            int d = gap;
            int l = length;
          

            // The selection flag is saved so it can be cleared for the base paint at the end and
            // restored in the finally block.
            boolean tmp = selected;

            int[] xp = new int[] { cx + l, cx + 5 * d + l, cx + l, cx + 2 * d + l };
            int[] yp = new int[] { cy - 3 * d, cy, cy + 3 * d, cy };

            if ( isOpaque() )
            {
                g.setColor( getBackground() );

                // fillArrow draws its shaft lines in whatever colour is current on entry before
                // switching to white and the arrow colour. Here the shafts therefore take the
                // background colour.
                fillArrow(g2, xp, yp, cx, cy);
                
                // drawArrow strokes the slanted lines, shafts and head outline in bordercolor.
                g.setColor( bordercolor );
                g2.setStroke( new BasicStroke( borderWidth ) );

                drawArrow( g2, xp, yp, cx, cy );
            }

            // The clip is removed so strokes reaching past the renderer's clip are not cut off.
            g.setClip( null );
            // Draw Original
            if ( bordercolor != null )
            {
                if ( !selected )
                {
                    g.setColor( getBackground() );
                }
                g2.setStroke( new BasicStroke( borderWidth ) );
                // On this pass the shaft lines drawn first by fillArrow take the arrow colour.
                g.setColor( ColorScheme.getArrowColor() );

                fillArrow(g2, xp, yp, cx, cy);
            }

            // The outline is traced in the highlight colour with the selection stroke.
            if ( selected )
            {
                g2.setStroke( GraphConstants.SELECTION_STROKE );
                g.setColor( highlightColor );

                drawArrow( g2, xp, yp, cx, cy );
            }

            // The base renderer paints on top with no background and no selection border of its
            // own.
            try
            {
                setOpaque( false );
                selected = false;
                super.paint( g );
            }
            finally
            {
                selected = tmp;
            }
        }
       
        private void drawArrow(Graphics2D g2, int[] xp, int[] yp, int cx, int cy)
        {
            // The slanted strokes run from (cx, cy-15) to (cx-30, cy+15). The second stroke is
            // shifted 9 pixels (3 * gap) to the right.
            g2.drawLine( cx, cy - length / 2, cx - length, cy + length / 2 );
            g2.drawLine( cx + 3 * gap, cy - length / 2, cx - length + 3 * gap, cy
                    + length / 2 );

            // leading arrow
            g2.setStroke( GraphConstants.SELECTION_STROKE );
            // The shaft lines sit 3 pixels above and below cy and run from cx to cx+30, where the
            // head begins.
            g2.drawLine( cx, cy - gap, cx + length, cy - gap );
            g2.drawLine( cx, cy + gap, cx + length, cy + gap );
            g2.drawPolygon( xp, yp, 4 );
            
            // The stroke is reset to borderWidth so later drawing in paint does not inherit the
            // selection stroke.
            g2.setStroke( new BasicStroke( borderWidth ) );
        }
        
        
     
        private void fillArrow(Graphics2D g2, int[] xp, int[] yp, int cx, int cy)
        {
            int extension = 7;
            // This quadrilateral covers both slanted strokes, widened by 7 on each side. Its top
            // edge spans cx-7 to cx+16 at cy-15 and its bottom edge spans cx-37 to cx-14 at cy+15.
            int[] XP= {cx-extension, cx-length-extension, cx - length + 3 * gap + extension , cx+3*gap+extension};
            int[] YP= {cy-length/2, cy + length/2, cy + length /2 , cy-length/2};
            
            // shaft lines, then white underlay
            g2.setStroke( GraphConstants.SELECTION_STROKE );
            g2.drawLine( cx, cy - gap, cx + length, cy - gap );
            g2.drawLine( cx, cy + gap, cx + length, cy + gap );
            // The underlay is always plain white, independent of the colour scheme.
            g2.setColor(Color.white);
            g2.fillPolygon( XP, YP, 4 );
            
            
            g2.setStroke( new BasicStroke( borderWidth ) );
            g2.setColor( ColorScheme.getArrowColor() );
            
            g2.drawLine( cx, cy - length / 2, cx - length, cy + length / 2 );
            g2.drawLine( cx + 3 * gap, cy - length / 2, cx - length + 3 * gap, cy
                    + length / 2 );

            // leading arrow
            g2.fillPolygon( xp, yp, 4 );
           
            
        }

    };

    /**
     * Renderer for every variant other than 1. Its head lies left of the slanted strokes, with x
     * {cx-47, cx-62, cx-47, cx-53}, so the tip is at cx-62.
     */
    static VertexRenderer rightArrowRenderer = new VertexRenderer()
    {
        private static int gap = 3;
        private static int length = 30;

        public void paint( Graphics g )
        {
            Graphics2D g2 = (Graphics2D) g;
            int b = borderWidth - 1;
            int w = getWidth();
            int h = getHeight();
            // The centre is moved 15 pixels (length / 2) to the right, which leaves room for the
            // head and shafts on the left.
            int cx = (w - b + 1) / 2 + (length/2);
            int cy = (h - b + 1) / 2 ;
            int d = gap;
            int l = length;
          

            boolean tmp = selected;

            // The head is built as in the first renderer but mirrored, with an extra 17-pixel
            // shift. For example, cx - 5*3 - 30 - 17 = cx - 62.
            int[] xp = new int[] { cx - l - 17, cx - 5 * d - l - 17, cx - l - 17, cx - 2 * d - l - 17 };
            int[] yp = new int[] { cy - 3 * d, cy, cy + 3 * d, cy };

            if ( isOpaque() )
            {
                g.setColor( getBackground() );

                fillArrow(g2, xp, yp, cx, cy);
                
                g.setColor( bordercolor );
                g2.setStroke( new BasicStroke( borderWidth ) );

                drawArrow( g2, xp, yp, cx, cy );
            }

            g.setClip( null );

            if ( bordercolor != null )
            {
                if ( !selected )
                {
                    g.setColor( getBackground() );
                }
                g2.setStroke( new BasicStroke( borderWidth ) );
                g.setColor( ColorScheme.getArrowColor() );

                // As in the other renderer, fillArrow's shaft lines take the arrow colour here.
                fillArrow(g2, xp, yp, cx, cy);
            }

            if ( selected )
            {
                g2.setStroke( GraphConstants.SELECTION_STROKE );
                g.setColor( highlightColor );

                drawArrow( g2, xp, yp, cx, cy );
            }

            try
            {
                setOpaque( false );
                selected = false;
                super.paint( g );
            }
            finally
            {
                selected = tmp;
            }
        }
       
        private void drawArrow(Graphics2D g2, int[] xp, int[] yp, int cx, int cy)
        {
            g2.drawLine( cx, cy - length / 2, cx - length, cy + length / 2 );
            g2.drawLine( cx + 3 * gap, cy - length / 2, cx - length + 3 * gap, cy
                    + length / 2 );

            // leading arrow
            g2.setStroke( GraphConstants.SELECTION_STROKE );
            g2.drawLine( cx, cy - gap, cx + length, cy - gap );
            g2.drawLine( cx, cy + gap, cx + length, cy + gap );
            g2.drawPolygon( xp, yp, 4 );
            
            g2.setStroke( new BasicStroke( borderWidth ) );
        }
        
        
     
        private void fillArrow(Graphics2D g2, int[] xp, int[] yp, int cx, int cy)
        {
            int extension = 7;
            int[] XP= {cx-extension, cx-length-extension, cx - length + 3 * gap + extension , cx+3*gap+extension};
            int[] YP= {cy-length/2, cy + length/2, cy + length /2 , cy-length/2};
            // The shaft offset of 24 makes fillArrow's shafts run from cx-12 to cx-54, passing the
            // head base at cx-47.
            int offset=24;
            
            // shaft lines, then white underlay
            g2.setStroke( GraphConstants.SELECTION_STROKE );
            g2.drawLine( cx - offset/2, cy - gap, cx - length-offset, cy - gap );
            g2.drawLine( cx - offset/2, cy + gap, cx - length-offset, cy + gap );
            g2.setColor(Color.white);
            g2.fillPolygon( XP, YP, 4 );
            
            
            g2.setStroke( new BasicStroke( borderWidth ) );
            g2.setColor( ColorScheme.getArrowColor() );
            
            g2.drawLine( cx, cy - length / 2, cx - length, cy + length / 2 );
            g2.drawLine( cx + 3 * gap, cy - length / 2, cx - length + 3 * gap, cy
                    + length / 2 );

            // leading arrow
            g2.fillPolygon( xp, yp, 4 );
           
            
        }

    };

    
    
    public ArrowVertexView( Object cell )
    {
        super( cell );
    }

    /**
     * Stays 0 when the one-argument constructor is used, which selects rightArrowRenderer.
     */
    private int variant;

    public ArrowVertexView( Object cell, int arrowType )
    {
        super( cell);
        this.variant=arrowType;
    }

    public CellViewRenderer getRenderer()
    {
       // Only the value 1 picks renderer; every other value returns rightArrowRenderer.
       if(variant==1){
           return renderer;
       }
       return rightArrowRenderer;
    }

}
