/*
 * Builds the points of a scatter chart in which each collected factor is one series with a single
 * point, whose x and y describe that factor's influence relative to the analysed factor for one of
 * three modes indexed 0 to 2. updateImpacts fills the data in one of two ways. In effect mode it
 * walks factor graphs and a LoopAnalyzer through computeMode for modes 2, 1 and 0, each mode
 * reading the maps of the one before. Otherwise it temporarily rewrites formulas, runs one
 * simulation per selected factor and derives per-interval values from the analysed factor's
 * series. Results sit in per-mode map arrays indexed by mode, and getX, getY, getYBounds and
 * getRange read them back for the current mode.
 */
package de.fenmedor.gui.tools.impact;

import de.fenmedor.MainUtilities;
import de.fenmedor.actions.IDecisiveAction;
import de.fenmedor.gui.EditorFrame;
import de.fenmedor.gui.WaitDialogThread;
import de.fenmedor.gui.thread.DecisiveWorker;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.ComponentFactory;
import de.fenmedor.methods.editor.DiagramFactory;
import de.fenmedor.methods.graph.GraphUtilities;
import de.fenmedor.methods.graph.LoopAnalyzer;
import de.fenmedor.methods.graph.TreeLoop;
import de.fenmedor.methods.graph.TreeNode2;
import de.fenmedor.methods.validation.ValidatorControl;
import de.fenmedor.gui.tools.chart.ChartUtilities;
import de.fenmedor.gui.tools.sysdyn.FormulaRegenerator;
import de.fenmedor.model.elems.Box;
import de.fenmedor.model.elems.Curve;
import de.fenmedor.model.elems.CurveGroup;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.FactorImpactConfiguration;
import de.fenmedor.model.elems.Interaction;
import de.fenmedor.model.elems.ModelElement;
import de.fenmedor.model.elems.Project;
import de.fenmedor.model.elems.Scenario;
import de.fenmedor.model.elems.SimCockpit;
import de.fenmedor.model.elems.SimSeries;
import de.fenmedor.model.elems.Simulation;
import de.fenmedor.model.elems.Table;
import de.fenmedor.model.elems.XYSeries;
import de.fenmedor.model.util.DateUtilities;
import de.fenmedor.model.util.ProjectQueries;
import de.fenmedor.undo.UndoRecorder;
import de.fenmedor.undo.UndoTransaction;
import de.fenmedor.util.LogSetup;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jfree.data.Range;
import org.jfree.data.xy.AbstractXYDataset;

/**
 * The dataset of an insightMatrixMode diagramm. 
 * Generates the current X and Y values according to the intended modus: simple, medium or long term.
 * 
 */
public class ImpactDataSet extends AbstractXYDataset {

	
    /**
     * Level for this class's diagnostic messages; at FINE they only appear when the package logger
     * is configured for FINE or finer.
     */
    private static final Level LOG_LEVEL = Level.FINE;
    private Logger logger = Logger.getLogger(this.getClass().getPackage().getName());
    

    /**
     * Factor whose impact is analysed; set by every updateImpacts call and read by runSimulations,
     * computeMode, collectModeValues and propagateInfluence.
     */
    private Factor factor;

    /**
     * Maps keyed by Factor: currentValues holds the x value shown for the current mode and its
     * keys become the series; xValues and yValues map each simulated factor to a three-element
     * Double array indexed by mode.
     */
    private Map currentValues, xValues, yValues;
    /**
     * Series order: the sorted keys of currentValues, rebuilt in updateImpacts, so dataset index i
     * is factors.get(i).
     */
    private List factors;
    /**
     * Maps each factor to the tree nodes where it occurs within the depth limit; recreated by
     * collectModeValues and then passed to LoopAnalyzer.computeImpact, so it always belongs to the
     * most recently collected mode.
     */
    private Map loopsByFactor;
    /**
     * Diagram box found for each series factor, handed out by getBox.
     */
    private Map boxByFactor;
    /**
     * Mode index 0, 1 or 2, used to index every per-mode array; starts at 2.
     */
    private int mode = 2;
    /**
     * Supplies the factor selection and the effect, delta, sensitivity and level flags; it must be
     * set before updateImpacts is called with a non-null factor, because that path reads it
     * without a null check.
     */
    private FactorImpactConfiguration configuration;
    private EditorFrame context;

    /**
     * Four arrays of three maps each, indexed by mode: y values, base values collected from the
     * factor graph, x values, and the differences used when the y mode is delta.
     */
    private Map[] yByMode, baseByMode, xByMode, deltaByMode;
    
    /**
     * Set once the quantify action has been triggered and never reset, so that action runs at most
     * once per dataset.
     */
    private boolean runStarted = false;
    /**
     * True until the simulations have run once for the current configuration; setConfiguration
     * sets it back to true.
     */
    private boolean firstRun = true;
    /**
     * Result of the last runSimulations; false after a failed validation, in which case later
     * updates keep the old values instead of reading arrays that were never stored.
     */
    private boolean simulationOk = true;

    /**
     * All twelve per-mode maps are created up front, so a per-mode lookup never meets a null map;
     * context gives access to the document, the actions and the components.
     */
    public ImpactDataSet(EditorFrame context) {
        this.currentValues = new HashMap();
        this.xValues = new HashMap();
        this.yValues = new HashMap();
        this.factors = new ArrayList();
        this.boxByFactor = new HashMap();

        this.yByMode = new Map[3];
        this.yByMode[2] = new HashMap();
        this.yByMode[1] = new HashMap();
        this.yByMode[0] = new HashMap();
        this.xByMode = new Map[3];
        this.xByMode[2] = new HashMap();
        this.xByMode[1] = new HashMap();
        this.xByMode[0] = new HashMap();
        this.deltaByMode = new Map[3];
        this.deltaByMode[2] = new HashMap();
        this.deltaByMode[1] = new HashMap();
        this.deltaByMode[0] = new HashMap();
        this.baseByMode = new Map[3];
        this.baseByMode[2] = new HashMap();
        this.baseByMode[1] = new HashMap();
        this.baseByMode[0] = new HashMap();
        this.context = context;
    }
  
