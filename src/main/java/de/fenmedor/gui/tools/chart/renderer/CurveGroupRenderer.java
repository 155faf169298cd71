/*
 * Draws a group of two curves as a scatter of small square markers in a JFreeChart plot. For each
 * point index of the first curve and each Monte Carlo run, the first curve's value gives the
 * horizontal position and the second curve's value gives the vertical one. A full rebuild draws
 * the markers, stores them in paths and maps each marker rectangle to the simulation times of its
 * indices in pointTimes. Later calls only redraw the stored rectangles while dirty is false and
 * the chart has no zoom. A listener on the owning project, or a call to notifyRender, sets dirty
 * again, and hitTest only finds markers after a rebuild has filled paths.
 */
package de.fenmedor.gui.tools.chart.renderer;

import de.fenmedor.gui.tools.chart.ChartUtilities;
import de.fenmedor.gui.tools.chart.data.ChartData;
import de.fenmedor.model.elems.Chart;
import de.fenmedor.model.elems.Curve;
import de.fenmedor.model.elems.CurveGroup;
import de.fenmedor.model.elems.Project;
import de.fenmedor.model.elems.Simulation;
import de.fenmedor.model.util.DateUtilities;
import de.fenmedor.model.util.ProjectQueries;

import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.CrosshairState;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.StandardXYItemRenderer;
import org.jfree.chart.renderer.xy.XYItemRendererState;
import org.jfree.data.xy.XYDataset;
import org.jfree.ui.RectangleEdge;

/**
 * Takes no data from the dataset, series or item index JFreeChart passes to drawItem; every value
 * comes from the first two references of the curve group.
 */
public class CurveGroupRenderer extends StandardXYItemRenderer implements HitTestable
{
  /** logger instance */
  private Logger logger = Logger.getLogger( this.getClass().getPackage().getName() );

  /**
   * True while the stored rectangles and cached times must be rebuilt; it starts true so the first
   * drawItem builds them, and every rebuild attempt clears it, even one that finds no data.
   */
  private boolean dirty = true;

  private Curve firstCurve;

  private Curve secondCurve;

  private CurveGroup curveGroup;

  private Chart chart;

  private Simulation simulation;

  private String timeUnit = "";

  /**
   * Simulation time per point index, reused until the next change; NaN marks an index whose time
   * is not computed yet.
   */
  private double[] timestamps;

  /**
   * Number of points in the first series at the last rebuild; it bounds the redraw loop in
   * drawItem.
   */
  private int pointCount = 0;

  private Paint seriesPaint;

  private Stroke seriesStroke;

  /**
   * Monte Carlo run count at the last rebuild, matching the second dimension of paths, which
   * hitTest relies on.
   */
  private int amount = 1;

  /**
   * Marker bounds indexed as [point index][run]; an entry stays null where a coordinate was NaN.
   */
  private GeneralPath[][] paths;

  /**
   * Keys are marker rectangles, and Rectangle2D compares by value, so markers at the same position
   * share one list; two runs landing on the same square at indices 3 and 4 give one key holding
   * both times.
   */
  private final Map pointTimes;

  private final PropertyChangeListener changeListener = new PropertyChangeListener() {
      public void propertyChange( PropertyChangeEvent evt )
      {
          // ignore events of parentIndex and parentElement
          String propertyName = evt.getPropertyName();
          // An event with any other name, including a null name, marks the rendering as outdated.
          if ( !"parentIndex".equals( propertyName ) && !"parentElement".equals( propertyName ) )
          {
              dirty = true;
          }
      }
  };

  public CurveGroupRenderer( CurveGroup curveGroup )
  {
      // uninstall adjustment listener
      if ( this.curveGroup != null )
      {
          Project pe = ( (Project) this.curveGroup.getAncestorByClass( Project.class ) );
          if ( pe != null ) pe.removePropertyChangeListener( changeListener );
      }

      this.curveGroup = curveGroup;
      // The group's parent element must be a Chart, or the cast throws ClassCastException.
      chart = (Chart) curveGroup.getParentElement();

      // install adjustment listener
      if ( this.curveGroup != null )
      {
          Project pe = ( (Project) this.curveGroup.getAncestorByClass( Project.class ) );
          // The listener sits on the project, so a change anywhere in that project marks this
          // renderer dirty; without a Project ancestor, only notifyRender does.
          if ( pe != null ) pe.addPropertyChangeListener( changeListener );
      }
      pointTimes = new HashMap();
  }

  /**
   * Removes the change listener from the project again, for a renderer that is dropped.
   */
  public void dispose()
  {
      if ( this.curveGroup != null )
      {
          Project pe = ( (Project) this.curveGroup.getAncestorByClass( Project.class ) );
          if ( pe != null ) pe.removePropertyChangeListener( changeListener );
      }
  }

