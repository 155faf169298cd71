package de.fenmedor.model.elems;

import de.fenmedor.gui.tools.chart.ChartUtilities;
import de.fenmedor.gui.tools.chart.data.ChartData;
import de.fenmedor.gui.tools.simcockpit.SimCockpitUtil;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.editor.EditingUtilities;
import de.fenmedor.methods.term.ErrorTerm;
import de.fenmedor.methods.term.Term;
import de.fenmedor.methods.unit.UnitException;
import de.fenmedor.methods.unit.UnitCollection;
import de.fenmedor.model.OverlayMap;
import de.fenmedor.model.util.AggregateUtilities;
import de.fenmedor.model.util.ModelUtilities;
import de.fenmedor.model.visitors.ElementVisitor2;
import de.fenmedor.ModelerSettings;
import de.fenmedor.undo.UndoStorage;
import de.fenmedor.undo.UndoTransaction;

import gnu.regexp.RE;
import gnu.regexp.REException;

import java.awt.Toolkit;
import java.beans.PropertyChangeEvent;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.palo.api.OlapObject;

public class Factor extends Group implements Comparable
{
  /**
   * Decimal point is always '.', regardless of locale, so generated formula text parses the same
   * everywhere.
   */
  private static final NumberFormat numberFormat;

  // ---------------------------------------------------------------------------
  // Utility members
  // ---------------------------------------------------------------------------

  static
  {
    DecimalFormatSymbols dfs = new DecimalFormatSymbols();
    dfs.setDecimalSeparator('.');
    numberFormat = new DecimalFormat("######0.#####", dfs);
  }

  // ---------------------------------------------------------------------------
  // Properties
  // ---------------------------------------------------------------------------

  /** The factor's measurement unit */
  private String unit = UnitCollection.dimensionlessLabel;

  /** description of factor */
  private String description = "";

  /** Plain text description of factor */
  private String plainDescription = "";
  
  /** Initial value of factor */
  private double initialValue = 0;

  /** Type (one of <i>level</i>, <i>rate</i> or <i>auxiliary</i>) */
  private String type = "auxiliary";

  /** formula type (<i>manual</i> or <i>inputSeries</i>) */
  private String formulaType = "manual";

  /** formula text */
  private String formulaText = "";

  // parameters for import process
  private String externalId = "";
  private boolean useDependencies = false;

  /**
   * OLAP Integration. Factor type: read, write, none
   */
  private String paloType = "";
  private String paloId; 
  private boolean analyseFactor = false;
  private boolean paloAggregate = false;
  private boolean startDelayLoop = false;
  private OlapObject olapObject;

  /** The validation */
  private int validation = 0;
  

  private final List producerPCList = new ArrayList();
  
  /**
   * Boxed so the property map can carry it as an object; callers may set null.
   */
  private Boolean useInteger = new Boolean(false);
  
  /** The Term representing the defining function */
  private transient Term term;

  /** The index in the initial simulation availables times array, if applicable */
  private transient int simulationIndex;

  public transient int dfsIndex;
  // gray and black times used in dependency cycle detection
  public transient int grayTime;
  public transient int blackTime;

  /**
   * Never changed in this class, so getDrilldown always returns Integer.MAX_VALUE unless a
   * subclass or reflection assigns it.
   */
  private int drilldown = Integer.MAX_VALUE;
 
  // ---------------------------------------------------------------------------
  // Getters and Setters
  // ---------------------------------------------------------------------------

  private static final String[] persistentPropertyNames =
    new String[]
    {
      "name", "BCX",
      "description", "CX",
      "plainDescription", "CX",
      "unit", "BCX",
      "initialValue", "BCX",
      "type", "BCX",
      "paloType", "BCX",
      "paloId", "BCX",
      "formulaText", "BCX",
      "formulaType", "BCX",
      "externalId", "BCX",
      "term", "B",
      "validation", "B",
      "useDependencies", "BCX",
      "paloAggregate", "BCX",
      "analyseFactor", "",
      "startDelayLoop", "CX",
      "useInteger", "BCX"
    };
    
  /**
   * {@inheritDoc}
   */
  @Override
  public Map getPropertyNames()
  {
    // Built lazily once and cached; merges the superclass's names with this class's name/flag
    // pairs.
    if (propertyNameMap == null)
    {
      propertyNameMap = new OverlayMap(super.getPropertyNames(),
                                            persistentPropertyNames);
    }
    return propertyNameMap;
  }
  
  public void addToProducerPCList(Producer producer)
  {
     // Keeps each producer at most once, so it is notified once per change.
     if (! producerPCList.contains(producer))        
        producerPCList.add(producer);
  }

  protected void removeFromProducerPCList(Producer producer)
  {
    if (producerPCList.contains(producer))        
        producerPCList.remove(producer);
  }


