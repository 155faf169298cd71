package de.fenmedor.util.math;

import java.awt.Point;
import java.awt.geom.Point2D;

import org.jgraph.util.Bezier;

/**
 * Control points of a smooth Bezier curve through a polyline: the first and the last control
 * point belong to the quadratic end pieces, each inner segment i uses points 2i-3 and 2i-2.
 */
public class BezierCurve extends Bezier {

	public BezierCurve(Point2D[] points) {
		super(points);
	}

	public int getControlPointCount() {
		return getPointCount();
	}

	public Point getControlPoint(int i) {
		Point2D p = getPoint(i);
		// Math.round of a double yields a long, hence the int cast; each coordinate goes to the
		// nearest whole pixel.
		return new Point((int) Math.round(p.getX()), (int) Math.round(p.getY()));
	}

	public Point[] getControlPoints() {
		Point[] result = new Point[getPointCount()];
		for (int i = 0; i < result.length; i++) {
			result[i] = getControlPoint(i);
		}
		return result;
	}

	/**
	 * The same rounded points as getControlPoints, in the same order.
	 */
	public Point[] getOffsetPoints() {
		return getControlPoints();
	}
}
