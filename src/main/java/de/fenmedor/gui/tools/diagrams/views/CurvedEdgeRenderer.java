/*
 * Renders JGraph diagram edges in two curved line styles: a Bezier style built from BezierCurve
 * control points, and a spline style sampled from a ParametricSpline. Other styles, and edges with
 * only two points, are drawn as straight segments. createShape builds the view's cached outline
 * (line, begin and end decorations) and then notifies the registered property change listeners.
 * installAttributes reads the marker count and drops the cached curve of the active style. After
 * the superclass paints, each marker is filled as a small bar across the curve, and label position
 * and paint bounds are adjusted for the curves.
 */
package de.fenmedor.gui.tools.diagrams.views;

import de.fenmedor.gui.tools.diagrams.DiagramUtilities;
import de.fenmedor.util.math.BezierCurve;
import de.fenmedor.util.math.MathUtils;
import de.fenmedor.util.math.ParametricSpline;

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

/**
 * Curve objects and the sample buffer live in fields, so their contents belong to whichever view
 * had its shape built most recently.
 */
public class CurvedEdgeRenderer extends EdgeRenderer {

	 private DefaultEdge edge;
  /**
   * Scratch path shared by both arrow builders; drawLineEnds resets it before each marker so the
   * bars do not accumulate.
   */
  private final GeneralPath path = new GeneralPath();
  private ArrayList	listeners	=	new ArrayList();
	
	private Logger	logger	=	Logger.getLogger(getClass().getName());

    /** Int specifying the number of decorations on this edge. */
    protected transient int decoCount;

	/**
	 * Rebuilt by createShape for Bezier edges with more than two points, and set to null by
	 * installAttributes while that style is active.
	 */
	protected	BezierCurve		bezier;
	protected	ParametricSpline	spline;
	/**
	 * Filled in x,y pairs by the spline branch of createShape, one pair per step of 0.0125 from 0
	 * to 1.
	 */
	protected	double[]	splineSamples	=	new double [162];	// x and y of each of the 81 spline samples

    protected CurvedEdgeRenderer() {
    }

  public void setEdge(DefaultEdge edge) {
    this.edge = edge;
  }
  
	// line style 12 draws a Bezier curve, line style 13 a parametric spline
	@Override
	protected void installAttributes(CellView view) {
		super.installAttributes(view);
		// The marker count decides how many bars paint draws on the edge; zero means no bars.
		decoCount		=	DiagramUtilities.getMarkerCount(view.getAllAttributes());
		if (lineStyle == GraphConstants.STYLE_BEZIER) bezier = null;
		else if (lineStyle	== GraphConstants.STYLE_SPLINE)	spline = null;
	}

	@Override
	public void paint(Graphics graphics) {
		// A NullPointerException anywhere in painting is only logged at FINE level, so the edge is
		// simply left partly drawn.
		try{
		super.paint(graphics);
        ((Graphics2D)graphics).setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
		if (decoCount > 0) {
			drawLineEnds(graphics, decoCount);
		}
	}catch(NullPointerException npe){
		logger.log(Level.FINE, "NPE while drawing end of shape caused by model error");
	}
}

