/*
 * Wraps a chartable series element as a JFreeChart dataset that supplies bounds rather than
 * points, together with display properties such as colour, style and a manual value range. Setting
 * the ref registers the curve as a reference on that element and as its series listener. Each
 * series change then recalculates the auto range and notifies the dataset listeners. Value bounds
 * come either from the referenced data, cast to int and passed through ChartUtilities tick bounds,
 * or from the manual min and max when autoRange is off. The domain end can be pulled back to the
 * first simulation's last step, and the curve's name follows its ref.
 */
package de.fenmedor.model.elems;

import de.fenmedor.gui.tools.chart.data.ChartData;
import de.fenmedor.gui.tools.chart.data.SeriesChangeListener;
import de.fenmedor.gui.tools.chart.data.SeriesChangeEvent;
import de.fenmedor.gui.tools.chart.ChartUtilities;
import de.fenmedor.model.OverlayMap;
import de.fenmedor.model.util.DateUtilities;
import de.fenmedor.model.util.ProjectQueries;
import de.fenmedor.model.util.ModelUtilities;
import de.fenmedor.model.visitors.ElementVisitor2;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jfree.data.DomainInfo;
import org.jfree.data.DomainOrder;
import org.jfree.data.Range;
import org.jfree.data.RangeInfo;
import org.jfree.data.general.DatasetChangeEvent;
import org.jfree.data.general.DatasetChangeListener;
import org.jfree.data.general.DatasetGroup;
import org.jfree.data.xy.XYDataset;

