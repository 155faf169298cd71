package de.fenmedor.gui.tools.chart;

import de.fenmedor.actions.DecisiveMenu;
import de.fenmedor.actions.AbstractDecisiveAction;
import de.fenmedor.gui.swing.ActionMenuItem2;
import de.fenmedor.gui.tools.chart.data.ChartData;
import de.fenmedor.gui.tools.chart.interpolator.AbstractInterpolator;
import de.fenmedor.gui.tools.chart.interpolator.Interpolator;
import de.fenmedor.gui.tools.chart.renderer.CurveRenderer;
import de.fenmedor.gui.tools.chart.renderer.StackedCurveRenderer;
import de.fenmedor.gui.tools.chart.renderer.CurveRenderer2;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.sysdyn.ISimulation;
import de.fenmedor.model.elems.Chart;
import de.fenmedor.model.elems.Curve;
import de.fenmedor.model.elems.CurveGroup;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Group;
import de.fenmedor.model.elems.Interaction;
import de.fenmedor.model.elems.Project;
import de.fenmedor.model.elems.Scenario;
import de.fenmedor.model.elems.SimCockpit;
import de.fenmedor.model.elems.SimSeries;
import de.fenmedor.model.elems.Simulation;
import de.fenmedor.model.elems.Table;
import de.fenmedor.model.elems.XYSeries;
import de.fenmedor.model.ContextManager2;
import de.fenmedor.model.TimeSeries;
import de.fenmedor.model.util.ColorCodec;
import de.fenmedor.model.util.ModelUtilities;
import de.fenmedor.model.util.ProjectQueries;
import de.fenmedor.undo.UndoStorage;
import de.fenmedor.undo.UndoTransaction;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

import org.jfree.chart.renderer.xy.StandardXYItemRenderer;
import org.jfree.data.Range;

public final class ChartUtilities {
	
	private static final Logger LOGGER = 
		Logger.getLogger(ChartUtilities.class.getPackage().getName());
	
	public final static Map RENDERER_CLASSES;
	public final static Map CURVE_CACHE;
	
	@SuppressWarnings("unused")
	private ChartUtilities() {
		// nothing to do
	}
	
	static{
		RENDERER_CLASSES = new HashMap();
		RENDERER_CLASSES.put("lineRenderer", CurveRenderer2.class);
		RENDERER_CLASSES.put("areaRenderer", CurveRenderer.class);
		RENDERER_CLASSES.put("stackedAreaRenderer", StackedCurveRenderer.class);
		
		// emptied by clearCurveCache()
		CURVE_CACHE = new HashMap();
	}
	
