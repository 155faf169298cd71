package de.fenmedor.gui.tools.chart;

import de.fenmedor.gui.tools.chart.data.DataSeries;
import de.fenmedor.gui.tools.chart.renderer.AreaRenderer;
import de.fenmedor.gui.tools.chart.renderer.StackedAreaRenderer;
import de.fenmedor.gui.tools.chart.renderer.LineRenderer;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.sysdyn.ISimulation;
import de.fenmedor.model.ContextManager;
import de.fenmedor.model.elems.Chart;
import de.fenmedor.model.elems.Curve;
import de.fenmedor.model.elems.CurveGroup;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Interaction;
import de.fenmedor.model.elems.Model;
import de.fenmedor.model.elems.ModelElement;
import de.fenmedor.model.elems.Project;
import de.fenmedor.model.elems.Scenario;
import de.fenmedor.model.elems.SimCockpit;
import de.fenmedor.model.elems.SimSeries;
import de.fenmedor.model.elems.Simulation;
import de.fenmedor.model.elems.XYSeries;
import de.fenmedor.model.util.ColorUtil;
import de.fenmedor.model.util.ElementUtils;
import de.fenmedor.undo.OutermostTransaction;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.jfree.chart.renderer.xy.StandardXYItemRenderer;
import org.jfree.data.Range;

/**
 * Functionality around JFreeChart and related stuff.
 */
public final class ChartHelper {

	/** For logger output. */
	private static final Logger logger =
		Logger.getLogger(ChartHelper.class.getPackage().getName());

	/**
	 * Maps the renderer ids accepted by createRenderer and isStackedAreaRenderer to renderer
	 * classes; each class needs a public no-arg constructor for reflective creation.
	 */
	public static final Map rendererClasses = new HashMap();

	static {
		rendererClasses.put("lineRenderer", LineRenderer.class);
		rendererClasses.put("areaRenderer", AreaRenderer.class);
		rendererClasses.put("stackedAreaRenderer",
			StackedAreaRenderer.class);
	}

	/** Use curve cache to always use the same model element for a
	 * corresponding data series */
	public static final Map curveCache = new HashMap();



	/** All colors in preferred order to use for curves. */
	public static final Color[] colorPalette = {
			Color.BLUE, Color.MAGENTA, Color.GRAY,
		Color.blue.darker(), Color.red.darker(), Color.green.darker(),
		Color.orange.darker(), Color.magenta.darker(),
		Color.BLACK
    };

	private ChartHelper(){
		//utility class
	}

	/**
	 * Create a new renderer object
	 * @param chartTypeString
	 * @return the newly created object, or null
	 */
    public static StandardXYItemRenderer createRenderer(
	    String chartTypeString){
	// An unknown or null id gives a null class here, so the newInstance call below throws a
	// NullPointerException rather than returning null.
	Class rendererClass = (Class) rendererClasses.get(chartTypeString);
	StandardXYItemRenderer renderer = null;
	try {
	    // Instantiation failures are only printed, so the caller receives null and has to handle
	    // it.
	    renderer = (StandardXYItemRenderer) rendererClass.newInstance();
	} catch (InstantiationException ex) {
	    ex.printStackTrace();
	} catch (IllegalAccessException ex) {
	    ex.printStackTrace();
	}
	return renderer;
    }

    /**
     * Check if a renderer id refers to a stacked renderer.
     *
     * @param chartTypeString the renderer id.
     * @return yes or no.
     */
    public static boolean isStackedAreaRenderer(
	    String chartTypeString){
	if ("stackedAreaRenderer".equals(chartTypeString)) {
	    return true;
	} else {
	    return false;
	}
    }

    /**
     * Determine the position of a model element by global index count among
     * its siblings and pick one of the standard colors accordingly.
     */
    public static void assignColor(Curve curve) {
	ModelElement parent = curve.getParentElement();
	int pos = parent.getElementIndex(curve);
	// The index wraps around the palette, e.g. the tenth sibling (index 9) of a nine-color palette
	// gets the first color again.
	String newCol = ColorUtil.toColorString(colorPalette[pos % colorPalette.length]);
	curve.setColor(newCol);
    }


    /**
     * Add a new Chart attached to a scenario
     *
     * @param scenario the model element
     * @param simulation the simulation interface
     * @return the new chart
     */
    public static Chart addChart(final Scenario scenario,
	final ISimulation simulation) {
	final Chart chart = new Chart();
	scenario.addElement(chart);
	chart.setRef(simulation);
	return chart;
    }


