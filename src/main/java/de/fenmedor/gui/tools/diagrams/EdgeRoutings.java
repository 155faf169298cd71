/*
 * Three static JGraph Edge.Routing strategies that reshape an edge's list of points. Each copies
 * the view's points in route(cache, view), then edits the copy in route(view, points). The default
 * routing bends a two-point edge through an offset midpoint. The angular routing cuts the path to
 * an elbow or L shape. The straight routing drops every interior point. All three return
 * NO_PREFERENCE for line style.
 */
package de.fenmedor.gui.tools.diagrams;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import org.jgraph.graph.Edge;
import org.jgraph.graph.EdgeView;
import org.jgraph.graph.GraphLayoutCache;
import org.jgraph.graph.PortView;

public class EdgeRoutings {

	public static Edge.Routing defaultRouting = new Edge.Routing() {
        public List route(GraphLayoutCache cache, EdgeView view) {
            // Routing edits this copy, not the view's own point list.
            List points = new ArrayList(view.getPoints());
            route(view, points);
            return points;
        }

        public int getPreferredLineStyle(EdgeView view) {
            return NO_PREFERENCE;
        }

        public void route(EdgeView view, List points) {
			// Only an edge with exactly two points and both ends attached gets a bend; any other
			// edge keeps its points.
			if (points.size() == 2) {
				if (view.getSource() != null && view.getTarget() != null) {
					Point2D p1, p2, ps = view.getPoint(0), pe = view.getPoint(1);
					// A port's location is used in place of the stored point when the end is
					// attached to a port.
					if (view.getSource() instanceof PortView) {
						p1 = ((PortView) view.getSource()).getLocation(null);
					} else {
						p1 = ps;
					}
					if (view.getTarget() instanceof PortView) {
						p2 = ((PortView) view.getTarget()).getLocation(null);
					} else {
						p2 = pe;
					}
					int x1 = (int) p1.getX();
					int y1 = (int) p1.getY();
					int x2 = (int) p2.getX();
					int y2 = (int) p2.getY();
					// The midpoint is shifted by one eighth of the vector perpendicular to the
					// edge, using integer division. For example, from (0,0) to (80,0) the midpoint
					// is (40,0) and the inserted point is (40,10).
					points.add(1, new java.awt.Point((x1 + x2) / 2 - (y2 - y1) / 8, (y1 + y2) / 2 + (x2 - x1) / 8));
				}
			}
		}

		@Override
		public String toString() {
			return "defaultRouting";
		};
	};

	public static Edge.Routing angularRouting = new Edge.Routing() {
        public List route(GraphLayoutCache cache, EdgeView view) {
            List points = new ArrayList(view.getPoints());
            route(view, points);
            return points;
        }

        public int getPreferredLineStyle(EdgeView view) {
            return NO_PREFERENCE;
        }

        public void route(EdgeView view, List points) {
			int size = points.size();
			Point2D first = view.getPoint(0);
			if (view.getSource() instanceof PortView) {
				first = ((PortView) view.getSource()).getLocation(null);
			}
			Point2D last = view.getPoint(size - 1);
			if (view.getTarget() instanceof PortView) {
				last = ((PortView) view.getTarget()).getLocation(null);
			}
			Rectangle2D wire = null;
			if (view.getTarget() != null) {
				// This is the bounds of the view that owns the target port; half its width and
				// half its height set the tolerances used below.
				wire = ((PortView) view.getTarget()).getParentView().getBounds();
			}
			if (first != null && last != null && wire != null) {
				int x1 = (int) first.getX();
				int y1 = (int) first.getY();
				int x2 = (int) last.getX();
				int y2 = (int) last.getY();
				// Self-loops and edges with fewer than three points are left unchanged.
				boolean cycle = view.getSource() == view.getTarget() && view.getSource() != null;
				if (!cycle && size >= 3) {
					int yd = y2 - y1;
					int xd = x2 - x1;
					double dy = 0.5 * wire.getWidth();
					double dx = 0.5 * wire.getHeight();
					// An edge counts as vertical when its horizontal span is at most half the
					// target's width; for a width of 60 that means |xd| ≤ 30.
					boolean vertical = Math.abs(xd) <= dy;
					boolean horizontal = Math.abs(yd) <= dx;

					// This keeps only the first point, index 1 and the last point, so three points
					// remain.
					for (int i = size - 2; i > 1; i--) {
						points.remove(i);
					}
					size = points.size();

					Point2D vertex = (Point2D) points.get(1);
					if (vertical) {
						if (yd >= 0) {
							// The end is pulled back by half the target's height, and the vertex
							// sits halfway to it. For y1=0, y2=100 and dx=20, the vertex is at y
							// 40 and the end at y 80.
							vertex.setLocation(x1, (y1 + y2 - (int) dx) / 2);
							// The end point is replaced at index size - 1, with size taken
							// again after the removals.
							points.set(size - 1, new java.awt.Point(x1, y2 - (int) dx));
						} else {
							vertex.setLocation(x1, (y1 + y2 + (int) dx) / 2);
							points.set(size - 1, new java.awt.Point(x1, y2 + (int) dx));
						}
					} else if (horizontal) {
						if (xd >= 0) {
							vertex.setLocation((x1 + x2 - (int) dy) / 2, y1);
							points.set(size - 1, new java.awt.Point(x2 - (int) dy, y1));
						} else {
							vertex.setLocation((x1 + x2 + (int) dy) / 2, y1);
							points.set(size - 1, new java.awt.Point(x2 + (int) dy, y1));
						}
					} else
					{
						// When neither case applies, the path makes an L: the corner takes the
						// target's x if the horizontal span is larger, otherwise the target's y.
						// The end point is not moved.
						if (Math.abs(xd) > Math.abs(yd)) {
							vertex.setLocation(x2, y1);
						} else {
							vertex.setLocation(x1, y2);
						}
					}
				}
			}
		}

		@Override
		public String toString() {
			return "angularRouting";
		};
	};

	public static Edge.Routing straightRouting = new Edge.Routing() {
        public List route(GraphLayoutCache cache, EdgeView view) {
            List points = new ArrayList(view.getPoints());
            route(view, points);
            return points;
        }

        public int getPreferredLineStyle(EdgeView view) {
            return NO_PREFERENCE;
        }

        public void route(EdgeView view, List points) {
			int size = points.size();
			boolean cycle = view.getSource() == view.getTarget() && view.getSource() != null;
			if (!cycle && size >= 3) {
				// This removes every interior point, leaving only the first and last; self-loops
				// keep their points.
				for (int i = size - 2; i > 0; i--) {
					points.remove(i);
				}
			}
		}

		@Override
		public String toString() {
			return "straightRouting";
		};
	};

}