public class Curve extends AbstractModelElement
implements SeriesChangeListener, XYDataset, DomainInfo, RangeInfo
{
  /**
   * Alternating pairs of a property name and its flag string, laid over the superclass entries by
   * getPropertyNames.
   */
  private static final String[] propertyNames = {
    "ref",   "BCIX",
    "style", "BCX",
    "color", "BCX",
    "includeZero", "BCX",
    "group", "B",
    "type",  "BC",
    "minValue", "BCX",
    "maxValue", "BCX",
    "autoRange", "BCX",
    "frozen", "BCX"
  };

  private Element2 ref;
  /**
   * Manual value bounds, reported by getValueRange and the range getters only while autoRange is
   * false.
   */
  private int maxValue = 0;
  private int minValue = 0;

  /**
   * Cached automatic bounds: calcValueRange overwrites them, and getMaximumRangeValue and
   * getMinimumRangeValue read them without recalculating.
   */
  private int autoRangeMax = 1;
  private int autoRangeMin = -1;
  
  private String color = "0 0 0"; // RGB
  private String style = "default";
  private String type  = "simType";
  private boolean includeZero = true;
  private boolean autoRange = true;
  
  private boolean frozen = false;
  
  /**
   * Dataset listeners notified by fireDatasetChanged; a plain list, so a listener added twice is
   * notified twice.
   */
  private final List changeListeners = new ArrayList();
  private DatasetGroup group;
  
  /**
   * Only stored and returned here; computeMax finds the project through the ancestor chain instead
   * of this field.
   */
  private Project currentProject;

  /**
   * True while setName runs, so the getName call inside it does not overwrite the new name with
   * the ref's name.
   */
  private boolean nameSyncing = false;
  
  public Element2 getRef()
  {
    return ref;
  }
  
  public ChartData getRefAsIXYSeries()
  {
    // Null when ref is null or does not implement ChartData.
    ChartData result = null;
    if (ref instanceof ChartData) {
      result = (ChartData)ref;
    }
    
    return result;
  }

  public void setRef(Element2 ref)
  {
    Element2 old = this.ref;
    
    // Moves this curve's reference registration from the old element to the new one; only elements
    // implementing INodeSupport take part.
    if (this.ref != null) {
      if (this.ref instanceof INodeSupport) {
        ((INodeSupport)this.ref).removeReference(this);
      }
    }
    
    this.ref = ref;
    if (this.ref != null) {
      if (this.ref instanceof INodeSupport) {
        ((INodeSupport)this.ref).addReference(this);
      }
    }
    
    handlePropertyChange("ref", old, ref);
    
    // Listen to the new series so its changes arrive through seriesChanged.
    if (this.ref != null && this.ref instanceof ChartData) {
      ((ChartData)this.ref).addChangeListener(this);
    }
    
    // Recompute the auto range and notify dataset listeners at once, so a chart gets the new
    // series' bounds without waiting for a series change.
    if (ref != null) {
       seriesChanged(null);
    }
  }
  
  @Override
  public Map getPropertyNames()
  {
    // Built once and cached in propertyNameMap: the superclass map overlaid with this class's
    // pairs.
    if (propertyNameMap == null) {
      propertyNameMap = new OverlayMap(super.getPropertyNames(), propertyNames);
    }
    return propertyNameMap;
  }
  
  /*
   * implementation of SeriesChangeListener interface 
   */  
  public void seriesChanged(SeriesChangeEvent event)
  {
    // Range first, then notification, so listeners reading the cached range getters see the new
    // bounds.
    calcValueRange();
    fireDatasetChanged();
  }
  
  public void setCurrentProject(Project project)
  {
    currentProject = project;
  }

  public Project getCurrentProject()
  {
    return currentProject;
  }
  
  public String getColor()
  {
    return color;
  }

  public void setColor(String color)
  {
    String old = this.color;
    this.color = color;
    // A colour change notifies dataset listeners as well as property listeners; a style change
    // only notifies property listeners.
    fireDatasetChanged();
    handlePropertyChange("color", old, color);
  }

  public String getStyle()
  {
    return style;
  }
  
  public void setStyle(String style)
  {
    String old = this.style;
    this.style = style;
    handlePropertyChange("style", old, style);
  }
  
  @Override
  public void accept(ElementVisitor2 visitor)
  {
    visitor.visitCurve(this);
  }

  /*
   * implementation of DomainInfo interface
   */  
  public Range getDomainRange()
  {
    ChartData refAsIXYSeries = getRefAsIXYSeries();
    
    // With no ref the domain defaults to 0..1.
    double start = ref == null ? 0 : refAsIXYSeries.getMinX();
    double stop = ref == null ? 1 : refAsIXYSeries.getMaxX();
    
    // A single x value would give an empty range, so it is extended one unit to the left (5..5
    // becomes 4..5); reversed bounds are swapped (10..2 becomes 2..10).
    if (start == stop) {
      start = stop - 1;
    }
    else if (start > stop) {
      double temp = stop;
      stop = start;
      start = temp;
    }
    
    // what is the maximum Date ?
    double max = computeMax(stop);
    // The simulation-based end is used only if it stays above the start: with start 0, stop 10 and
    // a unitless step size of 1 the range becomes 0..9, but with start 9 and step size 2 the value
    // 8 is ignored and the range stays 9..10.
    if (max > start) {
      stop = max;
    }
    
    return new Range(start, stop);
  }

  private double computeMax(double stop)
  {
    // Starts from stop and changes it only when the curve is attached, has a Project ancestor with
    // at least one simulation, and that first simulation's getUseBeginning is false.
    double max = stop;
    Project prj = null;
    if(!ChartUtilities.isDetached(this)) {
      prj = (Project)this.getAncestorByClass(Project.class);
    }
    if (prj != null) {
      final List sims = ProjectQueries.listSimulations(prj);
      if (sims.size() > 0) {
        final Simulation sim = (Simulation)sims.get(0);
        if (!sim.getUseBeginning()) {
          double stepSize = sim.getStepSize();
          // Unitless time: end one step size earlier, e.g. 10 with step size 1 gives 9.
          if ("nounit".equals(sim.getTimeUnit())) {
            max -=  stepSize;
          }
          else {
            // Dated time: DateUtilities.differenceIn counts units in the simulation's time unit
            // from the start time to the last step (end time minus step size), and that count is
            // added back to the start, giving a time in epoch milliseconds.
            Date start = new Date((long)sim.getStartTime());
            Date last = new Date((long)(sim.getEndTime() - stepSize));
            int steps = DateUtilities.differenceIn(start, last, sim.getTimeUnit());
            
            max = DateUtilities.addUnits(sim.getStartTime(), sim.getTimeUnit(), steps).getTime();
          }
        }
      }
    }
    return max;
  }
  
  public Range getValueRange()
  {
    // Recalculated on every call, so the auto bounds follow the current ref and Monte Carlo index.
    calcValueRange();
    
    if (isAutoRange()) {
      return new Range(autoRangeMin, autoRangeMax);
    }
    else {
      return new Range(minValue, maxValue);
    }
  }
  
  private void calcValueRange()
  {
    // No ref: both bounds become 0 and the tick-bound step is skipped.
    if (ref == null) {
      autoRangeMax = 0;
      autoRangeMin = 0;
      return;
    }

    // Defaults to run 0 when there is no Scenario ancestor or it has no simulation; only the
    // scenario's first Simulation is consulted.
    int index = 0;
    // Monte Carlo run index of the scenario's simulation
    Scenario scenario = (Scenario)getAncestorByClass(Scenario.class);
    if (scenario != null) {
      List mcconfls = scenario.getElementsByClass(Simulation.class);
      if (mcconfls.size() > 0) {
        Simulation mcconf = (Simulation)mcconfls.get(0);
        if (mcconf != null) index = mcconf.getMonteCarloIndex();
      }
    }
    
    ChartData chartData = getRefAsIXYSeries();
    if (chartData != null) {
      // A SimSeries holds one series per run; the run chosen by the index is used, falling back to
      // the whole SimSeries if that run is missing.
      if (chartData instanceof SimSeries) {
        SimSeries simSeries = (SimSeries)chartData;
        ChartData simX = simSeries.getSeries(index);
        if (simX != null) {
          chartData = simX;
        }
      }
      // The casts truncate toward zero, e.g. 2.7 becomes 2 and -2.7 becomes -2. If ref is not
      // ChartData, the previous bounds are kept and only passed through the tick bounds again.
      autoRangeMin = (int)chartData.getMinY();
      autoRangeMax = (int)chartData.getMaxY(); 
    }

    // Replaces the raw min and max with the two values returned by computeTickBounds.
    int[] autoRange = ChartUtilities.computeTickBounds(autoRangeMin,autoRangeMax);
    autoRangeMin = autoRange[0];
    autoRangeMax = autoRange[1];
  }

  /*
   * implementation of XYDataset interface
   */
  public int getItemCount(int series)
  {
    // Item-level access is not supported; reading points from a curve throws, and it answers only
    // bounds, series count and series name queries.
    throw new UnsupportedOperationException();
  }

  public Number getX(int series, int item)
  {
    throw new UnsupportedOperationException();
  }

  public Number getY(int series, int item)
  {
    throw new UnsupportedOperationException();
  }
  
  /*
   * implementation of XYDataset interface
   */
  public double getXValue(int series, int item)
  {
    throw new UnsupportedOperationException();
  }
  
  public double getYValue(int series, int item)
  {
    throw new UnsupportedOperationException();
  }
  
  public void addChangeListener(DatasetChangeListener listener)
  {
    changeListeners.add(listener);
  }

  public void removeChangeListener(DatasetChangeListener listener)
  {
    changeListeners.remove(listener);
  }

  public DatasetGroup getGroup()
  {
    return group;
  }

   public void setGroup(DatasetGroup group)
  {
    DatasetGroup old = this.group;
    this.group = group;
    handlePropertyChange("group", old, group);
  }

  protected void fireDatasetChanged()
  {
    DatasetChangeEvent event = new DatasetChangeEvent(this, this);
    
    // Iterates over a copy so listeners may add or remove listeners during notification without a
    // ConcurrentModificationException.
    List toNotify = new ArrayList(changeListeners);
    for (Iterator iter = toNotify.iterator(); iter.hasNext();) {
      DatasetChangeListener listener = (DatasetChangeListener)iter.next();
      listener.datasetChanged(event);
    }
  }
  
  public int getSeriesCount()
  {
    // a Curve is considered as a 'group' containing exactly its ref series
    return 1;
  }
  
  public String getSeriesName(int series)
  {
    // Series 0 reads as the display name plus unit in brackets, e.g. "Stock [kg]", using the ref's
    // Y unit when it is non-empty and otherwise the "unit" property of the ref's parent. The ref
    // must be both ChartData and an Element2 here. Any other index gives an empty string.
    if (series == 0) {
      StringBuffer nameBuffy = new StringBuffer();
      ChartData icd = (ChartData)getRef();
      nameBuffy.append(icd.getNameForDisplay());
      nameBuffy.append(" [");
      String unit = ""; 
      if (!ModelUtilities.isEmptyString(icd.getYunit())) {
        unit = icd.getYunit();
      }
      else {
        unit = (String)((Element2)icd).getParentElement().getProperty("unit");
      }
      nameBuffy.append(unit);
      nameBuffy.append("]");
      return nameBuffy.toString();
    }
    return "";
  }

  public Number getMaximumDomainValue()
  {
    ChartData refAsIXYSeries = getRefAsIXYSeries();
    // Raw x bounds of the ref, without the swapping, widening or simulation end applied in
    // getDomainRange.
    return new Double(refAsIXYSeries.getMaxX());
  }


  public Number getMinimumDomainValue()
  {
    ChartData refAsIXYSeries = getRefAsIXYSeries();
    return new Double(refAsIXYSeries.getMinX());
  }

  public Number getMaximumRangeValue()
  {
    // Reads the cached auto bounds without recalculating, so they are only as current as the last
    // calcValueRange.
    if (isAutoRange()) {
      return new Double(autoRangeMax);
    }
    else {
      return new Double(maxValue);
    }
  }

  public Number getMinimumRangeValue()
  {
    if (isAutoRange()) {
      return new Double(autoRangeMin);
    }
    else {
      return new Double(minValue);
    }
  }

  public boolean getIncludeZero()
  {
    return includeZero;
  }

  public void setIncludeZero(boolean includeZero)
  {
    // Listeners are told before calcValueRange runs, so the cached range getters still return the
    // old auto bounds during that notification.
    Boolean old = this.includeZero ? Boolean.TRUE : Boolean.FALSE;
    this.includeZero = includeZero;
    fireDatasetChanged();
    handlePropertyChange("includeZero", old, includeZero ? Boolean.TRUE : Boolean.FALSE);
    
    calcValueRange();
  }
    
  public boolean isInCurveGroup(CurveGroup cg)
  {
    // True only when the group sits under a SimCockpit and contains this curve.
    SimCockpit sc = (SimCockpit)cg.getAncestorByClass(SimCockpit.class);
    if (sc == null) return false;
    if (cg.contains(this)) return true;
    return false; 
  }

  @Override
  public void setName(String name)
  {
    // With a ref, the new name is passed on to the ref and no name change is announced here;
    // without one it is stored and announced locally.
    nameSyncing = true;
    String oldName = getName();
    this.name = name;
    if (this.ref != null) {
      this.ref.setName(name);
    }
    else {
      this.handlePropertyChange("name", oldName, name);
    }
    nameSyncing = false;
  }

  @Override
  public String getName()
  {
    // The ref's name replaces the local one on every read, except while setName runs.
    if (ref != null && !nameSyncing) {
      name = ref.getName();
    }
    return super.getName();
  }

  public Element2 getRelatedElement()
  {
    // Null unless the ref is ChartData.
    if (ref instanceof ChartData) {
      ChartData chartData = (ChartData)ref;
      return chartData.getRelatedElement();
    }
    return null;
  }

  public DomainOrder getDomainOrder()
  {
    throw new UnsupportedOperationException();
  }

  public String getType()
  {
    return type;
  }

  public void setType(String type)
  {
    String old = this.type;
    this.type = type;
    handlePropertyChange("type", old, type);

  }
  
  public boolean isAutoRange()
  {
    return autoRange;
  }

  public void setAutoRange(boolean autoRange)
  {
    Boolean old = new Boolean(this.autoRange);
    this.autoRange = autoRange;
    // Dataset listeners are notified so charts switch between the auto and manual bounds.
    fireDatasetChanged();
    handlePropertyChange("autoRange", old, new Boolean(autoRange));
  }

  public boolean getAutoRange()
  {
    return isAutoRange();
  }

  public int getMinValue()
  {
    return minValue;
  }

  public void setMinValue(int minValue)
  {
    Integer old = new Integer(this.minValue);
    this.minValue = minValue;
    fireDatasetChanged();
    handlePropertyChange("minValue", old, new Integer(minValue));
  }

  public int getMaxValue()
  {
    return maxValue;
  }

  public void setMaxValue(int maxValue)
  {
    Integer old = new Integer(this.maxValue);
    this.maxValue = maxValue;
    fireDatasetChanged();
    handlePropertyChange("maxValue", old, new Integer(maxValue));
  }

  public boolean validRange(int newMin, int newMax)
  {
    // Accepts only a strictly increasing pair: (0, 10) is valid, while (5, 5) and (10, 0) are not.
    // The min and max setters do not call this check.
    if (newMax <= newMin) {
      return false;
    }
    
    return true;
  }

  public boolean getFrozen()
  {
    return frozen;
  }

  public void setFrozen(boolean frozen)
  {
    boolean old = this.frozen;
    this.frozen = frozen;
    handlePropertyChange("frozen", old, this.frozen);
  }
}