  /** fire producer propertyChange for all, that the extraction values are changed for producer */
  private void fireProducerPropertyChange(Resource resource)
  {
    // Each registered producer's resource listener gets a synthetic "list" event; the values 1 and
    // 2 only make old and new differ so the event is not suppressed as a no-op.
    for (int i = 0; i < producerPCList.size(); i++)
    {
       Producer producer = (Producer) producerPCList.get(i);
       producer.getResourcesListener().propertyChange(
          new PropertyChangeEvent(this,
                                  "list",
                                  1,
                                  2));
    }
    
    // update extraction formulae for level factors from resource
    if (resource != null && resource.getStorage() != null)
       resource.updateExtractionFormula();
    
    Element2 parent = this.getParentElement();
    if (parent instanceof Producer && parent.getStorage() != null)
    {
       Producer producer = (Producer) parent;
       AggregateUtilities.rebuildAggregateFormulas(producer);
       
       if (resource != null)
       {
           // rebuild the aggregate formulas of the resource's other producers
           List producers = resource.getProducers();
           for (int i = 0; i < producers.size(); i++)
           {
              Producer pp = (Producer) producers.get(i);
              
              // The producer owning this factor was rebuilt just above, so it is skipped here.
              if (pp.equals(producer))
                 continue;
              
              AggregateUtilities.rebuildAggregateFormulas(pp);
                  
              Factor procAllFactor = pp.getProcessAllFactor();
              AggregateUtilities.updateFormulaDependencies(procAllFactor);
           }
       }
    }
  }

  /**
   * @return Returns the paloAggregate.
   */
  public boolean getPaloAggregate()
  {
    return paloAggregate;
  }
  /**
   * @param paloAggregate The paloAggregate to set.
   */
  public void setPaloAggregate(boolean paloAggregate)
  {
    boolean old = this.paloAggregate;
    this.paloAggregate = paloAggregate;
    handlePropertyChange("paloAggregate", old, this.paloAggregate);
  }
  
  public boolean getStartDelayLoop()
  {
    return startDelayLoop;
  }
  public void setStartDelayLoop(boolean startDelayLoop)
  {
    this.startDelayLoop = startDelayLoop;
  }
  
  /**
   * OLAP Factor method.
   */
  public String getPaloType()
  {
    return paloType;
  }
  /**
   * OLAP Factor method.
   */
  public void setPaloType(String paloType)
  {
    String old = this.paloType;
    this.paloType = paloType;
    handlePropertyChange("paloType", old, paloType);
  }
  
  /**
   * OLAP Factor method.
   */
  public String getPaloId()
  {
    return paloId;
  }
  /**
   * OLAP Factor method.
   */
  public void setPaloId(String paloId)
  {
    String old = this.paloId;
    this.paloId = paloId;
    handlePropertyChange("paloId", old, paloId);
  }
  
  public String getType()
  {
    return type;
  }

  public void setType(final String type)
  {
    if (type == null)
    {
      throw new IllegalArgumentException("Factor type must not be null!");
    }
    String oldval = this.type;
    // Interning is required because getUnit and setUnit compare the type with ==.
    this.type = type.intern();
    // Switching to level discards any manual formula and lets the aggregate wiring supply the
    // level formula instead.
    if ("level".equals(type))
    {
      // clear formula text
      setFormulaText("");
      // and apply appropriate formula
      AggregateUtilities.connectProducerFactors(this);
    }
    
    handlePropertyChange("type", oldval, type);
    EditingUtilities.updateInteractionTypes(this);
    
    if (!de.fenmedor.AppUtils.reducedMode)
    {
      // A factor going from level to auxiliary that still has an outgoing interaction into a level
      // factor is turned into a rate; the recursive setType call fires its own change events, so
      // return immediately afterwards.
      if ("level".equals(oldval) && "auxiliary".equals(type))
      {
          // a former level factor that still feeds a level factor becomes a rate
          List ins = getCauses();
          
          for (int i = 0; i < ins.size(); i++)
          {
              Interaction in = (Interaction) ins.get(i);
              if (in.getTo() != null && in.getTo() instanceof Factor && "level".equals(((Factor) in.getTo()).getType()))
              {
                 setType("rate");
                 return;
              }
          }
      }
    }
  }

  @Override
  public void addIncoming(Element2 _v)
  {
    // Checked before super.addIncoming so that the first dependency added to an input-series
    // auxiliary switches it to manual; OLAP factors keep their formula type.
    if ("auxiliary".equals(getType()) && getIncoming().size() == 0 && "inputSeries".equals(getFormulaType()))
    {
      // an input series auxiliary without dependencies is switched to manual
      if (!isOlap())
        setFormulaType("manual");
    }
    super.addIncoming(_v);
    
    EditingUtilities.updateInteractionTypes(this);
    
    if (de.fenmedor.AppUtils.restrictedMode || de.fenmedor.AppUtils.reducedMode)
      return;
    
    // Skipped while AggregateUtilities is itself rebuilding formulas, so that edge changes made
    // during the rebuild do not trigger another rebuild.
    if (de.fenmedor.LicenceStatus.isLicenced() && ! AggregateUtilities.formulaUpdating)
      addIncomingForProcessModeler(_v);
  }
  
