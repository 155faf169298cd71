/*
 * Builds the outline of a graph edge as a straight polyline, a Bezier path or a sampled spline
 * through the edge's points. In parallel mode it draws the edge twice, as two lines shifted to
 * either side. installAttributes has to run first, because createShape reads the offset and
 * parallel mode stored there along with the base renderer's style and decoration fields.
 * createShape copies the points and, when needed, gets both shifted copies from
 * computeOffsetPoints, which is built on unitVector. It draws one pass per copy into the view's
 * shared path and then appends the line-end decorations, so the view's lineShape keeps the bare
 * line while the returned path includes the decorations.
 */
package de.fenmedor.gui.tools.diagrams.views;

import de.fenmedor.gui.tools.diagrams.AttributeUtil;
import de.fenmedor.util.math.BezierCurve;
import de.fenmedor.util.math.SplineCurve;

import java.awt.Color;
import java.awt.Point;
import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;

import org.jgraph.graph.AttributeMap;
import org.jgraph.graph.CellView;
import org.jgraph.graph.EdgeRenderer;
import org.jgraph.graph.EdgeView;

/**
 * Ein EdgeRenderer, der Kanten als Linienzug, Bezier- oder Spline-Kurve durch alle Punkte zeichnet.
 * Im Parallelmodus wird die Kante als zwei seitlich versetzte Linien gezeichnet.
 */
public class CurvedEdgeRenderer extends EdgeRenderer {


    /**
     * Built anew in each pass from that pass's points; the Bezier made in a pass is read again by
     * the three-point branch further down in the same pass.
     */
    protected BezierCurve bezier;
    protected SplineCurve spline;

    /**
     * Slots 0 and 1 take the last inner point and slots 2 and 3 the end point of the most recent
     * polyline pass; slots 4 and 5 are not written in this class.
     */
    protected double[] lastPoints = new double[6];
    protected transient float lineOffset;
    /**
     * A value of 2.0 draws two shifted lines; any other value draws one line through the original
     * points.
     */
    protected transient float parallelMode;

    // Mindestanzahl der Punkte, ab der die Bezier-Kurve als einzelne kubische Kurve gezeichnet wird.
    final int MIN_POINTS = 3;

    final int MAX_COUNT = 30;

    int defaultStyle = 2;


    Color defaultColor = Color.ORANGE;

    /**
     * Liest Versatz und Parallelmodus der Kante aus den Attributen.
     */
    @Override
    protected void installAttributes(CellView view) {
        // The base call goes first, so lineStyle and the decoration kinds and sizes are set before
        // createShape reads them next to these two values.
        super.installAttributes(view);
        AttributeMap map = view.getAllAttributes();
        lineOffset = AttributeUtil.getLineOffset(map);
        parallelMode = AttributeUtil.getParallelMode(map);
    }

