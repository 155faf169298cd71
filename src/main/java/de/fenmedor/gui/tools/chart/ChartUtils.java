package de.fenmedor.gui.tools.chart;

import de.fenmedor.gui.tools.chart.data.ChartData;
import de.fenmedor.gui.tools.chart.renderer.CurveRenderer;
import de.fenmedor.gui.tools.chart.renderer.CurveRenderer2;
import de.fenmedor.gui.tools.chart.renderer.StackedCurveRenderer;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.sysdyn.ISimulation;
import de.fenmedor.model.ContextManager2;
import de.fenmedor.model.elems.Chart;
import de.fenmedor.model.elems.Curve;
import de.fenmedor.model.elems.CurveGroup;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Interaction;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.Project;
import de.fenmedor.model.elems.Scenario;
import de.fenmedor.model.elems.SimCockpit;
import de.fenmedor.model.elems.SimSeries;
import de.fenmedor.model.elems.XYSeries;
import de.fenmedor.model.util.ColorText;
import de.fenmedor.model.util.ModelUtilities;
import de.fenmedor.undo.UndoStorage;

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
 * GUI-nahe Hilfsmethoden, die mit Charts zusammenhängen oder solche nutzen.
 * 
 */
public final class ChartUtils {

    /**
     * Maps the renderer keys used by charts to the renderer classes; createRenderer instantiates
     * them reflectively, so each class needs an accessible no-argument constructor.
     */
    public static final Map rendererClasses = new HashMap() {
        {
            put("lineRenderer", CurveRenderer2.class);
            put("areaRenderer", CurveRenderer.class);
            put("stackedAreaRenderer", StackedCurveRenderer.class);
        }
    };

    /**
     * Cache of the curves created for series, keyed by series.
     */
    public static final Map curveCache = new HashMap();

    private static final Logger logger = Logger.getLogger(ChartUtils.class.getPackage().getName());
    public static final Color[] palette = { Color.BLUE, Color.MAGENTA, Color.GRAY,
            Color.blue.darker(), Color.red.darker(), Color.green.darker(),
            Color.orange.darker(), Color.magenta.darker(), Color.BLACK };

    /**
     * Privater Konstruktor, damit Instanzen dieser Klasse vermieden werden und nur
     * statische Methoden genutzt werden.
     */
    private ChartUtils() {
    }

