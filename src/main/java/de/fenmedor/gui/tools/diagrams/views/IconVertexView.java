/*
 * Paints a vertex as a rounded background, then the base renderer's painting with selection
 * hidden, then a bordered rectangle with a one-pixel shadow strip and a centred icon, and a
 * selection outline last. The renderer is an anonymous subclass held per view and returned by
 * getRenderer. Its installAttributes clears the label text, so only the icon shows, and perimeter
 * points come unchanged from the base view.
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

public class IconVertexView extends VertexView {

    protected VertexRenderer renderer = new VertexRenderer() {

        protected Rectangle bounds;

        @Override
        public void paint(Graphics g) {
            // Works on a copy of the graphics context, so stroke, colour and clip changes end with
            // dispose instead of reaching the caller.
            Graphics2D g2d = (Graphics2D) g.create();
            bounds = this.getBounds();
            boolean tmp = this.selected;
            if (super.isOpaque()) {
                g2d.setColor(this.getBackground());
                g2d.fillRoundRect(this.borderWidth - 1, this.borderWidth - 1,
                        this.bounds.width - this.borderWidth, this.bounds.height
                        - this.borderWidth, CORNER_RADIUS, CORNER_RADIUS);
            }

            // Opacity is turned off so the base paint does not fill a square background over the
            // rounded one, and selected is hidden so the base draws no selection border; the
            // finally block restores the flag even if painting fails.
            try {
                this.setOpaque(false);
                this.selected = false;
                super.paint(g2d);
            } finally {
                this.selected = tmp;
            }

            g2d.setClip(null);

            g2d.setColor(ColorScheme.getBorderColor());
            g2d.setStroke(new BasicStroke(this.borderWidth));
            g2d.drawRect(this.borderWidth, this.borderWidth, (int) (this.bounds
                    .getWidth())
                    - this.borderWidth, (int) (this.bounds.getHeight())
                    - this.borderWidth);

            g2d.setColor(ColorScheme.getShadowColor());
            g2d.fillRect(this.borderWidth, this.borderWidth, (int) (this.bounds
                    .getWidth())
                    - this.borderWidth, (int) (this.bounds.getHeight())
                    - this.borderWidth);

            // One pixel narrower and shorter than the shadow fill, leaving the shadow as a strip
            // on the right and bottom; with bounds 60x40 and border width 1, the shadow covers
            // 59x39 from (1,1) and the fill covers 58x38.
            g2d.setColor(ColorScheme.getFillColor());
            g2d.fillRect(this.borderWidth, this.borderWidth, (int) (this.bounds
                    .getWidth())
                    - this.borderWidth - 1, (int) (this.bounds.getHeight())
                    - this.borderWidth - 1);


            // Drawn after the fills so the icon is on top.
            paintIcon(g2d);

            // By this point the finally block has restored the flag, so the real selection state
            // decides the outline.
            if (this.selected) {
                g2d.setStroke(GraphConstants.SELECTION_STROKE);
                g2d.setColor(this.highlightColor);
                g2d.drawRect(this.borderWidth - 1, this.borderWidth - 1,
                        (int) (this.bounds.getWidth()) - this.borderWidth,
                        (int) (this.bounds.getHeight()) - this.borderWidth);
            }

            g2d.dispose();
        }

        private void paintIcon( Graphics g) {
            // Half of an assumed 16-pixel icon; with bounds 60x40 the icon is placed at (22,12).
            int iconsizehalfed = 8;
            Icons.CELL_ICON.paintIcon(this, g, (int) (this.bounds.getWidth()) / 2 - iconsizehalfed,
                        (int) (this.bounds.getHeight()) / 2 - iconsizehalfed);
        }

        @Override
        protected void installAttributes(CellView view) {
            super.installAttributes(view);
            this.setText("");
         }
    };
    //TODO Icon sollte das Icon sein, das in der oberen Menufront abgebildet/selektiert wurde

    private static int CORNER_RADIUS = 10;

    public IconVertexView(Object cell) {
        super(cell);
    }

    @Override
    public Point2D getPerimeterPoint(Point2D p1, Point2D p2) {

        return super.getPerimeterPoint(p1, p2);
    }

    public CellViewRenderer getRenderer() {
        return renderer;
    }

}