    protected Shape createShape() {
        int n = this.view.getPointCount();
        // Fewer than two points give no shape, so the code below can always index tmp[1] and
        // tmp[n-2].
        if (n <= 1) {
            return null;
        } else {
            // Make Private Copy of the Points
            EdgeView edge = this.view;
            Point2D[] tmp = new Point2D[n];
            int i = 0;

            for(int k = 0; k < n; ++k) {
                tmp[k] = edge.getAttributes().createPoint(edge.getPoint(k));
            }

            if (this.view != edge) {
                this.view = edge;
                this.installAttributes(this.view);
            }

            // The copies are java.awt.Point, so each coordinate is rounded to a whole number, for
            // example 10.6 becomes 11.
            for(i = 0; i < n; ++i) {
                tmp[i] = new Point();
                tmp[i].setLocation(edge.getPoint(i));
            }

            Point2D[] linepoint = tmp;
            // i is reused here as the number of passes.
            i = 1; // Anzahl der Durchläufe: 1, im Parallelmodus 2

            if (this.parallelMode == 2.0F) {
                // The result holds 2n points, the first n for one side and the next n for the
                // other; each pass copies its half into tmp below.
                linepoint = this.computeOffsetPoints(tmp, lineOffset);
                i = 2;
            }

            // Construct the Shape
            if (this.view.sharedPath == null) {
                this.view.sharedPath = new GeneralPath(1);
            } else {
                this.view.sharedPath.reset();
            }

            // Clearing all three first keeps decorations from an earlier call from surviving when
            // this edge has none.
            this.view.lineShape = this.view.endShape = this.view.beginShape = null;
            if (this.beginDeco != 0) {
                // The decorations are made from the unshifted points before the passes overwrite
                // tmp, so arrows sit on the centre line even in parallel mode.
                this.view.beginShape = this.createLineEnd(this.beginSize, this.beginDeco, tmp[1], tmp[0]);
            }

            if (this.endDeco != 0) {
                this.view.endShape = this.createLineEnd(this.endSize, this.endDeco, tmp[n - 2], tmp[n - 1]);
            }

            for(int pass = 0; pass < i; ++pass) {
                if (this.parallelMode != 1.0F) {
                    // Pass 0 copies linepoint[0..n-1] and pass 1 copies linepoint[n..2n-1]; with
                    // one pass and no offset, linepoint is tmp itself and the copy changes
                    // nothing.
                    System.arraycopy(linepoint, pass * n, tmp, 0, n);
                }


                // With only two points, p1 is the same as pe and pen_1 the same as p0.
                Point2D p0 = tmp[0];
                Point2D pe = tmp[n - 1];
                Point2D p1 = tmp[1];
                Point2D pen_1 = tmp[n - 2];

                // Define Line to pe outside icon
                // 12 = Bezier, 13 = Spline
                if ((this.lineStyle == 12) && (n > 2)) {
                    bezier = new BezierCurve(tmp);
                    // pen_1 is replaced by the Bezier's last point; only the single-cubic branch
                    // below uses it.
                    pen_1 = bezier.getPoint(bezier.getPointCount()-1);
                }
                else if ((this.lineStyle == 13) && (n > 2)) {
                    spline= new SplineCurve(tmp);
                    // The end direction is taken at t = 0.99, just before the end of the spline.
                    double dx= spline.getDirectionX(0.99);
                    double dy= spline.getDirectionY(0.99);
                    pen_1.setLocation(pe.getX()-10*dx,pen_1.getY()-10*dy);
                }



                this.view.sharedPath.moveTo((float)p0.getX(), (float)p0.getY());

                // TODO optimize this when lineWidth or dash or something is there
                if (this.lineStyle == 12 && n > MIN_POINTS) {
                    // With MIN_POINTS at 3, this branch takes four or more points and draws one
                    // cubic from p0 to pe with p1 and pen_1 as control points, so the path passes
                    // only through p0 and pe.
                    this.view.sharedPath.curveTo((float)p1.getX(), (float)p1.getY(), (float)pen_1.getX(), (float)pen_1.getY(), (float)pe.getX(), (float)pe.getY());
                } else if ((this.lineStyle == 12) && (n > 2) ) {
                    // Reached only with exactly three points, since style 12 with more points
                    // takes the branch above.
                    Point[] points = bezier.getControlPoints();

                    // Quadratische Bezier-Kurve vom ersten zum zweiten Punkt des Links
                    this.view.sharedPath.quadTo(points[0].x,points[0].y, (float) p1.getX(), (float) p1.getY());


                    // Kubische Kurven zwischen den inneren Punkten
                    for (int j = 2; j < n-1; j++) {
                        // Segment j reads control points 2j-3 and 2j-2, for example 1 and 2 when j
                        // = 2. With three points j starts at 2 while n-1 is 2, so this body never
                        // runs and the path is just the two quadratic segments.
                        Point2D p = tmp[j];
                        Point p1b = points[2*j-3];
                        Point p2b = points[2*j-2];
                        this.view.sharedPath.curveTo(p1b.x, p1b.y, p2b.x, p2b.y, (float) p.getX(), (float) p.getY());
                    }

                    //Zeichne einen quadratische Bezier zum letzten Punkt des Links
                    this.view.sharedPath.quadTo(points[points.length-1].x,points[points.length-1].y, (float)tmp[n-1].getX(), (float)tmp[n-1].getY());

                } else if( (this.lineStyle == 13) && (n > 2)){
                    // Joins samples of the spline, taken at steps of 0.01 in t, with straight
                    // segments.
                    for (double t=0;t<=1;t+=0.01){
                        double[] punkt= spline.getPointAt(t);
                        this.view.sharedPath.lineTo((float)punkt[0],(float)punkt[1]);
                    }
                }
                else {

                    // Plain polyline through every inner point to pe; this is used for any other
                    // style and for two-point edges of styles 12 and 13.
                    for(int j = 1; j < n - 1; ++j) {
                        this.lastPoints[0] = tmp[j].getX();
                        this.lastPoints[1] = tmp[j].getY();

                        this.view.sharedPath.lineTo((float)tmp[j].getX(), (float)tmp[j].getY());
                    }
                    this.lastPoints[2] = pe.getX();
                    this.lastPoints[3] = pe.getY();
                    this.view.sharedPath.lineTo((float)pe.getX(), (float)pe.getY());
                }
                // Leaves the current point at pe, so appending a decoration with connect set to
                // true turns its first move into a line from here.
                this.view.sharedPath.moveTo((float)pe.getX(), (float)pe.getY());
            }

            // The clone keeps only the line, because it is taken before the decorations are
            // appended to the shared path.
            this.view.lineShape = (GeneralPath)this.view.sharedPath.clone();
            if (this.view.endShape != null) {
                this.view.sharedPath.append(this.view.endShape, true);
            }

            if (this.view.beginShape != null) {
                this.view.sharedPath.append(this.view.beginShape, true);
            }

            return this.view.sharedPath;
        }
    }

