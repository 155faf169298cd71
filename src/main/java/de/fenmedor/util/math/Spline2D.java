package de.fenmedor.util.math;

import de.fenmedor.i18n.I18N;

import java.awt.geom.Point2D;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Eine Klasse für 2D-Splines.<br>
 * In der Funktion getPoint(double) kann ein Wert zwischen 0 und 1
 * gesetzt werden, um den Punkt auf der Spline zu bekommen.
 * <br>
 * <b>Achtung</b>
 * Die Länge der spline wird leicht angenähert, tatsächlich ist der Weg
 * etwas länger als die Länge. Daher wird der tatsächliche Parameter t leicht angenähert.
 * Das ginge nur mit aufwendiger Integration genau.
 *
 *
 */
public class Spline2D {

	private Logger logger = Logger.getLogger(getClass().getPackage().getName());
	
  /** Chord-length parameters, normalized to [0,1] */
  private double[] params;

  /** Spline for X, wrt params */
  private CubicSpline splineX;

  /** Spline for Y, wrt params */
  private CubicSpline splineY;
  
  /** Approximate length of the polyline through the points */
  private double length;  

  public Spline2D(Point2D[] points) {
  	double[] x1 = new double[points.length];
  	double[] x2 = new double[points.length];
  	for (int i=0; i<points.length; i++) {
  		x1[i] = points[i].getX();
  		x2[i] = points[i].getY();
  	}
  	initialize(x1, x2);
  }

  public Spline2D(double[] x1, double[] x2) {
    if (x1.length != x2.length) {
      throw new IllegalArgumentException("Both arrays must have the same length");
    }

    initialize(x1, x2);
  }

  private void initialize(double[] inx, double[] iny) {
    // Calculate normalized chord-length parameters for the points
    if (inx.length != iny.length) {
    	throw new IllegalArgumentException("Arrays must have the same length.");
    }
    params = new double[inx.length];
    length = 0.0;
    for (int i=0; i<params.length; i++) {
      if (i == 0) {
          params[0] = 0.0;
      } else {
          double x = inx[i] - inx[i-1];
          double y = iny[i] - iny[i-1];
          // Segment lengths are summed, then divided by the total. E.g. (0,0),(3,4),(6,8) gives 0,
          // 0.5, 1 with length 10.
          params[i] = Math.sqrt(x*x + y*y);
          length += params[i];
          params[i] = params[i] + params[i-1];
      }
    }

    for (int i=0; i<params.length; i++) {
      params[i] = params[i]/length;
    }
    
    // With three points, a middle point equal to the last or first point would give a middle
    // parameter equal to an endpoint. It is moved to 0.99 or 0.01 instead.
    if ((params.length == 3) && (params[1] == 1.0)) {
        logger.log(Level.INFO, I18N.get("Errors").getString("Spline2D.init_change1.0"));
      	params[1] = 0.99;
    }
	if ((params.length == 3) && (params[1] == 0.0)) {
	    logger.log(Level.INFO, I18N.get("Errors").getString("Spline2D.init_change0.0"));
	  	params[1] = 0.01;
	}
  	
    // Set a spline for each dimension
    splineX = new CubicSpline(params, inx, inx.length);
    splineY = new CubicSpline(params, iny, iny.length);
    
  }


	/**
	 * Returns a point on the spline for the parameter t,
	 * t has to be >=0 and <=1
	 *
	 * @param t spline parameter 0 <= t <= 1
	 * @return Punkt auf der Spline
	 */
  public double[] getPoint(double t) {
  	double[] result = new double[2];
  	result[0] = splineX.interpolate(t);
    result[1] = splineY.interpolate(t);
    return result;
  }

  /**
   * Returns the first derivative of x with respect to t, not a second coordinate.
   */
  public double getDx(double t) {
  	return splineX.derivative(t);
  }

  /**
   * Returns the first derivative of y with respect to t.
   */
  public double getDy(double t) {
    return splineY.derivative(t);
  }
  
  /**
   * Sum of the straight segment lengths, which is at most the arc length of the curve.
   */
  public double getLength() {
  	return length;
  } 

}
