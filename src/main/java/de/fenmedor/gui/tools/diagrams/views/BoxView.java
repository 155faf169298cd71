/*
 * Draws a diagram vertex as a shaded box with an icon at its centre and no label text. One static
 * renderer serves every BoxView, so its bounds field is overwritten by each paint and is only
 * meaningful during that call. Each paint draws its layers in a fixed order: an optional rounded
 * background, then the inherited vertex painting with selection turned off, then the box fills,
 * then the icon, and last the selection outline on top.
 */
package de.fenmedor.gui.tools.diagrams.views;

import de.fenmedor.gui.GuiUtilities;
import de.fenmedor.gui.layout.Icons;

import java.awt.BasicStroke;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Point2D;

import org.jgraph.graph.CellView;
import org.jgraph.graph.CellViewRenderer;
import org.jgraph.graph.DefaultGraphCell;
import org.jgraph.graph.GraphConstants;
import org.jgraph.graph.VertexRenderer;
import org.jgraph.graph.VertexView;

public class BoxView
    extends VertexView {
  /**
   * Static, so all BoxView instances share this renderer and its bounds field.
   */
  static VertexRenderer renderer = new VertexRenderer() {
    protected Rectangle b;

    public void paint(Graphics graphics) {
      Graphics2D g2 = (Graphics2D) graphics.create();

      b = getBounds();
      // The inherited paint runs with the flag cleared so it adds no selection border of its own.
      // The finally block restores the flag even if that paint throws, so the outline at the end
      // still sees the real state.
      boolean tmp = selected;
      if (isOpaque()) {
        g2.setColor(getBackground());
        g2.fillRoundRect(borderWidth - 1, borderWidth - 1, b.width - borderWidth,
                         b.height - borderWidth, arcSize, arcSize);
      }
      try {
        setOpaque(false);
        selected = false;
        super.paint(g2);
      }
      finally {
        selected = tmp;
      }

      g2.setClip(null);
      g2.setColor(GuiUtilities.getGray());
      g2.setStroke(new BasicStroke(borderWidth));

      // Each fill covers the one before it. The light gray fill hides the inner half of the
      // stroked edge, and the smaller light gray fill leaves a one-pixel strip on the right and
      // bottom.
      g2.drawRect(borderWidth, borderWidth, (int) b.getWidth() - borderWidth,
                  (int) b.getHeight() - borderWidth);
      g2.setColor(GuiUtilities.getLightGray());
      g2.fillRect(borderWidth, borderWidth, (int) b.getWidth() - borderWidth,
                  (int) b.getHeight() - borderWidth);
      g2.setColor(GuiUtilities.getLightGray228());
      g2.fillRect(borderWidth, borderWidth, (int) b.getWidth() - borderWidth - 1,
                  (int) b.getHeight() - borderWidth - 1);

      int center = 8;
      // The icon corner is placed 8 pixels left of and above the box middle, so a 60 by 40 box
      // puts it at (22, 12).
      Icons.boxIcon.paintIcon(this, g2, (int) b.getWidth() / 2 - center, (int) b.getHeight() / 2 - center);
      if (selected) {
        g2.setStroke(GraphConstants.SELECTION_STROKE);
        g2.setColor(highlightColor);
        g2.drawRect(borderWidth - 1, borderWidth - 1, (int) b.getWidth() - borderWidth,
                    (int) b.getHeight() - borderWidth);
      }

      g2.dispose();
    }

    protected void installAttributes(CellView view) {
      super.installAttributes(view);
      // Clearing the text after the inherited attributes are installed keeps the cell's value from
      // being painted as a label over the box.
      setText("");
    }
  };

  private static int arcSize = 10;

  private DefaultGraphCell cell;

  /**
   * Constructs a BoxView for the specified object.
   */
  public BoxView(Object c) {
    super(c);
    // Throws ClassCastException when the cell object is not a DefaultGraphCell.
    cell = (DefaultGraphCell) c;

  }

  public Point2D getPerimeterPoint(Point2D source, Point2D p) {
    return super.getPerimeterPoint(source, p);
  }

  /**
   * Returns the renderer which paints the icon.
   */
  public CellViewRenderer getRenderer() {
    return renderer;
  }
}