  private void addIncomingForProcessModeler(Element2 _v)
  {
    // If this is a producer's process-all factor and the new edge comes from
    // a resource level factor, the resource is linked to the producer.
    /*
     *  ('Edges')  (extractionFactor)
     *    from        to
     * [Resource]-->[from]--\
     *                    |
     *      [other]-------|
     *                    V
     *                  [this]
     */
    if (AggregateUtilities.isProcAllFactor(this))
    {
       // The incoming element is assumed to be an Edge; any other element type throws
       // ClassCastException here.
       Element2 from = ((Edge) _v).getFrom();
       
       Resource resource = null;
       if (from != null)
       {
          Element2 parent = from.getParentElement();
          if (parent instanceof Resource)
          {
             resource = (Resource) parent;
             // Assumes an element whose parent is a Resource is a Factor.
             if (AggregateUtilities.isResourceLevelFactor( (Factor) from))
             {
               AggregateUtilities.linkResourceToProducer(resource, (Producer) this.getParentElement());
             }
          }
       }
       
       // Runs even when no resource was found, so listeners and the producer's aggregate formulas
       // are refreshed for every new incoming edge.
       fireProducerPropertyChange(resource);
    }
    if (AggregateUtilities.isExtractionFactor(this))
    {
       Resource r = (Resource) this.getParentElement();
       r.updateExtractionFormula();
    }
  }

  @Override
  public void removeIncoming(Element2 _v)
  {
    super.removeIncoming(_v);
    
    if (de.fenmedor.AppUtils.restrictedMode || de.fenmedor.AppUtils.reducedMode)
      return;

    if (de.fenmedor.LicenceStatus.isLicenced() && ! AggregateUtilities.formulaUpdating)
      removeIncomingForProcessModeler(_v);
  }
  
  private void removeIncomingForProcessModeler(Element2 _v)
  {
    // If this is a producer's process-all factor and the removed edge came from
    // a resource level factor, the resource is unlinked from the producer.
    if (AggregateUtilities.isProcAllFactor(this))
    {
       Element2 from = ((Edge) _v).getFrom();
       
       Resource resource = null;
       if (from != null)
       {
          Element2 parent = from.getParentElement();
          if (parent instanceof Resource)
          {
             resource = (Resource) parent;
             if (AggregateUtilities.isResourceLevelFactor( (Factor) from))
             {
               AggregateUtilities.unlinkResourceFromProducer(resource, (Producer) this.getParentElement());
             }
          }
       }
       
       fireProducerPropertyChange(resource);
    }
  }

  @Override
  public void addOutgoing(Element2 edge)
  {
    super.addOutgoing(edge);

    if (de.fenmedor.AppUtils.restrictedMode)
      return;

    if (de.fenmedor.LicenceStatus.isLicenced())
      addOutgoingForProcessModeler(edge);
  }
  
  private void addOutgoingForProcessModeler(Element2 _v)
  {
    // for a process factor: connect a target factor of a producer to the
    // producer's process-all accumulator
    if (AggregateUtilities.isProcFactor(this))
    {
       Element2 to = ((Edge) _v).getTo();
       
       Resource resource = null;
       if (to != null)
       {
          Element2 parent = to.getParentElement();
          if (parent instanceof Resource)
          {
             resource = (Resource) parent;
          }
          
          // Only targets owned by a producer join the process-all accumulator; this factor's
          // parent is assumed to be a Producer.
          if (to.getParentElement() instanceof Producer)
          {
             //..... and we add this new factor to the processAll Accumulator
             AggregateUtilities.connectFactorToProcessAll((Producer) this.getParentElement(), (Factor) to);
          }
       }
       
       fireProducerPropertyChange(resource);
    }
  }


  @Override
  public void removeOutgoing(Element2 edge)
  {
    super.removeOutgoing(edge);

    if (de.fenmedor.AppUtils.restrictedMode)
      return;

    if (de.fenmedor.LicenceStatus.isLicenced())
      removeOutgoingForProcessModeler(edge);
  }
  
  private void removeOutgoingForProcessModeler(Element2 _v)
  {
    // for a process factor: disconnect a target factor of a producer from the
    // producer's process-all accumulator
    if (AggregateUtilities.isProcFactor(this))
    {
       Element2 to = ((Edge) _v).getTo();
       
       Resource resource = null;
       if (to != null)
       {
          Element2 parent = to.getParentElement();
          if (parent instanceof Resource)
          {
             resource = (Resource) parent;
          }
          
          if (to.getParentElement() instanceof Producer)
          {
             //..... and we remove this factor from the processAll Accumulator
             AggregateUtilities.disconnectFactorFromProcessAll((Producer) this.getParentElement(), (Factor) to);
          }
       }
       
       fireProducerPropertyChange(resource);
    }
  }
 
  /**
   * @param initialValue The initialValue to set.
   */
  public void setInitialValue(final double initialValue)
  {
    final Double old = new Double(this.initialValue);
    this.initialValue = initialValue;
    final Double newVal = new Double(initialValue);
    handlePropertyChange("initialValue", old, newVal);
  }

  public double getInitialValue()
  {
    return initialValue;
  }

  public String getUnit()
  {
    String unit = this.unit;
    // Reference comparison works because setType interns the stored value; a type string assigned
    // to the field without going through setType would not match here.
    if (type == "rate")
    {
      String timeUnit = getValidatorUnit();
      if (timeUnit.length() > 0)
      {
        // A stored per-time suffix is cut off before the model's time unit is appended, so "m/s"
        // with time unit "h" becomes "m" plus the localized hour suffix rather than a doubled
        // denominator.
        if (this.unit.contains("/"))
        {
          unit = this.unit.substring(0, this.unit.indexOf("/"));
        }
        unit = unit + timeUnit;
      }
    }
    return unit;
  }