  private final void drawLineEnds(Graphics graphics, int decoCount) {
      Graphics2D g = (Graphics2D) graphics;
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
          RenderingHints.VALUE_ANTIALIAS_ON);
      g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
          RenderingHints.VALUE_FRACTIONALMETRICS_ON);

		// Only the Bezier and spline styles get markers; for any other style the loop count is
		// ignored and nothing extra is drawn.
		if (lineStyle == GraphConstants.STYLE_BEZIER) {
			g.setColor(this.getForeground());
		for(int i = 0; i < decoCount; i++){
		path.reset();
		// Marker i sits 10 pixels further from the end than marker i-1. With a line width of 1 the
		// bar reaches 6 pixels to each side of the curve.
		buildBezierArrow(path, i, lineWidth + 5 , lineWidth / 2);
		g.fill(path);
		}  
			
		} else if (lineStyle	== GraphConstants.STYLE_SPLINE) {
			g.setColor(this.getForeground());
		for(int i = 0; i < decoCount; i++){
		path.reset();
		buildSplineArrow(i, lineWidth + 5 , lineWidth / 2);
		g.fill(path);
		}  
		}
	}

	private final void buildBezierArrow(GeneralPath path, int number, float length, float width) {
		// The six values are the anchor point, the normal scaled to length, and a point two units
		// along the tangent. Subtracting the anchor turns that point into a tangent offset of
		// length 2.
		float[]	def	=computeArrowBasis(30 + endSize + 10 * number, length); 
		  float x = def[0];
		  float y = def[1];
		  float delta_x = def[2];
		  float delta_y = def[3];
		  float gamma_x = def[4] - x;
		  float gamma_y = def[5] - y;

		  // The four corners are the anchor plus or minus the normal, plus or minus the tangent
		  // offset, so the bar is 2*length wide and 4 units thick along the curve.
		  path.moveTo(x + delta_x - gamma_x , y + delta_y - gamma_y);
		  path.lineTo(x + delta_x + gamma_x , y + delta_y + gamma_y);
		  path.lineTo(x - delta_x + gamma_x , y - delta_y + gamma_y);
		  path.lineTo(x - delta_x - gamma_x , y - delta_y - gamma_y);
		  path.closePath();
	}

	private final void buildSplineArrow(int number, float length, float width) {
		ParametricSpline	arrowSpline	=	createSpline(view);

		// This treats the spline parameter as proportional to length and moves back from the
		// midpoint. For example, with length 200, endSize 10 and marker 0, epsilon = (100+10)/200
		// = 0.55, so t = 0.45.
		double	epsilon	=	(arrowSpline.getLength() * 0.5 + endSize + 10 * number) / arrowSpline.getLength();
		double	t	=	1 - epsilon;

			double[]	point	=	arrowSpline.evaluate(t);
			float	x	=	(float) point[0];
			float	y	=	(float) point[1];
			float	delta_x	= (float) arrowSpline.getDx(t);
			float	delta_y	= (float) arrowSpline.getDy(t); 
			float radius = MathUtils.hypot(delta_x, delta_y);
			delta_x = delta_x / radius;
			delta_y = delta_y / radius;
			// (n_x, n_y) is the unit tangent turned by a right angle and scaled to length; gamma
			// is the tangent scaled to width, giving a bar 2*length across and 2*width along the
			// curve.
			float n_x = length *	delta_y;
			float n_y = -length *	delta_x;
			float gamma_x = width * delta_x;
			float gamma_y = width * delta_y;			

			path.moveTo(x + n_x - gamma_x , y + n_y - gamma_y);
			path.lineTo(x + n_x + gamma_x , y + n_y + gamma_y);
			path.lineTo(x - n_x + gamma_x , y - n_y + gamma_y);
			path.lineTo(x - n_x - gamma_x , y - n_y - gamma_y);
			
			path.closePath();
	}

@Override
public Rectangle2D getPaintBounds(EdgeView view) {
	// When the view is null or the superclass throws, this fallback box is used. Either way 30
	// pixels are added on every side, so the fallback becomes (-20,-20,80,80), leaving room for
	// markers and labels.
	Rectangle2D	retVal	= new Rectangle2D.Double(10,10,20,20);
	if (view != null) {
		try{
			retVal = super.getPaintBounds(view);
			
		}catch(NullPointerException npe){
			logger.log(Level.FINE, "DecisiveEdgeRenderer.getPaintBounds_could not paint bounds");
		}
	}
	
	return new Rectangle2D.Double(retVal.getX()-30, retVal.getY() -30, retVal.getWidth() + 60, retVal.getHeight() + 60);
}

@Override
public	Point2D	getLabelPosition(EdgeView view) {
	Point2D			retVal = null;
	Rectangle2D		bounds	=	getPaintBounds(view);

	if (lineStyle	==	GraphConstants.STYLE_BEZIER) {
	       	if (bounds != null)
			retVal = getBezierLabelPosition(view);			
	       	    }
	else if (lineStyle	==	GraphConstants.STYLE_SPLINE) {
	       	if (bounds != null)
			retVal = getSplineLabelPosition(view);			
	       	    }
	else	retVal = super.getLabelPosition(view);
	
	return retVal;
}

/**
 * The view's label position is read as (distance from the end along the spline, offset from the
 * curve shifted by 500). For example, with length 400 and position (100,520), the parameter is
 * 0.75 and the label sits 20 units along the normal.
 */
