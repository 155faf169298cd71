/*
 * Shared JGraph edge routings that rewrite an edge's point list. defaultRouting bends a two-point
 * edge through one offset control point, angularRouting reduces a longer edge to a single
 * right-angle corner, and straightRouting drops all inner points. Each route(cache, view) copies
 * the view's points into a new list, changes that copy in place through route(view, points) and
 * returns it. Where the ends are ports, the port locations replace the first and last points for
 * the computation.
 */
package de.fenmedor.gui.tools.diagrams;

import java.awt.Point;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import org.jgraph.graph.Edge.Routing;
import org.jgraph.graph.EdgeView;
import org.jgraph.graph.GraphLayoutCache;
import org.jgraph.graph.PortView;

public class Routings {

    public static Routing defaultRouting = new Routing() {
        public List route(GraphLayoutCache cache, EdgeView view) {
            List points = new ArrayList(view.getPoints());
            route(view, points);
            return points;
        }

        public int getPreferredLineStyle(EdgeView view) {
            return NO_PREFERENCE;
        }

        public void route(EdgeView view, java.util.List points) {
            // Only a connected edge with exactly two points is bent; edges that already have inner
            // points are left as they are.
            if (points.size() == 2 && view.getSource() != null && view.getTarget() != null) {
                Point2D src = view.getPoint(0);
                if (view.getSource() instanceof PortView) {
                    src = ((PortView) view.getSource()).getLocation(null);
                }
                Point2D tar = view.getPoint(1);
                if (view.getTarget() instanceof PortView) {
                    tar = ((PortView) view.getTarget()).getLocation(null);
                }

                int x1 = (int) src.getX();
                int y1 = (int) src.getY();
                int x2 = (int) tar.getX();
                int y2 = (int) tar.getY();

                // The control point is the midpoint moved sideways by one eighth of the edge
                // vector, with x and y swapped and one of them negated. From (0, 0) to (80, 0) it
                // is (40, 10), and integer division truncates.
                int Ax = (x1 + x2) / 2 - (y2 - y1) / 8;
                int Ay = (y1 + y2) / 2 + (x2 - x1) / 8;

                // Inserted between the two ends, so the list becomes source, control point,
                // target.
                points.add(1, new Point(Ax, Ay));
            }
        }

        @Override
        public String toString() {
            return "defaultRouting";
        }
    };

    /**
     * Reduces the edge to a single middle point forming a right angle; when the
     * vertices are aligned, the end point is moved onto the target's border.
     */
    public static Routing angularRouting = new Routing() {

        public List route(GraphLayoutCache cache, EdgeView view) {
            List points = new ArrayList(view.getPoints());
            route(view, points);
            return points;
        }

        public int getPreferredLineStyle(EdgeView view) {
            return NO_PREFERENCE;
        }

        public void route(EdgeView view, java.util.List points) {
            int size = points.size();

            Point2D src = view.getPoint(0);
            if (view.getSource() instanceof PortView) {
                src = ((PortView) view.getSource()).getLocation(null);
            }
            Point2D tar = view.getPoint(size - 1);
            if (view.getTarget() instanceof PortView) {
                tar = ((PortView) view.getTarget()).getLocation(null);
            }
            Rectangle2D vertex2 = null;
            // The target is cast to PortView so its vertex bounds can be read; their half width
            // and half height decide alignment and the border the edge stops at.
            if (view.getTarget() != null) {
                vertex2 = ((PortView) view.getTarget()).getParentView().getBounds();
            }

            if (src != null && tar != null && vertex2 != null) {
                int x1 = (int) src.getX();
                int y1 = (int) src.getY();
                int x2 = (int) tar.getX();
                int y2 = (int) tar.getY();

                // Self-loops that have a source keep their points unchanged.
                if (view.getSource() != view.getTarget() || view.getSource() == null) {
                    // Edges with only two points have no inner point to reuse and are left
                    // unchanged.
                    if (size >= 3) {
                        int deltaY = y2 - y1;
                        int deltaX = x2 - x1;
                        double goalWidth = vertex2.getWidth() / 2;
                        double goalHeight = vertex2.getHeight() / 2;
                        // alignHorizontal holds when the x offset is at most half the target's
                        // width, so a vertical segment can reach the target; alignVertical applies
                        // the same test to the y offset and half the height.
                        boolean alignHorizontal = Math.abs(deltaX) <= goalWidth;
                        boolean alignVertical = Math.abs(deltaY) <= goalHeight;

                        // Keeps the first inner point and drops the others; the end point is then
                        // at index 2 and is replaced below.
                        for (int i = size - 2; i > 1; --i) {
                            points.remove(i);
                        }

                        // The one remaining inner point becomes the corner and is repositioned
                        // with setLocation.
                        Point2D mid = (Point2D) points.get(1);

                        // When the ends are stacked, the line runs straight from x1 to the
                        // target's top or bottom border. Example: source (100, 0), target (110,
                        // 100), target 60 wide and 40 high gives mid (100, 40) and end (100, 80).
                        if (alignHorizontal) {
                            if (deltaY >= 0) {
                                mid.setLocation(x1, (y1 + y2 - (int) goalHeight) / 2);
                                points.set(2, new Point(x1, y2 - (int) goalHeight));
                            } else {
                                mid.setLocation(x1, (y1 + y2 + (int) goalHeight) / 2);
                                points.set(2, new Point(x1, y2 + (int) goalHeight));
                            }
                        } else if (alignVertical) {
                            if (deltaX >= 0) {
                                mid.setLocation((x1 + x2 - (int) goalWidth) / 2, y1);
                                points.set(2, new Point(x2 - (int) goalWidth, y1));
                            } else {
                                mid.setLocation((x1 + x2 + (int) goalWidth) / 2, y1);
                                points.set(2, new Point(x2 + (int) goalWidth, y1));
                            }
                        } else if (Math.abs(deltaX) > Math.abs(deltaY)) {
                            mid.setLocation(x2, y1);
                        } else {
                            mid.setLocation(x1, y2);
                        }
                    }
                }
            }
        }

        @Override
        public String toString() {
            return "angularRouting";
        }
    };

    public static Routing straightRouting = new Routing() {

        public List route(GraphLayoutCache cache, EdgeView view) {
            List points = new ArrayList(view.getPoints());
            route(view, points);
            return points;
        }

        public int getPreferredLineStyle(EdgeView view) {
            return NO_PREFERENCE;
        }

        public void route(EdgeView view, java.util.List points) {
            int size = points.size();

            // Removes every inner point, leaving only the first and last; self-loops that have a
            // source keep all their points.
            if (size >= 3 && (view.getSource() != view.getTarget() || view.getSource() == null)) {
                for (int i = size - 2; i > 0; --i) {
                    points.remove(i);
                }
            }
        }

        @Override
        public String toString() {
            return "straightRouting";
        }
    };
}