  private String getValidatorUnit()
  {
    Model model = (Model) getAncestorByClass(Model.class);

    if (model != null)
    {
      String tu = model.getTimeUnit();
      if (!tu.equals("nounit"))
        return "/" + I18N.get("Model").getString("Factor.timeUnit_"+tu);
    }

    return "";
  }

  private List filterIncomingOrOutgoing(final Collection collection)
  {
    final int size = collection.size();
    if (size == 0)
      return Collections.EMPTY_LIST;
    final List result = new ArrayList(size);
    final Iterator it = collection.iterator();
    while (it.hasNext())
    {
      final Object object = it.next();
      if (object instanceof Interaction)
      {
        final Interaction inter = (Interaction) object;
        if (!inter.getType().equals("derived"))
        {
          result.add(inter);
        }
      }
    }
    // Sorted so dependency order, and with it the generated formula text, is stable.
    Collections.sort(result, ModelUtilities.defaults);
    return result;
  }

  public List getDependencies()
  {
    List result = filterIncomingOrOutgoing(getIncoming());
    if (isOlapWrite())
      filterRead4Write(result);
    return result;
  }
  
  private void filterRead4Write(List list)
  {
    // Iterates backwards so that removing by index does not skip entries.
    for (int i = list.size()-1; i >= 0; i--)
    {
      Element2 el = ModelUtilities.otherEnd(this, (Interaction) list.get(i));
      if ((el instanceof Factor) && ((Factor) el).isOlap())
      {
        list.remove(i);
      }
    }
  }

  public List getCauses()
  {
    return filterIncomingOrOutgoing(getOutgoing());
  }

  /**
   * @param unit The unit to set.
   */
  public void setUnit(final String unit)
  {
    String localUnit = unit;
    final String oldUnit = this.unit;
    // Level factors keep only the part before the first '/', so "kg/day" is stored as "kg"; relies
    // on the interned type just like getUnit.
    if (type == "level")
    {
      if (localUnit.contains("/"))
        localUnit = localUnit.substring(0, localUnit.indexOf("/"));
    }

    this.unit = localUnit;

    // The event reports the derived unit from getUnit, not the raw stored value; a blank unit is
    // replaced by the dimensionless label only after the event has fired.
    handlePropertyChange("unit", oldUnit, getUnit());

    if ("".equals(localUnit.trim()))
      this.unit = UnitCollection.dimensionlessLabel;

    // for level factors: normalize the unit (errors are ignored) and
    // pass it on to all factors flowing into this one
    if (type == "level")
    {
      try
      {
        // The normalized result is discarded and unit errors are swallowed, so this call never
        // blocks the assignment above.
        UnitCollection.getInstance().normalizeUnit(localUnit + getValidatorUnit());
      }
      catch (UnitException ex)
      {
      }

      Collection ins = getIncoming();
      Iterator itor = ins.iterator();
      while (itor.hasNext())
      {
        Interaction interaction = (Interaction) itor.next();
        // Every incoming interaction's source is cast to Factor and recursively given this level's
        // unit; a non-factor source would throw ClassCastException.
        Factor otherFactor = (Factor) interaction.getFrom();
        otherFactor.setUnit(localUnit);
      }
    }

  }

  /**
   * @param useDependencies The useDependencies to set.
   */
  public void setUseDependencies(final boolean useDependencies)
  {
    final boolean oldValue = this.useDependencies;
    this.useDependencies = useDependencies;
    handlePropertyChange("useDependencies", oldValue, this.useDependencies);
  }
  /**
   * @return Returns the useDependencies flag.
   */
  public boolean getUseDependencies()
  {
    return useDependencies;
  }

  /**
   * @param description The description to set.
   */
  public void setDescription(final String description)
  {
    final String oldValue = this.description;
    this.description = description;
    setPlainDescription(de.fenmedor.AppUtils.toPlainText(description));
    handlePropertyChange("description", oldValue, description);
  }
  /**
   * @return Returns the description.
   */
  public String getDescription()
  {
    return description;
  }

  /**
   * @param plainDescription The plain description to set.
   */
  public void setPlainDescription(String plainDescription)
  {
     this.plainDescription = plainDescription;
  }
  /**
   * @return Returns the plain description.
   */
  public String getPlainDescription()
  {
     return this.plainDescription;
  }

