package de.fenmedor.gui.print;

import java.awt.BasicStroke;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import org.jgraph.graph.BasicMarqueeHandler;

/**
 * The PrintManager coordinates the layout and placement of print pages.
 */
class PrintJobController implements Printable
{

    private PrintDialog dialog;
    private Book book;
    int row;
    int column;
    boolean showMarker;
    private boolean printing;
    /**
     * Dash pattern of 10 on, 10 off, used for grid lines and the margin marker.
     */
    static final float dash1[] =
            {10.0f};
    final static BasicStroke dashed = new BasicStroke(1.0f,
            BasicStroke.CAP_BUTT,
            BasicStroke.JOIN_MITER,
            10.0f, dash1, 0.0f);
    final static BasicStroke thick = new BasicStroke(2.0f);


    public PrintJobController(PrintDialog dialog)
    {
        this.dialog = dialog;
    }

    /**
     * Gets the size of the graph at the selected zoom.
     */
    public Dimension getScaledSize()
    {
        // The graph's preferred size scaled by the current zoom, truncated to whole units.
        Dimension size = dialog.graph.getPreferredSize();
        double zoomFactor = dialog.computeScale();
        return new Dimension((int) (size.width * zoomFactor), (int) (size.height * zoomFactor));
    }

    /**
     * Gets the number of rows and columns of paper needed for printing.
     *
     * @return the number of paper sheets needed for printing in
     *         (row count, column count) format (Point is misused to store row/column info)
     */

    public Point getPageGridSize()
    {
        Dimension size = getScaledSize();
        double pageWidth = dialog.defaultPageFormat().getImageableWidth();
        double pageHeight = dialog.defaultPageFormat().getImageableHeight();
        // Ceiling division that yields at least one page; e.g. a width of 600 on 500-wide pages
        // gives (599/500)+1 = 2 columns, while exactly 500 gives 1.
        int columns = (int) ((size.width - 1) / pageWidth) + 1;
        int rows = (int) ((size.height - 1) / pageHeight) + 1;
        return new Point(rows, columns);
    }

    /**
     * Gets the size of the diagram in print job coordinates. This notion
     * of size is useful for displaying the page grid to allow page selection.
     *
     * @return the total printed size (written area only) in 1/72 inch units
     */
    public Dimension getPrintedSize()
    {
        // Whole pages times imageable size, so it is at least as large as the scaled graph and
        // ends on page boundaries.
        PageFormat format = dialog.defaultPageFormat();
        Point pageGridSize = getPageGridSize();
        Dimension size = new Dimension();
        size.width = (int) (pageGridSize.y * format.getImageableWidth());
        size.height = (int) (pageGridSize.x * format.getImageableHeight());
        return size;
    }

    /**
     * Gets the zero-based index of the currently selected page.
     */
    public int getCurrentPageIndex()
    {
        Point size = getPageGridSize();
        // Pages are numbered row by row; e.g. row 1, column 2 in a 3-column grid is page 5.
        return row * size.y + column;
    }

    Book createBook()
    {
        book = new Book();
        int nPages = getNumberOfPages();
        // All pages share the current format, so the book must be rebuilt whenever the zoom,
        // format or graph changes.
        book.append(this, dialog.defaultPageFormat(), nPages);
        return book;
    }

    double getPageWidth()
    {
        return dialog.defaultPageFormat().getImageableWidth();   // w/o margins
    }

    double getPageHeight()
    {
        return dialog.defaultPageFormat().getImageableHeight();
    }

    double getPageX()
    {
        return dialog.defaultPageFormat().getImageableX();
    }

    double getPageY()
    {
        return dialog.defaultPageFormat().getImageableY();
    }

    double getPaperWidth()
    {
        return dialog.defaultPageFormat().getWidth();
    }

    double getPaperHeight()
    {
        return dialog.defaultPageFormat().getHeight();
    }