    /**
     * Attach model curves to all possible XYSeries
     *
     * @param cockpit needed to create new curves.
     * @param contextManager to get the current model.
     */
    public static void attachCurves(final SimCockpit cockpit,
	final ContextManager contextManager) {
	Curve curve;
	final Scenario scenario = contextManager.getScenario();
	final Model elem = scenario.getModel();
	boolean curveAdded;

	final List curves = elem.findElementsByClass(XYSeries.class);
	for (Iterator it = curves.iterator(); it.hasNext();) {
	    final XYSeries xySeries = (XYSeries) it.next();
	    curve = new Curve();
	    curve.setRef(xySeries);
	    // A curve is added only if the scenario has none referencing this series yet; the new
	    // Curve object is then discarded.
	    curveAdded = scenario.findElementsByRef(xySeries, Curve.class).size() >= 1;
	    if (!curveAdded) {
		scenario.addElement(curve);
		assignColor(curve);
	    }
	}
    }


    /**
     * Create and initialize new chart model element.
     *
     * @return the new chart element
     */
    private static Chart newDefaultChart() {
	final Chart chart = new Chart();
	// The chart gets its own outermost transaction storage, because it is built outside any
	// existing scenario tree.
	chart.setStorage(new OutermostTransaction());
	chart.setName("");
	return chart;
    }



    /**
     * Create a default chart with one curve assigned for the passed series
     * @param series the data series
     * @return
     */
    public static Chart createChartFor(final DataSeries series,
	    final Project currentProject) {
	final Scenario scenario = new Scenario();

	final SimCockpit cockpit = new SimCockpit();
	final Chart chart = newDefaultChart();
	cockpit.addElement(chart);
	scenario.addElement(cockpit);

	if (series != null) {
	    final Curve curve = new Curve();
	    curve.setCurrentProject(currentProject);
	    final CurveGroup group = new CurveGroup();
	    chart.addElement(group);

	    // The scenario was just created above, so this lookup is always empty and the curve is
	    // always added.
	    final List curves = scenario.findElementsByRef((ModelElement) series,
		Curve.class);
	    if (curves.size() < 1) {
		scenario.addElement(curve);
	    }
	    curve.setRef((ModelElement) series);
	    curve.setColor("0 0 255");
	    group.addRefs(curve);
	    // The curve listens to the series so that later data changes reach the chart.
	    series.addChangeListener(curve);

	    if ("dependent".equals(series.getType())) {
		chart.setType("dependentChartType");
		// A dependent series is assumed to sit directly under a Factor; any other parent type
		// makes this cast throw ClassCastException.
		final Factor factor =
		    (Factor) ((ModelElement) series).getParentElement();
		if (factor != null) {
		    chart.setDomainAxisLabel(factor.getFormulaText());
		}
	    }
	}

	return chart;
    }


    /**
     * Check if a curve is attached to a model in memory.
     * @param curve
     * @return
     */
    public static boolean isCurveDetached(final Curve curve) {
	final Project model = (Project) curve.getAncestorByClass(Project.class);
	return (model == null);
    }

    /**
     * Destroy chart after it was deleted from its project model.
     * @param chart
     */
    public static void destroyChart(final Chart chart) {
	if (chart != null) {
	    chart.destroy();
	}
    }


    /**
     * Clear the internal cache for curves
     */
    public static void clearCurveCache() {
	curveCache.clear();
    }


    /**
     * Get a curve model element bound to the passed data series.
     *
     * @param cockpit the cockpit to look for the curve element.
     * @param dataseries the bound data series, like a SimSeries.
     * @return the curve element.
     */
    public static Curve curveFor(final SimCockpit cockpit,
	final DataSeries dataseries) {
	// The cache is keyed by the series, so repeated calls return the same Curve until
	// clearCurveCache runs.
	Curve curve = (Curve) curveCache.get(dataseries);
	if (curve == null) {
	    curve = new Curve();
	    curveCache.put(dataseries, curve);
	}


	// The cockpit is dereferenced here before the null check below, so a null cockpit throws
	// instead of skipping.
	final Scenario scenario = (Scenario) cockpit.
	    getAncestorByClass(Scenario.class);


	if ((cockpit != null) && (scenario != null)) {
	    boolean curveAdded = false;

	    final List curves = scenario.getElementsByClass(Curve.class);
	    for (Iterator it = curves.iterator(); it.hasNext();) {
		final Curve tcurve = (Curve) it.next();
		// The match is by identity, not equals, so a different but equal series is not treated as
		// attached.
		if (tcurve.getRef() == dataseries) {
		    curveAdded = true;
		    break;
		}
	    }

	    if (!curveAdded) {
		scenario.addElement(curve);
		assignColor(curve);
	    }

	}
	// The ref is set on every call, including when the cached curve was not added to the scenario.
	curve.setRef((ModelElement) dataseries);
	return curve;
    }