  /**
   * Depth-first search over the dependencies to detect cycles.
   */
  public int dependencyDFS(int time, boolean flag)
    throws Exception
  {
    // Time advances on entry and again on finish, giving gray and black stamps distinct,
    // increasing values, as in a standard DFS discovery/finish ordering.
    time++;
    if (isWhite())
    {
      setGray(time);
      // Level factors are not descended into, so any cycle through a level factor is never
      // reported.
      if (!"level".equals(getType()))
      {
        List dependencies = getDependencies();

        for (int i = 0, size = dependencies.size(); i < size; i++)
        {
          Interaction inter = (Interaction) dependencies.get(i);
          // Once any edge on the current path has a positive delay, the flag stays true for every
          // deeper call, so delayed cycles are allowed.
          boolean edgeFlag = flag || (inter.getDelay() > 0);

          Element2 fact = inter.getFrom();
          if (fact instanceof Factor)
          {
            time = ((Factor) fact).dependencyDFS(time, edgeFlag);
          }
        }
      }
      time++;
      setBlack(time);
    }
    else if (isGray() && !flag)
    {
      // a cycle without delay invalidates the scenario's simulation
      Scenario sc = (Scenario) getAncestorByClass(Scenario.class);
      if (sc == null)
        throw new Exception()
        {
          private Factor factor = Factor.this;
          @Override
          public String toString()
          {
            return "CyclicDependenciesException for : " + factor;
          }
        };
      List simulations = sc.getElementsByClass(Simulation.class);
      if (simulations.size() < 1)
        throw new Exception()
        {
          private Factor factor = Factor.this;
          @Override
          public String toString()
          {
            return "CyclicDependenciesException for : " + factor;
          }
        };
      Simulation sim = (Simulation) simulations.get(0);
      UndoStorage storage = getStorage();
      if (storage != null)
      {  	      
        UndoTransaction tx = storage.createEdit("", false);
        try
        {
          sim.setValid(false);
        }
        catch (Exception e)
        {
          throw new Exception()
          {
            private Factor factor = Factor.this;
            @Override
            public String toString()
            {
              return "CyclicDependenciesException for : " + factor;
            }
          };
        }
        finally
        {
          tx.end();
        }
      }
    }
    return time;
  }

  private boolean isWhite()
  {
    // Both stamps at zero means not yet visited; callers must reset grayTime and blackTime to 0
    // before a new search.
    return grayTime == 0 && blackTime == 0;
  }
  private boolean isGray()
  {
    return grayTime > 0 && blackTime == 0;
  }

  private void setGray(final int time)
  {
    grayTime = time;
  }
  private void setBlack(final int time)
  {
    blackTime = time;
  }

  /**
   * compute formula text
   *
   * @param formulaType the formula type
   * @return the formula text
   */
  public String computeFormulaText(final String formulaType)
  {
    // Generated text is produced for level factors and for every non-manual formula type; a manual
    // non-level factor returns its stored text.
    if (!"manual".equals(formulaType) || "level".equals(type))
    {
      final String add = " + \u222B ";
      final String dt = " dt";
      int i = 0;
      String sign;
      double mult;

      // factor names are written in brackets
      StringBuffer buf = new StringBuffer();

      if ("level".equals(getType()))
      {
        // Level formulas read "initialValue + ∫ a - b dt", for example "5.0 + ∫ [x] - [y] dt".
        buf.append(initialValue);
        buf.append(add);
      }
      else
      {
        // For other types the product of polarities gives a leading sign and coefficient; for
        // example polarities +1 and -1 give "- " and no coefficient, since its magnitude is 1.
        mult = multiplyMultipliers();
        if (mult < 0)
          buf.append("- ");

        appendMultiplier(buf, mult);
      }

      Interaction inter;
      Element2 elem;
      int pol;

      for (Iterator it = getDependencies().iterator(); it.hasNext();)
      {
        inter = (Interaction) it.next();
        elem = inter.getFrom();

        if (elem instanceof Factor)
        {
          Factor fac = (Factor) elem;
          pol = inter.getPolarity();
          sign = pol > 0 ? "+" : "-";
          String name = fac.getName();
          // A plus sign before the first term is dropped; a minus sign there is written only for
          // level factors, since other types already carry it in the leading sign.
          if (i > 0 || (i == 0 && pol < 0 && "level".equals(getType())))
          {
            buf.append(sign + ' ');
          }
          buf.append("[");
          buf.append(name);
          buf.append("]");
          buf.append(' ');
          i++;
        }
      }
      if (buf.length() >= 2)
      {
        // Removes the trailing space added after the last bracketed name.
        buf.setLength(buf.length() - 1);
      }
      if ("level".equals(getType()))
      {
        buf.append(dt);
      }
      return buf.toString();
    }
    else
    {
      return formulaText;
    }
  }

  private void appendMultiplier(final StringBuffer buf, final double d)
  {
    final String star = " * ";
    final double abs = Math.abs(d);
    if (abs != 1)
    {
      // Values in this range use the fixed format with at most five decimals, such as 2.5 written
      // as "2.5"; values outside use Double.toString, such as 0.000001 written as "1.0E-6".
      if (10000 >= abs && abs > 0.00001)
      {
        buf.append(numberFormat.format(abs));
        buf.append(star);
      }
      else
      {
        buf.append(abs);
        buf.append(star);
      }
    }
  }

  private double multiplyMultipliers()
  {
    double result = 1;
    for (Iterator it = getDependencies().iterator(); it.hasNext();)
    {
      result *= ((Interaction) it.next()).getPolarity();
    }
    return result;
  }

  /**
   * Returns the formula text
   *
   * @return java.lang.String
   */
  public String getFormulaText()
  {
    return formulaText;
  }

  /**
   * Sets the formula text
   *
   * @param arg0 java.lang.String
   */
  public void setFormulaText(final String arg0)
  {
    final String old = formulaText;
    formulaText = arg0;
    // force re-parsing
    term = null;
    
    // remove all data manipulations
    ModelUtilities.clearInputManips(this);
    
    handlePropertyChange("formulaText", old, arg0);
  }