	public static StandardXYItemRenderer createRenderer(final String rendererName){
		StandardXYItemRenderer result = null;
		
		// An unknown name gives null here, and the call below then throws a NullPointerException
		// rather than a reflection exception.
		final Class clazz = (Class)RENDERER_CLASSES.get(rendererName);
		
		try {
			// A reflection failure is only printed, and the method then returns null.
			result = (StandardXYItemRenderer)clazz.newInstance();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	public static boolean isStackedAreaRenderer(final String rendererName){
		boolean result = false;
		
		if("stackedAreaRenderer".equals(rendererName)){
			result = true;
		}
		
		return result;
	}
	
	public final static Color[] CURVE_COLORS = new Color[]{
		Color.BLUE, Color.MAGENTA, Color.GRAY, Color.blue.darker(), Color.red.darker(),
		Color.green.darker(), Color.orange.darker() , Color.magenta.darker(), Color.BLACK,
	};
	
	
	public static void assignColor(final Curve curve){
		// quick 'n dirty
		final int index = curve.getParentElement().getElementIndex(curve);
		
		// The modulo cycles through the palette, so the tenth sibling gets blue again.
		curve.setColor(ColorCodec.toRgbText(CURVE_COLORS[index % CURVE_COLORS.length]));
	}
	
	public static Chart createChart(final Scenario scenario, final ISimulation sim){
		
		final Chart chart = new Chart();
		scenario.addElement(chart);
		chart.addElement(new CurveGroup());
		chart.setRef(sim);
		
		return chart;
	}

	/**
	 * Adds all XYSeries of the scenario which are not yet associated
	 * to a Curve to this scenario.
	 * @param cm
	 */
	public static void addMissingCurves(final ContextManager2 cm) {
		final Scenario scenario = cm.getScenario();
		final List xySeriesOfSim = scenario.findElementsByClass(XYSeries.class);
		Curve curve;
		// A new Curve is built for every series, but only those without an existing Curve ref are
		// added to the scenario.
		for (final Iterator iter = xySeriesOfSim.iterator(); iter.hasNext();) {
			final XYSeries element2 = (XYSeries) iter.next();
			curve = new Curve();
			curve.setRef(element2);
			final List list = scenario.findElementsByRef(element2, Curve.class);
			if (list.size() < 1) {
				scenario.addElement(curve);
				assignColor(curve);
			}
		}
	}

	private static Chart createDefaultChart() {
		final Chart chart = new Chart();
		chart.setStorage(new UndoStorage());
		chart.setName("");
		return chart;
	}

	public static Chart createChartForSeries(final ChartData series, final Project projectOfSeries) {
		final Scenario scenario = new Scenario();
		final SimCockpit cocpit = new SimCockpit();
		final Chart chart = createDefaultChart();
		
		// necessary for correct undo handling:
		cocpit.addElement(chart);
		scenario.addElement(cocpit);
	
		if (series != null) {
			final UndoStorage storage = projectOfSeries.getStorage();
			// Every step until end() is recorded in the project's undo storage as a single
			// transaction. Any exception rolls the whole transaction back.
			final UndoTransaction u = storage.createEdit("", true);
			try {
				final Curve curve = new Curve();
				curve.setCurrentProject(projectOfSeries);
				final CurveGroup cgroup = new CurveGroup();
				chart.addElement(cgroup);

				// The scenario is new and has no curves yet, so this check always passes.
				if (scenario.findElementsByRef((Element2) series, Curve.class).size() < 1) {
					scenario.addElement(curve);
				}
				curve.setRef((Element2) series);
				curve.setColor("0 0 255");
				
				cgroup.addRefs(curve);

				cgroup.fireDatasetChanged();

				// register curve as data listener to trigger chart refresh 
				// (auto-rescale)  
				series.addChangeListener(curve);
				
				if ("dependent".equals(series.getType())) {
					chart.setType("dependentChartType");
					
					// if this is a dependent factor's series that we looked at,
					// try to get its factor formula to create a caption
					Factor f = (Factor)((Element2)series).getParentElement();
					if (f != null) {
						chart.setDomainAxisLabel(f.getFormulaText());
					}
				}
			}
			catch (Exception e) {
				u.rollback(e, "");
			}
			finally {
				u.end();
			}
		}
		
		return chart;
	}

	/**
	 * Checks, if the Project of a Curve is null.
	 * If true, the object is detached from a simulation context.
	 * 
	 * @param curve
	 * @return true == detached
	 */
	public static boolean isDetached(Curve curve) {
		final Object project = curve.getAncestorByClass(Project.class);
		return (project == null);
	}
	
	public static void destroyChart(Chart chart) {
		if(chart != null){
			//deregister all listeners, otherwise mem leaks stack up
			chart.destroy();
		}
	}
	
	public static void clearCurveCache(){
		CURVE_CACHE.clear();
	}
	
	public static Curve getCurveFor(final SimCockpit cockpit, final ChartData data) {
		// The cache is keyed by the data object, so repeated calls return the same Curve until
		// clearCurveCache() runs.
		Curve result = (Curve)CURVE_CACHE.get(data);
		
		if(result == null){
			result = new Curve();
			CURVE_CACHE.put(data, result);
		}
		
		final Scenario scenario = (cockpit != null)
				? (Scenario)cockpit.getAncestorByClass(Scenario.class) : null;
		
		if (cockpit != null && scenario != null) {
			ensureCurveInScenario(data, result, scenario);
		}
		
		// linking the view's curve to its series is no change of the model: done silently, it
		// leaves the simulation's results valid
		UndoTransaction link = ((Element2) data).getStorage().beginSilentTransaction("linkCurve", false);
		try {
			result.setRef((Element2)data);
		} finally {
			link.end();
		}
		
		return result;
	}

	/**
	 * There could be curves in the cache, which are not connected to a 
	 * simulation anymore, because the objects from which they were created, 
	 * were deleted by the user (with its intented sideeffects...).
	 * To secure this case, all we have to do is to check, if the cached
	 * curve is inside the scenario, otherwise it is added to it.
	 *   
	 * @param data
	 * @param curve
	 * @param scenario
	 */
	public static void ensureCurveInScenario(final ChartData data, final Curve curve, final Scenario scenario) {
		if(scenario == null){
			return;
		}
		
		final List curves = scenario.getElementsByClass(Curve.class);
		boolean found = false;
		for (final Iterator iter = curves.iterator(); iter.hasNext();) {
			final Curve element2 = (Curve) iter.next();
			// This compares identity, not equals(), so only the very same data object counts as
			// already shown.
			if (element2.getRef() == data) {
				found = true;
				break;
			}
		}
		
		// A cached curve missing from the scenario is added again and gets a fresh palette color.
		if (!found) {
			scenario.addElement(curve);
			assignColor(curve);
		}
	}
	
	public static boolean hasValidRange(final ChartData data) {
		// The range is valid if max is not NaN and max >= min. A NaN min is not checked on its
		// own, but it fails the comparison.
		return data != null
			&& (!Double.isNaN(data.getMaxY())
				&& data.getMaxY() >= data.getMinY());
	}
	
	public static boolean isRangeExempt(final ChartData data){
		return false;
	}
	
	public static boolean isNotRangeable(final ChartData data){
		return false;
	}
	
	private static boolean isSeriesHidden(final ChartData data) {
		return false;
	}
	
	public static boolean isDelayFree(final ChartData data){
		if(data instanceof SimSeries){
			final SimSeries simSeries  = (SimSeries)data;
			final Factor f = (Factor)simSeries.getAncestorByClass(Factor.class);
			
			if(f != null){
				final List interactions = f.getDependencies();
				for(int i = 0;i < interactions.size();i++){
					if(((Interaction)interactions.get(i)).getDelay() != 0D){
						return false;
					}
				}
			}
		}
		
		// Having no delayed dependency is not enough, because the result then comes from
		// isSeriesHidden(), which currently returns false. The method therefore returns false in
		// every case.
		return isSeriesHidden(data);
	}
	
	
	/**
	 * Calculates the y axis range of the chart's curves.
	 * @param chart 
	 */
	public static Range calculateYAxisRange(final Chart chart) {
		double result_min = 0d;
		double result_max = 0d;
		// This throws if the chart has no CurveGroup. Only the first group is used.
		CurveGroup cg = (CurveGroup)chart.getElementsByClass(CurveGroup.class).get(0);
		List refs = cg.getRefs();
		for (int i = 0; i < refs.size(); i++) {
			final Curve curve = (Curve) refs.get(i);
			// Auto-ranged curves add their ranges together, which suits stacked curves.
			if (curve.getAutoRange()) {
				final Range range = calculateCurveRange(curve);
				LOGGER.log(Level.FINE,"ChartUtilities.calculateYAxisRange:" + curve + " , " + range);
				result_min = result_min + range.getLowerBound();
				result_max = result_max + range.getUpperBound();
			} else {
				// The first curve that is not auto-ranged replaces the totals built so far with
				// its own bounds, and the loop stops.
				result_min = curve.getMinValue();
				result_max = curve.getMaxValue();
				// An inverted manual range falls back to the fixed span (-2, 2).
				if (result_max < result_min) {
					result_min = -2d;
					result_max = 2d;
				}
				break;
			}
		}
		return new Range(result_min, result_max);
	}
	
	/**
	 * For MC chart: calculates the total range for all MC iterations for time series specified by curve.
	 * @param c
	 * @return
	 */
	public static Range calculateChartRange(final Chart c) {
		
		if ("mcTracesChartType".equals(c.getType())) {
			final CurveGroup cg = (CurveGroup) c.getElementsByClass(CurveGroup.class).get(0);
			double result_min = Double.NaN;
			double result_max = Double.NaN;
			final List refs = cg.getRefs();
			Curve curve = null;
			// An MC range is computed only for a chart that shows exactly one curve. Any other
			// count logs a warning and returns null.
			if (refs.size() == 1) {
				curve = (Curve) refs.get(0);
				Project currentProject =  getProjectOf(curve);
				List liste = ProjectQueries.listSimulations(currentProject);
				// This throws if the project has no simulations.
				Simulation sim = (Simulation) liste.get(0);//TODO: how to take simulation which produced this chart?
				SimSeries timeSeries = (SimSeries)curve.getRef();
				if (timeSeries == null) {
					return null;
				}
				for (int i = 0; i < sim.getMonteCarloAmount(); i++) {
					TimeSeries monteSeries = timeSeries.getSeries(i);
					// Each iteration's min and max are cut to ints before rounding, so any
					// fractional part is lost.
					final Range range = niceRange((int)monteSeries.getMinY(), (int)monteSeries.getMaxY());
					final double curve_min = range.getLowerBound();
					// The NaN start value means the first iteration always sets the bounds. If
					// there are no iterations, the Range is built from NaN values.
					if(Double.isNaN(result_min) || curve_min < result_min){
						result_min = curve_min;
					}
					final double curve_max = range.getUpperBound();
					if(Double.isNaN(result_max) || curve_max > result_max){
						result_max = curve_max;
					}
				}
				
				LOGGER.log(Level.FINE,"ChartUtilities.mcRange: lower = " + result_min + ", upper = " + result_max);
				return new Range(result_min, result_max);
			} else {
				LOGGER.log(Level.WARNING, I18N.get("Errors").getString("ChartUtilities.noRangeCalculated_for_chart_{0}", c));
			}
		} else {
			return calculateYAxisRange(c);
		}
		return null;
	}
	
	/**
	 * For MC chart: calculates the total range for all MC iterations for time series specified by ref.
	 * @param c
	 * @param ref
	 * @return
	 */
	public static Range calculateMonteCarloRange(final Chart c, final SimSeries ref) {
		double result_min = Double.NaN;
		double result_max = Double.NaN;
		// The chart's ref must be a Simulation, or this cast throws.
		Simulation sim = (Simulation)c.getRef(); 
		for (int i = 0; i < sim.getMonteCarloAmount(); i++) {
			TimeSeries timeSeries = ref.getSeries(i);
			final Range range = niceRange((int)timeSeries.getMinY(), (int)timeSeries.getMaxY());
			final double curve_min = range.getLowerBound();
			if(Double.isNaN(result_min) || curve_min < result_min){
				result_min = curve_min;
			}
			final double curve_max = range.getUpperBound();
			if(Double.isNaN(result_max) || curve_max > result_max){
				result_max = curve_max;
			}
		}
		
		return new Range(result_min, result_max);
	}
	
	public static int[] computeTickBounds(int lower, int upper) {
		int[] result = new int[2];
		if (lower == upper) {
			// Both bounds are ints here, so this test holds only when both are exactly zero.
			if (Math.abs(upper) < 0.001) {
				lower = -1;
				upper = 1;
			}
		} else if (lower > upper) {
			// This swaps the bounds so that lower <= upper. The temporary only needs to hold an
			// int value.
			final double temp = upper;
			upper = lower;
			lower = (int)temp;
		}
		if (lower == 0) {
			// A lower bound of zero is pushed down by a tenth of the span, rounded up. For
			// example, (0, 25) gives (-3, 25).
			int dist_lower_upper = (upper - lower);
			lower = lower - (int)Math.ceil((double)dist_lower_upper / 10);
		}
		result[0] = lower;
		result[1] = upper;
		return result;
	}
	
	public static Range calculateCurveRange(final Curve curve) {
		int lower = (int) curve.getValueRange().getLowerBound();
		int upper = (int) curve.getValueRange().getUpperBound();
		// Curves that are not auto-ranged keep their value range cut to ints, with no includeZero
		// handling and no rounding.
		if(!curve.isAutoRange()){
			return new Range(lower, upper);
		}
		// The range is pulled to zero only on the side that does not already contain it. A range
		// that already spans zero is left alone.
		if (curve.getIncludeZero()) {
			if (curve.getValueRange().getLowerBound() >= 0) {
				lower = 0;
			} else if (curve.getValueRange().getUpperBound() <= 0) {
				upper = 0;
			}
		}
		return niceRange(lower, upper);
	}
	
	public static Range niceRange(int lower, int upper) {
		int l = lower;
		// Worked example: niceRange(3, 8) gives rest_lower 1 and rest_upper 2 - (5 % 2) = 1, so
		// the result is l = round(3 - 1) = 2 and u = 8 + 1 = 9.
		int u = upper;	
		// Java's % keeps the sign of the dividend, so for a negative odd lower this is -1.0, and l
		// + rest_lower in the final else still moves l down.
		double rest_lower = lower % 2;
		// Always 1 or 2 when upper >= lower, so u grows by at least one. It can be 3 when upper <
		// lower, because the remainder is then negative.
		double rest_upper = 2 - (u - l) % 2;
		// avoid integer overflow
		if (rest_upper + u >= Integer.MAX_VALUE 
				|| lower <= Integer.MIN_VALUE) {
			return new Range(lower, upper);
		}
		u += (int)rest_upper;
		// From here on only l changes, except in the two small-range cases, which set both bounds
		// outright.
		if (lower >= 1) {
			l = (int)Math.round(l - rest_lower);
		} else if (lower >= -1 && upper <= 1) {
			l = -2;
			u = 2;
		} else if (lower > -2 && upper < 2) {
			l = 0;
			u = 2;
		} else {
			l = (int)Math.round(l + rest_lower);
		}		
		// Equal bounds override every branch above and give a span of four around the value. For
		// example, (5, 5) gives (3, 7).
		if (lower == upper) {
			l = lower - 2;
			u = upper + 2;
		}
		return new Range(l, u);
	}
	

	private static final int LOWLIMIT = 2;
	private static final int HIGHLIMIT = 0;

	/**
	 * This function tests, if the zero has to be part of the chart or not. If the
	 * curve crosses zero dynamically for certain duration, then it should be inside.
	 * Only if the range is very small, zero is allowed to stay outside the chart.
	 * @param curve
	 * @return entspricht "hide zero" = "true"
	 */
	public static boolean crossesZero(Curve curve) {
		// Manually ranged curves never count as crossing zero.
		if (!curve.isAutoRange()) return false;
		int upper = (int) curve.getValueRange().getUpperBound();
		int lower = (int) curve.getValueRange().getLowerBound();
		// The last clause needs lower > 2, so the whole expression is true only when lower >
		// LOWLIMIT.
		return (upper < HIGHLIMIT || lower > LOWLIMIT) 
			&& !(upper >= -LOWLIMIT && upper <= HIGHLIMIT)
				&& !(lower <= LOWLIMIT);
	}

	public static void freezeCurve(Chart chart, Curve in) {
		// get CurveGroup
		List cgroups = chart.getElementsByClass(CurveGroup.class);
		// A chart without a CurveGroup is left untouched.
		if (cgroups.isEmpty()) return;
		//XXX 1:n in case of more than one chart per set
		CurveGroup cg = (CurveGroup) cgroups.get(0);

		// deep clone input curve and remove ref
		Curve out = (Curve) in.deepClone();   
		
		// Clearing the trace and marking the clone frozen keeps it out of later freeze runs.
		out.setTrace(null);
		out.setFrozen(true);
		chart.addElement(out);
		cg.addRefs(out);
		// The clone takes the original's slot, so the chart shows the snapshot in place of the
		// live curve.
		cg.removeRefs(in);
		cg.fireDatasetChanged();
		
		ChartData sdata = in.getRefAsIXYSeries();
		// The copied series is what the frozen curve points to, so later simulation runs do not
		// change it.
		XYSeries series = new XYSeries(sdata);
		series.setYunit(getCurveYUnit(in));

		Element2 el = sdata.getRelatedElement();
		String name = el.getName();
		if (el instanceof Factor) {
			name = ((Factor) el).getNameForDisplay();
		}
		series.setName(name + "*");
		chart.addElement(series);
		out.setRef(series);

		// colorize and name
		ChartUtilities.assignColor(out);
	}


	private static String getCurveYUnit(Curve in) {
		ChartData sdata = in.getRefAsIXYSeries();
		String yUnit = sdata.getYunit();
		if (ModelUtilities.isEmptyString(yUnit)) {
			// If the series has no unit, the unit of its owning Factor is used.
			Element2 el = ((Element2) sdata).getParentElement();
			if (el instanceof Factor) {
				yUnit = ((Factor) el).getUnit();
			}
		}
		return yUnit;
	}

	/**
	 * 
	 * @param group die freizugebende Gruppe
	 */
	public static void freezeChart(Group group) {
		boolean isTable = (group instanceof Table);
		// Rebuilding is switched off during the freeze, then switched back on at the end.
		if (isTable) {
			group.setProperty("mustRebuild",  false);
		}
		// get CurveGroup
		List cgroups = group.getElementsByClass(CurveGroup.class);
		if (cgroups.isEmpty()) {
			if (isTable) {
				group.setProperty("mustRebuild",  true);
			}
			return;
		}

		//XXX 1:n in case of more than one chart per set
		CurveGroup cgroup = (CurveGroup) cgroups.get(0);
		// This copy lets the loop change the group's refs while it iterates.
		List refs = new ArrayList(cgroup.getRefs());

		// units is indexed by position in refs. Entries for curves that were already frozen stay
		// null. The second loop reads each unit from the curve's own series.
		String[] units = new String[refs.size()]; // gespeicherte Einheiten
		int j = 0;
		for (Iterator it = refs.iterator(); it.hasNext();) {
			Curve in = (Curve) it.next();
			// do not freeze previously frozen curves
			if (!in.getFrozen()) {
				// deep clone input curve and remove ref, else input series gets
				// super parent added and will be inserted in seriestree 
				Curve out = (Curve) in.deepClone();
				out.setTrace(null);
				group.addElement(out);
				cgroup.addRefs(out);
				cgroup.removeRefs(in);
				units[j] = getCurveYUnit(in);
			}
			j++;
		}
		cgroup.fireDatasetChanged();

		// fetch all curves, might have been cloned by hand, etc.
		List curves = group.getElementsByClassAndProperty(
				Curve.class, "frozen", Boolean.FALSE, 2);
		for (j = 0; j < curves.size(); j++) {
			Curve out = (Curve)curves.get(j);
			if (!out.getFrozen()) {
				ChartData sdata = out.getRefAsIXYSeries();

				XYSeries series = new XYSeries(sdata);
				
				if (isTable) {
					series.setTrace((Element2) sdata);
				}
				
				series.setYunit(getCurveYUnit(out));

				Element2 el = sdata.getRelatedElement();
				String name = el.getName();
				if (el instanceof Factor) {
					name = ((Factor) el).getNameForDisplay();
				}
				series.setName(name);
				group.addElement(series);

				out.setRef(series);
			}
		}

		//Property setzen
		group.setProperty("xpos", ((Integer) group.getProperty("xpos")).intValue() + 40);
		group.setProperty("ypos", ((Integer) group.getProperty("ypos")).intValue() + 40);
		group.setProperty("freezed", true);

		group.setName(group.getName() + I18N.get("GUI").getString("ChartControl.Freezed"));
		cgroup.fireDatasetChanged();
		if (isTable) {
			group.setProperty("mustRebuild",  true);
		}
	}

	/*
	 * Returns the project the curve belongs to. If the curve is not
	 * attached to a project, its current project is used.
	 */
	public static Project getProjectOf(final Curve curve) {
		Project projectOfSeries = ((Project) curve.getAncestorByClass(Project.class));
		// Hijack?
		if (projectOfSeries == null) {
			projectOfSeries = curve.getCurrentProject();
		}
		return projectOfSeries;
	}

	/**
	 * 
	 * @return JMenu
	 */
	public static JMenu createInterpolatorMenu() {
		final JMenu result =
				new DecisiveMenu("local") {
			@Override
			public List buildItems(final Object[] context) {
				final Curve currentCurve = 
						(Curve)getValue("selectedCurve");
				final List items = new ArrayList();
				final List keys = 
						AbstractInterpolator.getKeys();
				final Interpolator[] interpolators = new Interpolator[keys.size()];
				// Every key gets a menu item.
				for (int i = 0, sentinel = interpolators.length; i < sentinel; ++i) {
					final String interpol = (String)keys.get(i);
					interpolators[i] =
							AbstractInterpolator.create(interpol);
					items.add( 
						createInterpolatorItem(
								currentCurve, 
								interpol, 
								interpolators[i].getLocalizedName()));
				}
				return items;
			}
		};
		result.setText(I18N.get("GUI").getString("CurvePopup.interpolatorMenu"));
		return result;
	}
	
	private static JMenuItem createInterpolatorItem(
			final Curve curve, 
			final String interpolID, 
			final String label) {
		
		final JMenuItem result = 
			new ActionMenuItem2(new AbstractDecisiveAction() {
				@Override
				public void actionPerformed(final ActionEvent e) {
					// The curve and the interpolator ID are read from the action's arguments when
					// it runs, not from the method parameters.
					final Curve curve =
							(Curve)getArgument(0);
					final String interpol = 
							(String)getArgument(1);
					if (null != curve) {
						final UndoStorage storage = curve.getStorage();
						if (null != storage) {
							final String undoString = I18N.get("Undo").getString("UndoableEdit.changeInterpolator");
							final UndoTransaction t = 
								storage.createEdit(undoString, true);
							try {
								final Interpolator interpolator = 
									AbstractInterpolator.create(interpol);
								final ChartData series = curve.getRefAsIXYSeries();
								if (null != series) {
									series.setInterpolatorInstance(interpolator);
								}
							} catch (Exception ex) {
								t.rollback(ex, undoString);
							} finally {
								t.end();
							}
						}
					}
				}
			}
			.withArguments(new Object[]{curve, interpolID}));
		
		if (null != curve) {
			final ChartData series = curve.getRefAsIXYSeries();
			if (null != series) {
				// The item shows as selected only when its ID matches the interpolator the series
				// currently uses.
				result.setSelected(interpolID.equals(series.getInterpolator()));
			}
		}
		result.setText(label);
		return result;
	}

}
