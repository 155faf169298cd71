/*
 * Builds a PrintDialog for a fresh JGraph and sizes the graph in multiples of the dialog's default
 * page format. It then checks how PrintJobController tiles the graph into pages and which page
 * indexes print. The dialog is disposed after each test.
 */
package de.fenmedor.gui.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import de.fenmedor.i18n.I18N;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;

import javax.swing.AbstractButton;

import org.jgraph.JGraph;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Print preview of a diagram: the graph at actual size is tiled onto as many pages as it needs.
 */
public class PrintJobControllerTest {

  /**
   * JUnit creates a new instance for each test, so no graph size carries over.
   */
  private final JGraph graph = new JGraph();

  private PrintDialog dialog;

  private PageFormat format;

  @Before
  public void setUp() {
    dialog = new PrintDialog(null, graph);
    // The imageable width and height of this format are the units the graph sizes are measured in.
    format = dialog.defaultPageFormat();
  }

  @After
  public void tearDown() {
    dialog.dispose();
  }

  @Test
  public void wideGraphIsTiledOntoPagesAndEachPageRenders() throws Exception {
    // 2.5 pages wide and half a page tall: the parts round up to a 1 by 3 grid, giving 3 pages.
    graph.setPreferredSize(new Dimension((int) (format.getImageableWidth() * 2.5),
        (int) (format.getImageableHeight() * 0.5)));
    PrintJobController job = new PrintJobController(dialog);
    job.createBook();
    assertEquals(new Point(1, 3), job.getPageGridSize());
    assertEquals(3, job.getNumberOfPages());

    // The tiny image only supplies a Graphics2D; only return codes are checked, not pixels.
    Graphics2D g = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB).createGraphics();
    // Indexes are zero-based: with 3 pages, 2 is the last that exists and 3 is past the end.
    assertEquals(Printable.PAGE_EXISTS, job.print(g, format, 2));
    assertEquals(Printable.NO_SUCH_PAGE, job.print(g, format, 3));
  }

  @Test
  public void graphOnOnePageOpensWithoutNextPage() throws Exception {
    // A 10 by 10 graph fits one page, so the Next page button, found by its localized label, must
    // be disabled.
    graph.setPreferredSize(new Dimension(10, 10));
    dialog.setGraph(graph);
    String next = I18N.get("GUI").getString("GraphicsPrintDialog.nextPage");
    for (Component c : dialog.getContentPane().getComponents()) {
      if (c instanceof AbstractButton && next.equals(((AbstractButton) c).getText())) {
        assertFalse(c.isEnabled());
        return;
      }
    }
    // Reached only if no direct child of the content pane carries that label.
    throw new AssertionError("no Next page button");
  }

  @Test
  public void emptyGraphHasNoPages() {
    // A zero size gives no pages at all, not one empty page.
    graph.setPreferredSize(new Dimension(0, 0));
    assertEquals(0, new PrintJobController(dialog).getNumberOfPages());
  }
}