  /**
   * Returns the formulaType
   *
   * @return java.lang.String
   */
  public String getFormulaType()
  {
    return formulaType;
  }

  /**
   * Sets the formulaType
   *
   * @param arg0 java.lang.String
   */
  public void setFormulaType(final String arg0)
  {
    final String old = formulaType;
    formulaType = arg0;
    if ("manual".equals(arg0))
    {
      // force re-parsing
      term = null;
    }
    handlePropertyChange("formulaType", old, arg0);
  }

  /**
   * The visitor pattern.
   *
   * @param visitor
   *            a factor visitor.
   */
  @Override
  public void accept(final ElementVisitor2 visitor)
  {
    visitor.visitFactor(this);
  }


  /** Returns the first series with the given type inside the factor */
  public XYSeries getXYSeriesWithType(String type)
  {
    List allSeries = getElementsByClass(XYSeries.class);
    XYSeries theSeries = null;

    for (Iterator it = allSeries.iterator(); it.hasNext();)
    {
      XYSeries currentSeries = (XYSeries) it.next();

      if (currentSeries.getType().equals(type))
      {
        theSeries = currentSeries;
        break;
      }
    }

    return theSeries;
  }
  
  /** Return series of simulation results */
  public SimSeries getSimSeries()
  {
    SimSeries ss = null;
    List simSers = getElementsByClass(SimSeries.class);
    if (!simSers.isEmpty())
    {
      ss = (SimSeries) simSers.get(0);
    }
    return ss;
  }


  /**
   * @param who Identificator for this series
   * @return the existing or newly created series       
   */
  public XYSeries generateXYSeriesByType(String who)
  {
    XYSeries res = getXYSeriesWithType(who);
    if (res == null)
    {
      UndoTransaction tx;
      UndoStorage storage = getStorage();
      String title = "generateXYSeriesByType";
      // getStorage is not checked for null here, so this path needs a factor attached to undo
      // storage; if creation fails, the transaction is aborted and null is returned.
      tx = storage.createEdit(I18N.get("Undo").getString("UndoableEdit.generateXYSeriesByType"), true);
      try
      {
        return EditingUtilities.createXYSeries(this, who);
      }
      catch (Exception ex)
      {
        tx.abort(ex, title);
      }
      finally
      {
        tx.end();
      }
    }
    return res;
  }
  
  
  /**
   * Returns the factor's simulation series, creating it if there is none.
   * @return the SimSeries
   */
  public SimSeries generateSimSeries(int who)
  {
    if (this.parent == null)
    {
      Toolkit.getDefaultToolkit().beep();
      logger.severe(I18N.get("Errors").getString("Factor.callGenerateSimSeriesOnFactorNotInModel_{0}", getName()));
    }
    
    SimSeries ser = null;

    // there can only be max. one simSeries depended on factor
    List simSeries = getElementsByClass(SimSeries.class);
    if (simSeries.isEmpty())
    {
      ser = createSimSeries(who);      
    }
    else
    {
      ser = (SimSeries) simSeries.get(0);
    }

    return ser;
  }

  private SimSeries createSimSeries(int who)
  {
    SimSeries ser = new SimSeries();
    String interpolator = "linear";

    if (isInput())
    {
      List inputs = getElementsByClass(XYSeries.class);

      if (inputs.size() > 0)
      {
        XYSeries inputSeries = (XYSeries) inputs.get(0);
        interpolator = inputSeries.getInterpolator();
        ser.setRef(inputSeries);
      }
    }

    addElement(ser);

    if (interpolator != null)
    {
      ser.setInterpolator(interpolator);
    }
    Curve curve = new Curve();
    
    Scenario scenario = (Scenario) this.getAncestorByClass(Scenario.class);
    
    ChartUtilities.ensureCurveInScenario(ser, curve, scenario);
    curve.setRef(ser);
    return ser;
  }

  /**
   * Returns the {@link Term} representing this factor's manual equation.
   *
   * @return Term the term
   */
  public Term getTerm()
  {
    return term;
  }

  /**
   * Sets the {@link Term} representing this factor's manual equation.
   *
   * @param term
   *            The Term to set
   */
  public void setTerm(final Term term)
  {
    final Object oldValue = this.term;
    this.term = term;
    if (term instanceof ErrorTerm)
    {
      logger.log(Level.INFO, I18N.get("Errors").getString("Factor.errorTerm_{0}_{1}_{2}", 
              getName(), term.toString(), getFormulaText()));
    }
    handlePropertyChange("term", oldValue, term);
  }

  /**
   * Compute the dependencies of this factor and flow rate. Returns 2 for a
   * drain, 1 for a faucet and 0 otherwise, including an illegal interaction
   * anywhere in the factor's causes.
   *
   * @return a rate class value.
   */
  public int getRateType()
  {
    // A rate with exactly one negative flow cause is a drain (2) and one with exactly one positive
    // flow cause is a faucet (1); any cause that is not OK returns 0 at once.
    if ("rate".equals(type))
    {
      int takers = 0;
      int givers = 0;

      List ins = getCauses();
      Interaction interaction;

      for (int i = 0; i < ins.size(); i++)
      {
        interaction = (Interaction) ins.get(i);

        if (interaction.isOK())
        {
          if ("flow".equals(interaction.getType()))
          {
            if (interaction.isPositive())
            {
              givers++;
            }

            if (interaction.isNegative())
            {
              takers++;
            }
          }
        }
        else
        {
          return 0;
        }
      }

      if (logger.isLoggable(Level.FINEST))
      {
        logger.log(Level.FINEST, "getRateType(), takers=" + takers + " givers="
                                    + givers);
      }

      if ((takers == 1) && (givers == 0))
      {
        return 2;
      }
      else if ((takers == 0) && (givers == 1))
      {
        return 1;
      }
    }

    return 0;
  }

