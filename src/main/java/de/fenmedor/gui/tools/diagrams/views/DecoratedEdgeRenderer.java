package de.fenmedor.gui.tools.diagrams.views;

import de.fenmedor.ModelerSettings;
import de.fenmedor.gui.tools.diagrams.DiagramUtilities;
import de.fenmedor.util.math.BezierCurve;
import de.fenmedor.util.math.MathUtil;
import de.fenmedor.util.math.Spline2D;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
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
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.jgraph.graph.CellView;
import org.jgraph.graph.DefaultEdge;
import org.jgraph.graph.EdgeRenderer;
import org.jgraph.graph.EdgeView;
import org.jgraph.graph.GraphConstants;

/**
 * Edge renderer that draws marker decorations along bezier, spline and orthogonal edges and notifies its listeners
 * whenever the edge shape is created.
 */
public class DecoratedEdgeRenderer extends EdgeRenderer
{

	private DefaultEdge edge;

	private final GeneralPath path = new GeneralPath();

	private ArrayList listeners = new ArrayList();

	private Map attributes;

	private Logger logger = Logger.getLogger(this.getClass().getName());

	/** Number of decorations of the current edge. */
	protected transient int decorationCount;

	/** Bezier spline for the current edge. */
	protected BezierCurve bezier;

	/** Spline for the current edge. */
	protected Spline2D spline;

	/** Sampled spline coordinates, x and y alternating. */
	protected double[] splinePoints = new double[2 * 81];

	/**
	 * Constructs an edge renderer.
	 */
	protected DecoratedEdgeRenderer()
	{
	}

	/**
	 * Sets the edge for this renderer.
	 */
	public void setEdge(DefaultEdge edge)
	{
		this.edge = edge;
	}

	/**
	 * Installs the attributes for this renderer.
	 */
	protected void installAttributes(CellView view)
	{
		super.installAttributes(view);
		attributes = view.getAllAttributes();
		decorationCount = DiagramUtilities.getMarkerCount(attributes);
		if (lineStyle == GraphConstants.STYLE_BEZIER)
		{
			// Cleared so the bezier or spline is rebuilt for the new attributes; createShape
			// assigns it again when the edge has more than two points.
			bezier = null; // Lazy Eval
		}
		else if (lineStyle == GraphConstants.STYLE_SPLINE)
		{
			spline = null; // Lazy Eval
		}
	}

	/**
	 * Paints the edge, its decorations and its description icon.
	 */
	public void paint(Graphics g)
	{

		// A NullPointerException anywhere in painting only drops the rest of this edge's
		// decorations and is logged at FINE, so one inconsistent model element cannot stop the
		// whole diagram from repainting.
		try
		{
			super.paint(g);

			final Graphics2D graphicsG2d = (Graphics2D) g;

			// Pure stroke control keeps the decoration quads from being shifted to pixel
			// boundaries, so they stay aligned with the curve.
			graphicsG2d
					.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
			if (decorationCount > 0)
			{
				drawDecorations(g, decorationCount);
			}

			// Paint other Decorations
			if (attributes != null && view != null)
			{
				Icon icon = GraphConstants.getIcon(attributes);
				if (ModelerSettings.isDescriptionIcon() && icon != null)
				{

					// The icon attribute is assumed to be an ImageIcon; any other Icon type gives
					// a ClassCastException, which the NullPointerException handler does not catch.
					Image img = ((ImageIcon) icon).getImage();

					Point2D labelPos = getLabelPosition(view);
					// The icon is drawn 10 pixels right of and below the label position so it does
					// not cover the label text.
					g.drawImage(img, (int) (labelPos.getX() + 10), (int) (labelPos.getY() + 10), this);
				}

			}
		}
		catch (NullPointerException e1)
		{
			logger.log(Level.FINE, "NPE while drawing end of shape caused by model error");
		}
	}

	/**
	 * Draws end decorations for the the attached edge.
	 */
	private final void drawDecorations(Graphics g, int decCount)
	{
		Graphics2D g2 = (Graphics2D) g;

		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);