    /**
     * Replacing the configuration forces the next updateImpacts to run the simulations again.
     */
    public void setConfiguration(FactorImpactConfiguration config) {
        this.configuration = config;
        this.firstRun = true;
    }

    /**
     * With a null factor only the listeners are notified and the data stay as they are.
     */
    public void updateImpacts(Factor factor, LoopAnalyzer la) {
        this.factor = factor;

        if (factor != null) {
            // The order 2, 1, 0 is required: computeMode(1) reads xByMode[2], yByMode[2] and
            // baseByMode[2], and computeMode(0) reads the maps at index 1.
            if (this.configuration.isEffectMode()) {
	            computeMode(la, 2);
	            computeMode(la, 1);
	            computeMode(la, 0);
            }
            else {
            	
                Project project = this.context.getDocument().getProject();
                UndoRecorder storage = project.getStorage();
	            String editName = I18N.get("Undo").getString("UndoableEdit.insightMatrixAddDelays");
	            // All formula and model changes of this path are grouped in one undoable edit; on
	            // an exception the catch rolls it back under the same name, and the finally block
	            // ends it on both paths.
	            UndoTransaction rec = storage.createEdit(editName, true);
	            try {
            		// now run the simulation as to compute impact:
                	// but in case of the sensitivity analysis, we do this
            		// only once, not for every least stable factor:
	                if (firstRun) {
	                    // Shown while the simulations run and destroyed once the deferred edit has
	                    // ended.
	                    WaitDialogThread wdt = new WaitDialogThread(I18N.get("GUI").getString("WaitMessage.text"));
	                    wdt.start();
                    if (!this.runStarted) {
                    	// Quantify is triggered only outside sensitivity analysis; the argument 2
                    	// is handed to the action as it stands.
                    	if (!this.configuration.isSensitivityAnalysisMode()) {
                                // if we are not in the sensitivityAnalysisMode, that we quantify:
    	                        logger.log(LOG_LEVEL, "we quantify");
    	                        IDecisiveAction quantifyAction = this.context.getActionManager().getAction("SimulationTool.quantify")
    	                                .withArguments(new Object[]{Integer.valueOf(2)});
    	                        quantifyAction.actionPerformed(new ActionEvent(this, -1, "InsightMatrix"));
    	                        this.runStarted = true;
                    	}
	                    }

	                    
                        // The simulation runs inside a deferred edit. end() in the finally block
                        // runs after rollback(e, "") when an exception is thrown, so the edit is
                        // completed on both paths.
                        UndoTransaction dUndo = storage.createDeferredEdit("", true);
                        try {
                            // An exception here leaves simulationOk at its previous value, but
                            // firstRun is still cleared below, so the runs are not repeated until
                            // setConfiguration is called.
                            this.simulationOk = runSimulations(project);
                        } catch (Exception e) {
                            dUndo.rollback(e, "");
                        } finally {
                            dUndo.end();
                        }
	                    wdt.destroy();
	                    firstRun = false;
	                }
	                else {
	                	// Later calls reuse the arrays from the first run and only swap in the
	                	// values of the current mode.
	                	if (simulationOk) {
	                		applyModeValues();
	                	}
	                }
	                // now take a new set of parameters according to the current mode.
	            } catch (Exception e) {
	                rec.rollback(e, editName);
	            } finally {
	                rec.end();
	            }
            }
            // A TreeSet without a comparator sorts by the factors' natural ordering, which gives
            // the series a stable order.
            TreeSet justfactors = new TreeSet(this.currentValues.keySet());
            this.factors = new ArrayList(justfactors);

            for (Iterator i = this.factors.iterator(); i.hasNext(); ) {
                Factor f = (Factor) i.next();
                // Boxes are stored per update so that getBox can answer from the map.
                this.boxByFactor.put(f, DiagramFactory.findBox(f));
            }
        }
        // Fired on every call, including one with a null factor, so the chart redraws from
        // whatever the maps now hold.
        fireDatasetChanged();
    }

    /**
     * For each selected factor, copies the x and y of the current mode from the arrays stored by
     * runSimulations into currentValues and yByMode. Every selected factor needs such arrays; in
     * mode 1, for example, a factor with xvals {1500, 1200, 1000} gets x 1200.
     */
    private void applyModeValues() {
        for (Iterator iFactors = this.configuration.getSelection().iterator(); iFactors.hasNext(); ) {
            Factor f = (Factor) iFactors.next();
            Double[] xvals = (Double[]) this.xValues.get(f);
            Double[] yvals = (Double[]) this.yValues.get(f);
            logger.log(LOG_LEVEL, "*****xvals =");
            for (int i=0; i<3; i++){
            	logger.log(LOG_LEVEL, String.valueOf(xvals[i]));
            }
            logger.log(LOG_LEVEL, "*****yvals =");
            for (int i=0; i<3; i++){
            	logger.log(LOG_LEVEL, String.valueOf(yvals[i]));
            }
            
            // A mode outside 0 to 2 matches no case and leaves the maps unchanged.
            switch (getMode()) {
            case 0:
                 this.currentValues.put(f, xvals[0]);
                 this.yByMode[0].put(f, yvals[0]);
                 break;
            case 1:
                 this.currentValues.put(f, xvals[1]);
                 this.yByMode[1].put(f, yvals[1]);
                 break;
            case 2:
                 this.currentValues.put(f, xvals[2]);
                 this.yByMode[2].put(f, yvals[2]);
            }
        } // for factors
    }

    /**
     * Runs one simulation per selected factor and stores the resulting x and y values.
     * Returns false if the model does not pass the validation in sensitivity analysis mode.
     */