private final	Point2D	getSplineLabelPosition(EdgeView view) {
	Point	retVal	=	null;
	Point2D	pos	= view.getLabelPosition();

	int	height	= 1000;
	ParametricSpline	labelPositionSpline	=	createSpline(view);
	
	double	paramPos	=	(1 - ((pos.getX())/ labelPositionSpline.getLength()));
	double[]	point	=	labelPositionSpline.evaluate(paramPos);
	float	x	=	(float) point[0];
	float	y	=	(float) point[1];
	float	delta_x	= (float) labelPositionSpline.getDx(paramPos);
	float	delta_y	= (float) labelPositionSpline.getDy(paramPos); 
	float radius = MathUtils.hypot(delta_x, delta_y);

	float EPSILON	=	(height/2);

	// A zero tangent gives no normal direction, so the label falls back to the spline's end point.
	if (radius > 0.0) {
		float hypo	=	(float) (pos.getY() - EPSILON);
		float	n_x	=	(-hypo * delta_y / radius);
		float	n_y	=	(hypo * delta_x / radius);

		retVal	=	new	Point((int) (x + n_x), (int) (y + n_y));
	} else {
		double[]	tip	=	labelPositionSpline.evaluate(1);

		retVal	=	new Point((int) tip[0], (int) tip[1]);
	}
	
	return retVal;
}

private final Point2D	getBezierLabelPosition(EdgeView view) {
	// This ignores the view's stored label position and places the label 15 pixels to the side of
	// the curve, 15+endSize pixels back from the end. computeArrowBasis reads the renderer's view
	// field, not the argument.
	int	height	=	15;
	int	width	=	15;
	float[]	tmp	=computeArrowBasis(height + endSize, width);
	
	float	x	= tmp[0] ;
	float	y	= tmp[1] ;
	float	delta_x	= tmp[2] ;
	float	delta_y	= tmp[3] ;
	
	return	new Point((int) (x + delta_x), (int) (y + delta_y));
}

private final float[] computeArrowBasis(float epsilon, float length) {
      BezierCurve	controlCurve	=	createBezier(view);
      // With only two points there is no bend point, so a synthetic control point is derived from
      // the two ends.
      int	count	=	view.getPointCount();
      Point start = new Point();
      start.setLocation(view.getPoint(0));
      Point end = new Point();
      end.setLocation(view.getPoint(count - 1));
      Point control_end;
      if (count == 2)
	  control_end = controlPoint(start, end);
      else {
	  control_end = new Point();
	  control_end.setLocation(view.getPoint(count - 2));
      }
      Point control = control_end;
      Point dlast = controlCurve.getControlPoint(controlCurve.getControlPointCount() - 1);
      // t is the fraction of the distance from the end toward the control point. For example,
      // epsilon 40 over a distance of 100 gives t = 0.4. t is not clamped, so a last segment
      // shorter than epsilon gives t above 1.
      float t = epsilon / MathUtils.hypot(control.x - end.x,
	      control.y - end.y);
      // Point on the quadratic curve from end (t=0) toward control, weighted by the curve's last
      // control point dlast.
      float x = t * t * control.x + 2 * (1 - t) * t * dlast.x
	      + (1 - t) * (1 - t) * end.x;
      float y = t * t * control.y + 2 * (1 - t) * t * dlast.y
	      + (1 - t) * (1 - t) * end.y;
      float delta_x = - 2 * t * control.x + 2 * dlast.x - 4 * (1 - t)
	      * dlast.x + 2 * (1 - t) * end.x;
      float delta_y = - 2 * t * control.y + 2 * dlast.y - 4 * (1 - t)
	      * dlast.y + 2 * (1 - t) * end.y;
      float radius = MathUtils.hypot(delta_x, delta_y);
      // The tangent rotated by a right angle and scaled to length gives the normal used for marker
      // width and label offset.
      float	n_x	= -length * delta_y / radius;
      float	n_y	= length * delta_x / radius;
		return new float[]{x, y, n_x, n_y, x + 2 * delta_x/ radius, y + 2 * delta_y/ radius};
	}

/**
 * Midpoint pushed sideways by a third of the segment, using integer division. For example, (0,0)
 * to (90,0) gives (45,30).
 */
private final	Point	controlPoint(Point begin, Point end) {
	return new Point((begin.x + end.x) / 2 - (end.y - begin.y) / 3,
		(begin.y + end.y) / 2 + (end.x - begin.x) / 3);
}

