/*
 * A jgraph vertex view that chooses between two shared static renderers by an int type: 1 selects
 * renderer, and any other value, including the default 0 from the one-argument constructor,
 * selects alternateRenderer. Both renderers draw two close horizontal lines crossed by two slanted
 * lines, with a white quadrilateral between the slanted lines, centred vertically. They differ
 * only in horizontal placement. Afterwards each calls the stock VertexRenderer paint with opacity
 * and selection switched off.
 */
package de.fenmedor.gui.tools.diagrams.views;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;

import de.fenmedor.gui.ColorScheme;

import org.jgraph.graph.CellViewRenderer;
import org.jgraph.graph.GraphConstants;
import org.jgraph.graph.VertexRenderer;
import org.jgraph.graph.VertexView;

/**
 * This class provides a vertex view that can change it's renderer
 * Renderers contained in this class
 */
public class RendererSwitchVertexView extends VertexView {

  /**
   * 1 selects renderer; every other value selects alternateRenderer.
   */
  private int rendererType;

  /**
   * Compared with alternateRenderer, width is reduced by half the arrow length, so the crossing
   * sits 15 units further left and the horizontal lines extend to the right.
   */
  static VertexRenderer renderer = new VertexRenderer() {
    private final static int gap = 3;
    private final static int arrowLength = 30;

    public void paint(Graphics g) {
      Graphics2D g2 = (Graphics2D) g;
      // Paint Interior
      int b = (borderWidth - 1);
      // For example, getWidth 100 and borderWidth 1 give b 0 and width 100 + 1 - 15 = 86; height
      // is half of getHeight + 1.
      int width = getWidth() - b + 1 - arrowLength/2;
      int height = (getHeight() - b + 1) / 2;
      boolean tmp = selected;
      int generalGap = 7;
      // The quadrilateral reaches 7 units beyond each slanted line, so it covers the horizontal
      // lines where they cross.
      int x[] = {width - generalGap, width - arrowLength - generalGap, width - arrowLength + 3 * gap + generalGap, width + 3 * gap + generalGap};
      int y[] = {height - arrowLength/2, height + arrowLength/2, height + arrowLength/2, height - arrowLength/2};
      // drawArrowHeads resets the stroke and colours itself. The colour chosen before each call
      // only affects the two horizontal lines; the fill is always white and the slanted lines
      // always use the line colour.
      if (isOpaque()) {
        g.setColor(getBackground());
        g2.setStroke(new BasicStroke(borderWidth));
        drawArrowHeads(g2, x, y, width, height);
      }
      g.setClip(null);
      if (bordercolor != null && !selected) {
        g.setColor(getBackground());
        g2.setStroke(new BasicStroke(borderWidth));
        g.setColor(ColorScheme.getLineColor());
        drawArrowHeads(g2, x, y, width, height);
      }
      // Paint Selection
      if (selected) {
        g2.setStroke(GraphConstants.SELECTION_STROKE);
        g.setColor(highlightColor);
        drawArrowHeads(g2, x, y, width, height);
      }
      // selected is forced false for the stock painting and restored in finally even if
      // super.paint throws; the opacity change is not restored.
      try {
        setOpaque(false); 
        selected = false;
        super.paint(g);
      }
      finally {
        selected = tmp;
      }
    }

    private void drawArrowHeads(Graphics2D g2, int[] x, int[] y, int width, int height) {
        g2.setStroke(GraphConstants.SELECTION_STROKE);
        // The horizontal lines run from width to three times width, 2*gap = 6 apart; with width 86
        // that is x 86 to 258.
        g2.drawLine(width * 3, height - gap, width, height - gap);
        g2.drawLine(width * 3, height + gap, width, height + gap);

        g2.setColor(Color.WHITE);
        g2.fillPolygon(x, y, 4);

        g2.setStroke(new BasicStroke(borderWidth));
        g2.setColor(ColorScheme.getLineColor());
        
        g2.drawLine(width, height - arrowLength/2, width - arrowLength, height + arrowLength/2);
        g2.drawLine(width + 3 * gap,
          height - arrowLength/2,
          width - arrowLength + 3 * gap,
          height + arrowLength/2);
    }
  };

  /**
   * width keeps the full component width, so the crossing sits near the right edge.
   */
  static VertexRenderer alternateRenderer = new VertexRenderer() {
    private final static int gap = 3;
    private final static int arrowLength = 30;

    public void paint(Graphics g) {
      Graphics2D g2 = (Graphics2D)g;
      // Paint Interior
      int b = (borderWidth - 1);
      int width = getWidth() - b + 1;
      int height = (getHeight() - b + 1) / 2;
      boolean tmp = selected;
      int generalGap = 7;
      int x[] = {width - generalGap, width - arrowLength - generalGap, width - arrowLength + 3 * gap + generalGap, width + 3 * gap + generalGap};
      int y[] = {height - arrowLength/2, height + arrowLength/2, height + arrowLength/2, height - arrowLength/2};
      if (isOpaque()) {
        g.setColor(getBackground());
        g2.setStroke(new BasicStroke(borderWidth));
        drawArrowHeads(g2, x, y, width, height);
      }
      g.setClip(null);
      if (bordercolor != null && !selected) {
        g.setColor(getBackground());
        g2.setStroke(new BasicStroke(borderWidth));
        g.setColor(ColorScheme.getLineColor());
        drawArrowHeads(g2, x, y, width, height);
      }
      // Paint Selection
      if (selected) {
        g2.setStroke(GraphConstants.SELECTION_STROKE);
        g.setColor(highlightColor);
        drawArrowHeads(g2, x, y, width, height);
      }
      try {
        setOpaque(false);
        selected = false;
        super.paint(g);
      }
      finally {
        selected = tmp;
      }
    }

    private void drawArrowHeads(Graphics2D g2, int[] x, int[] y, int width, int height) {
        g2.setStroke(GraphConstants.SELECTION_STROKE);
        // The horizontal lines run from width-45 to width-15, ending to the left of the slanted
        // lines rather than extending right.
        g2.drawLine(width - arrowLength/2 * 3, height - gap, width - arrowLength/2, height - gap);
        g2.drawLine(width - arrowLength/2 * 3, height + gap, width - arrowLength/2, height + gap);

        g2.setColor(Color.WHITE);
        g2.fillPolygon(x, y, 4);

        g2.setStroke(new BasicStroke(borderWidth));
        g2.setColor(ColorScheme.getLineColor());
        
        g2.drawLine(width, height - arrowLength/2, width - arrowLength, height + arrowLength/2);
        g2.drawLine(width + 3 * gap,
          height - arrowLength/2,
          width - arrowLength + 3 * gap,
          height + arrowLength/2);
    }

  };

  public RendererSwitchVertexView(Object cell) {
    super(cell);
  }

  public RendererSwitchVertexView(Object cell, int rendererType) {
    super(cell);
    this.rendererType = rendererType;
  }


  /**
   * The renderer is chosen on every call from rendererType, which only the two-argument
   * constructor sets.
   */
  public CellViewRenderer getRenderer() {
    if(rendererType ==1) {
      return renderer;
    }
    else {
      return alternateRenderer;
    }
  }
}