    /**
     * @param series
     * @return
     */
    public static boolean hasValidRange(final DataSeries series) {
	boolean result = true;

	// The negated comparison also rejects a NaN minimum, since every comparison with NaN is false.
	if ((series == null) || Double.isNaN(series.getMaxY()) ||
		!(series.getMaxY() >= series.getMinY())) {
	    result = false;
	}

	return result;
    }

    /**
     * Check if a data series contains an infinite value.
     * @param series
     * @return
     */
    public static boolean hasInfiniteValues(final DataSeries series) {
	boolean result = false;

	if (series == null) {
	    return result;
	}

	final double[] yvals = series.getYValues();
	for (int i = 0; i < yvals.length; i++) {
	    // Math.abs does not change infinity, so both signs are caught.
	    if (Double.isInfinite(Math.abs(yvals[i]))) {
		return true;
	    }
	}

	return result;
    }

    /**
     * Check if the passed series has any y values with an absolute value
     * above 1e9.
     * @param series
     * @return
     */
    public static boolean hasHugeValues(final DataSeries series) {
	boolean result = false;

	if (series == null) {
	    return result;
	}

	final double[] yvals = series.getYValues();
	for (int i = 0; i < yvals.length; i++) {
	    if (Math.abs(yvals[i]) > 1.0E9) {
		return true;
	    }
	}

	return result;
    }


    /**
     * Check if a data series contains a NaN value.
     * @param series
     * @return
     */
    private static boolean hasNaNValues(final DataSeries series) {
	boolean result = false;

	if (series == null) {
	    return result;
	}

	final double[] yvals = series.getYValues();

	for (int i = 0; i < yvals.length; i++) {
	    if (Double.isNaN(Math.abs(yvals[i]))) {
		return true;
	    }
	}

	return result;
    }



    /**
     * Return false if the series belongs to a factor with a delayed
     * dependency, otherwise whether the series contains NaN values.
     * @param series
     * @return
     */
    public static boolean isDelayFree(final DataSeries series) {
	if (series instanceof SimSeries) {
	    final SimSeries ts = (SimSeries) series;
	    final Factor f = (Factor) ts.getAncestorByClass(Factor.class);

	    if (f != null) {
		final List deps = f.getDependencies();
		for (int i = 0; i < deps.size(); i++) {
		    final Interaction iAction = (Interaction) deps.get(i);
		    if (iAction.getDelay() != 0.0) {
			return false;
		    }
		}
	    }
	}

	// With no delayed dependency this returns whether NaN values exist, which is not the inverse
	// of that case.
	return hasNaNValues(series);
    }

    /**
     * Return the summed auto ranges of the curves in the chart's first
     * curve group.
     * @param chart
     * @return
     */
    public static Range totalRange(final Chart chart) {
	// This throws if the chart has no curve group.
	final CurveGroup group = (CurveGroup)
	    chart.getElementsByClass(CurveGroup.class).get(0);
	double a = 0.0;
	double b = 0.0;
	for (Iterator it = group.getRefs().iterator(); it.hasNext();) {
	    final Curve c = (Curve) it.next();
	    final Range r = autoRange(c);
	    // Bounds are added per curve, e.g. ranges [0,4] and [-2,2] give [-2,6], the extent of the
	    // stacked values.
	    a += r.getLowerBound();
	    b += r.getUpperBound();
	}

	return new Range(a, b);
    }