  private boolean hasZoom()
  {
      boolean hasZoom = false;
      if ( chart != null )
      {
          // Zoom counts as active when either lower zoom coordinate is nonzero, so a zoom that
          // starts exactly at 0,0 counts as none.
          hasZoom = ( ( chart.getZoomX1() != 0.0 ) || ( chart.getZoomY1() != 0.0 ) );
      }
      return hasZoom;
  }

  @Override
  public void drawItem( Graphics2D g2,
                        XYItemRendererState state,
                        Rectangle2D dataArea,
                        PlotRenderingInfo info,
                        XYPlot plot,
                        ValueAxis domainAxis,
                        ValueAxis rangeAxis,
                        XYDataset dataset,
                        int series,
                        int elementIndex,
                        CrosshairState crosshairState,
                        int pass )
  {
      boolean zoom = hasZoom();

      // Stored rectangles are in screen coordinates of the axis ranges at build time, so an active
      // zoom forces a rebuild on every call.
      if ( !dirty && !zoom )
      {
          // The fast path strokes the stored rectangles with the paint and stroke captured at the
          // last rebuild.
          for ( int j = 0; j < pointCount; j++ )
          {
              for ( int i = 0; i < simulation.getMonteCarloAmount(); i++ )
              {
                  GeneralPath gereralPath = paths[j][i];
                  if ( gereralPath == null )
                  {
                      continue;
                  }

                  Rectangle2D r = gereralPath.getBounds2D();
                  g2.setRenderingHint( RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE );
                  g2.setRenderingHint( RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF );
                  g2.setRenderingHint( RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_SPEED );
                  g2.setStroke( seriesStroke );
                  g2.scale( 1.0, 1.0 );

                  g2.setPaint( seriesPaint );
                  g2.draw( r );
              }
          }
          return;
      }
      // Cleared before rebuilding so times from the old layout do not remain; getPointTimes hands
      // out this same map, so callers see the refill.
      pointTimes.clear();
      // With fewer than two references nothing is drawn and dirty is cleared, so later calls only
      // redraw the existing paths.
      if ( curveGroup != null && curveGroup.getRefs().size() >= 2 )
      {
          List refs = curveGroup.getRefs();
          firstCurve = (Curve) refs.get( 0 );
          secondCurve = (Curve) refs.get( 1 );

          ChartData firstSeries = firstCurve.getRefAsIXYSeries();
          ChartData secondSeries = secondCurve.getRefAsIXYSeries();

          if ( ( firstSeries != null ) && ( secondSeries != null ) )
          {
              if (simulation == null )
              {
                  Project project = ChartUtilities.getProjectOf( firstCurve );
                  // The simulation is looked up once and then kept; a project without simulations
                  // leaves it null.
                  if (project != null && !ProjectQueries.listSimulations(project ).isEmpty() ) simulation = (Simulation) ProjectQueries.listSimulations(project ).get(0);
              } 
              if (simulation != null )
              {
                  amount = simulation.getMonteCarloAmount();
                  // Cached time data is dropped only after a real change; a rebuild caused by zoom
                  // alone keeps it.
                  if ( dirty )
                  {
                      timeUnit = "";
                      timestamps = null;
                  }
                  seriesPaint = getSeriesPaint( 0 );
                  seriesStroke = getSeriesStroke( 0 );

                  g2.setRenderingHint( RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE );
                  g2.setRenderingHint( RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF );
                  g2.setRenderingHint( RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_SPEED );
                  g2.setStroke( seriesStroke );
                  g2.scale( 1.0, 1.0 );

                  g2.setPaint( seriesPaint );

                  // Added to every vertical pixel position, which moves each marker two pixels
                  // down, since Java2D y grows downward.
                  double listOffset = 2.0;

                  RectangleEdge domainAxisEdge = this.getPlot().getDomainAxisEdge();
                  RectangleEdge rangeAxisEdge = this.getPlot().getRangeAxisEdge();

                  double vLower = rangeAxis.getLowerBound();
                  double vUpper = rangeAxis.getUpperBound();
                  double tLower = rangeAxis.valueToJava2D( vLower, dataArea, rangeAxisEdge );
                  double tUpper = rangeAxis.valueToJava2D( vUpper, dataArea, rangeAxisEdge );
                  // Pixels per range unit; with range 0 to 10 mapped to 300 and 100, factor is
                  // -20, and a value of 5 lands at 300 + 100 - 0 + 2 = 202.
                  double factor = ( tUpper - tLower ) / ( vUpper - vLower );

                  double[] xValues = firstSeries.getXValues();

                  // Reallocated on each rebuild, so no marker from an earlier layout survives.
                  paths = new GeneralPath[firstSeries.getLength()][simulation.getMonteCarloAmount()];
                  pointCount = firstSeries.getLength();
                  for ( int j = 0; j < pointCount; j++ )
                  {
                      for ( int i = 0; i < simulation.getMonteCarloAmount(); i++ )
                      {
                          // The x value of point j is passed with run index i to both series; the
                          // first result gives the horizontal position and the second the
                          // vertical.
                          double value = xValues[j];
                          double xCoord = domainAxis.valueToJava2D( firstSeries.getValue( value, i ), dataArea, domainAxisEdge );
                          double yCoord = tLower + secondSeries.getValue( value, i ) * factor - factor * vLower
                                  + listOffset;

                          // The 6 by 6 square is centred horizontally and has its bottom edge at
                          // yCoord: xCoord 100 and yCoord 202 give a square from (97, 196) to
                          // (103, 202).
                          double x = xCoord - 3;
                          double y = yCoord - 6;
                          double w = 6; 
                          double h = 6;

                          // The bounds of the ellipse are drawn, so each marker is a square
                          // outline, not a circle.
                          Rectangle2D ellipse = new Ellipse2D.Double( x, y, w, h ).getBounds2D();

                          // A NaN in either coordinate makes the sum NaN, and then the marker is
                          // neither drawn, stored nor given a time.
                          if ( !Double.isNaN( ellipse.getX() + ellipse.getY() ) )
                          {
                              g2.draw( ellipse );

                              paths[j][i] = new GeneralPath( ellipse );

                              Rectangle2D r = paths[j][i].getBounds2D();
                              double startTime = simulation.getStartTime();
                              double stepSize = simulation.getStepSize();
                              // The time unit is read once after each change, while timeUnit is
                              // still empty.
                              if ( "".equals( timeUnit ) )
                              {
                                  timeUnit = simulation.getTimeUnit();
                              }

                              // For the "nounit" unit time is computed linearly below; any other
                              // unit needs the timestamp cache.
                              if ( !"nounit".equals( timeUnit ) )
                              {
                                  // The cache is rebuilt only when missing or too short; a
                                  // simulation length of 100 and 40 points give 100 entries.
                                  if ( timestamps == null || timestamps.length < pointCount )
                                  {
                                      // Timestamps are cached per step index until the next change,
                                      // and NaN marks steps whose time has not been computed yet.
                                      // The array covers both simulation length and point count.
                                      timestamps = new double[Math.max( simulation.getSimulationLength(), pointCount )];
                                      for ( int k = 0; k < timestamps.length; k++ )
                                      {
                                          timestamps[k] = Double.NaN;
                                      }
                                  }
                              }

                              double time;
                              if ( "nounit".equals( timeUnit ) )
                              {
                                  time = startTime + j * stepSize;
                              }
                              else
                              {
                                  // The time depends only on j, so later runs at the same index
                                  // reuse the value computed by the first run with a valid marker.
                                  if ( Double.isNaN( timestamps[j] ) )
                                  {
                                      time = DateUtilities.addUnits( startTime, timeUnit, j ).getTime();
                                      timestamps[j] = time;
                                  }
                                  else
                                  {
                                      time = timestamps[j];
                                  }
                              }

                              List list = (List) pointTimes.get( r );
                              if ( list == null )
                              {
                                  list = new ArrayList();
                              }
                              list.add( Double.valueOf( time ) );
                              pointTimes.put( r, list );
                          }
                      }
                  }
              }
              // Cleared even when no simulation was found, so nothing is drawn again until a
              // change marks the renderer dirty.
              dirty = false;
          }
          else
          {
              Logger.getLogger( this.getClass().getPackage().getName() ).warning( "CurveRenderer: xyseries is null for " + curveGroup ); //$NON-NLS-1$
              // Clearing dirty here logs the warning once per change instead of on every call.
              dirty = false;
          }
      }
      else
      {
          dirty = false;
      }
  }

