/*
 * Presents one simulated time series per Monte Carlo run as a read-only TimeSeries element. The
 * runs live in seriesArray: the unindexed TimeSeries methods delegate to slot 0, while the indexed
 * getters first grow the array through initTimeSeriesByNeed. initTimeseriess sizes the array from
 * the first simulation of the enclosing project, or to one slot outside a scenario, and fills it
 * with a default series using the remembered interpolator name. Events of series set through
 * setSeries reach registered listeners via seriesListener and fireSeriesChanged, and every
 * mutating TimeSeries method throws IllegalAccessError.
 */
package de.fenmedor.model.elems;

import de.fenmedor.gui.tools.chart.data.SeriesChangeListener;
import de.fenmedor.gui.tools.chart.data.SeriesChangeEvent;
import de.fenmedor.gui.tools.chart.interpolator.Interpolator;
import de.fenmedor.i18n.I18N;
import de.fenmedor.model.ITransformation;
import de.fenmedor.model.OverlayMap;
import de.fenmedor.model.TimeSeries;
import de.fenmedor.model.util.ProjectQueries;
import de.fenmedor.model.util.AggregateUtilities;
import de.fenmedor.model.visitors.ElementVisitor2;
import de.fenmedor.util.math.Matrix;
import de.fenmedor.util.math.SimulatedSeries;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SimSeries extends AbstractModelElement implements TimeSeries {

  /**
   * MessageFormat patterns read once from the Model resource bundle; getNameForDisplay fills them
   * with the related element's name, using the input pattern only for input factors.
   */
  private static final String nameFormat = 
    I18N.get("Model").getString("SimSeries.name__1");

  private static final String inputNameFormat = 
    I18N.get("Model").getString("XYSeries.name_input__1");

  /**
   * One entry per Monte Carlo run, slot 0 being the run the unindexed methods read; null until
   * first initialised.
   */
  private TimeSeries[] seriesArray; 

  /**
   * Remembered so that arrays rebuilt by initTimeseriess get the same interpolator; an empty name
   * leaves the default series' interpolator as it is.
   */
  private String interpolatorName = "linear";
  private Element2 ref; 

  /**
   * Relays events of the held series to this element's own listeners; setSeries moves it from the
   * replaced series to the new one.
   */
  private final SeriesChangeListener seriesListener =
    new SeriesChangeListener() {
    public void seriesChanged(SeriesChangeEvent evt) {
      SimSeries.this.fireSeriesChanged(evt);
    }
  };

  private final List changeListeners = new ArrayList();

  // -------------------------------------------------------------
  // META DATA: Properties
  // -------------------------------------------------------------
  /** The list of our property names. */
  private static final String[] propertyNameList = {
      "interpolator", "CX", "ref", "BIX"
  };

  
  /**
   * Built once from the inherited names plus the name and flag pairs in propertyNameList, then
   * cached.
   */
  public Map getPropertyNames() {
    if (propertyNameMap == null) {
      propertyNameMap = new OverlayMap(super.getPropertyNames(), propertyNameList);
    }
    return propertyNameMap;
  }
 

  protected void initTimeseriess() {
    Scenario scenario = (Scenario) getAncestorByClass(Scenario.class);
    if (scenario != null) {
      // Only the first simulation of the scenario's project is used; the project must list at
      // least one, or get(0) throws.
      Simulation sim = (Simulation) ProjectQueries.listSimulations(
        (Project) scenario.getAncestorByClass(Project.class)).get(0);
      boolean stockflow = AggregateUtilities.hasProducersOrResources(scenario);
      // A single default series is built and then put into every slot, so all runs refer to the
      // same object until setSeries replaces one.
      TimeSeries defaultTS = new SimulatedSeries(new Matrix(0, 0, 0, 0), 0, new Factor(), 0, .1, stockflow, "nounit");
      if (!"".equals(interpolatorName)) {
        defaultTS.setInterpolator(interpolatorName);
      }
      // The length is the Monte Carlo amount: an amount of 10 gives slots 0 to 9, while an amount
      // of 0 gives an empty array that the slot-0 readers cannot use.
      seriesArray = new TimeSeries[sim.getMonteCarloAmount()];

      for (int i = 0; i < sim.getMonteCarloAmount(); i++) {
        seriesArray[i] = defaultTS;
        if (!"".equals(interpolatorName)) {
          seriesArray[i].setInterpolator(interpolatorName);
        }
      }
    }else { 
          // Outside a scenario there is one run and the stockflow flag is false.
          seriesArray = new TimeSeries[1];
          SimulatedSeries defaultTS = new SimulatedSeries(new Matrix(0, 0, 0, 0), 0, new Factor(), 0, .1, false, "nounit");
          seriesArray[0] = defaultTS;
          if (!"".equals(interpolatorName)) {
            seriesArray[0].setInterpolator(interpolatorName);
          }    
    }
  }

  public void setSeries(TimeSeries series, boolean fireEvent) {
    // make sure there is at least one
    if(this.seriesArray == null || this.seriesArray.length == 0){
      initTimeseriess();
    }
    // The old entry only decides whether to fire: an event goes out only when fireEvent is set and
    // a different object was stored, so setting the same series again is silent.
    TimeSeries old = this.seriesArray[0];
    if (this.seriesArray[0] != null) {
      // The forwarding listener leaves the replaced series so that its later changes are no longer
      // relayed; a null series is stored without any listener.
      this.seriesArray[0].removeChangeListener(seriesListener);
    }
    this.seriesArray[0] = series;
    if (fireEvent && this.seriesArray[0] != old) {
      fireSeriesChanged(new SeriesChangeEvent(series));      
    }
    if (this.seriesArray[0] != null) {
      this.seriesArray[0].addChangeListener(seriesListener);
    }    
  }

  
  /**
   * Same as the slot-0 variant but for run mcrun; the array is grown first, and mcrun must be
   * below the rebuilt length, which comes from the Monte Carlo amount and not from mcrun.
   */
  public void setSeries(TimeSeries series, int mcrun, boolean fireEvent) {
    initTimeSeriesByNeed(mcrun);
    TimeSeries old = this.seriesArray[mcrun];
    if (this.seriesArray[mcrun] != null) {
      this.seriesArray[mcrun].removeChangeListener(seriesListener);
    }
    this.seriesArray[mcrun] = series;
    if (fireEvent && this.seriesArray[mcrun] != old) {
      fireSeriesChanged(new SeriesChangeEvent(series));      
    }
    if (this.seriesArray[mcrun] != null) {
      this.seriesArray[mcrun].addChangeListener(seriesListener);
    }
  }


  public TimeSeries getSeries() {
    // Does not create the array, so setSeries, addChangeListener, setInterpolator, getInterpolator
    // or an indexed getter must have run before.
    return this.seriesArray[0];
  }
  
  public TimeSeries getSeries(int index) {
    initTimeSeriesByNeed(index);
    return this.seriesArray[index];
  }

  public void accept(ElementVisitor2 elementVisitor) {
    elementVisitor.visitSimSeries(this);
  }

  public void addValue(double x, double y) {
    // This and the other mutators throw, as do both transform methods; values change only by
    // replacing whole series through setSeries.
    throw new java.lang.IllegalAccessError("series cannot be changed");
  }

  public void addValues(double[] x, double[] y) {
    throw new java.lang.IllegalAccessError("series cannot be changed");
  }

  public void clear() {
    if (this.seriesArray[0] != null) {
      this.seriesArray[0].clear();
    }
  }

  public double getValue(double x) {
    return this.seriesArray[0].getValue(x);    
  }

  public double getValue(double x, int index) {
    initTimeSeriesByNeed(index);
    return this.seriesArray[index].getValue(x);    
  }
  
  protected void initTimeSeriesByNeed(int index){
    // Rebuilds only when the array is missing or too short for index; otherwise the call does
    // nothing.
    if(this.seriesArray == null || index >= this.seriesArray.length){
      TimeSeries[] stored = this.seriesArray;
      initTimeseriess();
      // the runs already stored are kept
      if (stored != null) {
        // Example: with 1 stored run and a Monte Carlo amount of 10, slot 0 is copied back and
        // slots 1 to 9 keep the default series; stored runs beyond the new length are dropped.
        System.arraycopy(stored, 0, this.seriesArray, 0, Math.min(stored.length, this.seriesArray.length));
      }
    }
  }

  public void transform(ITransformation transformation) {
    throw new java.lang.IllegalAccessError("simseries cannot be transformed");
  }

  public void transform(ITransformation transformation, boolean fireEvent) {
    throw new java.lang.IllegalAccessError("simseries cannot be transformed");
  }

  public double[] getXValues() {
    return this.seriesArray[0].getXValues();
  }

  public double[] getYValues() {
    return this.seriesArray[0].getYValues();
  }

  public double[] getYValues(int index) {
    initTimeSeriesByNeed(index);
    return this.seriesArray[index].getYValues();
  }

  public int getLength() {
    return this.seriesArray[0].getLength();
  }

  public void addChangeListener(SeriesChangeListener listener) {
    // make sure there is at least one
    if(this.seriesArray == null || this.seriesArray.length == 0){
      initTimeseriess();
    }
    // The listener is kept for fireSeriesChanged and also attached directly to the series now in
    // slot 0; a series set later does not get it directly.
    changeListeners.add(listener);
    if (this.seriesArray[0] != null) {
      this.seriesArray[0].addChangeListener(listener);
    }
  }

  public void removeChangeListener(SeriesChangeListener listener) {
    changeListeners.remove(listener);
    if (this.seriesArray[0] != null) {
      this.seriesArray[0].removeChangeListener(listener);
    }
 }

  public void setInterpolator(String interpolatorName) {
    // remember for later.
    this.interpolatorName = interpolatorName;
    
    // make sure there is at least one
    if(this.seriesArray == null || this.seriesArray.length == 0){
      initTimeseriess();
    }
    for(int i = 0;i < this.seriesArray.length;i++){      
    initTimeSeriesByNeed(i);
      this.seriesArray[i].setInterpolator(interpolatorName);
    }
  }

  public void setInterpolatorInstance(Interpolator interpolator) {
    // remember for later.
    this.interpolatorName = interpolator.getKey();
    // make sure there is at least one
    if(this.seriesArray == null || this.seriesArray.length == 0){
      initTimeseriess();
    }
    
    for(int i = 0;i < this.seriesArray.length;i++){      
    initTimeSeriesByNeed(i);      
      this.seriesArray[i].setInterpolatorInstance(interpolator);
    }
  }

  public String getInterpolator() {
    // make sure there is at least one
    if(this.seriesArray == null || this.seriesArray.length == 0){
      initTimeseriess();
    }
    
    // Reports slot 0's interpolator, which can differ from the remembered name after setSeries
    // stored another series.
    return this.seriesArray[0].getInterpolator();
  }

  public Interpolator getInterpolatorInstance() {
    return this.seriesArray[0].getInterpolatorInstance();
  }

  public boolean hasInterpolator() {
    return this.seriesArray[0].hasInterpolator();
  }

  public double getMinX() {
    return this.seriesArray[0].getMinX();
  }

  public double getMaxX() {
    return this.seriesArray[0].getMaxX();
  }

  public double getMinY() {
    return this.seriesArray[0].getMinY();
  }

  public double getMaxY() {
    return this.seriesArray[0].getMaxY();
  }

  public void setXunit(String unit) {
    throw new java.lang.IllegalAccessError("series cannot be changed");
  }

  public String getXunit() {
    return this.seriesArray[0].getXunit();
  }

  public void setYunit(String unit) {
    throw new java.lang.IllegalAccessError("series cannot be changed");
  }

  public String getYunit() {
    return this.seriesArray[0].getYunit();
  }

  public void setXName(String name) {
    throw new java.lang.IllegalAccessError("series cannot be changed");
  }

  public String getXName() {
    return this.seriesArray[0].getXName();
  }

  public void setYName(String name) {
    throw new java.lang.IllegalAccessError("series cannot be changed");
  }

  public String getYName() {
    return this.seriesArray[0].getYName();
  }

  public void unsetValue(double x) {
    throw new java.lang.IllegalAccessError("series cannot be changed");
  }
  
  public void removeValuesBetween(double lowerX, double upperX) {
    throw new java.lang.IllegalAccessError("series cannot be changed");
  }


  protected void fireSeriesChanged(SeriesChangeEvent evt) {
    // Iterates over the live list, so a listener must not add or remove listeners while it is
    // being notified.
    Iterator it = changeListeners.iterator();
    while (it.hasNext()) {
      ((SeriesChangeListener)it.next()).seriesChanged(evt);
    }
  }

  /* ==================================================================*
   *                IModelElement
   * ==================================================================*/
  public void setName(String name) {
    String oldname = getName();
    this.name = name;
    handlePropertyChange("name",oldname, name);
    // After the own change event, the same event is fired on each referencing Curve so that it
    // sees the new name; other references get no event.
    Iterator refIt = getReferences().iterator();
    while (refIt.hasNext()) {
      INodeSupport ref = (INodeSupport)refIt.next();
      if (ref instanceof Curve) {
        ref.handlePropertyChange("name",oldname, name);  
      }
    }
  }

  public String getName() {
    return super.getName();
  }

  public String getNameForDisplay() {
    // TODO improve name based on modelelement!
    Element2 re = this.getRelatedElement();
    // A related Factor gives the input or plain pattern filled with its display name, any other
    // related element the plain pattern with its raw name, and none the plain name.
    if (re != null) {
      if (re instanceof Factor) {
        if (((Factor)re).isInput()) {
          return MessageFormat.format(inputNameFormat, ((Factor)re).getNameForDisplay());        
        } else {
          return MessageFormat.format(nameFormat, ((Factor)re).getNameForDisplay());
        }
      } else {
        return MessageFormat.format(nameFormat, re.getName());
      }     
    } else {
      return super.getName();
    }
  }
  
  public Element2 getRelatedElement() {
    // An enclosing Factor is preferred; otherwise slot 0's series is asked, which needs the array
    // to exist.
    Element2 re = this.getAncestorByClass(Factor.class);
    if (re != null) {
      return re;
    } else if (this.seriesArray[0] != null){ 
      return this.seriesArray[0].getRelatedElement();
    } else {
      return null;
    }
  }

  /* ------------------------------------------------------------------* 
   *   IObject
   * ------------------------------------------------------------------*/
  
  public String getType() {
    return "simulated";
  }
  
  public double getStartTime() {
    return this.seriesArray[0].getStartTime();
  }

  public double getEndTime() {
    return this.seriesArray[0].getEndTime();
  }

  public double getStepSize() {
    return this.seriesArray[0].getStepSize();
  }

  public double getValueAt(int index) throws ArrayIndexOutOfBoundsException {
    return this.seriesArray[0].getValueAt(index);
  }
  
  public void setValueAt(double value, int index)
    throws ArrayIndexOutOfBoundsException {
    throw new java.lang.IllegalAccessError("series cannot be changed");
  }

  public void setMinX(double minX) {
    throw new java.lang.IllegalAccessError("series cannot be changed");
  }

  public void setMaxX(double maxX) {
    throw new java.lang.IllegalAccessError("series cannot be changed");
  }

  public void setStepSize(double stepSize) {
    throw new java.lang.IllegalAccessError("series cannot be changed");
  }

  public void setYValues(double[] values) {
    throw new java.lang.IllegalAccessError("series cannot be changed");
  }

  public Element2 getRef() {
    return ref;
  }


  public void setRef(Element2 ref) {
    this.ref = ref;
  }

}