    /**
     * Compute the display range of the curve, widened to even bounds if
     * auto range is on.
     * @param curve
     * @return
     */
    public static Range autoRange(final Curve curve) {
	// The casts truncate toward zero, so 2.7 becomes 2 and -2.7 becomes -2.
	int a = (int) curve.getValueRange().getLowerBound();
	int b = (int) curve.getValueRange().getUpperBound();
	boolean bAutoRange = curve.isAutoRange();
	if (!bAutoRange) return new Range(a, b);
	if (curve.getIncludeZero()) {
	    if (curve.getValueRange().getLowerBound() >= 0) {
		a = 0;
	    } else if (curve.getValueRange().getUpperBound() <= 0) {
		b = 0;
	    }
	}
	int aOld = a;
	int bOld = b;
	double lfLow = a % 2;
	// This makes the span even, e.g. a=1, b=4 gives lfHigh=1, so b becomes 5; an already even span
	// still grows by 2.
	double lfHigh = 2 - ((b - a) % 2);

	// The bounds are returned unwidened when widening would overflow int.
	if (lfHigh + b >= Integer.MAX_VALUE
		|| a <= Integer.MIN_VALUE) return new Range(a, b);

	b += (int) lfHigh;
	if (a >= 1) {
	    a = (int) Math.round(aOld - lfLow);
	} else if ((aOld >= -1) && (bOld <= 1)) {
	    // Ranges that fit in [-1,1] get the fixed symmetric range [-2,2].
	    a = -2;
	    b = 2;
	} else if ((aOld > -2) && (bOld < 2)) {
	    a = 0;
	    b = 2;
	} else {
	    a = (int) Math.round(aOld + lfLow);
	}

	// A flat curve gets a band of plus or minus 2 around its value, overriding the widening above.
	if (aOld == bOld) {
	    a = aOld - 2;
	    b = bOld + 2;
	}
	return new Range(a, b);
    }

    /**
     * Check whether the auto-ranged values of the curve lie above 2.
     * @param curve the curve to check.
     */
    public static boolean needsExtendedRange(final Curve curve) {
	int l;
	if (!curve.isAutoRange()) return false;
	final int h = (int) curve.getValueRange().getUpperBound();
	final int t = (int) curve.getValueRange().getLowerBound();
	// Only l=3 counts, i.e. the truncated range lies entirely above 2.
	if ((h >= 0) && (t <= 0)) {
	    l = 0;
	} else if ((h >= -2) && (h <= 0)) {
	    l = 1;
	} else if (t <= 2) {
	    l = 2;
	} else {
	    l = 3;
	}

	if (l >= 3) {
	    return true;
	} else {
	    return false;
	}
    }

    /**
     * Freeze the passed curve: a frozen copy bound to a snapshot of its data
     * replaces it in the chart's curve group.
     * @param curve
     */
    public static void createFrozenCurve(final Chart chart, final Curve curve) {
	final List groups = chart.getElementsByClass(CurveGroup.class);
	if (groups.isEmpty()) {
	    return;
	}
	final CurveGroup group = (CurveGroup) groups.get(0);


	//duplicate curve
	final Curve traceCurve = (Curve) curve.deepClone();
	traceCurve.setTrace(null);              //no traces on traces
	traceCurve.setFrozen(true);                     //freeze it
	// The clone is added to the chart before the ref changes, so it keeps a parent while the
	// series is swapped.
	chart.addElement(traceCurve);   //add to chart before changing the series
	group.addRefs(traceCurve);
	group.removeRefs(curve);

	//clone series data & attach it to the frozen curve
	final DataSeries ds = curve.getRefAsIXYSeries();
	// This snapshots the current data, so later simulation changes do not alter the frozen curve.
	final XYSeries existingXYData = new XYSeries(ds);
	existingXYData.setYunit(getCurveUnit(curve));
	//set name at the end of the frozen series
	final ModelElement parent = ds.getRelatedElement();

	String newName = parent.getName();
	if (parent instanceof Factor) {
	    newName = ((Factor) parent).getNameForDisplay();
	}
	// The trailing asterisk tells the frozen series apart from the live one.
	existingXYData.setName(newName + "*");
	chart.addElement(existingXYData);      //add to chart
	traceCurve.setRef(existingXYData);

	assignColor(traceCurve);
    }

    /**
     * Get the unit of the corresponding data for this curve.
     * @param curve
     * @return
     */
    private static String getCurveUnit(final Curve curve) {
	final DataSeries ds = curve.getRefAsIXYSeries();
	String yunit = ds.getYunit();
	if (ElementUtils.isEmpty(yunit)) {
	    final ModelElement parent = ((ModelElement) ds).getParentElement();
	    if (parent instanceof Factor) {
		yunit = ((Factor) parent).getUnit();
	    }
	}
	return yunit;
    }


