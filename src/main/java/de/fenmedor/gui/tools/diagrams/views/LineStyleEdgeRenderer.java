/*
 * Renders jgraph diagram edges and adds Bezier and spline line styles to the stock EdgeRenderer.
 * createShape builds the edge path from the view's points and keeps the curve object in a field.
 * It stores line and end shapes on the view and then notifies the registered
 * PropertyChangeListeners. paint lets the superclass draw the line, then fills extra markers along
 * the curve; installAttributes reads how many from the view attributes. Label positions are
 * computed along the same curves. Marker and curve state lives in fields, so each render relies on
 * installAttributes having configured the renderer for the current view first.
 */
package de.fenmedor.gui.tools.diagrams.views;

import de.fenmedor.gui.tools.diagrams.DiagramUtilities;
import de.fenmedor.util.math.BezierCurve;
import de.fenmedor.util.math.MathUtil;
import de.fenmedor.util.math.Spline2D;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.IllegalPathStateException;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jgraph.graph.CellView;
import org.jgraph.graph.DefaultEdge;
import org.jgraph.graph.EdgeRenderer;
import org.jgraph.graph.EdgeView;
import org.jgraph.graph.GraphConstants;

public class LineStyleEdgeRenderer extends EdgeRenderer {

  private DefaultEdge edge;

  //  Shared Shapes for Performance
  private final GeneralPath arrowPath = new GeneralPath();

  //  Instance Variables for Temp State when in a Render Method
  /**Number of decorations to be painted.*/
  protected transient int decorationCount;
  /**The bezier curve of the view.*/
  protected BezierCurve bezier;
  /**Spline curve.*/
  protected Spline2D spline;

  /**
   * Raw list of PropertyChangeListener, notified every time createShape finishes building a path.
   */
  private ArrayList listeners = new ArrayList();

  private Logger logger = Logger.getLogger(getClass().getName());

  /**Sampled spline coordinates, x and y alternating.*/
  protected double[] splinePoints = new double[0xa2];

  /**
   * Protected, so instances come from subclasses or from classes in this package.
   */
  protected LineStyleEdgeRenderer() {
  }

  public void setEdge(DefaultEdge edgeP) {
    edge = edgeP;
  }

  /**
   * Besides the superclass attributes, this reads the marker count and clears only the cached
   * curve that matches the current lineStyle, so the next createShape rebuilds that curve.
   */
  protected void installAttributes(CellView view) {
    super.installAttributes(view);
    decorationCount = DiagramUtilities.getMarkerCount(view.getAllAttributes());
    if (lineStyle == GraphConstants.STYLE_BEZIER) {
      bezier = null;
    }
    else if (lineStyle == GraphConstants.STYLE_SPLINE) {
      spline = null;
    }
  }