  /**
   * Returns 1 when any stored marker meets the 6 by 6 area whose top-left corner is at (x, y), and
   * -1 otherwise; the point index of a hit only goes to the log.
   */
  public int hitTest( int x, int y )
  {
      if ( curveGroup == null || curveGroup.getRefs().size() < 2 || paths == null )
      {
          return -1;
      }

      // paths is null until the first full drawItem has run, which the check above covers.
      for ( int j = 0; j < paths.length; j++ )
      {
          // Uses amount rather than the current run count, so the loop stays within the array
          // built at the last rebuild.
          for ( int i = 0; i < amount; i++ )
          {
              GeneralPath gereralPath = paths[j][i];
              if ( gereralPath == null )
              {
                  continue;
              }
              if ( gereralPath.intersects( x, y, 6, 6 ) )
              {
                  logger.log( Level.FINE, "CurveRenderer.hitsCurveAt(), index =  " + j ); //$NON-NLS-1$
                  return 1;
              }
          }
      }
      return -1;
  }

  public CurveGroup getCurveGroup()
  {
      return curveGroup;
  }

  /**
   * Returns the live map, which each rebuild clears and refills.
   */
  public Map getPointTimes()
  {
      return pointTimes;
  }

  /**
   * Marks the rendering as outdated by passing a "render" event to the change listener.
   * 
   * @param source the source of the event
   */
  public void notifyRender( Object source )
  {
      // Calls the listener directly with the name "render", which is not among the ignored names,
      // so dirty is always set.
      changeListener.propertyChange( new PropertyChangeEvent( source, "render", 0, 1 ) );
  }
}
