/*
 * A Swing border that reserves 20 pixels at the top and draws a label string centred over the
 * component, just above y. The label can use an italic form of the default font. An icon can be
 * painted to the right of the text when enabled for this border and the application frame is
 * currently showing descriptions. Painting happens on a Graphics copy with the clip removed.
 */
package de.fenmedor.gui.tools.diagrams.views;

import de.fenmedor.gui.GuiContext;
import de.fenmedor.gui.ColorScheme;
import de.fenmedor.gui.GuiUtilities;
import de.fenmedor.gui.layout.Icons;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

import javax.swing.SwingConstants;
import javax.swing.border.AbstractBorder;
import javax.swing.border.Border;

public class LabelBorder extends AbstractBorder implements Border, SwingConstants
{
    private GuiContext settings;
    /**
     * The text colour is fixed to black; the class sets it nowhere else.
     */
    private Color color = Color.BLACK;
    protected String label;
    private boolean showIcon;
    private boolean italic = false;
    
    public LabelBorder( String labeltext, boolean showIcon, boolean italic, GuiContext settings )
    {
        this.settings = settings;
        this.label = labeltext;
        this.showIcon = showIcon;
        this.italic = italic;
    }
    

    public boolean isBorderOpaque()
    {
        return true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.swing.border.Border#paintBorder(java.awt.Component,
     *      java.awt.Graphics, int, int, int, int)
     */
    public void paintBorder( Component c, Graphics g, int x, int y, int width, int height )
    {
        Graphics2D g2 = (Graphics2D) g.create();
        Rectangle clip = g2.getClipBounds();

        // An empty clip means nothing needs painting, so the copy is released and the method
        // returns early.
        if ( clip.height <= 0 || clip.width <= 0 )
        {
            g2.dispose();
            return;
        }
        // Removing the clip lets the text, which sits above y, paint outside the current clip.
        g2.setClip( null );
        
        if(italic){
            // Only the italic case changes the font; otherwise the Graphics' current font is used
            // for both measuring and drawing.
            g2.setFont( GuiUtilities.getDefaultFont().deriveFont( Font.ITALIC ) );
            g2.setStroke(  new BasicStroke(1) );
            
        }
        
        // The text is measured with the font chosen above. For width 100 and a 40-pixel text, it
        // starts at x + 30.
        Rectangle2D rect = g2.getFontMetrics().getStringBounds( label, null );
        int textwidth = (int) rect.getWidth();
        int textheight = (int) rect.getHeight();
        g2.setColor( color);
        
    
        
        // The icon starts 7 pixels after the text ends, at x + 77 in the example above. Its y
        // stays at -20 whatever y is.
        int ix =  x+(width-textwidth)/2+textwidth+7;
        int iy =  -20;
        
        // This is read on every paint, so changing the frame's setting takes effect on the next
        // repaint.
        boolean show = settings.getApplicationFrame().isDescriptionsShown();
        if(showIcon && show){
            Icons.labelIcon.paintIcon( c, g2, ix , iy );
        }
        
        
        // The baseline is at y - textheight + 5, which places the text above the border's y.
        g2.drawString( label, x+(width-textwidth)/2, (y - textheight) + 5 );

        g2.dispose();
    }



    public Insets getBorderInsets( Component c )
    {
        // A 20-pixel inset at the top and none on the other sides.
        return new Insets( 20, 0, 0, 0 );
    }

    
}