		if (lineStyle == GraphConstants.STYLE_BEZIER)
		{
			g2.setColor(getForeground());
			for (int i = 0; i < decCount; i++)
			{
				// The shared path is reset before each marker so every fill draws exactly one
				// quad.
				path.reset();
				// Each marker is lineWidth + 5 along the normal and lineWidth / 2 along the
				// tangent; for a line width of 1 this gives a half height of 6 and a half width of
				// 0.5.
				appendEndDecoration(path, i, lineWidth + 5, lineWidth / 2.0f);
				g2.fill(path);
			}
		}
		else if (lineStyle == GraphConstants.STYLE_SPLINE)
		{
			g2.setColor(getForeground());
			for (int i = 0; i < decCount; i++)
			{
				path.reset();
				appendSplineArrow(i, lineWidth + 5, lineWidth / 2.0f);
				g2.fill(path);
			}
		}
		else if (lineStyle == GraphConstants.STYLE_ORTHOGONAL)
		{
			g2.setColor(getForeground());
			for (int i = 0; i < decCount; i++)
			{
				path.reset();
				appendSplineHead(i, lineWidth + 5, lineWidth / 2.0f);
				g2.fill(path);
			}
		}
	}

	/**
	 * Appends an end decoration to the given path.
	 */
	private final void appendEndDecoration(GeneralPath p, int index, float h, float w)
	{
		// Find a point on the bezier at a certain distance from the end
		// and get the normal at that point
		float[] pt = bezierPointAndNormal(30 + endSize + 10 * index, h);

		float arrowHeadX = pt[0];
		float arrowHeadY = pt[1];
		float normalH_X = pt[2];
		float normalH_Y = pt[3];
		float normalW_X = w * (pt[4] - pt[0]) / 2;
		float normalW_Y = w * (pt[5] - pt[1]) / 2;

		// The four corners are point ± normalH ± normalW, which makes a quad centred on the curve
		// point.
		p.moveTo(arrowHeadX + normalH_X - normalW_X, arrowHeadY + normalH_Y - normalW_Y);
		p.lineTo(arrowHeadX + normalH_X + normalW_X, arrowHeadY + normalH_Y + normalW_Y);
		p.lineTo(arrowHeadX - normalH_X + normalW_X, arrowHeadY - normalH_Y + normalW_Y);
		p.lineTo(arrowHeadX - normalH_X - normalW_X, arrowHeadY - normalH_Y - normalW_Y);
		p.closePath();
	}

	/**
	 * Appends an end decoration to the given path.
	 */
	private final void appendSplineArrow(int index, float h, float w)
	{
		Spline2D s = splineOf(view);
		// The arc length is mapped linearly to the parameter. The first marker sits at half the
		// length plus endSize from the end; for example, with length 200, endSize 10 and index 1,
		// t = 1 - (100 + 10 + 10) / 200 = 0.4.
		double t = 1.0 - (s.getLength() * 0.5 + endSize + 10 * index) /
				s.getLength();

		double[] P = s.getPoint(t);
		float arrowHeadX = (float) P[0];
		float arrowHeadY = (float) P[1];

		// A tangent of zero length would divide by zero here and produce NaN corners.
		float tangentX = (float) s.getDx(t);
		float tangentY = (float) s.getDy(t);
		float tangentLen = MathUtil.hypot(tangentX, tangentY);
		tangentX /= tangentLen;
		tangentY /= tangentLen;
		// Rotating the unit tangent by 90 degrees gives the direction across the line, scaled by
		// h.
		float normalH_X = tangentY * h;
		float normalH_Y = -tangentX * h;
		float normalW_X = w * tangentX;
		float normalW_Y = w * tangentY;

		path.moveTo(arrowHeadX + normalH_X - normalW_X, arrowHeadY + normalH_Y - normalW_Y);
		path.lineTo(arrowHeadX + normalH_X + normalW_X, arrowHeadY + normalH_Y + normalW_Y);
		path.lineTo(arrowHeadX - normalH_X + normalW_X, arrowHeadY - normalH_Y + normalW_Y);
		path.lineTo(arrowHeadX - normalH_X - normalW_X, arrowHeadY - normalH_Y - normalW_Y);
		path.closePath();
	}

	/**
	 * Appends an end decoration to the given path.
	 */
	private final void appendSplineHead(int index, float h, float w)
	{
		Spline2D s = splineOf(view);
		// This is the same placement as appendSplineArrow, but it starts at 20% of the length from
		// the end instead of 50%.
		double t = 1.0 - (s.getLength() * 0.2 +
		endSize + 10 * index) / s.getLength();

		double[] P = s.getPoint(t);
		float arrowHeadX = (float) P[0];
		float arrowHeadY = (float) P[1];

		float tangentX = (float) s.getDx(t);
		float tangentY = (float) s.getDy(t);
		float tangentLen = MathUtil.hypot(tangentX, tangentY);
		tangentX /= tangentLen;
		tangentY /= tangentLen;
		float normalH_X = tangentY * h;
		float normalH_Y = -tangentX * h;
		float normalW_X = w * tangentX;
		float normalW_Y = w * tangentY;

		path.moveTo(arrowHeadX + normalH_X - normalW_X, arrowHeadY + normalH_Y - normalW_Y);
		path.lineTo(arrowHeadX + normalH_X + normalW_X, arrowHeadY + normalH_Y + normalW_Y);
		path.lineTo(arrowHeadX - normalH_X + normalW_X, arrowHeadY - normalH_Y + normalW_Y);
		path.lineTo(arrowHeadX - normalH_X - normalW_X, arrowHeadY - normalH_Y - normalW_Y);
		path.closePath();
	}

	/**
	 * Returns the bounds required to paint the specified edge.
	 */
	public Rectangle2D getPaintBounds(EdgeView ev)
	{

		// This fallback rectangle is used when there is no view or when the superclass computation
		// throws.
		Rectangle2D r = new Rectangle2D.Double(10, 10, 20, 20);

		if (ev != null)
		{
			try
			{
				r = super.getPaintBounds(ev);
			}
			catch (NullPointerException e1)
			{
				logger.log(Level.FINE, "DecisiveEdgeRenderer.getPaintBounds_could not paint bounds");
			}
		}

		// The bounds grow by 30 on each side so that the decorations and the description icon,
		// which are drawn outside the plain edge shape, are still repainted.
		r = new Rectangle2D.Double(r.getX() - 30, r.getY() - 30, r.getWidth() + 60, r.getHeight() + 60);

		return r;
	}

	/**
	 * Returns the position for the cell's label, where cell is the super edge for the specified edge view.
	 */
	public Point2D getLabelPosition(EdgeView ev)
	{
		Point2D labelPos = null;

		labelPos = super.getLabelPosition(ev);
		return labelPos;
	}

	/**
	 * Returns a point on the quadratic end segment of the bezier at the given distance from the end, together with
	 * the normal scaled by h and the point shifted along the tangent.
	 * 
	 * @returns (x, y, normalx, normaly, shiftedx, shiftedy)
	 */
	private final float[] bezierPointAndNormal(float tanLength, float h)
	{

		// Get Bezier
		BezierCurve bzr = bezierOf(view);
		int pointCount = view.getPointCount();

		// Calculate points on Spline
		Point a = new Point();
		// Point truncates the coordinates to integers, so the end parametrisation works on whole
		// pixels.
		a.setLocation((view.getPoint(0)));
		Point c = new Point();
		c.setLocation((view.getPoint(pointCount - 1)));

		// If there are only two point -> param is really easy
		Point b;
		if (pointCount == 2)
		{
			// For a straight two-point edge, a control point offset from the midpoint stands in
			// for the missing intermediate point.
			b = controlPoint(a, c);
		}
		else
		{
			b = new Point();
			b.setLocation((view.getPoint(pointCount - 2)));
		}
		Point ctrl = bzr.getControlPoint(bzr.getControlPointCount() - 1);

		// End Parametrisierung
		float abtan = MathUtil.hypot(b.x - c.x, b.y - c.y);
		// The target distance is divided by the length of the last segment, so t is only inside
		// 0..1 while that distance is shorter than the segment.
		float t = tanLength / abtan;

		// Point and tangent
		float v_x = t * t * b.x + 2 * (1 - t) * t * ctrl.x + (1 - t) * (1 - t) * c.x;
		float v_y = (t) * (t) * b.y + 2 * (1 - t) * t * ctrl.y + (1 - t) * (1 - t) * c.y;
		float v_z = (-2 * t * b.x) + (2 * ctrl.x) - (4 * (1 - t) * ctrl.x) + (2 * (1 - t) * c.x);
		float v_w = (-2 * t * b.y) + (2 * ctrl.y) - (4 * (1 - t) * ctrl.y) + (2 * (1 - t) * c.y);

		float lentan = MathUtil.hypot(v_z, v_w);

		// normalH is rotated perpendicular to tangent vector
		float normalH_X = -h * v_w / lentan;
		float normalH_Y = h * v_z / lentan;

		// normalW is in direction of tangent vector
		float normalW_X = 2 * v_z / lentan;
		float normalW_Y = 2 * v_w / lentan;

		float arrowHeadX = v_x + normalW_X;
		float arrowHeadY = v_y + normalW_Y;

		return new float[]{v_x, v_y, normalH_X, normalH_Y, arrowHeadX, arrowHeadY};

	}

	/**
	 * Returns the control point for the straight edge view from v1 to v2.
	 */
	private final Point controlPoint(Point v1, Point v2)
	{
		// The control point is the midpoint offset by a third of the segment, rotated 90 degrees.
		// From (0,0) to (30,0) this gives (15 - 0, 0 + 10) = (15,10).
		return new Point(((v1.x + v2.x) / 2) - ((v2.y - v1.y) / 3), ((v1.y + v2.y) / 2) +
				((v2.x - v1.x) / 3));
	}

	/**
	 * Returns a copy of the points in the specified view.
	 */
	private final Point2D[] copyPoints(EdgeView view)
	{
		int n = view.getPointCount();
		Point2D[] pts = new Point2D[n];
		for (int i = 0; i < n; i++)
		{
			// The points are cloned so that the curve objects cannot change the view's own points.
			pts[i] = (Point2D) view.getPoint(i).clone();
		}
		return pts;
	}

	/**
	 * Returns a new spline through the points of the specified view.
	 */
	private final Spline2D splineOf(EdgeView view)
	{
		Point2D[] pts = copyPoints(view);
		return new Spline2D(pts);
	}

	/**
	 * Returns a new bezier curve through the points of the specified view.
	 */
	private final BezierCurve bezierOf(EdgeView view)
	{
		Point2D[] pts = copyPoints(view);

		return new BezierCurve(pts);
	}

	/**
	 * Returns a shape that represents the edge in the diagram
	 */
	protected Shape createShape()
	{

		int n = view.getPointCount();
		if (n > 1)
		{
			EdgeView tmp = view;
			Point2D[] points = new Point2D[n];
			for (int i = 0; i < n; i++)
			{
				points[i] = tmp.getAttributes().createPoint(view.getPoint(i));
			}
			if (view != tmp)
			{
				view = tmp;
				installAttributes(view);
			}
			// sharedPath is the shared return value for many internal methods.
			if (view.sharedPath == null)
			{
				view.sharedPath = new GeneralPath(GeneralPath.WIND_NON_ZERO);
			}
			else
			{
				view.sharedPath.reset();
			}
			tmp = view;
			EdgeView tmp2 = view;
			view.endShape = null;
			tmp2.lineShape = null;
			tmp.beginShape = null;
			Point2D src = points[0];
			Point2D dst = points[n - 1];
			Point2D p1 = points[1];
			Point2D p2 = points[n - 2];
			// With only two points, bezier and spline edges fall through to the straight-line
			// drawing.
			if (lineStyle == GraphConstants.STYLE_BEZIER && n > 2)
			{
				bezier = new BezierCurve(points);
				// The arrow at the end is aimed from the last bezier control point, so it follows
				// the curve's final direction.
				p2 = bezier.getControlPoint(bezier.getControlPointCount() - 1);
			}
			else if (lineStyle == GraphConstants.STYLE_SPLINE && n > 2)
			{
				spline = new Spline2D(points);
				// At t = 0.9875 the point is one sample step before the end. The offset from the
				// end is scaled by 128 to make a distant point that gives the arrow direction.
				double[] P = spline.getPoint(0.9875);
				p2 = new Point2D.Double(dst.getX() - (dst.getX() - P[0]) * 128.0, dst.getY() -
						(dst.getY() - P[1]) * 128.0);
			}
			if (beginDeco != 0)
			{
				view.beginShape = createLineEnd(beginSize, beginDeco, p1, src);
			}
			if (endDeco != 0)
			{
				view.endShape = createLineEnd(endSize, endDeco, p2, dst);
			}
			if (view.sharedPath == null)
			{
				view.sharedPath = new GeneralPath(GeneralPath.WIND_NON_ZERO);
			}
			view.sharedPath.moveTo((float) src.getX(), (float) src.getY());
			if (lineStyle == GraphConstants.STYLE_BEZIER && n > 2)
			{
				Point[] ctrl = bezier.getControlPoints();
				view.sharedPath.quadTo((float) ctrl[0].getX(), (float) ctrl[0].getY(), (float) p1.getX(),
						(float) p1.getY());
				for (int i = 2; i < n - 1; i++)
				{
					Point2D c1 = ctrl[2 * i - 3];
					Point2D c2 = ctrl[2 * i - 2];
					view.sharedPath.curveTo((float) c1.getX(), (float) c1.getY(), (float) c2.getX(),
							(float) c2.getY(), (float) points[i].getX(), (float) points[i].getY());
				}
				Point2D c3 = ctrl[ctrl.length - 1];
				view.sharedPath.quadTo((float) c3.getX(), (float) c3.getY(), (float) points[n - 1].getX(),
						(float) points[n - 1].getY());
			}
			else if (lineStyle == GraphConstants.STYLE_SPLINE && n > 2)
			{
				int cnt = 0;
				// The step 0.0125 gives up to 81 samples, and that is the size of splinePoints (2
				// * 81). Floating-point sums can make the last sample fall just short of t = 1.
				for (double t = 0.0; t <= 1.0; t += 0.0125)
				{
					if (spline != null)
					{
						double[] P = spline.getPoint(t);
						splinePoints[cnt] = P[0];
						splinePoints[cnt + 1] = P[1];
						try
						{
							view.sharedPath.lineTo((float) P[0], (float) P[1]);
						}
						catch (Exception e)
						{
							if (view.sharedPath == null)
							{
								view.sharedPath = new GeneralPath(GeneralPath.WIND_NON_ZERO);
								try
								{
									view.sharedPath.lineTo((float) P[0], (float) P[1]);
								}
								catch (IllegalPathStateException e1)
								{
									view.sharedPath.moveTo((float) P[0], (float) P[1]);
									logger.log(Level.FINE, "NPE in sharedPath");
								}
							}
						}
						cnt += 2;
					}
				}
			}
			else
			{
				for (int i = 1; i < n - 1; i++)
				{
					view.sharedPath.lineTo((float) points[i].getX(), (float) points[i].getY());
				}
				view.sharedPath.lineTo((float) dst.getX(), (float) dst.getY());
			}
			if (view.sharedPath == null)
			{
				view.sharedPath = new GeneralPath(GeneralPath.WIND_NON_ZERO);
			}
			view.sharedPath.moveTo((float) dst.getX(), (float) dst.getY());
			// lineShape is cloned before the end shapes are appended, so it holds only the line
			// itself.
			view.lineShape = (GeneralPath) view.sharedPath.clone();
			if (view.endShape != null)
			{
				view.sharedPath.append(view.endShape, true);
			}
			if (view.beginShape != null)
			{
				view.sharedPath.append(view.beginShape, true);
			}
			AffineTransform transform = new AffineTransform();
			if (view.sharedPath == null)
			{
				view.sharedPath = new GeneralPath(GeneralPath.WIND_NON_ZERO);
			}
			PathIterator r = view.sharedPath.getPathIterator(transform);
			int cnt = 0;
			while (!r.isDone())
			{
				r.next();
				cnt++;
			}
			// Listeners are told after every shape build, and the event carries no property name
			// or values.
			fireChange();
			return view.sharedPath;
		}
		return null;
	}

	private void fireChange()
	{
		PropertyChangeEvent event = new PropertyChangeEvent(this, null, null, null);
		for (int i = 0; i < listeners.size(); i++)
		{
			PropertyChangeListener listener = (PropertyChangeListener) listeners.get(i);
			listener.propertyChange(event);
		}
	}

	public void addPropertyChangeListener(PropertyChangeListener listener)
	{
		listeners.add(listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener)
	{
		listeners.remove(listener);
	}

}
