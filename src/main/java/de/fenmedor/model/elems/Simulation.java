/*
 * Builds and runs a time-stepped simulation of one subsystem's factors, and stores each simulated
 * series as a row of a value matrix, with one matrix per Monte Carlo run. Calling refresh with 0
 * starts a batch: it gathers and orders the factors, sets index ranges for inputs, levels,
 * start-delay factors, dependants and paths, allocates the matrices and links series objects to
 * matrix rows. The thread from createSimulationRunnable then steps a solver between two ModelState
 * objects for each run, writing values into the matrices and refreshing the series. In fast mode
 * only cockpit factors, delayed causes and paths get rows, found through levelIndices; otherwise
 * every related element has its own row. Time settings are read from and written to the scenario's
 * model, and a change tracker marks the simulation dirty, which getState reports as state 1.
 */
package de.fenmedor.model.elems;

import de.fenmedor.AppUtils;
import de.fenmedor.LicenceStatus;
import de.fenmedor.ModelerSettings;
import de.fenmedor.gui.tools.chart.ChartUtilities;
import de.fenmedor.gui.tools.chart.data.ChartData;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.graph.IPath;
import de.fenmedor.methods.sysdyn.ArraySolver;
import de.fenmedor.methods.sysdyn.ISimulation;
import de.fenmedor.methods.sysdyn.MatrixSolver;
import de.fenmedor.methods.sysdyn.ModelState;
import de.fenmedor.methods.sysdyn.SensitivityCalculator;
import de.fenmedor.methods.sysdyn.Solver;
import de.fenmedor.methods.sysdyn.SolverFactory;
import de.fenmedor.methods.term.RangeTerm;
import de.fenmedor.methods.term.SumtotalTerm;
import de.fenmedor.methods.term.Term;
import de.fenmedor.methods.term.TermFactory;
import de.fenmedor.methods.term.VariableTerm;
import de.fenmedor.model.ChangeTracker;
import de.fenmedor.model.OverlayMap;
import de.fenmedor.model.TimeSeries;
import de.fenmedor.model.util.AggregateUtilities;
import de.fenmedor.model.util.ModelUtilities;
import de.fenmedor.model.util.ProjectQueries;
import de.fenmedor.model.util.DateUtilities;
import de.fenmedor.model.visitors.ElementVisitor2;
import de.fenmedor.util.LogConfigurator;
import de.fenmedor.util.math.DynamicalMatrix;
import de.fenmedor.util.math.Matrix;
import de.fenmedor.util.math.SimulatedSeries;
import de.fenmedor.util.simulation.RangeTermIterator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Simulation extends Group implements ISimulation {

	/**
	 * Logger named after the package; it receives timing, refresh and diagnostic messages.
	 */
	public Logger logger = Logger.getLogger(getClass().getPackage().getName());

	// switches fast simulation on or off
	public boolean fastSimulation = true;

	/**
	 * Chooses how refresh builds each matrix: when true it is built directly with s series rows
	 * and l step columns; when false it is built with l rows and s columns and then transposed.
	 */
	private boolean transposed = false;

	/** value tables, one per Monte Carlo run; each row holds one series */
	protected Matrix[] matrices;

	/**
	 * Indexed by position in relatedElements; filled only by generateTimeSeries, the single-run
	 * path, and read through getTimeseries for delay lookups when fast simulation is off.
	 */
	private transient SimSeries[] timeseries;
	
	/** series written by the simulation, indexed by series index */
	public transient SimulatedSeries[] commonSeries;

	/**
	 * Maps each element to its array of per-run series; it is replaced only when refresh is called
	 * with 0, so later runs of the same batch add to the same map.
	 */
	private transient HashMap mcSeries;

	/**
	 * Flat list of property name and flag pairs; getPropertyNames lays it over the parent's names,
	 * and the flag strings are passed through unchanged.
	 */
	private static final String[] propertyNameTable;

	static {
	    // Entries alternate between a property name and its flag string, so the array length stays
	    // even.
	    propertyNameTable = new String[]{
		    "ref", "BIX", "startTime", "BCX",
	        "endTime", "BCX", "stepSize", "BCX", "method", "BCX",
	        "state", "", "dominantPathAnalysis", "CX", "timeUnit", "BCX",
	        "fastSimulation", "B", "useBeginning", "BCX",
	        "aggregateExportModus", "", "monteCarloAmount", "BCX",
	        "monteCarloIndex", "B", "valid", "B" };
	}

	/**
	 * The simulated subsystem; its factors seed relatedElements, and getName takes its name.
	 */
	private Subsystem subsystem;
	
	/**
	 * Solver name handed to SolverFactory.create at the start of each run.
	 */
	public String method = "simple_Euler";
	/**
	 * Index ranges in relatedElements set by initIntervals; an empty class keeps min at
	 * Integer.MAX_VALUE and max at Integer.MIN_VALUE, so loops from min to max do not run.
	 */
	private int minInput;
	private int maxInput;
	private int minLevel;
	private int maxLevel;
	private int minStart;
	private int maxStart;
	private int minDependants;
	private int maxDependants;
	private int minPath;
	private int maxPath;
	/**
	 * Count of subsystem factors at the front of relatedElements; positions from this value on
	 * hold path elements.
	 */
	private int numberOfFactors;
	/**
	 * Number of cyclic path elements appended by initPaths; in fast mode each adds a matrix row
	 * through getSize.
	 */
	private int numberOfPaths;
	/**
	 * Cached times, NaN until a getter reads them from the scenario's model; the getters overwrite
	 * them on each call when that model exists.
	 */
	private double endTime = Double.NaN;
	private double startTime = Double.NaN;
	private double stepSize = Double.NaN;

	/** unit of time; "nounit" (default) means relative time steps */
	public String timeUnit = "nounit";
	/**
	 * When true, refresh collects interactions and paths, and each step computes path effects.
	 */
	private boolean dominantPathAnalysis = false;

	/**
	 * Set by initPaths when a cyclic path search returns null; while set, computePathValues and
	 * getAllSeries skip path work.
	 */
	private boolean dominantPathAnalysisLocked = false;

	/**
	 * the number of simulation runs; a value above 1 performs a Monte Carlo
	 * simulation
	 */
	public int monteCarloAmount = 1;

	/** the number of value combinations of the range terms; see getRangeMatrix */
	private int rangeAmount = 1;

	/**
	 * Cache for getRangeMatrix; cleared by refresh with 0 and by setRangeAmount.
	 */
	private transient RangeTermIterator rangeMatrix;

	/**
	 * runStep's step loop checks this on every step and stops once it is false.
	 */
	public boolean valid = true;


	/**
	 * When false, runStep takes one step beyond the simulation length, and an
	 * ArrayIndexOutOfBoundsException on the last step counts as completion.
	 */
	public boolean useBeginning = true;

	/** factors to be simulated on cockpit level. */
	public List cockpitFactors;

	/**
	 * Maps an element index to its matrix row; only elements that received a real row are entered,
	 * and the write methods skip every other index.
	 */
	private Map levelIndices; // Integer -> Integer

	/**
	 * Factors in dependency order followed by cyclic path elements; setSimulationIndex stores each
	 * factor's position in the factor itself.
	 */
	private final List relatedElements = new ArrayList();

	/**
	 * Parent factors reported through addToWrongDependantFactors, each held once; cleared when
	 * state becomes 2.
	 */
	private final List wrongDependantFactors = new ArrayList();

	/**
	 * Numeric run state: refresh sets 2, or 3 when there is nothing to simulate; a run ends with 3
	 * and then 4; a failed dependency sort sets 0; and getState turns a pending dirty flag into 1.
	 */
	private int state = 0;

	/**
	 * Listens for property changes on the model and is set by the setters; refresh and getState
	 * clear it.
	 */
	private final ChangeTracker dirtyFlag = new ChangeTracker();

	/**
	 * Held while a run thread executes; setters that call assertUnlocked throw meanwhile, and
	 * another run thread returns without simulating.
	 */
	public boolean locked = false;

	/**
	 * When true, the process-all factor of every producer in the project's first model is added to
	 * the cockpit factor list.
	 */
	private boolean aggregateExportModus = false;

	/**
	 * Lists returned by SensitivityCalculator.findPathsToLevels for the level factors; the
	 * sensitivity steps read them on every step.
	 */
	private List paths = new ArrayList();

	/**
	 * Causes of all factors, gathered by initInteractions for the sensitivity computation.
	 */
	private List interactions = new ArrayList();

	/**
	 * Maps a factor index to a rolling XYSeries of its recent values; created only in fast mode,
	 * for factors whose largest cause delay is positive.
	 */
	private Map delaySeries = new HashMap();

	/**
	 * Selected run index, accepted by setMonteCarloIndex only within 0 to monteCarloAmount.
	 */
	private int monteCarloIndex = 0;
	
	/**
	 * Running sums per factor index built by putValueForLevel; cleared when state becomes 2.
	 */
	private final Map levelValues = new HashMap();

	/**
	 * Last matrix row given out while series are created; reset to -1 first, so the first row
	 * given is 0.
	 */
	int lastSeriesIndex = 0;

	/**
	 * set to true if and only if the last step is executed
	 */
	public boolean lastStep = false;
	
	/**
	 * set to true if and only if the first step is executed
	 */
	public boolean firstStep = false;

	/**
	 * Takes the subsystem's name and registers the dirty tracker on its scenario's model, so the
	 * subsystem must already sit in a scenario that has a model.
	 */
	public Simulation(Subsystem subsystem) {
		this();
		this.subsystem = subsystem;
		setName(this.subsystem.getName());
		registerDirtyListener(ModelUtilities.getScenario(this.subsystem)
				.getModel());
		setDirty();
	}

	/**
	 * Starts dirty, so the first getState reports 1.
	 */
	public Simulation() {
		setDirty();
	}
	
	/** Removes all references to the matrix */
	public void cleanUp(boolean mc) {
		// The matrices are dropped in both cases; with mc true the common series stay, so runStep
		// does not call refresh again for the next run.
		matrices = null;
		if (!mc) commonSeries = null;
		
		timeseries = null;
	}

	/** Returns the Map of property names (see {@link INode INode.getPropertyNames}) of this element. */
	public Map getPropertyNames() {
		// Built once and then reused, so changes to the parent's names after the first call are
		// not picked up.
		if (propertyNameMap == null) {
			propertyNameMap = new OverlayMap(super.getPropertyNames(),
					propertyNameTable);
		}
		return propertyNameMap;
	}

	/**
	 * @see ISimulation.refresh
	 */
	public void refresh(int mc) {

		// Rebuilds all per-refresh data; mc 0 starts a new batch, and higher values redo factor
		// ordering and row mapping for a later run while keeping matrices and series.
		logger.finest("Simulation#refresh(), entering");

		// The row mapping is rebuilt on every call, later Monte Carlo runs included.
		levelIndices = new HashMap();

		// A new batch drops the cached range matrix and starts a fresh per-element series map.
		if (mc == 0) {
			rangeMatrix = null;
			// Anonymous map that routes put through putSeries, which casts the value, so storing
			// anything but a SimulatedSeries array throws ClassCastException.
			mcSeries = new HashMap() {

                public SimulatedSeries[] get(Object key) {
                    SimulatedSeries[] series = (SimulatedSeries[]) super.get(key);
					if ( series == null ) return null;
					return series;
				}

				public SimulatedSeries[] putSeries(Object key, SimulatedSeries[] value) {
					return (SimulatedSeries[]) super.put(key, value);
				}

                public Object put(Object key, Object value) {
					return putSeries(key, (SimulatedSeries[]) value);
				}

			};
		}

		// Collected before initDelays, which appends delayed cause factors to this same list.
		cockpitFactors = createFactorsInSimcockpit();

		// These lists are filled again below, so the old contents must go first.
		relatedElements.clear();
		paths.clear();
		interactions.clear();
		delaySeries.clear();

		// Order matters: initFactors sorts the factors, setSimulationIndex stores their positions,
		// and initDelays looks those positions up through getIndexFor.
		initFactors();
		setSimulationIndex();
		if (fastSimulation) initDelays();

		// Reset because initPaths only runs when dominant path analysis is on.
		numberOfPaths = 0;

		// Clearing the lock lets a new cyclic path search succeed after an earlier failure.
		if (dominantPathAnalysis) {
			dominantPathAnalysisLocked = false;
			initInteractions();
			initPaths();
		}

		// In fast mode s includes the path count, so it is read only after initPaths.
		int s = getSize();
		int l = getSimulationLength();

		if (mc == 0) {
			// One matrix per run, sized by the monteCarloAmount at this moment; changing the
			// amount later takes effect only after another refresh with 0.
			matrices = new Matrix[monteCarloAmount];
			for (int i = 0; i < monteCarloAmount; i++) {
				// An empty model or a zero-length horizon gets a placeholder matrix, and state 3
				// is set below.
				if (s == 0 || l == 0) {
					matrices[i] = new Matrix(0, 0, 0, 0);
				} else {
					// Example: 3 series and 11 steps give rows 0..2 and columns 0..10 here, and
					// the other branch builds 11 by 3 and transposes it.
					if (transposed){
						matrices[i] = new Matrix(0, s - 1, 0, l - 1);
					} else {
						matrices[i] = new Matrix(0, l - 1, 0, s - 1);
						matrices[i] = matrices[i].transpose();
					}
				}
			}
		}
		// Must follow the sort, because the ranges are positions in the sorted list.
		initIntervals();

		// create all time series for the factors
		if (mc == 0) {
			// Series are linked to the matrices only for a new batch, since later runs reuse them
			// through mcSeries.
			createAllTimeseries();
		}
		// Everything now matches the model, so pending changes are discarded before the state is
		// set.
		dirtyFlag.setChanged(false);
		// State 3 means nothing to simulate; 2 means the matrices are ready.
		if (s == 0 || l == 0) {
			internalSetState(3);
		} else {
			internalSetState(2);
		}

		if (logger.isLoggable(Level.INFO)) {
			logger.info(I18N.get("GUI").getString(
					"Simulation.refresh()_factors{0}_length{1}",
					Integer.toString(s), Integer.toString(l)));
		}

	}

	/**
	 * @return the memory size which is needed for the simulation data
	 */
	public long getExpectedMemory() {

		// Counts 8 bytes per double for every cockpit factor and step, times three blocks: 10
		// factors over 1001 steps give 80,080 bytes per block and 240,240 in total.
		int size = this.createFactorsInSimcockpit().size();
		int length = this.getSimulationLength();
		long blockSize = (long) length * size * 8;

		return blockSize + blockSize + blockSize;
	}

	/**
	 * Rows per matrix; in fast mode it reads cockpitFactors, which refresh must have set first.
	 */
	public int getSize() {
		if (fastSimulation)
			return cockpitFactors.size() + getNumberOfPaths();
		else
			return relatedElements.size();
	}

	/**
	 * @return false when the cockpits show a factor the last refresh did not take in; only then
	 *         does a fast simulation lack its values
	 */
	public boolean recordsCockpitFactors() {
		// Always true when fast simulation is off, because then every element has its own row.
		return !fastSimulation || (cockpitFactors != null && cockpitFactors.containsAll(createFactorsInSimcockpit()));
	}

	/**
	 * Gathers factors from the first curve group of every chart and table in every simulation
	 * cockpit of the project, in that order; the cockpit part holds no duplicates.
	 */
	private List createFactorsInSimcockpit() {
		List list = new ArrayList();
		Project p = getProject();
		if (p != null) {
			List sim = ProjectQueries.listSimCockpits(p);
			for (int i = 0; i < sim.size(); i++) {
				SimCockpit cockpit = (SimCockpit) sim.get(i);
				List charts = cockpit.findElementsByClass(Chart.class);
				List tbs = cockpit.findElementsByClass(Table.class);
				for (Iterator iter = charts.iterator(); iter.hasNext();) {
					Chart chart = (Chart) iter.next();
					// A copy of the found curve groups is passed, so addAllFactors works on its
					// own list.
					addAllFactors(new ArrayList(chart
							.findElementsByClass(CurveGroup.class)), list);
				}
				for (Iterator iter = tbs.iterator(); iter.hasNext();) {
					Table tb = (Table) iter.next();
					addAllFactors(new ArrayList(tb
							.findElementsByClass(CurveGroup.class)), list);
				}
			}
		}

		// put the process-all factor of each producer to the list
		if (this.isAggregateExportModus()) {
			// Only the project's first model is searched for producers.
			List models = ProjectQueries.listModels(p);
			Model m = (Model) models.get(0);
			List prod = m.findElementsByClass(Producer.class);
			for (int i = 0; i < prod.size(); i++) {
				Producer producer = (Producer) prod.get(i);
				list.add(producer.getProcessAllFactor());
			}
		}

		return list;
	}
	
	/**
	 * Same as createFactorsInSimcockpit, but only charts of the Monte Carlo traces or histogram
	 * type are read, and tables are left out.
	 */
	private List createMcFactorsInSimcockpit() {
		List list = new ArrayList();
		Project p = getProject();
		if (p != null) {
			List sim = ProjectQueries.listSimCockpits(p);
			for (int i = 0; i < sim.size(); i++) {
				SimCockpit cockpit = (SimCockpit) sim.get(i);
				List charts = cockpit.findElementsByClass(Chart.class);
				for (Iterator iter = charts.iterator(); iter.hasNext();) {
					Chart chart = (Chart) iter.next();
					String chartType = chart.getType();
					// The chart type is matched against these two exact strings.
					if ("mcTracesChartType".equals(chartType) || "histogramChartType".equals(chartType)) {
						addAllFactors(new ArrayList(chart
								.findElementsByClass(CurveGroup.class)), list);
					}
				}
			}
		}

		// put the process-all factor of each producer to the list
		if (this.isAggregateExportModus()) {
			List models = ProjectQueries.listModels(p);
			Model m = (Model) models.get(0);
			List prod = m.findElementsByClass(Producer.class);
			for (int i = 0; i < prod.size(); i++) {
				Producer producer = (Producer) prod.get(i);
				list.add(producer.getProcessAllFactor());
			}
		}

		return list;
	}

	/**
	 * Only the first curve group of tcs is read; for each curve backed by a SimSeries, the series'
	 * parent factor is added once, and for an analyse factor with a sumtotal term the summed
	 * factor is added as well.
	 */
	private void addAllFactors(List tcs, List list) {
		if (tcs.isEmpty())
			return;
		CurveGroup cg = (CurveGroup) tcs.get(0);
		for (Iterator iter = cg.getRefs().iterator(); iter.hasNext();) {
			Curve tc = (Curve) iter.next();
			ChartData series = tc.getRefAsIXYSeries();
			if (series instanceof SimSeries) {
				Element2 element = ((Element2) series).getParentElement();
				// The contains check keeps a factor that appears in several charts from taking
				// more than one row.
				if (element instanceof Factor && !list.contains(element)) {
					list.add(element);
					Factor fac = (Factor) element;
					Term t = fac.getTerm();
					if ( t != null ) {
						if ( fac.isAnalyseFactor() ) {
							Term s = TermFactory.findByClass(t,
                                    SumtotalTerm.class);
							if ( s != null ) {
								// The first argument of the sumtotal term is cast to a variable
								// term, and its factor name identifies the summed factor.
								String sumtotalFactorName = ((VariableTerm)s.getArgs()[0]).getFactorName();
								Scenario scenario = (Scenario)this.getAncestorByClass(Scenario.class);
								if ( scenario != null ) {
									// The summed factor is looked up by name in the enclosing
									// scenario, and the first match is used.
									List ret = scenario.findElementsByClassAndProperty(Factor.class, "name",sumtotalFactorName,2);
									if ( ret.size() > 0 ) {
										Factor f = (Factor)ret.get(0);
										if (!list.contains(f)) {
											list.add(f);
										} 
									}
								}
							}
						}
					}	
				}
			}
		}
	}

	/**
	 * Runs while relatedElements still holds only factors, so the cast is valid; every cause with
	 * a nonzero delay joins the cockpit factors so that its values are recorded.
	 */
	private void initDelays() {
		for (Iterator it = relatedElements.iterator(); it.hasNext();) {
			Factor f = (Factor) it.next();
			List interactions = f.getCauses();

			double maxDelay = 0;
			for (Iterator it2 = interactions.iterator(); it2.hasNext();) {
				Interaction i = (Interaction) it2.next();

				double delay = i.getDelay();
				if (delay != 0.0) {
					Factor causeFactor = (Factor) i.getFrom();
					if (!cockpitFactors.contains(causeFactor))
						cockpitFactors.add(causeFactor);
				}
				// Only positive delays raise the maximum, so a factor with only negative delays
				// gets no history series.
				maxDelay = (delay > maxDelay) ? delay : maxDelay;
			}
			if (maxDelay > 0) {
				// History length in steps: a maximum delay of 2.5 with step size 1 gives ceil(2.5)
				// = 3 points.
				int size = (int) Math.ceil(maxDelay / stepSize);
				XYSeries series = new XYSeries(size);
				series.setInterpolator("linear");
				// Keyed by the stored simulation index, which setSimulationIndex must have set
				// earlier in refresh.
				delaySeries.put(getIndexFor(f), series);
			}
		}
	}

	/**
	 * Stores each element's position so getIndexFor can answer without a search; it is called
	 * before initPaths, when the list holds only factors.
	 */
	private void setSimulationIndex() {
		int max = relatedElements.size();

		for (int i = 0; i < max; i++) {
			Element2 el = (Element2) relatedElements.get(i);
			if (el instanceof Factor)
				((Factor) el).setSimulationIndex(i);
			else if (el instanceof Interaction)
				((Interaction) el).setSimulationIndex(i);
			else if (el instanceof Path)
				((Path) el).setSimulationIndex(i);
		}
	}

	/**
	 * Among paths that end at f, returns the one with the largest absolute value at the given
	 * step, or null; each candidate builds its series anew.
	 */
	public IPath getDominantPath ( Factor f, int timeStepIndex ) {
		IPath p = null;
		// Double.MIN_VALUE is the smallest positive double, so a path whose value is exactly zero
		// is never chosen.
		double maxValue = Double.MIN_VALUE;
		for ( int i = getMinPath(); i <= getMaxPath(); i ++ ) {
			IPath cand = getPath(i);
			Element2 last = cand.getLast();
			if ( last == f ) {
				SimSeries ts = cand.generateSimSeries();
				double val = ts.getValueAt(timeStepIndex);
				val = Math.abs(val);
				if ( val > maxValue ) {
					maxValue = val;
					p = cand;
				}
			}
		}
		return p;
	}

	/**
	 * Creates the series for every related element; in Monte Carlo mode only the per-run series
	 * are built, and timeseries stays empty.
	 */
	private void createAllTimeseries() {
		int max = relatedElements.size();
		timeseries = new SimSeries[max];
		commonSeries = new SimulatedSeries[fastSimulation ? getSize() : max];

		lastSeriesIndex = -1;
		boolean analyse = AggregateUtilities
				.hasProducersOrResources((Scenario) getAncestorByClass(Scenario.class));
		for (int i = 0; i < max; i++) {
			// True only for the last related element; the value is passed on to setSeries.
			boolean analyseIndex = (i == max - 1) ? true : false;
			if (monteCarloAmount > 1) {
				generateMcTimeSeries(i, analyse);
			} else {
				generateTimeSeries(i, analyse, analyseIndex);
			}
			if (!fastSimulation) {
				// Inline states read inputs from the matrix, so without fast mode the input rows
				// are filled for the whole horizon up front.
				if ((getMinInput() <= i && i <= getMaxInput())) {
					enterInputValues(i);
				}
			}
		}
	}

	/**
	 * Creates one SimulatedSeries per run for element i; in fast mode a cockpit factor takes the
	 * next free row in every run's matrix, and any other element gets a placeholder per run.
	 */
	private void generateMcTimeSeries(int i, boolean analyse) {
		Element2 element = (Element2) relatedElements.get(i);
		// This local array hides the field; per-run series reach the rest of the class only
		// through mcSeries.
		SimulatedSeries[] commonSeries = new SimulatedSeries[monteCarloAmount];
		boolean commonSeriesCreated = false;
		String timeUnit = getTimeUnit();

		if (fastSimulation) {
			if (cockpitFactors.contains(element)) {
				lastSeriesIndex++;
				// The same row number is used in every run's matrix, so one levelIndices entry
				// serves all runs.
				levelIndices.put(i, lastSeriesIndex);
				for ( int mcIndex = 0; mcIndex < monteCarloAmount; mcIndex ++ ) {
					commonSeries[mcIndex] = new SimulatedSeries(matrices[mcIndex], lastSeriesIndex, 
							element, startTime, endTime, analyse,
							timeUnit, mcIndex);
				}
				commonSeriesCreated = true;
			} else {
				// generate dummy series
				for ( int mcIndex = 0; mcIndex < monteCarloAmount; mcIndex ++ ) {
					// Each placeholder has its own small matrix, so writes through it never reach
					// the shared matrices.
					commonSeries[mcIndex] = new SimulatedSeries(new Matrix(0,0,0,1),0,element,startTime, endTime, analyse, timeUnit,mcIndex);
				}
			}
		}

		SimSeries simSeries = null;
		if (i < numberOfFactors) {
			Factor factor = (Factor) element;
			// The factor's SimSeries supplies the interpolator that each per-run series takes
			// over.
			simSeries = factor.generateSimSeries(i);
			// set interpolators
			for (int mcIndex = 0; mcIndex < monteCarloAmount; mcIndex++)
                commonSeries[mcIndex]
                        .setInterpolator(simSeries.getInterpolator());
		} else if (element instanceof IPath) {
			simSeries = ((IPath) element).generateSimSeries();
			addElement(simSeries);
		} else if (element instanceof Param) {
			Param param = (Param) element;
			if (Param.SIMULATED_PARAM_NAME.equals(param.getName()))
				simSeries = param.generateSimSeries();
		}

		if (simSeries != null) {
			if (commonSeriesCreated) {
				// Prepares the SimSeries for run indices 0 to monteCarloAmount - 1 before the
				// per-run series are attached.
				simSeries.initTimeSeriesByNeed(monteCarloAmount-1);
				for (int mcIndex = 0; mcIndex < monteCarloAmount; mcIndex++) {
					SimulatedSeries[] mcSerieList = (SimulatedSeries[]) mcSeries
							.get(element);
					// An array from an earlier batch is kept only if its length still equals
					// monteCarloAmount; with 3 runs, an old array of length 2 is replaced.
					if (mcSerieList == null
							|| mcSerieList.length != monteCarloAmount) {					
						mcSerieList = new SimulatedSeries[monteCarloAmount];
					}
					// Only empty slots are filled; the array is stored back after the first one,
					// so later iterations find it in the map.
					if (mcSerieList[mcIndex] == null) {
						mcSerieList[mcIndex] = commonSeries[mcIndex];
						mcSeries.put(element, mcSerieList);
						boolean lastTimeseries = mcIndex==monteCarloAmount-1;
						simSeries.setSeries(mcSerieList[mcIndex],mcIndex, lastTimeseries);
					}
				}
			}
		} else { // this should not happen 
			logger.log(Level.WARNING,I18N.get("Errors").getString("Simulation.could_not_generate_timeseries_for_{0}",
					element.getName()));
		}

	}

	/**
	 * Single-run counterpart: in fast mode cockpit factors and paths take the next row, while
	 * without fast mode element i always takes row i.
	 */
	private void generateTimeSeries(int i, boolean analyse, boolean analyseIndex) {
		Element2 element = (Element2) relatedElements.get(i);
		SimulatedSeries simulatedSeries = null;
		boolean commonSeriesCreated = false;
		String timeUnit = getTimeUnit();

		if (fastSimulation) {
			if (cockpitFactors.contains(element) || (element instanceof Path)) {
				lastSeriesIndex++;
				levelIndices.put(i, lastSeriesIndex);
				simulatedSeries = new SimulatedSeries(matrices[0],
						lastSeriesIndex, element, startTime, endTime,
						analyse, timeUnit);

				commonSeriesCreated = true;
			} else {
				// generate dummy series
				simulatedSeries = new SimulatedSeries(new Matrix(0, 0, 0, 1), 0,
						element, startTime, endTime, analyse,
						timeUnit);
			}
		} else {
			simulatedSeries = new SimulatedSeries(matrices[0], i, element,
					startTime, endTime, analyse, timeUnit);
			commonSeriesCreated = true;
			// Keeps commonSeries indexed by element position when every element has a row.
			lastSeriesIndex = i;
		}

		SimSeries simSeries = null;
		if (i < numberOfFactors) {
			Factor factor = (Factor) element;
			// Without fast mode the SimulatedSeries starts with no interpolator, so it copies the
			// factor's.
			simSeries = factor.generateSimSeries(0);
			// set interpolator
			simulatedSeries.setInterpolator(simSeries.getInterpolator());
		} else if (element instanceof IPath) {
			simSeries = ((IPath) element).generateSimSeries();
			addElement(simSeries);
		} else if (element instanceof Param) {
			Param param = (Param) element;
			if (Param.SIMULATED_PARAM_NAME.equals(param.getName()))
				simSeries = param.generateSimSeries();
		}

		if (simSeries != null) {
			// Links the model element's series to the matrix-backed series, so charts show the
			// simulated values.
			simSeries.setSeries(simulatedSeries, analyseIndex);
			timeseries[i] = simSeries;

			if (commonSeriesCreated) {
				// Placeholders are not stored, so in fast mode commonSeries holds only series with
				// real rows.
				commonSeries[lastSeriesIndex] = simulatedSeries;
			}
		} else { // this should not happen 
			logger.log(Level.WARNING,I18N.get("Errors").getString("Simulation.could_not_generate_timeseries_for_{0}",
					element.getName()));
		}

	}

	/**
	 * Writes each input's given value at every step: column col stands for time minX + col *
	 * stepSize, so start 0, step 0.5 and column 4 give time 2.0.
	 */
	private void enterInputValues(int i) {
		Factor factor = getFactor(i);
		// The common series of element i is used directly as the matrix, and the row is its first
		// row.
		Matrix matrix = commonSeries[i];
		int row = matrix.getMinRow();
		double x = getMinX();
		double stepSize = getStepSize();
		for (int col = matrix.getMinCol(); col <= matrix.getMaxCol(); col++) {
			matrix.set(row, col, factor.getInputValueAtTime(x + col * stepSize));
		}
	}

	private void registerDirtyListener(Model m) {
		// TODO it would be nice to clean up listeners here
		m.addPropertyChangeListener(dirtyFlag);
	}

	/** @return the number of elements of the simulation */
	public int getSimulationLength() {
		// Counts steps with both ends included.
		if ("nounit".equals(getTimeUnit())) {
			// relative
			return (int) Math.round((getMaxX() - getMinX()) / getStepSize()) + 1;
		} else {
			// absolute
			return DateUtilities.differenceIn(new Date((long) getMinX()),
					new Date((long) getMaxX()), timeUnit) + 1;
		}
	}

	/**
	 * Assigns each factor position to the first class it matches: non-rate input, level,
	 * start-delay factor, otherwise dependant; only the lowest and highest position of each class
	 * are kept.
	 */
	private void initIntervals() {
		minStart = Integer.MAX_VALUE;
		minInput = Integer.MAX_VALUE;
		minLevel = Integer.MAX_VALUE;
		minDependants = Integer.MAX_VALUE;
		maxStart = Integer.MIN_VALUE;
		maxInput = Integer.MIN_VALUE;
		maxLevel = Integer.MIN_VALUE;
		maxDependants = Integer.MIN_VALUE;
		for (int i = 0; i < getNumberOfFactors(); i++) {
			Factor factor = getFactor(i);
			if (factor.isInput() && !"rate".equals(factor.getType())) {
				minInput = Math.min(minInput, i);
				maxInput = Math.max(maxInput, i);
			} else if ("level".equals(factor.getType())) {
				minLevel = Math.min(minLevel, i);
				maxLevel = Math.max(maxLevel, i);
			} else if (factor.getStartDelayLoop()) {
				minStart = Math.min(minStart, i);
				maxStart = Math.max(maxStart, i);
			} else {
				minDependants = Math.min(minDependants, i);
				maxDependants = Math.max(maxDependants, i);
			}
		}

		// Paths follow the factors; with no paths maxPath is minPath - 1, so path loops do not
		// run.
		minPath = getNumberOfFactors();
		maxPath = relatedElements.size() - 1;
		logger.fine("Simulation: Levels between " + minLevel + " and "
				+ maxLevel);
		logger.fine("Simulation: Inputs between " + minInput + " and "
				+ maxInput);
		logger.fine("Simulation: Start factors between " + minStart + " and "
				+ maxStart);
		logger.fine("Simulation: Dependants between " + minDependants + " and "
				+ maxDependants);
	}

	/**
	 * Both loops stop at the first non-level factor, so only the leading level factors of the
	 * sorted list are searched.
	 */
	private void initPaths() {
		// find all paths
		for (int i = 0; i < getNumberOfFactors(); i++) {
			Factor factor = getFactor(i);
			if (!"level".equals(factor.getType())) {
				break;
			}
			List interactions = SensitivityCalculator.findPathsToLevels(factor);
			paths.addAll(interactions);
		}
		numberOfPaths = 0;
		for (int i = 0; i < getNumberOfFactors(); i++) {
			Factor factor = getFactor(i);
			if (!"level".equals(factor.getType())) {
				break;
			}
			List knots = SensitivityCalculator.findCyclicPaths(factor);
			// A null search result locks dominant path analysis and ends the search; paths already
			// appended stay in relatedElements.
			if (knots == null) {
				dominantPathAnalysisLocked = true;
				LogConfigurator.getErrorHandler()
						.reportWarning("Simulation.no_calculation_of_dominant_paths", null);
				break;
			}
			// Cyclic path elements go after the factors, where initIntervals places minPath.
			relatedElements.addAll(knots);
			numberOfPaths += knots.size();
		}
	}

	/**
	 * Each element is cast to Factor, so this must run before initPaths appends path elements.
	 */
	private void initInteractions() {
		for (Iterator it = relatedElements.iterator(); it.hasNext();) {
			Factor factor = (Factor) it.next();
			interactions.addAll(factor.getCauses());
		}
	}

	/**
	 * Seeds blackTime and grayTime by class, in this order: level -3, input -2, start-delay factor
	 * -1, otherwise 0, so an input that is also a level gets -3.
	 */
	private void initFactors() {
		relatedElements.addAll(subsystem.getFactors());
		numberOfFactors = relatedElements.size();

		for (Iterator it = relatedElements.iterator(); it.hasNext();) {
			Factor factor = (Factor) it.next();

			if ("level".equals(factor.getType())) {
				factor.blackTime = -3;
				factor.grayTime = -3;
				continue;
			}

			if (factor.isInput()) {
				factor.blackTime = -2;
				factor.grayTime = -2;
				continue;
			}

			if (factor.getStartDelayLoop()) {
				factor.blackTime = -1;
				factor.grayTime = -1;
				continue;
			}

			factor.blackTime = 0;
			factor.grayTime = 0;
		}

		try {
			// Each factor runs its own dependency walk, threading a running counter through all
			// factors.
			dependencyDFS(relatedElements, 0);

			// sort factors by their dfsIndex
			generateKeys(relatedElements);
			Collections.sort(relatedElements, new Comparator() {

				public int compare(Object o1, Object o2) {
					Factor f1 = (Factor) o1, f2 = (Factor) o2;
					if (f1.dfsIndex < f2.dfsIndex)
						return -1;
					if (f1.dfsIndex > f2.dfsIndex)
						return 1;
					// otherwise zero
					return 0;
				}
			});
			SolverFactory.logFactors(relatedElements,
					"The List of sorted factors follows:");
		} catch (Exception e) {
			// A failed walk or sort is reported, and state is set straight to 0 without a property
			// change event.
			LogConfigurator.getErrorHandler()
					.systemError("Simulation.CyclicDependenciesException_for_factor_{0}", new Object[] { e }, e);
			state = 0;
		}
	}

	/**
	 * Returns the counter after the last factor's walk, each walk starting from the value the
	 * previous one returned.
	 */
	private int dependencyDFS(List list, int t) throws Exception {
		for (Iterator it = list.iterator(); it.hasNext();) {
			Factor factor = (Factor) it.next();
			t = factor.dependencyDFS(t, false);
		}
		return t;
	}

	/**
	 * Levels always get key -3, whatever the walk produced; every other factor takes the blackTime
	 * left by the walk, so a factor with blackTime 5 sorts after all levels.
	 */
	private void generateKeys(List list) {
		// generate indices
		int index = -3;
		for (Iterator it = list.iterator(); it.hasNext();) {
			Factor factor = (Factor) it.next();
			if ("level".equals(factor.getType())) {
				factor.dfsIndex = index;
			} else {
				factor.dfsIndex = factor.blackTime;
			}
		}
	}

	private void assertUnlocked() {
		// Setters call this so the settings cannot change while a run thread holds the lock.
		if (locked)
			throw new RuntimeException("Cannot modify locked simulation"
					+ this);
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String value) {
		assertUnlocked();
		Object oldValue = this.method;
		this.method = value;
		handlePropertyChange("method", oldValue, value);
		// The event fires in every case, but the simulation is marked dirty only when the name
		// really changes.
		if (!oldValue.equals(value)) {
			setDirty();
		}
	}

	public boolean getFastSimulation() {
		return fastSimulation;
	}

	/**
	 * Neither checks the lock nor marks the simulation dirty; the new mode takes effect at the
	 * next refresh.
	 */
	public void setFastSimulation(boolean fastSimulation) {
		Object oldValue = this.fastSimulation ? Boolean.TRUE : Boolean.FALSE;
		this.fastSimulation = fastSimulation;
		handlePropertyChange("fastSimulation", oldValue,
				fastSimulation ? Boolean.TRUE : Boolean.FALSE);
	}

	/**
	 * Reads through to the scenario's model and caches the value; without a model it returns the
	 * last cached value, NaN at first.
	 */
	public double getStartTime() {
		Scenario scen = ModelUtilities.getScenario(this);
		Model m=null;
		if (scen != null) {
			m = scen.getModel();
			if (m!=null) {
				this.startTime=m.getStartTime();
			}
		}
		return this.startTime;
	}

	/**
	 * @return the time step stepSize
	 */
	public double getStepSize() {
		// Like getStartTime, the model's step size wins over the local copy whenever a model
		// exists.
		Scenario scen = ModelUtilities.getScenario(this);
		Model m=null;
		if (scen != null) {
			m = scen.getModel();
			if (m!=null) {
				this.stepSize=m.getStepSize();
			}
		}	
		return this.stepSize;
	}

	/**
	 * Accept simulation
	 * 
	 * @param elemVisitor
	 *            visitor to accept
	 */
	public void accept(ElementVisitor2 elemVisitor) {
		// Double dispatch: the visitor's simulation handler receives this object.
		elemVisitor.visitSimulation(this);
	}

	public Element2 getRef() {
		// Returns the subsystem field, which is null after the no-argument constructor until
		// setRef is called.
		return subsystem;
	}

	/**
	 * the name of the simulation is the name of the subsystem which is
	 * simulated
	 */
	public String getName() {
		// Takes the subsystem's current name on every call, so renaming the subsystem renames the
		// simulation.
		if (subsystem != null)
			name = subsystem.getName();
		return super.getName();
	}

	/**
	 * Referencing charts are renamed too, so cockpit charts keep the simulation's name.
	 */
	public void setName(String newName) {
		super.setName(newName);
		for (Iterator iter = getReferences().iterator(); iter.hasNext();) {
			Object object = iter.next();
			if (object instanceof Chart) {
				// set the name of related cockpit charts
				INodeSupport tr = (INodeSupport) object;
				tr.setName(newName);
			}
		}
	}

	/**
	 * Keeps a local copy and also writes to the model, which getEndTime reads from afterwards.
	 */
	public void setEndTime(double endTime) {
		assertUnlocked();
		Double oldValue = new Double(this.endTime);
		this.endTime = endTime;
		if (ModelUtilities.getScenario(this) != null
				&& ModelUtilities.getScenario(this).getModel() != null) {
			// endTime must be set in Model instead of Scenario!
			ModelUtilities.getScenario(this).getModel()
					.setEndTime(endTime);
		}
		handlePropertyChange("endTime", oldValue, new Double(endTime));
		setDirty();
	}

	/**
	 * The model's value replaces the local copy whenever the scenario has a model.
	 */
	public double getEndTime() {
		Scenario scen = ModelUtilities.getScenario(this);
		Model m=null;
		if (scen != null) {
			m = scen.getModel();
			if (m!=null) {
				this.endTime=m.getEndTime();
			}
		}		
		return this.endTime;
	}

	/**
	 * The new element is cast to Subsystem; changeRef is called with old and new values before the
	 * event fires, and the dirty listener is registered only when the subsystem is not null.
	 */
	public void setRef(Element2 element) {
		assertUnlocked();
		Element2 oldValue = subsystem;
		subsystem = (Subsystem) element;
		changeRef(oldValue, subsystem);
		handlePropertyChange("ref", oldValue, subsystem);
		if (subsystem != null) {
			setName(subsystem.getName());
			registerDirtyListener(ModelUtilities.getScenario(subsystem)
					.getModel());
		}
		setDirty();
	}

	/**
	 * @param startTime
	 *            the start time to set
	 */
	public void setStartTime(double startTime) {
		// The local copy matters only without a model, since getStartTime otherwise reads the
		// model.
		assertUnlocked();
		Double oldValue = new Double(this.startTime);
		this.startTime = startTime;
		if (ModelUtilities.getScenario(this) != null
				&& ModelUtilities.getScenario(this).getModel() != null) {
			// startTime must be set in Model instead of Scenario!
			ModelUtilities.getScenario(this).getModel().setStartTime(startTime);
		}
		handlePropertyChange("startTime", oldValue, new Double(startTime));
		setDirty();
	}

	/**
	 * @param stepSize
	 *            the time step size to set
	 */
	public void setStepSize(double stepSize) {
		// A changed step size changes the simulation length and the size of delay histories, both
		// worked out at the next refresh.
		assertUnlocked();
		Double oldValue = new Double(this.stepSize);
		this.stepSize = stepSize;
		if (ModelUtilities.getScenario(this) != null
				&& ModelUtilities.getScenario(this).getModel() != null) {
			// stepSize must be set in Model instead of Scenario!
			ModelUtilities.getScenario(this).getModel()
					.setStepSize(stepSize);
		}
		handlePropertyChange("stepSize", oldValue, new Double(stepSize));
		setDirty();
	}

	/**
	 * Null when the simulation is not inside a scenario with a model.
	 */
	public Date getStartDate() {
		if (ModelUtilities.getScenario(this) != null
				&& ModelUtilities.getScenario(this).getModel() != null) {
			return ModelUtilities.getScenario(this).getModel().getStartDate();
		}
		return null;
	}

	/**
	 * Does nothing without a scenario model, and sends neither an event nor a dirty mark.
	 */
	public void setStartDate(Date d) {
		if (ModelUtilities.getScenario(this) != null
				&& ModelUtilities.getScenario(this).getModel() != null) {
			ModelUtilities.getScenario(this).getModel().setStartDate(d);
		}
	}

	/**
	 * Null when the simulation is not inside a scenario with a model.
	 */
	public Date getEndDate() {
		if (ModelUtilities.getScenario(this) != null
				&& ModelUtilities.getScenario(this).getModel() != null) {
			return ModelUtilities.getScenario(this).getModel().getEndDate();
		}
		return null;
	}

	/**
	 * Does nothing without a scenario model, and sends neither an event nor a dirty mark.
	 */
	public void setEndDate(Date d) {
		if (ModelUtilities.getScenario(this) != null
				&& ModelUtilities.getScenario(this).getModel() != null) {
			ModelUtilities.getScenario(this).getModel().setEndDate(d);
		}
	}

	/**
	 * The model's unit replaces the cached one on each call; "nounit" selects relative time in
	 * getSimulationLength and runStep.
	 */
	public String getTimeUnit() {
		if (ModelUtilities.getScenario(this) != null
				&& ModelUtilities.getScenario(this).getModel() != null) {
			this.timeUnit = ModelUtilities.getScenario(this).getModel()
					.getTimeUnit();
		}
		return timeUnit;
	}

	/**
	 * Neither checks the lock nor marks the simulation dirty.
	 */
	public void setTimeUnit(String timeUnit) {
		String oldValue = this.timeUnit;
		this.timeUnit = timeUnit;
		if (ModelUtilities.getScenario(this) != null
				&& ModelUtilities.getScenario(this).getModel() != null) {
			// timeUnit must be set in Model instead of Scenario!
			ModelUtilities.getScenario(this).getModel().setTimeUnit(timeUnit);
		}
		handlePropertyChange("timeUnit", oldValue, timeUnit);
	}

	/**
	 * @param dominantPathAnalysis
	 */
	public void setDominantPathAnalysis(boolean dominantPathAnalysis) {
		// Sends no property change event; the change takes effect at the next refresh.
		assertUnlocked();
		this.dominantPathAnalysis = dominantPathAnalysis;
		setDirty();
	}

	/**
	 * @return the useBeginning
	 */
	public boolean getUseBeginning() {
		return useBeginning;
	}

	/**
	 * @param useBeginning
	 *            the useBeginning to set
	 */
	public void setUseBeginning(boolean useBeginning) {
		// Boxed values are needed because handlePropertyChange takes objects.
		Object oldValue = Boolean.valueOf(this.useBeginning);
		this.useBeginning = useBeginning;
		handlePropertyChange("useBeginning", oldValue, Boolean
				.valueOf(this.useBeginning));
		setDirty();
	}

	/**
	 * @return the monteCarloAmount
	 */
	public int getMonteCarloAmount() {
		return monteCarloAmount;
	}

	/**
	 * @param amount
	 *            the monteCarloAmount to set
	 */
	public void setMonteCarloAmount(int amount) {
		// The matrices keep their old count until refresh is called with 0.
		Object oldValue = Integer.valueOf(this.monteCarloAmount);
		this.monteCarloAmount = amount;

		// adjust Number of MC-Series
		Scenario scen = (Scenario) this.getParentElement();
		if (scen != null) {
			List tss = scen.findElementsByClass(SimSeries.class);
			for (int i = 0; i < tss.size(); i++) {
				SimSeries ts = (SimSeries) tss.get(i);
				String interpolatorString = ts.getInterpolator();
				ts.initTimeseriess();
				ts.setInterpolator(interpolatorString);
			}
		}

		handlePropertyChange("monteCarloAmount", oldValue, Integer
				.valueOf(this.monteCarloAmount));
		setDirty();
	}

	public boolean getDominantPathAnalysis() {
		return dominantPathAnalysis;
	}

	public boolean isDominantPathAnalysisLocked() {
		return dominantPathAnalysisLocked;
	}

	private void setDirty() {
		// getState turns this flag into state 1 on its next call.
		dirtyFlag.setChanged(true);
	}

	/**
	 * Factors, interactions and paths answer from their stored index; any other element is
	 * searched in relatedElements, and an unknown element throws RuntimeException.
	 */
	public int getIndexFor(Element2 element) {
		if (element instanceof Factor)
			return ((Factor) element).getSimulationIndex();
		if (element instanceof Interaction)
			return ((Interaction) element).getSimulationIndex();
		if (element instanceof Path)
			return ((Path) element).getSimulationIndex();
		int ret = relatedElements.indexOf(element);
		if (ret >= 0)
			return ret;
		throw new RuntimeException(I18N.get("Errors").getString(
				"Unknown_Factor_{0}", element.toString()));
	}

	/**
	 * No type check: a path position throws ClassCastException here.
	 */
	public Factor getFactor(int i) {
		return (Factor) relatedElements.get(i);
	}

	public IPath getPath(int i) {
		return (IPath) relatedElements.get(i);
	}

	public Param getParam(int i) {
		return (Param) relatedElements.get(i);
	}

	public int getMinInput() {
		return minInput;
	}

	public int getMaxInput() {
		return maxInput;
	}

	public int getMinStart() {
		return minStart;
	}

	public int getMaxStart() {
		return maxStart;
	}

	public int getMinLevel() {
		return minLevel;
	}

	public int getMaxLevel() {
		return maxLevel;
	}

	public int getMinDependants() {
		return minDependants;
	}

	public int getMaxDependants() {
		return maxDependants;
	}

	public int getMinPath() {
		return minPath;
	}

	public int getMaxPath() {
		return maxPath;
	}

	public TimeSeries getTimeseries(int i) {
		// Filled only in single-run mode, so it holds nulls in Monte Carlo mode.
		return timeseries[i];
	}

	/**
	 * In fast mode the value is interpolated from the factor's rolling history, with NaN for
	 * factors that have none; otherwise it comes from the element's full series.
	 */
	public double getDelayValue(int i, double x) {
		if (fastSimulation) {
			ChartData series = (ChartData) delaySeries.get(i);
			if (series != null)
				return series.getValue(x);
			else
				return Double.NaN;
		} else {
			return getTimeseries(i).getValue(x);
		}
	}
    
    /**
     * Linear search that skips non-factor elements; null when no name matches.
     */
    public Factor getFactorByName(String name) {
    	Factor factor;
    	for (Iterator it = relatedElements.iterator(); it.hasNext();) {
            Object next = it.next();
            if (!(next instanceof Factor))
                continue;
            factor = (Factor) next;
            if (name.equals(factor.getName()))
    			return factor;
    	}
    	return null;
    }

	/**
	 * @return the numberOfFactors
	 */
	public int getNumberOfFactors() {
		return numberOfFactors;
	}

	public int getNumberOfPaths() {
		return numberOfPaths;
	}

	/**
	 * Calls getAllSeries, so counting also rebuilds this element's children.
	 */
	public int getSeriesCount() {
		return getAllSeries().size();
	}

	/**
	 * Removes all children first, then lists the series of every factor that still has a parent,
	 * adding expected and desired series with a valid range for non-input factors.
	 */
	public List getAllSeries() {
		List list;

		// remove SimSeries from factors
		for (Iterator it = new ArrayList(getElements()).iterator(); it.hasNext();) {
			removeElement((Element2) it.next());
		}

		list = new ArrayList();
		for (int i = 0; i < getNumberOfFactors(); i++) {
			Factor fact = (Factor) relatedElements.get(i);
			if (fact.getParentElement() != null) {
				SimSeries simSeries = fact.generateSimSeries(0);
				list.add(simSeries);
                if (!fact.isInput()) {
                    XYSeries expectedSeries = fact.getXYSeriesWithType("expected");
                    if (ChartUtilities.hasValidRange(expectedSeries)) list.add(expectedSeries);
                    XYSeries desiredSeries = fact.getXYSeriesWithType("desired");
                    if (ChartUtilities.hasValidRange(desiredSeries)) list.add(desiredSeries);
                }
			}
		}

		// Only path series are added back as children of this element.
		if (dominantPathAnalysis && !dominantPathAnalysisLocked) {
			for (int i = 0; i < getNumberOfPaths(); i++) {
				SimSeries simSeries = getPath(getMinPath() + i).generateSimSeries();
				list.add(simSeries);
				addElement(simSeries);
			}
		}

		return list;
	}

	public List getRelatedElements() {
		return relatedElements;
	}

	public void addSeries(TimeSeries series) {
		// The series come from the model elements, so adding or removing them here throws.
		throw new UnsupportedOperationException("addSeries");
	}

	public void removeSeries(TimeSeries series) {
		throw new UnsupportedOperationException("removeSeries");
	}

	public void removeAll() {
		throw new UnsupportedOperationException("removeSeries");
	}

	public double getMinX() {
		// The x axis is time, so the range follows the start and end times.
		return getStartTime();
	}

	/**
	 * @param uiStartTime
	 *            the minX to set
	 */
	public void setMinX(double uiStartTime) {
		// Passes through setStartTime, so the lock check and dirty mark apply.
		this.setStartTime(uiStartTime);
	}

	public double getMaxX() {
		return getEndTime();
	}

	/**
	 * @param uiTimeHorizon
	 *            the maxX to set
	 */
	public void setMaxX(double uiTimeHorizon) {
		// Passes through setEndTime, so the lock check and dirty mark apply.
		this.setEndTime(uiTimeHorizon);
	}

	/**
	 * Reading consumes the dirty flag: state becomes 1 and stays there until refresh or a run sets
	 * another value.
	 */
	public int getState() {
		if (dirtyFlag.getChanged()) {
			this.state = 1;
			dirtyFlag.setChanged(false);
		}
		return this.state;
	}

	public void setState(int value) {
		// do nothing
	}

	/**
	 * Shifts each delay history one point left and appends the current time and value: x [0,1,2]
	 * and y [a,b,c] at t = 3 with value v become x [1,2,3] and y [b,c,v].
	 */
	public final void updateDelays(ModelState state) {
		double t = state.getTime();
		for (int i = 0; i < relatedElements.size(); i++) {
			XYSeries series = (XYSeries) delaySeries.get(i);
			if (series != null) {
				double v = state.getValue(i);
				double xValues[] = series.getXValues();
				double yValues[] = series.getYValues();
				int size = xValues.length - 1;
				for (int index = 0; index < size; index++) {
					xValues[index] = xValues[index + 1];
					yValues[index] = yValues[index + 1];
				}
				xValues[size] = t;
				yValues[size] = v;
				// The interpolator is rebuilt so getDelayValue sees the shifted points.
				series.updateInterpolator();
			}
		}
	}

	final public void updateAllSeries() {
		// Refreshes every common series, then in Monte Carlo mode every per-run series in
		// mcSeries, whose keys are cast to Factor.
		for (int job = 0; job < this.commonSeries.length; job++) {
			if (this.commonSeries[job] != null) {
				this.commonSeries[job].refresh();
				// relatedElements.get(job) assumes series slot job matches element index job. In fast mode
				// that holds only by coincidence.
				logger.log(Level.FINE,"Simulation.commonSeries = "+commonSeries[job] + ", " + relatedElements.get(job));
			}
		}
		if (monteCarloAmount > 1){
			for (Iterator iter = mcSeries.keySet().iterator(); iter.hasNext();) {
				Factor element = (Factor) iter.next();
				SimulatedSeries[] nextSeries = (SimulatedSeries[])mcSeries.get(element);
				for ( int nextIdx = 0; nextIdx < nextSeries.length; nextIdx ++ ) {
					if ( nextSeries[nextIdx] != null ) {
						nextSeries[nextIdx].refresh();
						logger.log(Level.FINE,"Simulation, nextSeries = "+nextIdx+", "+nextSeries[nextIdx]);
					}
				}
			}
		}
	}

	/**
	 * create a state which reads from the matrix
	 **/
	final public ModelState createInlineModelState(int step, int mcIndex) {
		// The state is bound to matrices[mcIndex].row(step), so values written to it land in that
		// run's matrix.
		MatrixSolver abstractSolver = new MatrixSolver(this, step,
				matrices[mcIndex].row(step));

		// initialize level values
		if (step == 0) {
			// Only step 0 seeds the level factors with their initial values; later states get
			// theirs from the solver.
			for (int levelIndex = getMinLevel(); levelIndex <= getMaxLevel(); levelIndex++) {
				Factor f = getFactor(levelIndex);
				abstractSolver.setValue(levelIndex, f.getInitialValue());
			}
		}
		return abstractSolver;
	}

	/** create a state which returns its values in single variables */
	public ModelState createIndependentModelState(double time,
			double timeStep) {

		// Independent state for fast mode, holding its own values; it is given the cockpit factor
		// list.
		ModelState abstractSolver = new ArraySolver(this, time, timeStep,
				cockpitFactors);

		// initialize level values
		if (time == getStartTime()) {
			for (int levelIndex = getMinLevel(); levelIndex <= getMaxLevel(); levelIndex++) {
				Factor f = getFactor(levelIndex);
				abstractSolver.setValue(levelIndex, f.getInitialValue());
			}
		}
		return abstractSolver;
	}

	/**
	 * Copies the values of factor indices up to the larger of maxDependants and maxInput into
	 * their mapped rows at column step, and in Monte Carlo mode into the factor's per-run series.
	 */
	public final void writeValuesToMatrix(ModelState state, int step,
			int mcIndex) {
		int maxIndex = Math.max(getMaxDependants(), getMaxInput());
		for (int i = 0; i <= maxIndex; i++) {
			// Factors without a row are skipped, so only recorded factors are stored.
			if (levelIndices.get(i) != null) {
				int insertIndex = ((Integer) levelIndices.get(i)).intValue();
				double value = state.getValue(i);
				matrices[mcIndex].set(insertIndex, step, value);
				
				// Per-run series are written as well, with the same row and column as the shared
				// matrix.
				if (monteCarloAmount > 1){
					Factor fac = this.getFactor(i);
					if (mcSeries.containsKey(fac)) {
						SimulatedSeries[] mcSeries2 = (SimulatedSeries[])mcSeries.get(fac);
						if (mcSeries2!=null) {
							mcSeries2[mcIndex].set(insertIndex,step, value);
						} else {
							logger.log(Level.SEVERE,I18N.get("Errors").getString("Simulation.mcNoValsForFac_{0}",fac));
						}
					}

				}
			}
		}
	}

	/**
	 * Writes path values only into run 0's matrix, for paths that received a row.
	 */
	public final void writePathValuesToMatrix(ModelState state, int step) {
		int maxIndex = getMaxPath();
		int minIndex = getMinPath();
		for (int i = minIndex; i <= maxIndex; i++) {
			if (levelIndices.get(i) != null) {
				int insertIndex = ((Integer) levelIndices.get(i)).intValue();
				double value = state.getValue(i);
				matrices[0].set(insertIndex, step, value);
			}
		}
	}

	public final void internalSetState(int value) {
		if (2 == value) {
			// State 2 begins a fresh simulation, so error factors and level sums from earlier runs
			// are cleared.
			wrongDependantFactors.clear();
			levelValues.clear();
		}
		int oldState = state;
		this.state = value;

		// Fires on every call, even when the value does not change.
		handlePropertyChange("state", new Integer(oldState), new Integer(
				this.state));
	}

    /**
     * Returns an unstarted thread; the caller must start it, and monteCarlo is copied into the
     * thread as it is when this is called.
     */
    public Thread createSimulationRunnable(boolean monteCarlo) {
        Thread ret = new Thread() {

            private boolean monteCarloRun = false;

            private Simulation simulation;

            private Solver solver;

            {
                this.simulation = Simulation.this;
                this.monteCarloRun = monteCarlo;
            }

            /**
            * Start the simulation in a new thread
            */
            public void run() {
	            // Only one run at a time: while the lock is held a second thread returns without
	            // doing anything.
	            if (!simulation.locked) {
	                simulation.locked = true;
	
	                simulation.initializeDynamicalMatrix();
	
	                // A new solver is made for every run of the thread, from the current method
	                // name.
	                solver = SolverFactory.create(simulation.method);
	
	                simulation.logger.fine(": Entered runSimulation, interval = ["
	                        + simulation.getMinX() + ".." + simulation.getMaxX()
	                        + "], stepsize=" + simulation.getStepSize());
	                long time1 = System.currentTimeMillis();
	
	                for (int mcIndex = 0; mcIndex < simulation.monteCarloAmount; mcIndex++) {
	                    try {
	                        // Interactive mode only: before the second run the user may be asked,
	                        // and a prompt result of 1 stops after the first run.
	                        if (!AppUtils.batchMode && !monteCarloRun 
	                                && ModelerSettings.isShowMonteCarloWindow() 
	                                && SolverFactory.isMonteCarlo(simulation) 
	                                && mcIndex == 1
	                                && 1 == LogConfigurator.getErrorHandler()
	                                    .showPrompt("Simulation.showMonteCarloWindow_{0}", Integer.valueOf(simulation.monteCarloAmount - 1), true)) {
	                            break;
	                        }
	
	                        runStep(mcIndex);
	                        // A second pass for the same run index follows when the scenario has
	                        // analysed factors.
	                        if ( ModelUtilities
	                                .hasAnalysedFactors((Scenario) simulation
	                                        .getAncestorByClass(Scenario.class))) {
	                            runStep(mcIndex); // run again when analysed factors exist
	                        }
	                    } catch (Exception exc) {
	                        // Without useBeginning the extra step may index past the end; that
	                        // exception on the last step counts as completion with progress
	                        // finished, series refreshed and state 3.
	                        if (!simulation.getUseBeginning() && simulation.isLastStep()
	                                && (exc instanceof ArrayIndexOutOfBoundsException)) {
	                            LogConfigurator.getErrorHandler().updateProgress(simulation.getSimulationLength() + 1);
	                            simulation.updateAllSeries();
	                            simulation.internalSetState(3);
	                            LogConfigurator.getErrorHandler().updateProgress(simulation.getSimulationLength() + 1);
	                            simulation.updateAllSeries();
	                            simulation.internalSetState(3);
	                        } else {
	                            // Any other failure is logged and the loop goes on with the next
	                            // run.
	                            simulation.logger.log(Level.SEVERE, I18N.get("Errors").getString(
	                                            "Simulation_exception_updateTimeSeries_{0}",
	                                            exc.getMessage()));
	                        }
	                    }
	                } // Monte Carlo loop
	
	                // State 4 follows all runs, and the lock is released afterwards.
	                simulation.internalSetState(4);
	                long time2 = System.currentTimeMillis();
	                simulation.logger.info(I18N.get("Errors").getString(
	                		"Simulation.time_method_{4}_init_{0}_sim_{1}_{2}_factors_{3}_steps",
	                		"UNKNOWN_INIT_TIME", 
	                		"" + (time2 - time1), 
	                		"" + simulation.getNumberOfFactors(),
	                		"" + simulation.getSimulationLength(), 
	                		solver.getName()));
	                simulation.locked = false;
	            }
            }

            // Fast mode gets a fresh independent state for time t; otherwise an inline state bound
            // to matrix position step.
            private ModelState createState(int step, double t, double stepSize,
                    int mcIndex) {
                ModelState state;
                if (simulation.fastSimulation)
                    state = simulation.createIndependentModelState(t, stepSize);
                else
                    state = simulation.createInlineModelState(step, mcIndex);
                return state;
            }

            // Steps from start to end with t1 as the current state and t2 as the next, swapping
            // them after each solver step; length 5 gives solver steps for nextTime 1 to 4, and
            // the final state is computed after the loop.
            private void runStep(int mcIndex) {
                // Reset so flags left over from an earlier run cannot leak into this one.
                simulation.firstStep = false;
                simulation.lastStep = false;
                double t = simulation.getStartTime();
                double stepSize = simulation.getStepSize();
                int length = simulation.getSimulationLength();
                // Without useBeginning one extra step is simulated.
                if (!simulation.useBeginning)
                    length++;
                LogConfigurator.getErrorHandler().startProgress(length);
                Simulation sim = Simulation.this;
                // Refreshes lazily when the common series are gone, for example after
                // cleanUp(false).
                if ( sim.commonSeries == null ) {
                    simulation.refresh(mcIndex); 
                }
                // The initial state uses step 0 and the start time, and its values are computed
                // before the loop.
                ModelState t1 = createState(0, t, stepSize, mcIndex), t2;
                t1.setStepIndex(1);
                t1.setStepSize(stepSize);
                t1.setCockpitFactors(simulation.cockpitFactors);
                t1.computeValues();

                // True when a time unit is set; t is then a millisecond time that moves forward by
                // one unit per step.
                boolean relative = !simulation.getTimeUnit().equals("nounit");
                Date date = null;
                if (relative) date = new Date((long)t);

                simulation.updateAllSeries();

                t2 = null;
                // Ends early once valid is set to false.
                for (int nextTime = 1; nextTime < length && simulation.valid; nextTime++) {
                    simulation.lastStep = nextTime == length - 1;
                    simulation.firstStep = nextTime == 1;
                    if (relative) {
                        date.setTime((long)t);
                        t = DateUtilities.addUnits(date, simulation.timeUnit, 1).getTime();
                    } else {
                        t += stepSize;	
                    }
                    
                    LogConfigurator.getErrorHandler().updateProgress(nextTime);

                    // Resource usage in the dynamical matrix is reset each step, only when
                    // licensed and only when the matrix exists.
                    if (LicenceStatus.isLicenced() && simulation.dynamicalMatrix != null) {
                        simulation.dynamicalMatrix.resetUsedResources();
                    }
                    
                    // Path effects are computed on the current state before it is written and
                    // stepped.
                    simulation.computePathValues(t1);
                    if (simulation.fastSimulation) {
                        simulation.writePathValuesToMatrix(t1, nextTime - 1);
                    }

                    if (t2 == null || !simulation.fastSimulation) { // an inline state is bound to its column
                        t2 = createState(nextTime, t, stepSize, mcIndex);
                    } else {
                        t2.reset();
                        t2.setTime(t);
                    }

                    // The solver goes from the current state t1 to the next state t2.
                    solver.step(t1, t2);
                    // t1 still holds the state for step nextTime - 1 when it is written, and its
                    // value also moves the delay histories forward.
                    if (simulation.fastSimulation) {
                        simulation.writeValuesToMatrix(t1, nextTime - 1, mcIndex);
                        simulation.updateDelays(t1);
                    }
                    // swap states
                    ModelState swap = t2;
                    // The state just computed becomes the current state, and the old one is reused
                    // for the next step in fast mode.
                    t2 = t1;
                    t1 = swap;
                }

                // compute last time step
                simulation.computePathValues(t1);
                // After the loop t1 is the final state; its values are computed and written to the
                // last column.
                t1.computeValues();

                if (simulation.fastSimulation) {
                    simulation.writeValuesToMatrix(t1, length - 1, mcIndex);
                }

                LogConfigurator.getErrorHandler().updateProgress(length + 1);

                simulation.updateAllSeries();
                // State 3 is set only after the last Monte Carlo run.
                if (mcIndex == simulation.monteCarloAmount - 1) {
                    simulation.internalSetState(3);
                }
            }

        };
        // Runs at maximum thread priority.
        ret.setPriority(Thread.MAX_PRIORITY);
        return ret;
    }

	/**
	 * When paths are active, computes interaction sensitivities, normalizes them into path
	 * contributions and passes these to computePathEffects together with the state.
	 */
	public final void computePathValues(ModelState ps) {
		if (dominantPathAnalysis && !dominantPathAnalysisLocked) {
			double[] factorValues = SensitivityCalculator.computeSensitivities(ps, interactions);
			double[] pathValues = SensitivityCalculator.normalizeContributions(ps, paths, interactions, factorValues);
			SensitivityCalculator.computePathEffects(ps, paths, pathValues);
		}
	}
		
	/**
	 * Set by initializeDynamicalMatrix at the start of each run; runStep resets its used resources
	 * on each step.
	 */
	public DynamicalMatrix dynamicalMatrix;
	
	public DynamicalMatrix getDynamicalMatrix() {
		return dynamicalMatrix;
	}

	/**
	 * Builds the matrix only when the scenario has producers or resources; otherwise the field
	 * keeps its earlier value.
	 */
	public void initializeDynamicalMatrix() {
		Scenario scen = (Scenario)getAncestorByClass(Scenario.class);
		if (scen!=null) {
			if (AggregateUtilities.hasProducersOrResources(scen)) {
				Model model = scen.getModel();
				List res = model.findElementsByClass(Resource.class);
				List prod = model.findElementsByClass(Producer.class);
				dynamicalMatrix = new DynamicalMatrix(res,prod);
			}
		}
	}
	
	public boolean isLastStep() {
		return lastStep;
	}

	public boolean isFirstStep() {
		return firstStep;
	}

	/**
	 * The element's parent is cast to Factor and recorded once; an element without a parent is
	 * ignored.
	 */
	public void addToWrongDependantFactors(Element2 element) {
		Factor factor = (Factor)element.getParentElement();
		if ( factor != null ) {
			if (!wrongDependantFactors.contains(factor)) {
				wrongDependantFactors.add(factor);
			}
		}
	}

	private boolean isAggregateExportModus() {
		return this.aggregateExportModus;
	}

	public void setAggregateExportModus(boolean aggregateExportModus) {
		this.aggregateExportModus = aggregateExportModus;
	}

	public void setMonteCarloIndex(int monteCarloIndex) {
		// Accepts 0 to monteCarloAmount inclusive, so with 5 runs the value 5 is accepted; other
		// values are silently ignored.
		if (monteCarloIndex >= 0 && monteCarloIndex <= this.monteCarloAmount) {
			int oldValue = this.monteCarloIndex;
			this.monteCarloIndex = monteCarloIndex;
			handlePropertyChange("monteCarloIndex", oldValue, Integer.valueOf(monteCarloIndex));
		}
	}

	public int getMonteCarloIndex() {
		return this.monteCarloIndex;
	}

	public int getRangeAmount() {
		return this.rangeAmount;
	}

	public void setRangeAmount(int amount) {
		Object oldValue = Integer.valueOf(this.rangeAmount);
		this.rangeAmount = amount;
		// Clearing the cache makes the next getRangeMatrix call build combinations for the new
		// amount.
		rangeMatrix = null;
		handlePropertyChange("rangeAmount", oldValue, Integer.valueOf(amount));
	}

	/**
	 * The values of the range terms in the formulas of the simulated factors, combined for
	 * rangeAmount runs; built once per refresh.
	 */
	public RangeTermIterator getRangeMatrix() {
		// Range terms are collected in element order, from factors only, then combined for
		// rangeAmount runs.
		if (rangeMatrix == null) {
			List terms = new ArrayList();
			for (Iterator it = relatedElements.iterator(); it.hasNext();) {
				Object element = it.next();
				if (element instanceof Factor && ((Factor) element).getTerm() != null)
					addRangeTerms(((Factor) element).getTerm(), terms);
			}
			rangeMatrix = new RangeTermIterator(rangeAmount, terms);
			rangeMatrix.compute();
		}
		return rangeMatrix;
	}

	/**
	 * Pre-order walk: a range term is added before its own arguments, so nested range terms are
	 * collected too, and null arguments are skipped.
	 */
	private static void addRangeTerms(Term term, List terms) {
		if (term instanceof RangeTerm)
			terms.add(term);
		Term[] args = term.getArgs();
		if (args != null)
			for (int i = 0; i < args.length; i++)
				if (args[i] != null) addRangeTerms(args[i], terms);
	}

	public boolean getValid() {
		return valid;
	}
	
	public void setValid(boolean valid) {
		Object oldValue = Boolean.valueOf(this.valid);
		this.valid=valid;
		// Setting false during a run ends runStep's loop at its next check.
		handlePropertyChange("valid", oldValue, Boolean.valueOf(valid));
	}
	
	/**
	 * Adds to an existing value: putting 2.0 and then 3.5 for index 4 stores 5.5.
	 */
	public void putValueForLevel(int factorIdx, double newValue) {
		if ( levelValues.containsKey(factorIdx) ) {
			double oldValue = ((Double)levelValues.get(factorIdx)).doubleValue();
			double sum = oldValue + newValue;
			levelValues.put(factorIdx, sum);
		} else {
			levelValues.put(factorIdx,newValue);
		}
	}

	public double getValueForLevel ( int factorIdx ) {
		// Throws NullPointerException when nothing was put for the index since the last clear.
		return ((Double)levelValues.get(factorIdx)).doubleValue();
	}
	
}