  /**
   * Tells if this factor is an input factor. By definition, this is the case for
   * OLAP Read factors and for factors without dependencies.
   */
  public boolean isInput()
  {
    return isOlapRead() ||
      getDependencies().isEmpty();
  }

  /**
   * Returns the input value at the given time. If this is an input factor,
   * returns value iff known else NaN.
   */
  public double getInputValueAtTime(double time)
  {
    if ("inputSeries".equals(formulaType))
    {
      ChartData series = generateXYSeriesByType("input");
      // Fewer than two points are padded with two zero points at the model start time, so the
      // series can be evaluated; assumes a Model ancestor exists, otherwise the loop reaches a
      // null parent.
      if (series.getLength() < 2)
      {
        Element2 parent = getParentElement();
        while (!(parent instanceof Model))
        {
          parent = parent.getParentElement();
        }
        Model model = (Model) parent;
        series.addValue(model.getStartTime(), 0);
        series.addValue(model.getStartTime(), 0);
      }
      return series.getValue(time);
    }
    else if ("manual".equals(formulaType))
    {
      if (term == null)
      {
        return Double.NaN;
      }
      else
      {
        return term.evaluateAt(time);
      }
    }
    else
    {
      return Double.NaN;
    }
  }

  
  /**
   * Sets the name. An empty name is replaced by a unique default name;
   * formulas referring to the old name are updated.
   */
  @Override
  public void setName(String newName)
  {
    // Duplicate names and names with forbidden characters are rejected silently, leaving the old
    // name in place.
    boolean err = ModelUtilities.checkDuplicateName(newName, this, getProject(), true);

    // We prevent empty names from being set for the factor.
    
    if (err)
    {
      return;
    }
    else if ("".equals(newName.trim()) && getAncestorByClass(Scenario.class) != null)
    {
      // A blank name inside a scenario becomes a unique, dashed default name among the scenario's
      // factors.
      newName = ModelUtilities.uniqueNameDashed(I18N.get("Model").getString("Box.default_name_for_fresh_instance"), ((Scenario) getAncestorByClass(Scenario.class)).findElementsByClass(Factor.class));
    }
    
    boolean forbiddenCharError = ModelUtilities.checkForbiddenChars(newName, true);
    
    if (forbiddenCharError)
    {
       return;
    }

    // Registering the parent producer here makes later flow changes notify it.
    if (AggregateUtilities.isProcAllFactor(this) || AggregateUtilities.isProcFactor(this))
       addToProducerPCList((Producer) this.getParentElement());
    
    final String oldName = getName();
    this.name = newName;
    handlePropertyChange("name", oldName, newName);
    
    SimCockpitUtil.renameTableCoords(this, oldName, newName);
    
    // replace the name in the formulas of all factors this factor is a cause of
    extractFactorNamesInFormulae(newName, oldName);
    
    // change the names of all connected boxes
    fireNameChangeInBoxes(newName, oldName);
    
    ModelUtilities.fireElementChanged(this);

    List seriesList = getElementsByClass(XYSeries.class);
    for (int i = 0; i < seriesList.size(); i++)
    {
      XYSeries xys = (XYSeries) seriesList.get(i);
      // Keeps the Y axis label of each input series in step with the factor name.
      xys.setYName(this.name);
    }
  }

  /**
   * Make this public for diagram editor to compute the label.
   */
  public String getNameForDisplay()
  {
    String factorName = getName();
    
    if (AggregateUtilities.isAggregateFactor( this))
    {
      factorName = AggregateUtilities.getFactorDisplayName(this, ModelerSettings.getUserLanguage());
    }
    
    return factorName;
  }
  
  /**
   * Used internally by {@link #setName(String)}: Fire name change event for all
   * referencing boxes.
   */
  protected void fireNameChangeInBoxes(String newName, String oldName)
  {
    final Collection boxes = getReferences();
    for (final Iterator iter = boxes.iterator(); iter.hasNext();)
    {
      final INodeSupport reference = (INodeSupport) iter.next();
      if (reference instanceof Box)
      {
        reference.handlePropertyChange("name", oldName, newName);
      }
    }
  }

