/*
 * Shows the whole diagram at print zoom, tiled into cells the size of one page's imageable area,
 * with dashed lines between cells and a thick box around the selected page at job.row and
 * job.column. paintComponent stores the origin, size and cell size of the drawn area, and
 * handleMouseClick maps a left click through them to a row and column. When the selection changes,
 * the grid hands it to the dialog and repaints both itself and the MarginPreview. Before the first
 * paint the stored width and height are zero, so every click is rejected before any division by
 * the cell size.
 */
package de.fenmedor.gui.print;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;

/**
 * A component that shows the whole diagram divided into pages. Clicking a cell selects that page.
 */
class PageGrid extends JComponent
{
    private PrintJobController job;
    private int cellWidth;
    private int cellHeight;
    private int originX;
    private int originY;
    private int width;
    private int height;
    private MarginPreview preview;
    private PrintDialog dialog;

    public PageGrid(final PrintJobController job, MarginPreview preview, PrintDialog dialog)
    {
        this.job = job;
        this.preview = preview;
        this.dialog = dialog;
        addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent event)
            {
                handleMouseClick(event);
            }

        });
    }

    protected void handleMouseClick(MouseEvent event)
    {
        if (event.getButton() != MouseEvent.BUTTON1) return;
        // Clicks outside the drawn diagram area, including the shadow and margins, are ignored.
        if (event.getX() < originX || event.getX() >= originX + width) return;
        if (event.getY() < originY || event.getY() >= originY + height) return;
        int x = event.getX() - originX;
        int y = event.getY() - originY;
        // Example: originX 20, cellWidth 100 and a click at x 245 give x 225, so column 2.
        int c = x / cellWidth;
        int r = y / cellHeight;
        // Clicking the page that is already selected causes no update or repaint.
        if (r != job.row || c != job.column)
        {
            dialog.setPage(r, c);
            repaint();
            preview.repaint();
        }
    }

    private void drawSelection(Graphics2D g2)
    {
        Stroke oldStroke = g2.getStroke();
        g2.setStroke(PrintJobController.thick);
        g2.drawRect(originX + job.column * cellWidth, originY + job.row * cellHeight, cellWidth, cellHeight);
        g2.setStroke(oldStroke);
    }

    @Override
    public void paintComponent(Graphics g)
    {
        super.paintComponent(g);
        Graphics2D g2 = (Graphics2D) g;
        Dimension size = getSize();
        g2.setPaint(Color.white);
        g2.fillRect(0, 0, size.width, size.height);

        // find out the size of the total page
        Dimension printSize = job.getPrintedSize();
        final int PAGE_MARGIN = 10;
        // find out the scaling
        double zoomFactor = Math.min((size.width - 3 * PAGE_MARGIN) / (double) printSize.width, (size.height - 3 * PAGE_MARGIN) / (double) printSize.height);

        double translateX = (size.width - printSize.width * zoomFactor) / 2;
        double translateY = (size.height - printSize.height * zoomFactor) / 2;
        originX = (int) translateX;
        originY = (int) translateY;
        width = (int) (printSize.width * zoomFactor);
        height = (int) (printSize.height * zoomFactor);
        g2.setClip(originX, originY, width, height);
        g2.translate(translateX, translateY);
        g2.scale(zoomFactor, zoomFactor);
        // paintScaled applies the dialog's zoom on top of this fit factor, so the diagram fills
        // the printed area laid out in page units.
        job.paintScaled(g2, new Rectangle(0, 0, printSize.width, printSize.height));
        g2.scale(1 / zoomFactor, 1 / zoomFactor);
        g2.translate(-translateX, -translateY);
        g2.setClip(0, 0, size.width, size.height);
        // draw the boundaries of the paper
        g2.setPaint(Color.black);
        g2.drawRect(originX, originY, width, height);
        g2.setPaint(Color.gray);
        g2.fillRect(originX + width + 1, originY + 3, 3, height);
        g2.fillRect(originX + 3, originY + height + 1, width, 3);

        // getPageGridSize packs rows into x and columns into y.
        Point rc = job.getPageGridSize();
        // Cell sizes are truncated to whole pixels, so grid lines are placed at integer multiples
        // from the origin.
        cellWidth = (int) (job.getPageWidth() * zoomFactor);
        cellHeight = (int) (job.getPageHeight() * zoomFactor);

        // draw the dotted grid lines
        g2.setPaint(Color.black);
        Stroke oldStroke = g2.getStroke();
        g2.setStroke(PrintJobController.dashed);
        // Only interior lines are drawn (1 to count minus 1); a single-page grid has none.
        for (int ar = 1; ar < rc.x; ar++)
        {
            int ly = originY + ar * cellHeight;
            g2.drawLine(originX, ly, originX + width - 1, ly);
        }
        for (int ac = 1; ac < rc.y; ac++)
        {
            int lx = originX + ac * cellWidth;
            g2.drawLine(lx, originY, lx, originY + height - 1);
        }
        // The selection is drawn while the dashed stroke is still set; drawSelection swaps in the
        // thick stroke and restores it.
        drawSelection(g2);

        g2.setStroke(oldStroke);
    }


}