    /**
     * Gets the total number of pages needed for printing.
     *
     * @return the number of pages
     */
    public int getNumberOfPages()
    {
        if (dialog.graph == null) return 0;
        // if the graph is empty, it cannot be printed.
        Dimension size = dialog.graph.getPreferredSize();
        // A graph with zero width or height gives 0 pages, which also keeps the preview from
        // printing anything.
        if (size.width == 0 || size.height == 0) return 0;
        // when printing, we only want one page
        if (printing) return 1;
        Point gridSize = getPageGridSize();
        return gridSize.x * gridSize.y;
    }

    /**
     * Renders one page of the tiled graph with the origin moved to the imageable area and the
     * output clipped to it.
     */
    public int print(Graphics graphics, PageFormat pf, int page) throws PrinterException
    {
        // when printing a single page, only page 0 exists and it maps to the current page
        if (printing)
        {
            if (page > 0) return NO_SUCH_PAGE;
            page = getCurrentPageIndex();
        }
        Graphics2D g2 = (Graphics2D) graphics;
        if (page >= getNumberOfPages() && !printing) return NO_SUCH_PAGE;

        g2.translate(pf.getImageableX(), pf.getImageableY());
        Shape oldClip = g2.getClip();
        g2.setClip(0, 0, (int) Math.round(pf.getImageableWidth()), (int) Math.round(pf.getImageableHeight()));
        paintPage(g2, pf, page);
        g2.setClip(oldClip);
        g2.translate(-pf.getImageableX(), -pf.getImageableY());
        return PAGE_EXISTS;
    }


    private void paintPage(Graphics2D g2, PageFormat pf, int page)
    {
        // find out coordinate of upper left corner
        Point size = getPageGridSize();
        double factor = dialog.computeScale();
        // set the scale to produce the desired zoom level
        double oldFactor = dialog.graph.getScale();
        // The graph's own scale is multiplied by the zoom and restored at the end, so its display
        // is left unchanged.
        dialog.graph.setScale(factor * oldFactor);
        // locate the tiled sheets
        int column = page % size.y;
        int row = page / size.y;
        // Shifting the drawing by the page's offset in the tiled layout makes this page's part
        // appear in the clip.
        double x = column * pf.getImageableWidth();
        double y = row * pf.getImageableHeight();
        // move the drawing position to the upper left corner of the page
        g2.translate(-x, -y);
        // Removing the marquee handler during paint keeps selection markers out of the page.
        BasicMarqueeHandler handler = dialog.graph.getMarqueeHandler(); // avoid selection markers
        dialog.graph.setMarqueeHandler(null);
        // paint the graph, clipped by the page; printing paints straight into the given graphics
        // (turning the repaint manager's double buffering off and on would drop the buffer the
        // open dialog is being painted into, so the dialog showed blank on its first opening)
        dialog.graph.print(g2);
        dialog.graph.setMarqueeHandler(handler);
        // restore the drawing position
        g2.translate(x, y);
        // restore the scale
        dialog.graph.setScale(oldFactor);

    }

    /**
     * Paints the whole graph at the current zoom without page clipping, for the page grid
     * overview; the rectangle is not read.
     */
    void paintScaled(Graphics2D g2, Rectangle r)
    {
        double factor = dialog.computeScale();
        // set the scale to produce the desired zoom level
        g2.scale(factor, factor);
        // paint the graph, not clipped by the page
        dialog.graph.print(g2);
        g2.scale(1 / factor, 1 / factor);
    }

    void printCurrentPage(Graphics2D g)
    {
        int pageIndex = getCurrentPageIndex();
        // The index can exceed the book's size when the book is stale, in which case nothing is
        // drawn.
        if (pageIndex < book.getNumberOfPages())
        {
            Printable p = book.getPrintable(getCurrentPageIndex());
            try
            {
                p.print(g, dialog.defaultPageFormat(), pageIndex);
            }
            catch (PrinterException ex)
            {
                // ignore
            }
        }
    }

    /**
     * The printing flag makes the book print only the selected page; finally clears it even when
     * printing fails.
     */
    void printPages(PrinterJob printerJob) throws PrinterException
    {
        printing = true;
        try
        {
            printerJob.setPageable(book);
            printerJob.print();
        }
        finally
        {
            printing = false;
        }
    }

    void printBook(PrinterJob printerJob) throws PrinterException
    {
        printerJob.setPageable(book);
        printerJob.print();
    }


}