    /**
     * Returns two shifted copies of the polyline in one array, indices 0 to n-1 on one side and n
     * to 2n-1 on the other. The ends move by offset/2 across the first or last segment and are
     * pulled inward by the decoration size, while inner points move along the corner bisector by a
     * miter length. Example: offset 4 gives space 2.4 and beginSep 2, so a horizontal first
     * segment from (0,0) to (10,0) without decoration puts res[0] at (0,-2) and res[n] at (0,2).
     */
    private Point[] computeOffsetPoints(Point2D[] pt, float offset) {
        float space = offset / 2.0F + 0.4F;
        float beginSep = offset / 2.0F;
        if (pt == null) {
            return null;
        } else {
            int n = pt.length;
            Point[] res = new Point[2 * n];
            if (n == 0) {
                return res;
            } else if (n == 1) {
                int x = (int)pt[0].getX();
                int y = (int)pt[0].getY();
                res[0] = new Point(x, y + (int)space);
                res[1] = new Point(x, y + (int)space);
                return res;
            } else {
                Point2D.Float lastUnit = this.unitVector(pt[0], pt[1]);
                // vy holds the x component and vx the y component, so (vx, -vy) is the segment
                // direction turned by a quarter turn.
                float vy = lastUnit.x;
                float vx = lastUnit.y;
                float beginLen = this.beginDeco != 0 ? this.beginSize : 0.0F;
                res[0] = new Point((int)pt[0].getX() + (int)(beginLen * vy) + (int)(vx * beginSep), (int)pt[0].getY() + (int)(beginLen * vx) - (int)(vy * beginSep));
                res[n] = new Point((int)pt[0].getX() + (int)(beginLen * vy) - (int)(vx * beginSep), (int)pt[0].getY() + (int)(beginLen * vx) + (int)(vy * beginSep));

                for(int i = 1; i < n - 1; ++i) {
                    vy = lastUnit.x;
                    vx = lastUnit.y;
                    Point2D.Float unit = this.unitVector(pt[i], pt[i + 1]);
                    // This is the dot product of the previous and next unit directions, the cosine
                    // of the turning angle, and nsep is space divided by the cosine of half that
                    // angle. Example: no turn gives nsep = space, while a right-angle turn gives
                    // space / 0.707, about 1.41 times space.
                    float cos2theta = unit.x * vy + unit.y * vx;
                    float nsep = (float)((double)space / Math.cos(Math.acos(cos2theta) / 2.0));
                    // The normalized difference of the two unit directions; on a straight run it
                    // is zero, which unitVector returns as (0,0), and the next branch replaces it
                    // with the plain perpendicular.
                    Point2D.Float bis = this.unitVector(lastUnit, unit);
                    float vybis = bis.x;
                    float vxbis = bis.y;
                    int dx = (int)((float)nsep * vybis);
                    int dy = (int)((float)nsep * vxbis);
                    if (dx == 0 && dy == 0) {
                        dx = (int)((float)nsep * vx);
                        dy = (int)(-((float)nsep * vy));
                    } else if (Math.abs((double)nsep) > 200.0) {
                        dx = (int)(space * vx);
                        dy = (int)(-(space * vy));
                    }

                    res[i] = new Point((int)(pt[i].getX() + (double)dx), (int)(pt[i].getY() + (double)dy));
                    res[i + n] = new Point((int)(pt[i].getX() - (double)dx), (int)(pt[i].getY() - (double)dy));
                    // This is the sign of the cross product of the two directions. The bisector
                    // lands on the other side for turns one way, so the pair is swapped to keep
                    // res[i] on the same side as res[0].
                    if (vy * unit.y - vx * unit.x > 0.0F) {
                        Point tmp = res[i];
                        res[i] = res[i + n];
                        res[i + n] = tmp;
                    }

                    lastUnit = unit;
                }

                // For two points this is the same segment as the first.
                lastUnit = this.unitVector(pt[n - 2], pt[n - 1]);
                vy = lastUnit.x;
                vx = lastUnit.y;
                float endLen = this.endDeco != 0 ? this.endSize : 0.0F;
                // endLen pulls the end back along the last segment so the shifted lines stop
                // before an end decoration.
                res[n - 1] = new Point((int)pt[n - 1].getX() - (int)(endLen * vy) + (int)(vx * beginSep), (int)pt[n - 1].getY() - (int)(endLen * vx) - (int)(vy * beginSep));
                res[2 * n - 1] = new Point((int)pt[n - 1].getX() - (int)(endLen * vy) - (int)(vx * beginSep), (int)pt[n - 1].getY() - (int)(endLen * vx) + (int)(vy * beginSep));
                return res;
            }
        }
    }

    /**
     * Direction from pt0 to pt1 scaled to length one; coincident points give (0,0) instead of a
     * division by zero.
     */
    private Point2D.Float unitVector(Point2D pt0, Point2D pt1) {
        float vx = (float)(pt1.getX() - pt0.getX());
        float vy = (float)(pt1.getY() - pt0.getY());
        float len = (float)Math.sqrt((double)(vx * vx + vy * vy));
        return len == 0.0F ? new Point2D.Float(0.0F, 0.0F) : new Point2D.Float(vx / len, vy / len);
    }



}