    /**
     * Freeze all curves attached to a chart by replacing the data series
     * with a new one and setting the old curve as a trace.
     *
     * @param chart the chart, which shall be freezed.
     */
    public static void freezeChart(final Chart chart) {
	final List groups = chart.getElementsByClass(CurveGroup.class);
	if (groups.isEmpty()) {
	    return;
	}
	final CurveGroup group = (CurveGroup) groups.get(0);
	// This copies the refs, because the loop below adds refs to and removes refs from the group.
	final List refs = new ArrayList(group.getRefs());

	//units of the original curves
	final Map cOldYUnit = new HashMap();
	for (int i = 0, mx = refs.size(); i < mx; i++) {
	    final Curve curve = (Curve) refs.get(i);
	    // Curves that are already frozen are skipped and keep their data.
	    if (curve.getFrozen())continue;
		//duplicate curve, to keep as a trace
	    final Curve traceCurve = (Curve) curve.deepClone();
	    traceCurve.setTrace(null);              //no traces on traces
	    chart.addElement(traceCurve);   //before changing the series
	    group.addRefs(traceCurve);
	    group.removeRefs(curve);
	    final String oldUnit = getCurveUnit(curve);
	    cOldYUnit.put(curve, oldUnit);
	    cOldYUnit.put(traceCurve, oldUnit);
	}

	//clone data & replace
	final List curves = chart.getElementsByClass(Curve.class);
	for (int i = 0, mx = curves.size(); i < mx; i++) {
	    final Curve frozenCurve = (Curve) curves.get(i);
	    // This loop also sees the trace clones added above; any non-frozen curve gets a snapshot
	    // series.
	    if (frozenCurve.getFrozen())continue;
	    final DataSeries ds = frozenCurve.getRefAsIXYSeries();
	    final XYSeries existingXYData = new XYSeries(ds);
	    existingXYData.setYunit((String) cOldYUnit.get(frozenCurve));
	    //set name at the end of the frozen series
	    final ModelElement parent = ds.getRelatedElement();
	    String newName = parent.getName();
	    if (parent instanceof Factor) {
		newName = ((Factor) parent).getNameForDisplay();
	    }
	    existingXYData.setName(newName);

	    chart.addElement(existingXYData);      //add to chart
	    frozenCurve.setRef(existingXYData);
	}


	//offset the frozen chart
	chart.setXpos(chart.getXpos() + 40);
	chart.setYpos(chart.getYpos() + 40);


	chart.setFreezed(true);
	chart.setName(chart.getName()
		+ I18N.get("GUI").getString("ChartControl.Freezed"));
	// Listeners are notified once, after all refs and series have been replaced.
	group.fireDatasetChanged();
    }



    /**
     * Check if a curve shall be rendered in line or area style.
     * @param curve
     * @return
     */
    public static boolean isLevelCurve(Simulation sim,  final Curve curve) {
	// Line style is always used when the simulation uses its beginning.
	if (sim.getUseBeginning())return false;
	boolean res = false;

	final ModelElement ref = curve.getRef();
	final ModelElement elem = ref == null ? null : ref.getParentElement();

	if ((elem instanceof Factor) && (ref != null)) {
	    final String refType = (String) ref.getProperty("type");
	    // Expected and desired formulas of a level factor are not drawn as level curves.
	    final boolean refIsStockFormula = (refType != null) &&
		(refType.equals("expected")
		    || refType.equals("desired"));
	    if ("level".equals(elem.getProperty("type"))
		&& !refIsStockFormula) {
		res = true;
	    }
	}
	return res;
    }


    /**
     * Find curve's project in the element tree if attached. If detached,
     * use the curve's current project.
     * @param curve
     * @return
     */
    public static Project projectOf(final Curve curve) {
	Project prj = null;
	final Project attached = (Project)
	    curve.getAncestorByClass(Project.class);
	if (attached != null) {
	    prj = attached;
	} else {
	    prj = curve.getCurrentProject();
	}
	return prj;
    }

    /**
     * Check if the chart was removed from the model.
     * @param chart
     * @return
     */
    public static boolean isChartDetached(final Chart chart) {
	if (chart.getAncestorByClass(Project.class) != null) {
	    return false;
	} else {
	    return true;
	}
    }
}