    private boolean runSimulations(Project project) {

        // Scenario enclosing the analysed factor; its model supplies all factors and its curves
        // receive the series.
        Scenario scenario = (Scenario) this.factor.getAncestorByClass(Scenario.class);
        // now extend the Scenario by a graph diagram and run the simulation:
        ComponentFactory fac = this.context.getComponentFactory();
        // Outside sensitivity analysis the SimulationTool component regenerates the scenario's
        // formulas before any of them is read below.
        if (!this.configuration.isSensitivityAnalysisMode()) {
            // -- not in sensitivity analysis mode:
            FormulaRegenerator regenerator = (FormulaRegenerator)
                    (fac).getComponent("SimulationTool");
            regenerator.regenerateFormulas(true, scenario);
            logger.log(LOG_LEVEL, "we set formula texts");
        }
        else {
            // -- we are in sensitivity analysis mode: 
            // we have to be sure that the formulas are set fine, and we ask this the validator:
            WaitDialogThread wdt = new WaitDialogThread();
            this.context.setWaitDialog(wdt);
            wdt.start();
            ValidatorControl vc = (ValidatorControl) this.context.getComponentFactory().getStartedComponent("Validators");
            // A failed validation ends the method with false before any model change, and
            // updateImpacts then keeps its old values.
            if (!vc.validate()) {
                // now just in case we check if the Screenstate is on the right page
                if (!(context.getScreenState()).isShowingIssues()) {
                    // if we have issues, we can't do anything as the simulation is stopped:
                    this.context.getActionManager().getAction("Screenstate.showIssues").actionPerformed(null);
                }
                wdt.destroy();
                return false;
            }
        	wdt.destroy();
           
        }
        
        List factors = this.configuration.getSelection();
        List allFactors = scenario.getModel().findElementsByClass(Factor.class);
        
        // we reuse the simulation's cockpit for our experiment
        SimCockpit cockpit = (SimCockpit) ProjectQueries.listSimCockpits(project).get(0);
        Table table = new Table();
        CurveGroup group = new CurveGroup();
        table.addElement(group);
        cockpit.addElement(table);

        // -- first take the factor currently analyzed: need this always
        SimSeries myseries = this.factor.generateSimSeries();
        Curve result = new Curve();
        ChartUtilities.ensureCurveInScenario(myseries, result, scenario);
        if (result != null) {
            result.setRef(myseries);
            group.addRefs(result);
        }
        Simulation simulation = (Simulation) ProjectQueries.listSimulations(project).get(0);
        // One run per experiment, with no Monte Carlo repetitions.
        simulation.setMonteCarloAmount(1);

        if (!this.configuration.isSensitivityAnalysisMode()) {
            simulation.setIsForMatrix(true);
        }
        double startTime = simulation.getStartTime();
        // we store the old formula texts
        Map formulaTextsOld = new HashMap();
        
        // first set the formula texts as to avoid any side effects:
        Factor aux;
        // Prepares every factor of the model before any run: outside sensitivity analysis inputs
        // are fixed to 0, and in level mode a non-input formula is prefixed with valuebefore(0).
        // These rewrites stay in place for all runs below.
        for (Iterator iAllFactors = allFactors.iterator(); iAllFactors.hasNext();) {
            aux = (Factor) iAllFactors.next();
            String s = aux.getFormulaText(); 
            formulaTextsOld.put(aux, s);

            if (aux.isInput()  && !this.configuration.isSensitivityAnalysisMode()) {
            	// inputs become zero
	            aux.setFormulaText("0");
            }
            else if (!aux.isInput() && this.configuration.isSimLevelMode()) {
            	// Example: "3*a" becomes "valuebefore(0)  + 3*a" and an empty text becomes
            	// "valuebefore(0) "; a text starting with "-" is appended without " + ", so "-a"
            	// becomes "valuebefore(0) -a".
            	if (s.trim().length() == 0) {
            		s = "";
            	}
            	else {
            		s = new StringBuilder().append(" + ").append( s).toString();
            	}
            	String sign="";
                if (aux.getFormulaText().trim().startsWith("-")){
					sign=aux.getFormulaText();
				}
                else {
					sign+=s;
				}
            	aux.setFormulaText(new StringBuilder().append("valuebefore(0) ").append( sign).toString());
            	logger.log(LOG_LEVEL, aux + " has formula text: " + aux.getFormulaText());
            }
            // Every factor of the model also gets a curve in the temporary group.
            SimSeries seriesLong = aux.generateSimSeries();
            result = new Curve();
            ChartUtilities.ensureCurveInScenario(seriesLong, result, scenario);
            if (result != null) {
                result.setRef(seriesLong);
                group.addRefs(result);
            }
        }
        
        double stepSize = simulation.getStepSize();
        String unit = simulation.getTimeUnit();
        
        double baseVal1 = Double.NaN;
        double baseVal2 = Double.NaN;
        double baseVal3 = Double.NaN;
        double baseVal4 = Double.NaN;
        
        // Default interval end points in simulation steps; with start 0 and step size 0.5 in
        // "nounit" they become the times 1.0, 2.0 and 3.0.
        int second = 2;
        int third = 4;
        int fourth = 6;

        // in that case we have another set of end points of our observation intervals:
        if (this.configuration.isSensitivityAnalysisMode()) {
	    	// In sensitivity analysis the end points follow the simulation length: 100 steps give
	    	// 33, 66 and 99.
	    	second = (int) (0.33 * simulation.getSimulationLength());
	    	third = (int) (0.66 * simulation.getSimulationLength());
	    	// warning: we take the pt of last value, not of later definition !!
	    	fourth = simulation.getSimulationLength() - 1;

	        logger.log(LOG_LEVEL, "second = " +second);
	        logger.log(LOG_LEVEL, "third = " +third);
	        logger.log(LOG_LEVEL, "fourth = " +fourth);
	    	
        }
        
        double second_val=0, third_val=0, fourth_val=0;

        // first_val is the simulation start time in both branches; only the other three points are
        // converted through the start date and the unit.
        double first_val = startTime;
        if ("nounit".equals(unit)) {
        	second_val =  startTime + second * stepSize;
        	third_val =  startTime + third * stepSize;
        	fourth_val =  startTime + fourth * stepSize;
        } else {
            int timeUnit = DateUtilities.toCalendarField(unit);
        	second_val =  DateUtilities.addUnits(simulation.getStartDate(), unit, second).getTime();
        	third_val =  DateUtilities.addUnits(simulation.getStartDate(), unit, third).getTime();
        	fourth_val =  DateUtilities.addUnits(simulation.getStartDate(), unit, fourth).getTime();
        }

        // Base run without any change; its four values are subtracted from every later run to give
        // absolute differences.
        if (this.configuration.isSensitivityAnalysisMode()) {
	        // first base-run:
	        MainUtilities.silentSimulation = true;
	        IDecisiveAction action = this.context.getActionManager().getAction("SystemDynamics.runSimulation")
	                .withArguments(new Object[]{Boolean.FALSE});
	        action.putValue("insightMatrixMode", Boolean.TRUE);
	        action.actionPerformed(new ActionEvent(this, -1, this.getClass().getName()));
	        // -- now check if the simulation is still running - if so, wait:
	        logger.log(Level.FINE, "before: simu state = " +  simulation.getState());
	        // Busy-waits on the simulation state until it reaches 3 or more; state 0 counts as a
	        // failed run, which logs an error and ends the method, returning true.
	        while (simulation.getState() < 3) {
	        	if (simulation.getState()==0) {
	        		LogSetup.getInstance().error("ImpactDataSet.wrongSimulation");
	                return true;
	        	}
	        }
	
            MainUtilities.silentSimulation = false;
	        logger.log(LOG_LEVEL, "first simulation is finished");
	        
	        baseVal1 = myseries.getValue(first_val);
	        baseVal2 = myseries.getValue(second_val);
	        baseVal3 = myseries.getValue(third_val);
	        baseVal4 = myseries.getValue(fourth_val);
	        // refresh the view:
	        DecisiveWorker diw = (DecisiveWorker) this.context.getComponentFactory().getStartedComponent("DecisiveThread");
	        diw.refresh();
        }
        
        // single simulation runs for corrections of each factor:
        for (Iterator iFactors = factors.iterator(); iFactors.hasNext(); ) {
            Factor current = (Factor) iFactors.next();
            logger.log(LOG_LEVEL, "------------------------------------------> " + current);
            // and set them explicitly:
            String formulaText =  current.getFormulaText();
            String formula = (String) formulaTextsOld.get(current);
            Map levelFormulas = null;  // every time null
            
            XYSeries backupInputSeries = null;
            
            if (this.configuration.isSensitivityAnalysisMode()){
            	// we have three cases per factor:
            	//    1) it is an input defined as a series -
            	//          here, we replace the series values by series values times 2
            	//          and at the end put the original series back again.
            	//    2) it is a level :
            	//          here, we set the inflow factors to some formula like 2 * formula,
            	//          and at the end put the originals back again.
            	//    3) else:
            	//          here, we set the factors formula to some formula like 2 * formula,
            	//          and at the end put the original formula back again.
            	boolean facIsInputSeries = "inputSeries".equals(current.getFormulaType());
            	// Replaces the factor's first "input" XYSeries with a copy whose value is doubled
            	// at every step time; the original is kept in backupInputSeries for the restore
            	// step.
            	if (current.isInput() && facIsInputSeries) {
	            	// now we retrieve the existing series from the factor 
	            	// and remove it, so the formula text adjusts automatically.
	            	List oldSeries = current.getElementsByClassAndProperty( XYSeries.class,
	            	                        "type", "input", 2);
					if (oldSeries.size()>0) {
		            	XYSeries oldSerie = (XYSeries) oldSeries.get(0);
		            	// now create a copy with adjusted input values:
		            	XYSeries adaptedSerie = new XYSeries();
		
		            	adaptedSerie.setType("input");
		            	double nextTime = simulation.getStartTime();

                        // Sample times follow the step size for "nounit"; otherwise i times the
                        // step size, truncated to int, is added in the simulation unit to the
                        // start date, so i 3 with step 0.5 adds 1 unit.
                        for (int i = 0; i < simulation.getSimulationLength(); i++) {
                            double time = nextTime + i * simulation.getStepSize();
                            if (!"nounit".equals(unit)) {
                                time = DateUtilities.addUnits(simulation.getStartDate(), unit,
                                        (int) (i * simulation.getStepSize())).getTime();
                            }
                            adaptedSerie.addValue(time, 2*(oldSerie.getValue(time)), true);

                        }
		            	
		            	
		            	// and remember it:
		            	backupInputSeries = oldSerie;
		            	// remove the old:
		            	current.removeElement(oldSerie);
		            	// and add the temporary replacement:
		            	current.addElement(adaptedSerie);
	            	}
            		// at least warn
					else {
						logger.log(Level.WARNING,
								I18N.get("Errors").getString("ImpactDataSet.no_input_series_for_factor_{0}"),
								new Object[]{current.getName()});
            		}
	            	logger.log(LOG_LEVEL, "Input with series " + current);
            	}
            	else if ("level".equals(current.getType())) {
	            	List dependencies = current.getDependencies();
		    		for (int i = 0; i < dependencies.size(); i++) {
		    			Interaction inter = (Interaction) dependencies.get(i);
		                if (inter.isPositive()){
		                	if (levelFormulas==null) {
		                		levelFormulas = new HashMap();
		                	}
		                	Factor inFlow = (Factor) inter.getFrom();
		                    logger.log(LOG_LEVEL, "next inflow =  " + inFlow);
		                    // and now remember the old formula:
		                    levelFormulas.put(inFlow, inFlow.getFormulaText());
		                    // now adjust the formula of the inflow:
		                    String s = inFlow.getFormulaText();
		                    String sign="";
		                    // A leading minus is wrapped in parentheses so the factor 2 covers the
		                    // sign: "-b" becomes "2* (-b)", while "b" becomes "2* b".
		                    if (s.trim().startsWith("-")){
		                    	sign+="(";
		                    	sign+=s;
		                    	sign+=")";
		                    }
		                    else {
		                    	sign+=s;
		                    }
		                    inFlow.setFormulaText(new StringBuilder().append("2* ").append( sign).toString());
		                    logger.log(LOG_LEVEL, inFlow + ", we set formula text " +  inFlow.getFormulaText());
		                }
		    		}
		            logger.log(LOG_LEVEL, "level  " + current);
            	}
            	else { // other things
            		// The original text, not formulaText, is the base of the doubling.
            		String s = formula;
                    String sign="";
                    if (s.trim().startsWith("-")){
                    	sign+="(";
                    	sign+=s;
                    	sign+=")";
                    }
                    else {
                    	sign+=s;
                    }            		
            		current.setFormulaText(new StringBuilder().append("2* ").append( sign).toString());
                    logger.log(LOG_LEVEL, current + ", we set formula text " +  current.getFormulaText());
            	}
            }
            else {
                // Outside sensitivity analysis an input gets "valuebefore(1) + 0", and any other
                // factor gets its original formula after valuebefore(1): "x" gives "valuebefore(1)
                // + x" and "-x" gives "valuebefore(1) -x".
                if (current.isInput()) {
                    current.setFormulaText("valuebefore(1) + 0");
                } else {
                    String s = "";
                    if (formula.trim().length() != 0) {
                        s = new StringBuilder().append(" + ").append(formula).toString();
                    }
                    String sign="";
                    if (formula.trim().startsWith("-")){
                    	sign+=formula;
                    }
                    else {
                    	sign+=s;
                    }
                    current.setFormulaText(new StringBuilder().append("valuebefore(1) ").append( sign).toString());
                }            	
            }
            
            logger.log(LOG_LEVEL, "with formula text: " + current.getFormulaText());

            // and now start the simulation:
            MainUtilities.silentSimulation = true;

            IDecisiveAction action = this.context.getActionManager().getAction("SystemDynamics.runSimulation").withArguments(
                    new Object[]{Boolean.FALSE});

            action.putValue("insightMatrixMode", Boolean.TRUE);
            action.actionPerformed(new ActionEvent(this, -1, this.getClass().getName()));
	        // -- now check if the simulation is still running - if so, wait:
	        logger.log(Level.FINE, "before: simu state = " +  simulation.getState());
	        // Same wait as in the base run, but a failed state only leaves the loop through the
	        // break at its end, after this factor's changes have been restored.
	        boolean simFailed = false;
	        while (simulation.getState() < 3) {
	        	if (simulation.getState()==0) {
	        		LogSetup.getInstance().error("ImpactDataSet.wrongSimulation");
	                simFailed = true;
	                break;
	        	}
	        }

            MainUtilities.silentSimulation = false;
            logger.log(LOG_LEVEL, "simulation is finished");

            if (!simFailed) {
            // Values of the analysed factor's series at the four observation times of this run.
            double firstValue = myseries.getValue(first_val);
            double secondValue = myseries.getValue(second_val);
            double thirdValue = myseries.getValue(third_val);
            double fourthValue = myseries.getValue(fourth_val);
		    
            if (this.configuration.isSensitivityAnalysisMode()) {
            	// Version absolute difference:
			    firstValue -= baseVal1;
			    secondValue -= baseVal2;
			    thirdValue -= baseVal3;
			    fourthValue -= baseVal4;
            }
            
            logger.log(LOG_LEVEL, "firstValue = " + firstValue);
            logger.log(LOG_LEVEL, "secondValue = " + secondValue);
            logger.log(LOG_LEVEL, "thirdValue = " + thirdValue);
            logger.log(LOG_LEVEL, "fourthValue = " + fourthValue);

            // A NaN result counts as 0, so no NaN enters the stored arrays.
            if (Double.isNaN(firstValue)) {
                firstValue = 0;
            }
            if (Double.isNaN(secondValue)) {
                secondValue = 0;
            }
            if (Double.isNaN(thirdValue)) {
                thirdValue = 0;
            }
            if (Double.isNaN(fourthValue)) {
                fourthValue = 0;
            }

            // now put the values into our three modes:
            Double[] xvals = new Double[3];
            Double[] yvals = new Double[3];
            
            // Outside sensitivity analysis values are scaled by 100; readings 10, 12, 15 and 20
            // give xvals {1500, 1200, 1000} and yvals {500, 300, 200}.
            double factor = 100;
            if (this.configuration.isSensitivityAnalysisMode()) {
            	factor = 1;
            }
            
            // compute values:
            yvals[2] = (secondValue - firstValue) * factor;
            xvals[2] = firstValue * factor;

            yvals[1] = (thirdValue - secondValue) * factor;
            xvals[1] = secondValue* factor;

            yvals[0] = (fourthValue - thirdValue) * factor;
            xvals[0] = thirdValue * factor;

            // -- put yValues and xValues
            // -- now depending on the current mode, we override the defaults:
            this.currentValues.put(current, xvals[2]);
            this.yByMode[this.mode].put(current, yvals[2]);
            if (1 == getMode()) {
                this.currentValues.put(current, xvals[1]);
                this.yByMode[this.mode].put(current, yvals[1]);
            }
            else if (getMode() == 0) {
                this.currentValues.put(current, xvals[0]);
                this.yByMode[this.mode].put(current, yvals[0]);
            }

            // The full arrays are kept so applyModeValues and getRange can switch modes without
            // new runs.
            this.xValues.put(current, xvals);
            this.yValues.put(current, yvals);
            }
            // now back to the original formula text:
            
            if (this.configuration.isSensitivityAnalysisMode()){
            	
            	// Restore step; it also runs when the simulation failed.
            	boolean facIsInputSeries = "inputSeries".equals(current.getFormulaType());
            	if (current.isInput() && facIsInputSeries) {
            		// and now reset the old XYSeries
            		// with bug handling if needed (as there may be no XYSeries there)
	            	List oldSeries = current.getElementsByClassAndProperty( XYSeries.class,
	            	                        "type", "input", 2);
					// Removes the input series now found first, which is the doubled copy, and
					// puts the backup back.
					if (oldSeries.size()>0) {
						XYSeries tmp = (XYSeries) oldSeries.get(0);
	            	  	current.removeElement(tmp);            		
	            	  	current.addElement(backupInputSeries);
	            	  }
            		  // at least warn
					else {
						logger.log(Level.WARNING,
								I18N.get("Errors").getString("ImpactDataSet.no_input_series_for_factor_{0}"),
								new Object[]{current.getName()});
					}
            	}
            	else if ("level".equals(current.getType())) {
            		// we set the inflow formulae back to the original ones
	            	List dependencies = current.getDependencies();
		    		for (int i = 0; i < dependencies.size(); i++) {
		    			Interaction inter = (Interaction) dependencies.get(i);
		                if (inter.isPositive()){
		                	// retrieve:
                            Factor inFlow = (Factor) inter.getFrom();
		                    // and now adjust the formula of the inflow:
		                    inFlow.setFormulaText((String) levelFormulas.get(inFlow));
		                }
		    		}
	                
            	} else {
            		// Restores the text from just before this factor's change.
            		current.setFormulaText(formulaText);
            	}
            } else {
        	  	//set formula back
        	  	current.setFormulaText(formulaText);
            }

            // refresh the view:
	        DecisiveWorker diw = (DecisiveWorker) this.context.getComponentFactory().getStartedComponent("DecisiveThread");
            // The view is refreshed after each factor's run and restore.
            diw.refresh();
            
            if (simFailed) {
                break;
            }
        } // for factors
        // The temporary table is destroyed once all runs are done.
        table.destroy();
        // again set back:
        simulation.setIsForMatrix(false);
        logger.log(LOG_LEVEL, "new algo is finished");
        return true;
    }