    /**
     * 
     * @param renderer
     *            Schlüssel des Renderers, dessen Klasse nachgeschlagen wird
     * @return Renderer oder null, falls die Klasse nicht instanziiert werden kann.
     */
    public static StandardXYItemRenderer createRenderer(String renderer) {
        // An unknown key yields a null class, and the following newInstance call then throws a
        // NullPointerException instead of returning null.
        Class class1 = (Class) rendererClasses.get(renderer);
        try {
            // The cast assumes every mapped class extends StandardXYItemRenderer.
            return (StandardXYItemRenderer) class1.newInstance();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Only the key "stackedAreaRenderer" counts; any other key, including null, yields false.
     */
    public static boolean isStackedAreaRenderer(String renderer) {
        if ("stackedAreaRenderer".equals(renderer)) {
            return true;
        }
        return false;
    }

    /**
     * Chooses a color from a predefined palette by the curve's index.
     * 
     * @param curve
     *            Curve object, sollte als Teil eines Elternelements einen Index haben
     */
    public static void assignColor(Curve curve) {
        // The palette repeats with period nine: index 10 gets palette[1], the same color as index
        // 1.
        int index = curve.getParentElement().getElementIndex(curve);
        curve.setColor(ColorText.colorToString(palette[index % palette.length]));
    }

    /**
     * Adds a new chart referencing the given simulation to the scenario.
     * 
     * @param s
     *            Szenario, zu dem das Diagramm hinzugefügt wird
     * @param sim
     *            Simulation, auf die das Diagramm verweist
     * @return Neues Diagramm, das mit dem Szenario verknüpft worden ist.
     */
    public static Chart createChart(Scenario s, ISimulation sim) {
        // Create diagram and add it to Scenario
        Chart chart = new Chart();
        // The chart is attached to the scenario before its reference is set.
        s.addElement(chart);
        chart.setRef(sim);
        return chart;
    }

    /**
     * Fügt dem Szenario für jede Serie des Modells eine Kurve hinzu, sofern noch
     * keine vorhanden ist.
     * 
     * @param sim
     *            Cockpit, dessen Kurven aufgefüllt werden sollen.
     * @param model
     */
    public static void addMissingCurves(SimCockpit sim, ContextManager2 model) {

        Scenario sc = model.getScenario();

        // A new Curve is built for every series, but it is only added and colored when the
        // scenario has no curve referencing that series yet.
        for (Iterator iter = sc.getModel().findElementsByClass(XYSeries.class)
                .iterator(); iter.hasNext();) {
            XYSeries s = (XYSeries) iter.next();
            Curve c = new Curve();
            c.setRef(s);
            if (sc.findElementsByRef(s, Curve.class).size() < 1) {
                sc.addElement(c);
                assignColor(c);
            }
        }
    }

    private static Chart createDefaultChart() {
        Chart SimDiagram = new Chart();
        // Each default chart gets its own undo storage.
        SimDiagram.setStorage(new UndoStorage());
        SimDiagram.setName("");
        return SimDiagram;
    }

    /**
     * Creates a chart inside a new scenario and cockpit. If a series is given, a
     * curve for it is added to the chart's curve group.
     * 
     * @param series
     *            series to show or null
     * @param project
     *            project set on the created curve
     * @return Chart
     */
    public static Chart createChartForSeries(ChartData series, Project project) {

        Scenario sc = new Scenario();
        SimCockpit sim = new SimCockpit();
        Chart diag = createDefaultChart();
        sim.addElement(diag);
        sc.addElement(sim);

        if (series != null) {
            Curve curve = new Curve();
            curve.setCurrentProject(project);
            CurveGroup group = new CurveGroup();
            diag.addElement(group);
            // Only checks the fresh scenario built above, which so far holds just the cockpit.
            if (sc.findElementsByRef((Element2) series, Curve.class).size() < 1) {
                sc.addElement(curve);
            }
            // The reference is set even when the curve was not added to the scenario.
            curve.setRef((Element2) series);
            curve.setColor("0 0 255");
            group.addRefs(curve);
            // The curve listens to the series so it follows later value changes.
            series.addChangeListener(curve);
            if ("dependent".equals(series.getType())) {
                diag.setType("dependentChartType");
                // For dependent series the parent element is cast to Factor; a parent of another
                // type throws ClassCastException.
                Factor f = (Factor) ((Element2) series).getParentElement();
                if (f != null) {
                    diag.setDomainAxisLabel(f.getFormulaText());
                }
            }

        }
        return diag;
    }

    /**
     * Tells wether this curve is outside a project. That is: it's not part of a
     * project's hierarchy.
     * 
     * @param curve
     * @return true if curve is outside a project.
     */
    public static boolean isOutsideProject(Curve curve) {

        return curve.getAncestorByClass(Project.class) == null;
    }

    /**
     * Destroys the given chart.
     * 
     * @param chart
     *            das Objekt, welches zerstört werden soll. Kompatibel mit null.
     */
    public static void destroyChart(Chart chart) {
        if (chart != null) chart.destroy();
    }

    /**
     * Leert den Cache für Kurven.
     */
    public static void clearCurveCache() {
        curveCache.clear();
    }

    /**
     * Liefert die Kurve zur Serie aus dem Cache oder erzeugt eine neue. Die Kurve wird
     * dem Szenario des Cockpits hinzugefügt, falls dort noch keine Kurve auf die
     * Serie verweist.
     * 
     * @param cockpit
     *            Cockpit, dessen Szenario die Kurve aufnimmt
     * @param serie
     *            Serie, mit der gearbeitet wird.
     * @return Kurve, die mit der übergebenen Serie verknüpft ist.
     */
    public static Curve getCurveFor(SimCockpit cockpit, ChartData serie) {
        // Curves are cached per series and stay in the static cache until clearCurveCache is
        // called, so repeated calls return the same Curve instance.
        Curve curve = (Curve) curveCache.get(serie);

        if (curve == null) {
            curve = new Curve();
            curveCache.put(serie, curve);
        }
        Scenario s = cockpit != null ? (Scenario) cockpit.getAncestorByClass(Scenario.class) : null;
        if (cockpit != null && s != null) {
            // sicherstellen, dass nur einmal je Szenario jede Kurve vorhanden ist
            List curves = s.getElementsByClass(Curve.class);
            boolean exists = false;
            for (Iterator iter = curves.iterator(); iter.hasNext();) {
                Curve c = (Curve) iter.next();
                // Compares by identity, not equals, so only a curve referencing this exact series
                // object counts.
                if (c.getRef() == serie) {
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                s.addElement(curve);
                // Color is assigned after adding, because assignColor needs the curve's index in
                // its parent.
                assignColor(curve);
            }
        }
        curve.setRef((Element2) serie);
        return curve;
    }

    /**
     * Tests if the range of the given series is well-defined.
     * 
     * @param series
     *            data series to check
     * @return true if range has definite values.
     */
    public static boolean hasFiniteRange(ChartData series) {

        // NaN in maxY or maxY below minY, as for a series without values, counts as undefined.
        return series != null && !Double.isNaN(series.getMaxY()) &&
            series.getMaxY() >= series.getMinY();
    }

    /**
     * Determines wether the series' values are infinite.
     * 
     * @param series
     *            ChartData of the curve
     * @return true when series is infinite
     */
    public static boolean hasInfiniteValues(ChartData series) {
        if (series != null) {
            double[] yValues = series.getYValues();
            for (int i = 0; i < yValues.length; i++) {
                // abs does not change infinity, so this matches both positive and negative
                // infinity.
                if (Double.isInfinite(Math.abs(yValues[i]))) return true;
            }
        }
        return false;
    }

    /**
     * Determines wether the series' values are very big.
     * 
     * @param series
     *            ChartData of the curve
     * @return true when series has values bigger than a thousand million (1E09)
     */
    public static boolean hasHugeValues(ChartData series) {
        if (series != null) {
            double[] yValues = series.getYValues();
            for (int i = 0; i < yValues.length; i++) {
                // Example: -2E9 counts as huge because the absolute value is compared.
                if (Math.abs(yValues[i]) > 1E9) return true;
            }
        }
        return false;
    }

    /**
     * Determines wether the series' values are undefined.
     * 
     * @param series
     *            ChartData of the curve
     * @return true, wenn wenigstens ein Wert der Serie NaN ist
     */
    private static boolean hasNaNValues(ChartData series) {

        if (series != null) {
            double[] yValues = series.getYValues();
            for (int i = 0; i < yValues.length; i++) {
                if (Double.isNaN(Math.abs(yValues[i]))) return true;
            }
        }
        return false;
    }

    /**
     * Tells wether the given series is delay-free.
     * 
     * @param series
     * @return false, wenn eine Abhängigkeit des Faktors eine Verzögerung hat, sonst
     *         true, wenn wenigstens ein Wert der Serie NaN ist
     */
    public static boolean isDelayFree(ChartData series) {
        if (series instanceof SimSeries) {
            SimSeries s = (SimSeries) series;
            Factor factor = (Factor) s.getAncestorByClass(Factor.class);
            if (factor != null) {
                List listDeps = factor.getDependencies();
                for (int i = 0; i < listDeps.size(); i++) {
                    Interaction d = (Interaction) listDeps.get(i);
                    // A single dependency with a non-zero delay decides the result.
                    if (d.getDelay() != 0.0) return false;
                }
            }
        }
        // When no dependency has a delay, the result equals hasNaNValues, not a constant true.
        return hasNaNValues(series);
    }

    /**
     * Sums the ranges of all curves and returns a Range object suitable to show all
     * values of every one of them. Returns the range of the first curve, if there is
     * only one.
     * 
     * @param chart
     * @return Summing the paddings of the different curves might lead to a view that
     *         shows the curves not in a good size.
     */
    public static Range getTotalRange(Chart chart) {
        // the curves are taken from the chart's first curve group
        CurveGroup group = (CurveGroup) chart.getElementsByClass(CurveGroup.class).get(0);
        // Example: curves with padded ranges [0,4] and [-2,2] give [-2,6]; the bounds add, they
        // are not merged.
        List refs = group.getRefs();
        double lower = 0;
        double upper = 0;
        for (Iterator iter = refs.iterator(); iter.hasNext();) {
            Curve c = (Curve) iter.next();
            Range privateRange = getPaddedRange(c);
            lower += privateRange.getLowerBound();
            upper += privateRange.getUpperBound();
        }
        return new Range(lower, upper);
    }

    /**
     * Calculates a range for the given curve's values that ensures the axis
     * displays at least two units.
     * 
     * @param curve
     *            Curve whose value range is used
     * @return Bereich, geeignet für Anzeige
     */
    public static Range getPaddedRange(Curve curve) {
        // Bounds are truncated toward zero: 3.7 becomes 3 and -3.7 becomes -3.
        int lower = (int) curve.getValueRange().getLowerBound();
        int upper = (int) curve.getValueRange().getUpperBound();
        // Curves without auto range keep their truncated range unpadded.
        if (!curve.isAutoRange()) return new Range(lower, upper);

        // Include-zero stretches the nearer bound to zero when the range is entirely on one side
        // of zero.
        if (curve.getIncludeZero()) {
            if (curve.getValueRange().getLowerBound() >= 0) {
                lower = 0;
            }
            else if (curve.getValueRange().getUpperBound() <= 0) {
                upper = 0;
            }
        }

        double startLower = lower;

        // Java's remainder keeps the dividend's sign, so for lower = -3 padLower is -1.
        double padLower = (lower % 2);
        // Example: lower 0, upper 5 gives 2 - 5 % 2 = 1, so paddedUpper is 6 and the span is even.
        double padUpper = 2 - ((upper - lower) % 2);

        // Guards the int arithmetic below against overflow at the edges of the int range.
        if ((padUpper + upper) < Integer.MAX_VALUE && lower > Integer.MIN_VALUE) {
            int paddedUpper = (int) padUpper + upper;
            int paddedLower;
            if (lower >= 1) {
                // Example: lower 5 gives padLower 1 and paddedLower 4, an even bound.
                paddedLower = (int) Math.round(startLower - padLower);
            }
            else if (lower >= -1 && upper <= 1) {
                // small ranges around zero get fixed bounds of -2 and 2
                paddedLower = -2;
                paddedUpper = 2;
            }
            else if (lower > -2 && upper < 2) {
                // Reached for example with lower 0 and upper between 1 and 2 excluded by the
                // branch above; the range becomes [0,2].
                paddedLower = 0;
                paddedUpper = 2;
            }
            else {
                // For negative lower bounds padLower is negative or zero, so adding it moves the
                // bound further down: -3 becomes -4.
                paddedLower = (int) Math.round(startLower + padLower);
            }
            // A zero-width range, such as [3,3], becomes [1,5] so the axis never collapses.
            if (lower == upper) {
                paddedLower = lower - 2;
                paddedUpper = upper + 2;
            }
            return new Range(paddedLower, paddedUpper);
        }
        // padding would overflow: return the unpadded range
        return new Range(lower, upper);
    }

    /**
     * Tells wether the given range is very wide - then showing range in floating
     * point would become a mess.
     * 
     * @param curve
     * @return true if depending on min and max and autorange the range is wide
     * 
     * @see #getPaddedRange(Curve)
     */
    public static boolean isWideRange(Curve curve) {
        // Mirrors the branches of getPaddedRange: only ranges with both bounds above 2 or both
        // below -2 count as wide.
        boolean wide = true;
        if (!curve.isAutoRange()) return false;
        int upper = (int) curve.getValueRange().getUpperBound();
        int lower = (int) curve.getValueRange().getLowerBound();
        if (upper >= 0 && lower <= 0) {
            wide = false;
        }
        else if ((upper >= -2) && (upper <= 0)) {
            wide = false;
        }
        else if (lower <= 2) {
            wide = false;
        }
        else {
            wide = true;
        }
        return wide;
    }

    /**
     * Freezes curve. Curve must already belong to a chart.
     * 
     * @param chart
     * @param curve
     */
    public static void freezeCurve(Chart chart, Curve curve) {

        // The chart's first curve group holds the displayed curves; without one nothing is frozen.
        List groups = chart.getElementsByClass(CurveGroup.class);
        if (groups.isEmpty()) return;

        CurveGroup group = (CurveGroup) groups.get(0);
        // The frozen copy drops the trace and is colored by its own index in the chart.
        Curve pastCurve = (Curve) curve.deepClone();
        pastCurve.setTrace(null);
        pastCurve.setFrozen(true);
        chart.addElement(pastCurve);
        group.addRefs(pastCurve);

        // clean up
        group.removeRefs(curve);

        ChartData s = curve.getRefAsIXYSeries();
        XYSeries sclone;
        // The frozen curve points to a snapshot copy of the series, so later simulation runs do
        // not change it; the trailing "*" in the name marks the copy.
        sclone = new XYSeries(s);
        sclone.setYunit(getCurveUnit(curve));
        Element2 pe = s.getRelatedElement();
        sclone.setName(pe.getName() + "*");
        chart.addElement(sclone);
        pastCurve.setRef(sclone);
        assignColor(pastCurve);
    }

    /**
     * tries to find the given curve's unit.
     * 
     * @param curve
     * @return String, may be null
     */
    private static String getCurveUnit(Curve curve) {
        ChartData series = curve.getRefAsIXYSeries();
        // Falls back to the unit of the parent factor when the series has none.
        String unit = series.getYunit();
        if (ModelUtilities.isEmptyString(unit)) {
            Element2 factor = ((Element2) series).getParentElement();
            if (factor instanceof Factor) unit = ((Factor) factor).getUnit();
        }
        return unit;
    }

    /**
     * For freezing a whole chart: all curves that are not yet frozen are replaced by
     * copies referencing copies of their series.
     * 
     * @param chart
     */
    public static void freezeAllCurves(Chart chart) {

        List curves;
        String[] unitnames;

        List groups = chart.getElementsByClass(CurveGroup.class);
        if (groups.isEmpty()) return;

        CurveGroup group = (CurveGroup) groups.get(0);
        // Copied because the group's reference list is modified inside the loop.
        curves = new ArrayList(group.getRefs());
        unitnames = new String[curves.size()];

        for (int i = 0, n = curves.size(); i < n; i++) {
            Curve curve = (Curve) curves.get(i);
            if (curve.getFrozen()) {
                continue;
            }
            Curve pastCurve = (Curve) curve.deepClone();
            pastCurve.setTrace(null);
            chart.addElement(pastCurve);
            group.addRefs(pastCurve);
            group.removeRefs(curve);
            // unitnames and curves share the same index; the clone takes the original's place.
            unitnames[i] = getCurveUnit(curve);
            curves.set(i, pastCurve);
        }

        // After the first loop the clones are not yet frozen and are re-referenced here to series
        // snapshots.
        for (int i = 0, n = curves.size(); i < n; i++) {
            Curve curve = (Curve) curves.get(i);
            if (curve.getFrozen()) {
                continue;
            }
            ChartData s = curve.getRefAsIXYSeries();
            XYSeries sclone = new XYSeries(s);
            sclone.setYunit(unitnames[i]);
            sclone.setName(s.getRelatedElement().getName());
            chart.addElement(sclone);
            curve.setRef(sclone);
        }

        // The frozen chart is offset by 40 in both directions.
        chart.setXpos(chart.getXpos() + 40);
        chart.setYpos(chart.getYpos() + 40);
        chart.setFreezed(true);

        // pass name on with modification
        chart.setName(chart.getName() + I18N.get("GUI").getString("ChartControl.Freezed"));

        // Listeners repaint only after all references have been swapped.
        group.fireDatasetChanged();
    }

    /**
     * checks if the curve's series belongs to a factor.
     * 
     * @param curve
     * @return true when the factor from model is declared as 'level'.
     */
    public static boolean isLevelCurve(Curve curve) {
        boolean isLevel = false;
        // Throws NullPointerException if the curve has no reference.
        Element2 factor = curve.getRef().getParentElement();
        if (factor instanceof Factor) {
            if ("level".equals(factor.getProperty("type"))) {
                isLevel = true;
            }
        }
        return isLevel;
    }

    /**
     * Finds and returns project containing this curve.
     * 
     * @param c
     * @return Closest project parent of this curve, otherwise the curve's current
     *         project. May be null.
     */
    public static Project getProjectOf(Curve c) {
        Project prj = null;
        prj = (Project) c.getAncestorByClass(Project.class);
        // Curves outside a project hierarchy fall back to the project set with setCurrentProject.
        if (prj == null) prj = c.getCurrentProject();
        return prj;
    }

    /**
     * Checks chart to be outside a project.
     * 
     * @param chart
     * @return true when no project parent found.
     */
    public static boolean isStandalone(Chart chart) {
        return (chart.getAncestorByClass(Project.class) == null);
    }

}
