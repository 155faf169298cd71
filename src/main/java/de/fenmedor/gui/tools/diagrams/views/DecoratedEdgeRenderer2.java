package de.fenmedor.gui.tools.diagrams.views;

import de.fenmedor.gui.tools.diagrams.DiagramUtilities;

import java.awt.Color;
import java.awt.Point;
import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;

import org.jgraph.graph.AttributeMap;
import org.jgraph.graph.CellView;
import org.jgraph.graph.EdgeRenderer;
import org.jgraph.graph.EdgeView;
import org.jgraph.graph.GraphConstants;

/**
 * Edge renderer that can draw an edge as two parallel lines and adds begin and end decorations to
 * a single shared path.
 */
public class DecoratedEdgeRenderer2
    extends EdgeRenderer {
  /**
   * Bezier curve for smooth line style.
   */
  protected de.fenmedor.util.math.BezierCurve bezier;
  protected de.fenmedor.util.math.Spline2D spline;
  /**
   * Holds coordinates of the last points of the line.
   */
  protected double[] tailCoords = new double[6];
  /**
   * Used to cache the offset specified in the attributes.
   */
  protected transient float parallelOffset;
  /**
   * Used to cache the line type specified in the attributes.
   */
  protected transient float parallelMode;
  final int minPoints = 3;
  final int defaultGap = 30;
  int defaultStyle = 2;
  Color edgeColor = Color.ORANGE;

  protected void installAttributes(CellView view) {
    super.installAttributes(view);
    AttributeMap map = view.getAllAttributes();
    parallelOffset = DiagramUtilities.getLineDistance(map);
    parallelMode = DiagramUtilities.getLineType(map);
  }

  /**
   * Returns the path of the edge or null for fewer than two points.
   */
  protected Shape createShape() {
    int n = view.getPointCount();
    if (n > 1) {
      EdgeView edge = view;
      Point2D points[] = new Point2D[n];
      for (int i = 0; i < n; i++) {
        points[i] = edge.getAttributes().createPoint(edge.getPoint(i));
      }
      if (view != edge) {
        view = edge;
        installAttributes(view);
      }
      for (int i = 0; i < n; i++) {
        points[i] = new Point();
        ( (Point) points[i]).setLocation(edge.getPoint(i));
      }
      Point2D p[] = points;
      int count = 1;
      // Mode 2 draws two lines; points then holds 2n entries, the first n for one line and the
      // last n for the other.
      if (parallelMode == 2.0F) {
        // create a "shape line" consisting of two lines with a gap
        // determined by lineDistance
        points = createParallelPoints(p, parallelOffset);
        count = 2;
      }
      // create the sharedPath which holds the lines used to paint the edge
      if (view.sharedPath == null) {
        view.sharedPath = new GeneralPath(GeneralPath.WIND_NON_ZERO);
      }
      else {
        view.sharedPath.reset();
      }
      view.beginShape = view.endShape = view.lineShape = null;
      // create the decorations at the begin and end of the line.
      if (beginDeco != 0) {
        // Decorations are built from the original points before p is overwritten by the parallel
        // lines, so they sit on the centre line.
        view.beginShape = createLineEnd(beginSize, beginDeco, p[1], p[0]);
      }
      if (endDeco != 0) {
        view.endShape = createLineEnd(endSize, endDeco,
                                      p[p.length - 2], p[p.length - 1]);
      }
      // Each pass copies one line's n points into p, so p always holds n points and the indices
      // below stay in range.
      for (int i = 0; i < count; i++) {
        if (parallelMode != 1.0F) {
          // copy the points of the current shape line
          System.arraycopy(points, i * n, p, 0, n);
        }
        Point2D ps0 = p[0];
        Point2D pn0 = p[n - 1];
        Point2D ps1 = p[1];
        Point2D pn1 = p[n - 2];
        if (lineStyle == GraphConstants.STYLE_BEZIER && n > 2) {
          bezier = new de.fenmedor.util.math.BezierCurve(p);
          pn1 = bezier.getControlPoint(bezier.getPointCount() - 1);
        }
        else if (lineStyle == GraphConstants.STYLE_SPLINE && n > 2) {
          spline = new de.fenmedor.util.math.Spline2D(p);
          double t = .99;
          double xx2 = spline.getDx(t);
          double yy2 = spline.getDy(t);
          // Moves the second-to-last point back along the spline's second derivative near its end;
          // this changes the shared point object in p.
          pn1.setLocation(pn0.getX() - 10 * xx2, pn1.getY() - 10 * yy2);
        }
        view.sharedPath.moveTo((float) ps0.getX(), (float) ps0.getY());
        // With more than three points the curve uses only the first, second, second-to-last and
        // last points as one cubic segment.
        if (lineStyle == GraphConstants.STYLE_BEZIER && n > 3) { // variant of bezier-line, standard java-style
          view.sharedPath.curveTo( (float) ps1.getX(), (float) ps1.getY(),
                                  (float) pn1.getX(), (float) pn1.getY(),
                                  (float) pn0.getX(), (float) pn0.getY());
        }
        else if (lineStyle == GraphConstants.STYLE_BEZIER && n > 2) {
          Point[] offsetPoints = bezier.getOffsetPoints();
          view.sharedPath.quadTo(offsetPoints[0].x, offsetPoints[0].y,
                                 (float) ps1.getX(), (float) ps1.getY());
          // For n points the offsets are read in pairs; jj=2 uses indices 1 and 2, and the last
          // pair ends before the final quadTo.
          for (int jj = 2; jj < n - 1; jj++) {
            Point b0 = offsetPoints[jj * 2 - 3];
            Point b1 = offsetPoints[jj * 2 - 2];
            view.sharedPath.curveTo(b0.x, b0.y, b1.x, b1.y, (float) p[jj].getX(), (float) p[jj].getY());
          }
          view.sharedPath.quadTo(offsetPoints[offsetPoints.length - 1].x,
                                 offsetPoints[offsetPoints.length - 1].y,
                                 (float) p[n - 1].getX(), (float) p[n - 1].getY());
        }
        else if (lineStyle == GraphConstants.STYLE_SPLINE && n > 2) {
          // Samples 101 points at steps of 0.01; because of float accumulation the last sample may
          // stop short of t=1.
          for (double t = 0; t <= 1; t += .01) {
            double[] xy = spline.getPoint(t);
            view.sharedPath.lineTo( (float) xy[0], (float) xy[1]);
          }
        }
        else {
          // draw straight segments through the intermediate points
          for (int j = 1; j < n - 1; j++) {
            tailCoords[0] = p[j].getX();
            tailCoords[1] = p[j].getY();
            view.sharedPath.lineTo( (float) p[j].getX(),
                                   (float) p[j].getY());
          }
          // finally draw the last segment
          tailCoords[2] = pn0.getX();
          tailCoords[3] = pn0.getY();

          view.sharedPath.lineTo( (float) pn0.getX(),
                                 (float) pn0.getY());
        }
        // Moving to the end point keeps the next parallel line from being joined to this one.
        view.sharedPath.moveTo( (float) pn0.getX(),
                               (float) pn0.getY());
      }
      // keep a copy of the line without decorations
      view.lineShape = (GeneralPath) view.sharedPath.clone();
      // append head of arrow to existing path object
      if (view.endShape != null) {
        view.sharedPath.append(view.endShape, true);
      }
      // append tail of arrow to existing path object
      if (view.beginShape != null) {
        view.sharedPath.append(view.beginShape, true);
      }
      return view.sharedPath;
    }
    return null;
  }

  /**
   * Returns the points of both parallel lines: the first half holds one
   * line, the second half the other.
   */
  private Point[] createParallelPoints(Point2D[] points, float offset) {
    // gap is used for the inner points and gap2 for the end points, so the two differ by 0.4.
    float gap = offset / 2.0F + 0.4F;
    float gap2 = offset / 2.0F;
    if (points == null) {
      return null;
    }
    int n = points.length;
    // With n points the array holds 2n entries; index i and index i+n are the two offsets of point
    // i.
    Point[] result = new Point[2 * n];
    if (n == 0) {
      return result;
    }
    if (n == 1) {
      int x = (int) points[0].getX();
      int y = (int) points[0].getY();
      result[0] = new Point(x, y + (int) gap);
      result[1] = new Point(x, y + (int) gap);
      return result;
    }
    // first line
    Point2D.Float v = unitVector(points[0], points[1]);
    float vx = v.x;
    float vy = v.y;
    // End points are pulled in along the line by the decoration size, so the parallel lines stop
    // where the decoration starts.
    float len = beginDeco != 0 ? beginSize : 0;
    result[0] = new Point( (int) points[0].getX() + (int) (len * vx) +
                          (int) (vy * gap2),
                          (int) points[0].getY() + (int) (len * vy) -
                          (int) (vx * gap2));
    result[n] = new Point( (int) points[0].getX() + (int) (len * vx) -
                          (int) (vy * gap2),
                          (int) points[0].getY() + (int) (len * vy) +
                          (int) (vx * gap2));
    for (int i = 1; i < n - 1; i++) {
      // vector in front
      float ux = v.x;
      float uy = v.y;
      // new vector
      Point2D.Float w = unitVector(points[i], points[i + 1]);
      float wx = w.x;
      float wy = w.y;
      // gap should represent real length, so divide by the cosine of half
      // the angle between u and w
      float b = (float) (gap / Math.cos(Math.acos(wx * ux + wy * uy) / 2.0));
      // Because unitVector takes two points, this gives the normalised difference w - v as the
      // offset direction.
      Point2D.Float u = unitVector(v, w);
      float ux2 = u.x;
      float uy2 = u.y;
      int bx2 = (int) (b * ux2);
      int by2 = (int) (b * uy2);
      // check whether generated vector has zero length
      if (bx2 == 0 && by2 == 0) {
        bx2 = (int) (b * uy);
        by2 = -(int) (b * ux);
      }
      // check whether vectors in very acute angle
      else if (Math.abs(b) > 200) {
        bx2 = (int) (gap * uy);
        by2 = -(int) (gap * ux);
      }
      result[i] = new Point( (int) (points[i].getX() + bx2),
                            (int) (points[i].getY() + by2));
      result[i + n] = new Point( (int) (points[i].getX() - bx2),
                                (int) (points[i].getY() - by2));
      // preserve orientation of line trajectory
      if ( (ux * wy - uy * wx) > 0) {
        Point tmp = result[i];
        result[i] = result[i + n];
        result[i + n] = tmp;
      }
      v = w;
    }
    // last line
    v = unitVector(points[n - 2], points[n - 1]);
    vx = v.x;
    vy = v.y;
    len = endDeco != 0 ? endSize : 0;
    result[n - 1] = new Point( (int) points[n - 1].getX() - (int) (len * vx) +
                              (int) (vy * gap2),
                              (int) points[n - 1].getY() - (int) (len * vy) -
                              (int) (vx * gap2));
    result[2 * n - 1] = new Point( (int) points[n - 1].getX() -
                                  (int) (len * vx) -
                                  (int) (vy * gap2),
                                  (int) points[n - 1].getY() -
                                  (int) (len * vy) +
                                  (int) (vx * gap2));
    return result;
  }

  /**
   * Returns a normalized vector.
   */
  private Point2D.Float unitVector(Point2D p1, Point2D p2) {
    // Returns (0,0) for coincident points, so callers get a zero offset instead of NaN.
    float x = (float) (p2.getX() - p1.getX());
    float y = (float) (p2.getY() - p1.getY());
    float len = (float) Math.sqrt(x * x + y * y);
    if (len == 0.0) {
      return new Point2D.Float(0, 0);
    }
    else {
      return new Point2D.Float(x / len, y / len);
    }
  }
}