  /**
   * Paint the Edge. The renderer is configured to a certain view and
   * paints the view an na particular graphics as specified. The view
   * supplies the points that constitute the polyline.
   */
  public void paint(Graphics g) {
    // A NullPointerException while painting is logged at FINE and swallowed, so a model
    // inconsistency skips the rest of this edge rather than escaping the paint call.
    try {
      super.paint(g);

      Graphics2D g2d = (Graphics2D) g;
      // This is set after super.paint, so pure (unnormalised) stroke control affects only the
      // markers painted next.
      g2d.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL,
         RenderingHints.VALUE_STROKE_PURE);
      if(decorationCount > 0) {
        paintDecorations(g, decorationCount);
      }
    } catch (NullPointerException npe) {
      logger.log(Level.FINE, "NPE while drawing end of shape caused by model error");
    }
  }


  /**
   * Paints Decorations at corresponding points of the view.
   * @param g pointer to graphics context
   * @param count number of the decorations
   */
  private final void paintDecorations(Graphics g, int count) {
    Graphics2D g2d = (Graphics2D)g;

    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g2d.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, 
      RenderingHints.VALUE_FRACTIONALMETRICS_ON);
    // Only the Bezier and spline styles get markers; any other style paints nothing here even when
    // count is positive.
    if (lineStyle == GraphConstants.STYLE_BEZIER) {
      g2d.setColor(getForeground());
      for(int i = 0; i < count; i++) {
        // The shared arrowPath is reset before each marker, so every fill draws exactly one shape.
        arrowPath.reset();
        // The half-extent across the line is 5 + lineWidth; for example, lineWidth 2 gives 7.
        addBezierArrow(arrowPath, i, 5.0f + lineWidth, lineWidth / 2);
        g2d.fill(arrowPath);
      }
    }
    else if (lineStyle == GraphConstants.STYLE_SPLINE) {
      g2d.setColor(getForeground());
      for(int i = 0; i < count; i++) {
        arrowPath.reset();
        // addSplineArrow writes into the arrowPath field directly instead of taking a path
        // parameter.
        addSplineArrow(i, 5.0f + lineWidth, lineWidth / 2);
        g2d.fill(arrowPath);
      }
    }
  }

  /**
   * Marker i sits 30 + endSize + 10*i along the last segment from the end point; for example,
   * endSize 10 and i 1 give 50. It builds a closed four-corner polygon from the point, the normal
   * and the last two entries returned by bezierArrowGeometry.
   */
  private final void addBezierArrow(GeneralPath path, int i, float length, float width) {
    float[] arrowGeom = bezierArrowGeometry(30 + endSize + (10 * i), length);

    float arrowEndX = arrowGeom[0], arrowEndY = arrowGeom[1];
    float normalX = arrowGeom[2], normalY = arrowGeom[3];
    float diffX = arrowGeom[4], diffY = arrowGeom[5];
    path.moveTo(arrowEndX + normalX - diffX, arrowEndY + normalY - diffY);
    path.lineTo(arrowEndX + normalX + diffX, arrowEndY + normalY + diffY);
    path.lineTo(arrowEndX - normalX + diffX, arrowEndY - normalY + diffY);
    path.lineTo(arrowEndX - normalX - diffX, arrowEndY - normalY - diffY);
    path.closePath();
  }


  /**
   * A fresh spline is built from the view's current points on each call; the spline field is not
   * used. t = 1 - (len/2 + endSize + 10*i)/len, so length 200, endSize 10 and i 0 give t = 1 -
   * 110/200 = 0.45.
   */
  private final void addSplineArrow(int i, float length, float width) {
    Spline2D spline = splineOf(view);
    double t = 1.0d - ((spline.getLength() / 2.0d) + endSize + (10 * i)) / spline.getLength();
    double[] arrowPoint = spline.getPoint(t);

    float arrowEndX = (float)arrowPoint[0], arrowEndY = (float)arrowPoint[1];

    float diffX = (float)spline.getDx(t), diffY = (float)spline.getDy(t);
    // The tangent is scaled to unit length, and the normal is that tangent turned a quarter and
    // scaled by length. The result is a bar 2*length across the curve and 2*width along it;
    // lineWidth 2 gives 14 by 2.
    float l = MathUtil.hypot(diffX, diffY);
    diffX /= l;
    diffY /= l;

    float normalX = length * diffY, normalY = -length * diffX;

    diffX *= width;
    diffY *= width;
    arrowPath.moveTo(arrowEndX + normalX - diffX, arrowEndY + normalY - diffY);
    arrowPath.lineTo(arrowEndX + normalX + diffX, arrowEndY + normalY + diffY);
    arrowPath.lineTo(arrowEndX - normalX + diffX, arrowEndY - normalY + diffY);
    arrowPath.lineTo(arrowEndX - normalX - diffX, arrowEndY - normalY - diffY);
    arrowPath.closePath();
  }

  /**
   * Falls back to a 20x20 rectangle at (10,10) when the view is null or the superclass throws a
   * NullPointerException. It then pads 30 on every side so curve bulges and markers are repainted;
   * for example, (100,100,50,20) becomes (70,70,110,80).
   */
  public Rectangle2D getPaintBounds(EdgeView ev) {
    Rectangle2D r = new Rectangle2D.Double(10, 10, 20, 20);
    if (ev != null) {
      try {
        r = super.getPaintBounds(ev);
      } catch (NullPointerException npe) {
        logger.log(Level.FINE, "DecisiveEdgeRenderer.getPaintBounds_could not paint bounds");
      }
    }
    return new Rectangle2D.Double(r.getX() - 30, r.getY() - 30, r.getWidth() + 60, 
      r.getHeight() + 60);
  }

  /**
   * getPaintBounds returns a new rectangle whenever it returns normally, so the curved styles use
   * their curve-based positions and other styles use the superclass.
   */
  public Point2D getLabelPosition(EdgeView ev) {
    Rectangle2D rect = getPaintBounds(ev);
    Point2D point = null;
    if(lineStyle == GraphConstants.STYLE_BEZIER) {
      if(rect != null)
        point = bezierLabelPosition(ev);
    } else if(lineStyle == GraphConstants.STYLE_SPLINE) {
      if(rect != null)
        point = splineLabelPosition(ev);
    } else {
      point = super.getLabelPosition(ev);
    }
    return point;
  }

  /**
   * The label position's x is read as a distance back from the end of the curve, and y minus 500
   * as a signed offset along the normal. For example, length 400 and label (100,520) give t =
   * 0.75, with the label 20 units off the curve. A zero tangent falls back to the spline point at
   * t = 1.
   */
  private final Point2D splineLabelPosition(EdgeView ev) {
    Point2D labelPos = ev.getLabelPosition();
    Spline2D spline = splineOf(ev);

    final int distance = 1000;
    double splineT = 1.0d - (labelPos.getX() / spline.getLength());
    double[] splinePoint = spline.getPoint(splineT);
    float x = (float)splinePoint[0], y = (float)splinePoint[1];
    float diffX = (float)spline.getDx(splineT);
    float diffY = (float)spline.getDy(splineT);
    float length = MathUtil.hypot(diffX, diffY);
    if(length > 0) {
      float r = distance / 2;
      float dy = (float)(labelPos.getY() - r);
      float offX = -dy * diffY / length;
      float offY = dy * diffX / length;
      return new java.awt.Point((int)(x + offX), (int)(y + offY));
    } else {
      double[] splinePosition = spline.getPoint(1.0d); 
      return new java.awt.Point((int)splinePosition[0], (int)splinePosition[1]);
    }
  }

  /**
   * Places the label 15 units along the normal from the curve point at distance 15 + endSize from
   * the end; it uses the renderer's current view, not ev.
   */
  private final Point2D bezierLabelPosition(EdgeView ev) {
    final int distance = 15;
    final int length = 15;
    float[] arrowGeom =
      bezierArrowGeometry(distance + endSize, length);
    float arrowEndX = arrowGeom[0], arrowEndY = arrowGeom[1];
    float normalX = arrowGeom[2], normalY = arrowGeom[3];
    return new java.awt.Point((int)(arrowEndX + normalX), (int)(arrowEndY + normalY));
  }

  /**
   * Evaluates a quadratic Bezier over prev, the curve's last control point and last. For a
   * two-point edge, prev comes from offsetMidpoint. t = distance/|prev-last| runs from last (t =
   * 0) toward prev, so distance 30 on a 100-unit segment gives 0.3. Returns the point, a normal of
   * the given length, and the point shifted 2 units along the tangent.
   */
  private final float[] bezierArrowGeometry(float distance, float length) {
    BezierCurve bezier = bezierOf(view);
    int pointCount = view.getPointCount();

    Point first = new Point();
    first.setLocation(view.getPoint(0));

    Point last = new Point();
    last.setLocation(view.getPoint(pointCount - 1));

    Point prev;
    if (pointCount == 2) {
      prev = offsetMidpoint(first, last);
    }
    else {
      prev = new Point();
      prev.setLocation(view.getPoint(pointCount - 2));
    }

    Point control = bezier.getControlPoint(bezier.getControlPointCount() - 1);
    float arrowendT = distance /
      MathUtil.hypot(prev.x - last.x, prev.y - last.y);

    float arrowEndX = arrowendT * arrowendT * prev.x +
      2 * (1 - arrowendT) * arrowendT * control.x +
      (1 - arrowendT) * (1 - arrowendT) * last.x;
    float arrowEndY = arrowendT * arrowendT * prev.y +
      2 * (1 - arrowendT) * arrowendT * control.y +
      (1 - arrowendT) * (1 - arrowendT) * last.y;
    float diffX = -2 * arrowendT * prev.x + 2 * control.x -
      4 * (1 - arrowendT) * control.x + 2 * (1 - arrowendT) * last.x;
    float diffY = -2 * arrowendT * prev.y + 2 * control.y -
      4 * (1 - arrowendT) * control.y + 2 * (1 - arrowendT) * last.y;
    float l = MathUtil.hypot(diffX, diffY);
    float normalX = length * -diffY / l, normalY = length * diffX / l;
    diffX /= l / 2;
    diffY /= l / 2;
    return new float[]{arrowEndX, arrowEndY, normalX, normalY,
      arrowEndX + diffX, arrowEndY + diffY};
  }

  /**
   * Returns the midpoint shifted by a third of the segment turned a quarter, using integer
   * division; for example, (0,0),(30,0) gives (15,10).
   */
  private final Point offsetMidpoint(Point p1, Point p2) {
    return new Point((p1.x + p2.x) / 2 - (p2.y - p1.y) / 3,
      (p1.y + p2.y) / 2 + (p2.x - p1.x) / 3);
  }

  /**
   * Each point is cloned, so the curve objects built from this array do not share Point2D
   * instances with the view.
   */
  private final Point2D[] copyPoints(EdgeView ev) {
    int pointCount = ev.getPointCount();
    Point2D[] points = new Point2D[pointCount];
    for (int i = 0; i < pointCount; i++) {
      points[i] = (Point2D)ev.getPoint(i).clone();
    }
    return points;
  }

  private final Spline2D splineOf(EdgeView ev) {
    Point2D[] points = copyPoints(ev);
    return new Spline2D(points);
  }

  private final BezierCurve bezierOf(EdgeView ev) {
    Point2D[] points = copyPoints(ev);
    return new BezierCurve(points);
  }

  /**
   * Returns null for fewer than two points. Otherwise it rebuilds view.sharedPath as a polyline, a
   * Bezier through the control points, or a sampled spline, and sets lineShape from the bare line.
   * It then appends the end and begin shapes.
   */
  protected Shape createShape() {
    int n = view.getPointCount();
    if (n > 1) {
      EdgeView ev = view;
      Point2D[] p = new Point2D[n];
      for (int i = 0; i < n; i++)
        p[i] = view.getAttributes().createPoint(view.getPoint(i));
      if (view != ev) {
        view = ev;
        installAttributes(view);
      }

      if (view.sharedPath == null)
        view.sharedPath = new GeneralPath(GeneralPath.WIND_NON_ZERO);
      else
        view.sharedPath.reset();
      Point2D p0 = p[0];
      Point2D pe = p[n - 1];
      Point2D p1 = p[1];
      Point2D p2 = p[n - 2];

      // Cached shapes are cleared, so a missing decoration leaves null rather than a stale shape
      // from the previous build.
      view.endShape = view.lineShape = view.beginShape = null;
      // Curves need more than two points; two-point edges fall through to a straight line. p2 is
      // replaced so the end decoration follows the curve's final direction rather than the last
      // straight segment.
      if (lineStyle == GraphConstants.STYLE_BEZIER && n > 2) {
        bezier = new BezierCurve(p);
        p2 = bezier.getControlPoint(bezier.getControlPointCount() - 1);
      }
      else if (lineStyle == GraphConstants.STYLE_SPLINE && n > 2) {
        spline = new Spline2D(p);
        // Extends the gap between the end point and the sample at t = 0.9875 by a factor of 128,
        // giving a distant point on the end tangent; for example, end (100,0) and sample (99,0)
        // give p2 = (-28,0).
        double[] lastPoints = spline.getPoint(0.9875d);
        p2 = new Point2D.Double(pe.getX() - (pe.getX() - lastPoints[0]) * 128.0d, 
          pe.getY() - (pe.getY() - lastPoints[1]) * 128.0d);
      }

      if (beginDeco != GraphConstants.ARROW_NONE)
        view.beginShape = createLineEnd(beginSize, beginDeco, p1, p0);
      if (endDeco != GraphConstants.ARROW_NONE)
        view.endShape = createLineEnd(endSize, endDeco, p2, pe);


      if (view.sharedPath == null)
        view.sharedPath = new GeneralPath(GeneralPath.WIND_NON_ZERO);
      // Path for drawing edge
      view.sharedPath.moveTo((float)p0.getX(), (float)p0.getY());
      // Control points are consumed in pairs. A quadratic segment goes to p1 with b[0], each
      // interior point i gets a cubic with b[2i-3] and b[2i-2], and a closing quadratic uses the
      // last control point.
      if (lineStyle == GraphConstants.STYLE_BEZIER && n > 2) {
        Point[] b = bezier.getControlPoints();
        view.sharedPath.quadTo((float)b[0].getX(), (float)b[0].getY(),
          (float)p1.getX(),
          (float)p1.getY());
        for (int i = 2; i < n - 1; i++) {
          Point2D p3 = b[2 * i - 3], p4 = b[2 * i - 2];
          view.sharedPath.curveTo((float)p3.getX(), (float)p3.getY(),
            (float)p4.getX(), (float)p4.getY(),
            (float)p[i].getX(), (float)p[i].getY());
        }
        view.sharedPath.quadTo((float)b[b.length - 1].getX(),
          (float)b[b.length - 1].getY(), (float)p[n - 1].getX(),
          (float)p[n - 1].getY());
      }
      else if (lineStyle == GraphConstants.STYLE_SPLINE &&
        n > 2) {
        // The spline is sampled at steps of 0.0125 starting at 0; each x,y pair is stored in
        // splinePoints and joined to the previous one by a straight segment.
        int arrayCount = 0;
        for (double i = 0; i <= 1.0d; i += 0.0125d) {
          if (spline != null) {
            double[] splinePoint = spline.getPoint(i);
            splinePoints[arrayCount] = splinePoint[0];
            splinePoints[arrayCount + 1] = splinePoint[1];
            arrayCount += 2;
            try {
              view.sharedPath.lineTo((float)splinePoint[0],
                (float)splinePoint[1]);
            }
            catch (Exception e) {
              if (view.sharedPath == null) {
                view.sharedPath = new GeneralPath(GeneralPath.WIND_NON_ZERO);
                try {
                  view.sharedPath.lineTo((float)splinePoint[0],
                    (float)splinePoint[1]);
                }
                catch (IllegalPathStateException ipe) {
                  view.sharedPath.moveTo((float)splinePoint[0],
                    (float)splinePoint[1]);
                  logger.log(Level.FINE, "NPE in sharedPath");
                }
              }
            }
          }
        }
      }
      else {
        for (int i = 1; i < n - 1; i++) {
          view.sharedPath.lineTo((float)p[i].getX(),
            (float)p[i].getY());
        }
        view.sharedPath.lineTo((float)pe.getX(), (float)pe.getY());
      }

      if (view.sharedPath == null)
        view.sharedPath = new GeneralPath(GeneralPath.WIND_NON_ZERO); // Path for drawing edge
      view.sharedPath.moveTo((float)pe.getX(), (float)pe.getY());
      // This clone is taken before the decorations are appended, so lineShape holds only the line
      // itself.
      view.lineShape = (GeneralPath)view.sharedPath.clone();

      if (view.endShape != null)
        view.sharedPath.append(view.endShape, true);

      if (view.beginShape != null)
        view.sharedPath.append(view.beginShape, true);

      AffineTransform trn = new AffineTransform();
      if (view.sharedPath == null) {
        view.sharedPath = new GeneralPath(GeneralPath.WIND_NON_ZERO);
      } // Path for drawing edge
      PathIterator pi = view.sharedPath.getPathIterator(trn);
      int cnt = 0;
      while (!pi.isDone()) {
        pi.next();
        cnt++;
      }
      // Listeners are notified after every successful rebuild, before the path is returned.
      firePropertyChange();
      return view.sharedPath;

    }
    return null;

  }

  /**
   * The event has a null property name and null values; listeners are called in registration order
   * on the calling thread.
   */
  private void firePropertyChange() {
    PropertyChangeEvent pce = new PropertyChangeEvent(this, null, null, null);
    for (int i = 0; i < listeners.size(); i++) {
      ((PropertyChangeListener)listeners.get(i)).propertyChange(pce);
    }
  }

  /**
   * Duplicates are kept, so a listener added twice is notified twice, and one remove drops only
   * its first entry.
   */
  public void addPropertyChangeListener(PropertyChangeListener listener) {
    listeners.add(listener);
  }

  public void removePropertyChangeListener(PropertyChangeListener listener) {
    listeners.remove(listener);
  }
}