  protected void extractFactorNamesInFormulae(String newName, String oldName)
  {
    // replace the old name in the formulas of all factors this factor is a cause of
    RE pattern = null;
    
    try
    {
      // Backslash is escaped first so the backslashes added for the parentheses are not doubled
      // again; other regex metacharacters in the old name, such as '.', '+' or '*', stay unescaped
      // and keep their pattern meaning.
      String quotedOldName = oldName.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");      
      pattern = new RE("\\[" + quotedOldName + "\\]");
    }
    catch (REException ex)
    {
      logger.log(Level.SEVERE,
          I18N.get("Errors").getString(
              "Factor.initialize_error"), ex);

      return;
    }

    String newNamePattern = "[" + newName + "]";
    
    List lst = this.getCauses();

    // nothing to do without causes
    if (lst == null || ! lst.iterator().hasNext())
    {
       return;
    }

    for (Iterator iter = lst.iterator(); iter.hasNext();)
    {
      Element2 elem = ((Interaction) iter.next()).getTo();
      if (elem instanceof Factor)
      {
        Factor factor = (Factor) elem;

        if (factor != null)
        {
          // Every "[oldName]" occurrence in each dependent factor's formula becomes "[newName]";
          // setFormulaText also drops that factor's parsed term and its input data manipulations.
          factor.setFormulaText(pattern.substituteAll(factor.getFormulaText(), newNamePattern));          
        }
      }
    }
  }
  

  /**
   * @param validation The validation to set.
   */
  public void setValidation(final int validation)
  {
    final int old = this.validation;
    this.validation = validation;
    handlePropertyChange("validation", new Integer(old), new Integer(
      validation));
  }
  /**
   * @return Returns the validation.
   */
  public int getValidation()
  {
    return validation;
  }

  /**
   * @param externalId The externalId to set.
   */
  public void setExternalId(final String externalId)
  {
    final String old = this.externalId;
    this.externalId = externalId;
    // A null value is stored but fires no event, and an unchanged value fires no event either.
    if (this.externalId != null && !this.externalId.equals(old))
    {
      handlePropertyChange("externalId", old, this.externalId);
    }
  }
  /**
   * @return Returns the externalId.
   */
  public String getExternalId()
  {
    return externalId;
  }

  /**
   * Tells if the formula text is a plain number.
   */
  public boolean constantValueIsSet()
  {
    try
    {
      // Any text Double can parse, including "NaN" or "1e3", counts as a constant; a null formula
      // text would throw NullPointerException rather than return false.
      new Double(formulaText).doubleValue();
    }
    catch (NumberFormatException ex)
    {
      return false;
    }

    return true;
  }

  /**
   * Sets the index in the initial simulation times array, if
   * applicable.
   *
   * @param pos
   *          The new simulationIndex
   */
  public void setSimulationIndex(final int pos)
  {
   
    simulationIndex = pos;

  }

  /**
   * Gets the index in the initial simulation times array, if applicable.
   *
   * @return int The simulationIndex
   */
  public int getSimulationIndex()
  {
    return simulationIndex;
  }
  
  public int compareTo(Factor o)
  {
     // Orders by name; a null name throws NullPointerException.
     return this.getName().compareTo(o.getName());
  }
  
  public boolean isOlap()
  {
    return paloType != null && ! "".equals(paloType.trim());
  }
  public boolean isOlapRead()
  {
    return isOlap() && "read".equals(getPaloType()); 
  }
  public boolean isOlapWrite()
  {
    return isOlap() && "write".equals(getPaloType());
  }

   /**
    * @return Returns the analyseFactor.
    */
   public boolean getAnalyseFactor()
   {
      return analyseFactor;
   }

   /**
    * @param analyseFactor
    *           The analyseFactor to set.
    */
   public void setAnalyseFactor(boolean analyseFactor)
   {
      this.analyseFactor = analyseFactor;
   }

   
   /**
    * Returns the "analyseFactor" property.
    */
   public boolean isAnalyseFactor()
   {
      // Reads through the generic property map rather than the field; assumes the map returns a
      // non-null Boolean.
      return ((Boolean) getProperty("analyseFactor")).booleanValue();
   }   
   
   public Boolean getUseInteger()
   {
     return useInteger;
   }
   
   public void setUseInteger(Boolean useInteger)
   {
     Boolean old = this.useInteger;
     this.useInteger= useInteger;
     handlePropertyChange("useInteger", old, useInteger);
   }
   
   protected List getPCList()
   {
      return producerPCList;
   }

   public int getDrilldown()
   {
      return drilldown;
   }
   
   public OlapObject getOlapObject()
   {
     return olapObject;
   }
   
   public void setOlapObject(OlapObject olapObject)
   {
     this.olapObject = olapObject;
   }
   
   /**
    * return the children configuration object, which is used for 
    * saving the last configuration for calculating this factor.
    */
   public FactorImpactConfiguration getConfiguration()
   {
      List configurations = getElementsByClass(FactorImpactConfiguration.class);
      
      if (configurations.isEmpty())
      {
         // there is no configuration, so we return null!
         return null;
      }
   
      return (FactorImpactConfiguration) configurations.get(0);   
    }

   public void setConfiguration(FactorImpactConfiguration newConfiguration)
   {
      List configurations = getElementsByClass(FactorImpactConfiguration.class);
      
      if (configurations.isEmpty())
      {
         // there was no configuration, so we add it as first!
         addElement(newConfiguration);
      }
      else
      {
         FactorImpactConfiguration oldConfig = (FactorImpactConfiguration) configurations.get(0);
      
         // replace the first configuration at its position
         int lastConfigPosition = getElementIndex(oldConfig);
            
         removeElement(oldConfig);          
         addElement(lastConfigPosition, newConfiguration);
      }
   }
   
   public int compareTo(Object o)
   {
     return compareTo( (Factor) o);
   }
}