    /**
     * Effect-mode path for one mode: collects base values from the factor graph, computes each
     * factor's impact with the LoopAnalyzer, and for modes 1 and 0 derives x from the previous
     * mode. For mode 1, x2 0.4, base2 0.4, base1 0.6 and y2 0.1 give 0.4 + 0.2 + 2 times 0.1 =
     * 0.8.
     */
    private void computeMode(LoopAnalyzer la, int mode) {
        WaitDialogThread wdt = new WaitDialogThread(I18N.get("GUI").getString("WaitMessage.text"));
        wdt.start();

        this.baseByMode[mode] = collectModeValues(this.factor, mode);
        // currentValues and xByMode[mode] are the same map object here, so the writes to
        // xByMode[1] or xByMode[0] below also change currentValues.
        this.currentValues = new HashMap(this.baseByMode[mode]);
        this.xByMode[mode] = this.currentValues;
        
        boolean hasLoops = false;
        if (hasLoops) {
            // now get all loops that this entry is part of:
            for (Iterator iEntry = this.loopsByFactor.keySet().iterator(); iEntry.hasNext(); ) {
                Factor factor = (Factor) iEntry.next();
                List val = (List) this.loopsByFactor.get(factor);
                logger.log(Level.INFO, factor.getName() + ", " + val.size());
                for (Iterator iEnt = val.iterator(); iEnt.hasNext(); ) {
                	TreeNode2 tree = (TreeNode2) iEnt.next();
                    List loops = tree.getLoops();
                    if (loops != null) {
                        logger.log(Level.INFO, "and tree loops " + loops.size());
                        for (int i=0; i<loops.size(); i++) {
                        	logger.log(Level.INFO,
									loops.get(i) + "--lowest loopval-- "
											+ ((TreeLoop) loops.get(i)).getLowestIndirectLoopVal());
                        }
                    }
                }
            }
        }

        boolean doubleCount = true;
        // Each impact uses loopsByFactor, which collectModeValues has just rebuilt for this mode,
        // so collection must come first.
        for (Iterator iEntries = this.currentValues.keySet().iterator(); iEntries.hasNext(); ) {
            Factor f = (Factor) iEntries.next();
            double value = la.computeImpact(this.factor, f, this.loopsByFactor, doubleCount);
            this.yByMode[mode].put(f, value);
        }

        logger.log(LOG_LEVEL, "and the modus is " +  mode);

        // Every key collected for this mode needs entries in the previous mode's maps; unboxing a
        // missing value throws.
        if (1 == mode || mode == 0) {
            for (Iterator iEntries = this.currentValues.keySet().iterator(); iEntries.hasNext(); ) {
                Factor f = (Factor) iEntries.next();
                double res = 0;
                if (1 == mode) {
                    double currentValue = ((Double) this.xByMode[2].get(f)).doubleValue();
                    double impact = ((Double) this.yByMode[2].get(f)).doubleValue();
                    double baseValue = ((Double) this.baseByMode[2].get(f)).doubleValue();
                    double diff = ((Double) this.baseByMode[1].get(f)).doubleValue() -
                            baseValue;
                    res = currentValue + diff + 2 * impact;
                    this.xByMode[1].put(f, res);
                }
                else if (mode == 0) {
                    double currentValue = ((Double) this.xByMode[1].get(f)).doubleValue();
                    double impact = ((Double) this.yByMode[1].get(f)).doubleValue();
                    double baseValue = ((Double) this.baseByMode[1].get(f)).doubleValue();
                    double diff = ((Double) this.baseByMode[0].get(f)).doubleValue() -
                            baseValue;
                    res = currentValue + diff + 2 * impact;
                    this.xByMode[0].put(f, res);
                }
            }
        }
        this.xByMode[mode] = this.currentValues;
        // The deltas need xByMode of this mode and of the previous one.
        computeDeltas(mode);
    	wdt.destroy();
    }

