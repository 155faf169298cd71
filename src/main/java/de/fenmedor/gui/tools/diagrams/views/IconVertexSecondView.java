/*
 * Paints a vertex as a flat box with the second icon placed at its middle, and blanks any label
 * text. The renderer is a per-view instance whose bounds field is set at the start of paint and
 * then read by the icon helper, so that helper depends on paint having run first. Selection is
 * turned off for the inherited painting and drawn separately at the end, as an outline in the
 * highlight colour.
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
import org.jgraph.graph.GraphConstants;
import org.jgraph.graph.VertexRenderer;
import org.jgraph.graph.VertexView;

public class IconVertexSecondView
    extends VertexView {
  protected VertexRenderer renderer = new VertexRenderer() {
    protected Rectangle b;

    public void paint(Graphics graphics) {
      Graphics2D g2 = (Graphics2D) graphics.create();

      b = getBounds();
      boolean tmp = selected;
      if (isOpaque()) {
        g2.setColor(getBackground());
        g2.fillRoundRect(borderWidth - 1, borderWidth - 1, b.width - borderWidth,
                         b.height - borderWidth, iconSize, iconSize);
      }
      try {
        setOpaque(false);
        // Turning selection off keeps the inherited paint from drawing a border. The finally block
        // puts the saved flag back even when that paint fails.
        selected = false;
        super.paint(g2);
      }
      finally {
        selected = tmp;
      }
      g2.setClip(null);
      g2.setColor(GuiUtilities.getGray());
      g2.setStroke(new BasicStroke(borderWidth));

      // The three shapes overlap in order. The second fill hides the inside of the gray edge, and
      // the last fill, one pixel smaller, leaves a thin light gray line along the right and
      // bottom.
      g2.drawRect(borderWidth, borderWidth, (int) b.getWidth() - borderWidth,
                  (int) b.getHeight() - borderWidth);
      g2.setColor(GuiUtilities.getLightGray());
      g2.fillRect(borderWidth, borderWidth, (int) b.getWidth() - borderWidth,
                  (int) b.getHeight() - borderWidth);
      g2.setColor(GuiUtilities.getLightGray228());
      g2.fillRect(borderWidth, borderWidth, (int) b.getWidth() - borderWidth - 1,
                  (int) b.getHeight() - borderWidth - 1);

      paintIcon(g2);
      if (selected) {
        g2.setStroke(GraphConstants.SELECTION_STROKE);
        g2.setColor(highlightColor);
        g2.drawRect(borderWidth - 1, borderWidth - 1, (int) b.getWidth() - borderWidth,
                    (int) b.getHeight() - borderWidth);
      }

      g2.dispose();
    }

    private void paintIcon(Graphics g) {
      int center = 8;
      // A box 100 by 30 puts the icon corner at (42, 7), which is half the size minus 8 on each
      // axis.
      Icons.secondIcon.paintIcon(this, g, (int) b.getWidth() / 2 - center, (int) b.getHeight() / 2 - center);

    }

    protected void installAttributes(CellView view) {
      super.installAttributes(view);
      // Runs after the inherited attributes are loaded, so it overrides whatever text they set.
      setText("");
    }

  };

  private static int iconSize = 10;

  public IconVertexSecondView(Object c) {
    super(c);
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
