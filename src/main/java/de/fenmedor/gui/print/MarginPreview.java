/*
 * Renders the print job's current page as a scaled picture of the whole sheet of paper, fitted and
 * centred in the component. It paints a white background, then a clipped, scaled call to
 * job.printCurrentPage, then a black paper outline with a gray drop shadow, and optionally a
 * dashed rectangle around the imageable area. printCurrentPage reads the job's book, so createBook
 * must have run before the first paint.
 */
package de.fenmedor.gui.print;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Stroke;

import javax.swing.JComponent;

/**
 * A class that shows one of the pages in a print job.
 */
class MarginPreview extends JComponent
{
    /**
     * Paper rectangle in component pixels, recomputed on every paint.
     */
    private PrintJobController job;
    private int x;
    private int y;
    private int width;
    private int height;

    public MarginPreview(PrintJobController job)
    {
        this.job = job;
    }

    @Override
    protected void paintComponent(Graphics g)
    {
        super.paintComponent(g);
        Graphics2D g2 = (Graphics2D) g;
        Dimension size = getSize();
        // clear background
        g2.setPaint(Color.white);
        g2.fillRect(0, 0, size.width, size.height);

        // find out the size of the paper
        double printWidth = job.getPaperWidth();
        double printHeight = job.getPaperHeight();
        final int PAGE_MARGIN = 10;
        // find out the scaling
        double factor = Math.min(
                (size.width - 3 * PAGE_MARGIN) / printWidth,
                (size.height - 3 * PAGE_MARGIN) / printHeight);
        // Example: a 400x300 component and 612x792 paper give min(370/612, 270/792) = 0.341, so
        // the view is 208.6x270 at (95.7, 15).
        double viewWidth = printWidth * factor;
        double viewHeight = printHeight * factor;
        double x1 = (size.width - viewWidth) / 2;
        double y1 = (size.height - viewHeight) / 2;
        x = (int) x1;
        y = (int) y1;
        width = (int) (printWidth * factor);
        height = (int) (printHeight * factor);
        // Clip to the paper in pixels, then translate and scale so the page draws in paper units;
        // the steps are undone in reverse order below.
        g2.setClip(x, y, width, height);
        g2.translate(x1, y1);
        g2.scale(factor, factor);
        job.printCurrentPage(g2);
        g2.scale(1 / factor, 1 / factor);
        g2.translate(-x1, -y1);
        // Restore a whole-component clip so the outline and shadow drawn next are not cut off at
        // the paper edge.
        g2.setClip(0, 0, size.width, size.height);
        // draw the boundaries of the paper
        g2.setPaint(Color.black);
        g2.drawRect(x, y, width, height);
        g2.setPaint(Color.gray);
        // Two 3-pixel gray strips, offset by 3, along the right and bottom edges form the shadow.
        g2.fillRect(x + width + 1, y + 3, 3, height);
        g2.fillRect(x + 3, y + height + 1, width, 3);

        if (job.showMarker)
        {
            Stroke oldStroke = g2.getStroke();
            g2.setStroke(PrintJobController.dashed);
            // The imageable origin is scaled and offset from the paper corner, not from the
            // component.
            int mx = (int) Math.round(job.getPageX() * factor);
            int my = (int) Math.round(job.getPageY() * factor);
            g2.drawRect(x + mx, y + my,
                    (int) Math.round(job.getPageWidth() * factor),
                    (int) Math.round(job.getPageHeight() * factor));

            g2.setStroke(oldStroke);
        }
    }
}