    /**
     * Differences between neighbouring modes: computing mode 1 fills deltaByMode[2] with x1 minus
     * x2, and computing mode 0 fills deltaByMode[1] with x0 minus x1 and deltaByMode[0] with twice
     * y0. Mode 2 has no predecessor. For example, x2 0.4 and x1 0.8 give a delta of 0.4 at index
     * 2.
     */
    private void computeDeltas(int mode) {
        if (mode == 2) {
            return;
        }
        else if (mode == 1) {
            for (Iterator iEntries = this.xByMode[2].keySet().iterator();
                 iEntries.hasNext(); ) {
                Factor f = (Factor) iEntries.next();
                if (this.xByMode[1].containsKey(f)) {
                    double diff = ((Double) this.xByMode[1].get(f)).doubleValue() -
                            ((Double) this.xByMode[2].get(f)).doubleValue();
                    this.deltaByMode[2].put(f, diff);
                } else {
                    // A factor missing from the later mode gets no delta, only a line on standard
                    // output.
                    System.out.println("Scheisse, " + f.getName() + " fehlt in xValues[medium]");
                }
            }
        }
        else if (mode == 0) {
            for (Iterator iEntries = this.xByMode[1].keySet().iterator();
                 iEntries.hasNext(); ) {
                Factor f = (Factor) iEntries.next();
                if (this.xByMode[0].containsKey(f)) {
                    double diff = ((Double) this.xByMode[0].get(f)).doubleValue() -
                            ((Double) this.xByMode[1].get(f)).doubleValue();
                    this.deltaByMode[1].put(f, diff);
                } else {
                    System.out.println("Scheisse, " + f.getName() + " fehlt in xValues[long]");
                }

                if (this.yByMode[0].containsKey(f)) {
                    double diff = ((Double) this.yByMode[0].get(f)).doubleValue();
                    this.deltaByMode[0].put(f, 2 * diff);
                } else {
                    System.out.println("Scheisse, " + f.getName() + " fehlt in xValues[long]");
                }
            }
        }
    }