private final	Point2D[]	copyPoints(EdgeView view) {
	int	size	=	view.getPointCount();
	Point2D[]	pointCopy	=	new	Point2D[size];
	
	for (int i = 0 ; i < size; i++) {
		// The curve classes receive clones, so nothing they do to the points reaches the view's
		// own point objects.
		pointCopy[i]	=	(Point2D)view.getPoint(i).clone();
	}
	
	return	pointCopy;
}

private final ParametricSpline	createSpline(EdgeView view) {
	Point2D[]	splinePoints	=	copyPoints(view);
	return	new	ParametricSpline(splinePoints);
}

private final BezierCurve	createBezier(EdgeView view) {
	Point2D[]	bezierPoints	=	copyPoints(view);	
	return	new	BezierCurve(bezierPoints);
}
    /**
     * Returns a new Shape that contains the full drawing area of this edge
     * and notifies the registered property change listeners.
     */
    protected Shape createShape() {
        int n = this.view.getPointCount();
        if (n > 1) {
            // Fetch Points from Cached View (Not Attributes!)
            EdgeView view = this.view;
            Point2D[] p = new Point2D[n];
            for (int i = 0; i < n; i++)
                p[i] = view.getAttributes().createPoint(view.getPoint(i));
            if (this.view != view) {
                this.view = view;
                installAttributes(this.view);
            }
            // Create View-based Shapes (Cached)
            if (this.view.sharedPath == null)
                this.view.sharedPath = new GeneralPath(GeneralPath.WIND_NON_ZERO);
            else
                this.view.sharedPath.reset();
            // v1 and v2 are the same view, so all three cached shapes are cleared before being
            // rebuilt.
            EdgeView v1 = this.view;
            EdgeView v2 = this.view;
            this.view.endShape=null;
            v1.lineShape=null;
            v2.beginShape=null;

            Point2D p0 = p[0];
            Point2D pn = p[n - 1];
            Point2D p0pl = p[1];
            // This point is cloned because the spline branch moves it with setLocation, which
            // would otherwise shift p[n-2] and bend the drawn path.
            Point2D pnpl = (Point2D) p[n - 2].clone();
            
		// Bezier line style && edge has got intermediate Points (n > 2)
		if ((lineStyle	==	GraphConstants.STYLE_BEZIER)&&(n > 2)) {
			bezier	=	new	BezierCurve(p);
			// Taking the last control point instead of the previous vertex makes the end
			// decoration follow the curve's final tangent.
			pnpl = bezier.getControlPoint(bezier.getControlPointCount() - 1);
		}
		// spline line style && edge has got intermediate Points (n > 2)
		else if ((lineStyle ==  GraphConstants.STYLE_SPLINE)&&(n > 2)) {
			spline	=	new	ParametricSpline(p);
			double[] preLast	=	spline.evaluate(0.9875);
				// 0.9875 is one sampling step before the end. The vector from that sample to the
				// end is scaled by 128 backwards, giving a far point on the end tangent. For
				// example, end (100,100) and sample (98,100) give (-156,100).
				pnpl.setLocation(pn.getX() - (pn.getX() - preLast[0]) * 128, pn.getY() - (pn.getY() - preLast[1]) * 128);
		}

            // Draw Line Decorations
            if (this.beginDeco != 0)
                this.view.beginShape = createLineEnd(this.beginSize,
                        this.beginDeco, p0pl, p0);
            // createLineEnd draws each decoration pointing from its first point toward its second,
            // which is the edge endpoint.
            if (this.endDeco != 0)
                this.view.endShape = createLineEnd(this.endSize, this.endDeco,
                        pnpl, pn);

            if (this.view.sharedPath == null) {
                this.view.sharedPath = new GeneralPath(
                        GeneralPath.WIND_NON_ZERO);
            }
            this.view.sharedPath.moveTo(
                (float) p0.getX(),
                (float) p0.getY());

		// Bezier line style && edge has got intermediate Points (n > 2)
		if ((lineStyle	==	GraphConstants.STYLE_BEZIER)&&(n > 2)) {				
			Point[]	bPoints	=	bezier.getControlPoints();

			// The indexing assumes control points are laid out as one for the first segment, two
			// per middle segment, and one for the last. For n=4 that is quad b0, cubic b1,b2, quad
			// b3.
			this.view.sharedPath.quadTo(
			    (float) bPoints[0].getX(), (float) bPoints[0].getY(), 
			    (float) p0pl.getX(),
			    (float) p0pl.getY());
			for (int i = 2 ; i < n - 1; i++) {
				Point2D bp1	=	bPoints[2 * i - 3];
				Point2D bp2	=	bPoints[2 * i - 2];

				this.view.sharedPath.curveTo(
				    (float) bp1.getX(), (float) bp1.getY(), 
				    (float) bp2.getX(),
				    (float) bp2.getY(),
				    (float) p[i].getX(), (float) p[i].getY()
				);
			}
		    this.view.sharedPath.quadTo(
		        (float) bPoints[bPoints.length - 1].getX(), (float) bPoints[bPoints.length - 1].getY(), 
		        (float) p[n - 1].getX(),
		        (float) p[n - 1].getY());
			    }
		else if ((lineStyle	==	GraphConstants.STYLE_SPLINE)&&(n > 2)) {

			int i = 0;
			for(double t1 = 0.0; t1 <= 1; t1 = t1 + 0.0125 ){
				if(spline != null){
					double[] point = spline.evaluate(t1);
					splineSamples[i] = point[0];
					splineSamples[i + 1] = point[1];
					 // lineTo throws IllegalPathStateException when the path has no current point.
					 // The fallback then starts the path with moveTo at this sample.
					 try{
						this.view.sharedPath.lineTo((float)point[0], (float)point[1]);
					}catch(Exception e){
						// recreate the path if it has become null
						if (this.view.sharedPath == null) {
            					    this.view.sharedPath = new GeneralPath(GeneralPath.WIND_NON_ZERO);
						try{
							this.view.sharedPath.lineTo((float)point[0], (float)point[1]);
						} catch (IllegalPathStateException e1) {
							this.view.sharedPath.moveTo((float)point[0], (float)point[1]);
							logger.log(Level.FINE, "NPE in sharedPath");
						}
						}
					}
				i = i + 2;
				}
			}
			}
		else {
			// Straight fallback, used for other styles and for any edge with exactly two points,
			// even in a curved style.
			for (int i = 1; i < n - 1; i++) {
				this.view.sharedPath.lineTo(
		                (float) p[i].getX(),
		                (float) p[i].getY());
			}
		    this.view.sharedPath.lineTo(
	            (float) pn.getX(),
	            (float) pn.getY());
		}

            if (this.view.sharedPath == null)
            this.view.sharedPath = new GeneralPath(GeneralPath.WIND_NON_ZERO);
            // Leaves the current point at the edge's end, where the decorations appended with
            // connect=true are joined.
            this.view.sharedPath.moveTo(
                (float) pn.getX(),
                (float) pn.getY());
            // The clone keeps the bare line without decorations, while sharedPath goes on to
            // receive the end and begin shapes.
            this.view.lineShape = (GeneralPath) this.view.sharedPath.clone();
            if (this.view.endShape != null)
                this.view.sharedPath.append(this.view.endShape, true);
            if (this.view.beginShape != null)
                this.view.sharedPath.append(this.view.beginShape, true);
        	AffineTransform alignTransform = new AffineTransform();
        	GeneralPath align;
        if (view.sharedPath == null)
            view.sharedPath = new GeneralPath(GeneralPath.WIND_NON_ZERO);
        align =  view.sharedPath;
            PathIterator	align_iterator	= align
   				.getPathIterator(alignTransform);
    int splineCount = 0;
    	while(!align_iterator.isDone()){
    	align_iterator.next();
    	splineCount++;
	}
          // Listeners are notified on every shape rebuild, after the view's shapes are in place.
          firePropertyChange();
            return view.sharedPath;            
        } else {
            return null;
        }
    }

  private void firePropertyChange(){
    // The event has no property name or values, so listeners learn only that this renderer rebuilt
    // a shape.
    PropertyChangeEvent e	=	new	PropertyChangeEvent(this, null, null, null);

    // Listeners run in registration order, and one registered twice is called twice. An exception
    // from a listener propagates out of createShape.
    for (int i=0; i<listeners.size(); i++) {
      PropertyChangeListener l	=	(PropertyChangeListener)listeners.get(i);

      l.propertyChange(e);
    }
  }

  public void addPropertyChangeListener(PropertyChangeListener l) {
    listeners.add(l);
  }

  public void removePropertyChangeListener(PropertyChangeListener l) {
    // ArrayList.remove removes only the first matching registration.
    listeners.remove(l);
  }
	
	
	}