    /**
     * Builds a new factor graph for the mode and walks each child of its root depth-first; the
     * root itself is not accumulated. Resets the shared loopsByFactor as a side effect.
     */
    private Map collectModeValues(Factor factor, int mode) {
        Map currentValues = new HashMap();
        this.loopsByFactor = new HashMap();
        // we get each time a new tree in that way;
        for (Iterator iChildren = GraphUtilities.buildFactorGraph(factor, mode).childIterator(); iChildren.hasNext(); ) {
            TreeNode2 next = (TreeNode2) iChildren.next();
            accumulateValues(next, currentValues);
        }
        return currentValues;
    }

    /**
     * Records one tree node: registers loops along its path, lists the node for its factor within
     * the project's depth limit, and adds its relative impact to the factor's total. A selected
     * factor met at two nodes with 0.3 and 0.2 ends with 0.5.
     */
    private void accumulateValues(TreeNode2 node, Map currentValues) {
        Factor f = (Factor) node.getElement();
        propagateInfluence(node, f);

        // inspect if there is a maxtreedepth declared in our project which means how often a loop is counted
        int maxTreeDepth = -1;
        Project project = (Project) f.getAncestorByClass(Project.class);
        if (project != null) {
            maxTreeDepth = project.getMaxTree();
        }
        // if maxTree is <= 0; then it has either never been set up in the project or there is no limit -> normalize:
        if (maxTreeDepth <= 0) {
            maxTreeDepth = Integer.MAX_VALUE;
        }

        double relativeImpact = node.getRelativeImpact();
        if (this.loopsByFactor.containsKey(f)) {
            // Nodes deeper than the limit are not listed, but their impact is still added to the
            // total below.
            if (node.getTreeDepth() <= maxTreeDepth) {
                List lastIterLoops = (List) this.loopsByFactor.get(f);
                lastIterLoops.add(node);
                this.loopsByFactor.put(f, lastIterLoops);
            }
        }
        else {
            if (node.getTreeDepth() <= maxTreeDepth) {
                List lastIterLoops = new ArrayList();
                lastIterLoops.add(node);
                this.loopsByFactor.put(f, lastIterLoops);
            }
        }
        // Only selected factors enter currentValues, so unselected ones are never summed; with no
        // configuration nothing is stored.
        if (currentValues.containsKey(f)) {
            double v = ((Double) currentValues.get(f)).doubleValue() + relativeImpact;
            relativeImpact = v;
        }

        if (configuration == null) {
            // we do nothing in that case.
        }
        else {
            if (configuration.getSelection().contains(f)) {
                currentValues.put(f, relativeImpact);
            }
        }

        // Children are visited after the node itself, so a node's loops are registered before
        // those of its descendants.
        for (Iterator iChildren = node.childIterator(); iChildren.hasNext(); ) {
            TreeNode2 next = (TreeNode2) iChildren.next();
            accumulateValues(next, currentValues);
        }
    }

    /**
     * True when the element is this exact factor, or a box whose "ref" property is this exact
     * factor; identity is compared, not equals.
     */
    private boolean matchesFactor(ModelElement element, Factor factor) {
        boolean result = false;
        if (element instanceof Factor) {
            result = element == factor;
        }
        else if (element instanceof Box) {
            Box box = (Box) element;
            result = box.getProperty("ref") == factor;
        }
        return result;
    }

    /**
     * Creates a loop for the given node and registers it with the node and its parents,
     * up to the root or up to the node of the given factor.
     *
     * @param node
     * @param factor
     */
    private void propagateInfluence(TreeNode2 node, Factor factor) {
        // Nodes with weight 1 get no loop unless they stand for the analysed factor; a weight
        // other than 1 only comes from a leaf holding a non-input factor.
        double weight = pathWeight(node);
        if (weight == 1 && !matchesFactor(node.getElement(), this.factor)) {
            return;
        }
        logger.log(Level.FINE, factor + ", " + weight);

        // The loop starts at this node and is handed to each ancestor in turn, so the node must
        // have a parent; collectModeValues only passes the root's descendants.
        TreeLoop loop = new TreeLoop();
        loop.setLowestIndirectLoopVal(weight);

        loop.addTree(node);
        node.addLoop(loop);

        TreeNode2 parent = node.getParent();
        int index = 0;
        while (true) {
            // index keeps the first pass on the direct parent; each later pass steps one level up.
            if (index != 0) {
                parent = parent.getParent();
            }
            // put the loop to the parent too
            parent.addLoop(loop);
            // if we are not collapsing we put the parent too
            // but if we put the parent in loop we will mark it
            if (!loop.isNegated()) {
                loop.addTree(parent);
            }
            ModelElement start = loop.getStartElement();
            if (start != null) {
                Interaction inter = parent.getInteraction();
                if (inter != null) {
                    if (start.equals(inter.getTo())) {
                        loop.setNegated(true);
                    }
                }
            }
            logger.log(Level.FINE, "+++ " + parent.getElement() + ", " + weight);
            // Stops at the tree root or at the nearest ancestor holding the same factor as the
            // node, after that ancestor has received the loop.
            if (parent.isRoot()) {
                break;
            }

            if (parent.getElement() == factor) {
                break;
            }
            index++;
        }
    }

    /**
     * Weight is 1 for inner nodes and for leaves holding an input or a box that does not refer to
     * a non-input factor; otherwise it is the leaf's relative impact. 1F is a float literal
     * widened to 1.0.
     */
    private static double pathWeight(TreeNode2 node) {
        double weight = 1F;
        if (!node.hasChildren()) {
            ModelElement currentElement = node.getElement();
            if (currentElement instanceof Factor) {
                Factor f = (Factor) currentElement;
                if (!f.isInput()) {
                    weight = node.getRelativeImpact();
                }
            }
            if (currentElement instanceof Box) {
                Box box = (Box) currentElement;
                if ((box.getProperty("ref") instanceof Factor) &&
                    !((Factor) box.getProperty("ref")).isInput()) {
                    weight = node.getRelativeImpact();
                }
            }
        }
        return weight;
    }

    /*************************************************************************
     * implementing XYDataset interface: *
     * ***********************************************************************
     */

    public Factor getFactor(int i) {
        // Index i follows the sorted series order built in updateImpacts.
        return (Factor) this.factors.get(i);
    }

    public int getSeriesCount() {
        return this.factors.size();
    }

    public String getSeriesName(int i) {
        return ((Factor) this.factors.get(i)).getName();
    }

    /**
     * Every factor is a series with exactly one point, so getX and getY ignore the item index j.
     */
    public int getItemCount(int i) {
        return 1;
    }

    public Number getX(int i, int j) {
        Factor f = (Factor) this.factors.get(i);
        // In delta mode and in effect mode, x comes from the per-mode map instead of currentValues.
        if (FactorImpactConfiguration.Y_MODE_DELTA.equals(this.configuration.getYMode())
                || this.configuration.isEffectMode()) {
            // A mode outside 0 to 2 makes this array access throw ArrayIndexOutOfBoundsException.
            return (Number) this.xByMode[getMode()].get(f);
        }
        else {
            return (Number) this.currentValues.get(f);
        }
    }

    public Number getY(int i, int j) {
        Factor f = (Factor) this.factors.get(i);
        // In delta mode y is the difference to the neighbouring mode; otherwise it is the impact
        // stored for the current mode.
        if (FactorImpactConfiguration.Y_MODE_DELTA.equals(this.configuration.getYMode())) {
            return (Number) this.deltaByMode[getMode()].get(f);
        }
        else {
            return (Number) this.yByMode[getMode()].get(f);
        }
    }

    /**
     * Returns {min, max} of y for the current mode, using the delta value in delta mode where one
     * exists. Both bounds start at 0 and so always include 0: values 3 and 5 give {0, 5}.
     */
    public double[] getYBounds() {
        double[] bounds = new double[2];
        double max = 0;
        double min = 0;

        for (Iterator iEntries = this.yByMode[this.mode].keySet().iterator(); iEntries.hasNext(); ) {
            Object key = iEntries.next();
            Double val = (Double) this.yByMode[this.mode].get(key);
            if (FactorImpactConfiguration.Y_MODE_DELTA.equals(this.configuration.getYMode()) &&
                this.deltaByMode[this.mode].containsKey(key)) {
                val = (Double) this.deltaByMode[this.mode].get(key);
            }
            if (val > max) {
                max = val;
            }
            if (val < min) {
                min = val;
            }
        }
        bounds[0] = min;
        bounds[1] = max;
        return bounds;
    }

    /**
     * Takes effect on the next reads of getX, getY and getYBounds, and in the simulation path on
     * the next updateImpacts, which copies this mode's values into currentValues.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return this.mode;
    }

    public Box getBox(Factor f) {
        return (Box) this.boxByFactor.get(f);
    }

    /**
     * Spans all three modes of the simulated arrays for the selected factors, padded by 10% of the
     * span: min 2 and max 12 give 1 to 13. Returns null with no configuration or an empty
     * selection, where min stays above max; equal values give a zero-width range.
     */
    public Range getRange(boolean forX) {
        double min = Double.POSITIVE_INFINITY;
        double max = Double.NEGATIVE_INFINITY;
        if (this.configuration == null) {
            return null;
        }
        for (Iterator iFactors = this.configuration.getSelection().iterator(); iFactors.hasNext(); ) {
            Factor factor = (Factor) iFactors.next();
            for (int j = 0; j < 3; j++) {
                double curr = 0;
                if (forX) {
                    curr = ((Double[])
                            this.xValues.get(
                                    factor))[j].doubleValue();
                }
                else {
                    curr = ((Double[])
                            this.yValues.get(
                                    factor))[j].doubleValue();
                }
                min = Math.min(min, curr);
                max = Math.max(max, curr);
            }
        }
        if (min > max) {
            return null;
        }
        double buffer = (max - min) * 0.1;
        return new Range(min - buffer, max + buffer);
    }
}
