/*
 * Builds the XY data behind the factor impact chart. For a chosen factor it walks the factor tree
 * from GraphLayout. It sums each selected factor's cumulative node values into that factor's X
 * value and records the factor's tree nodes that lie within the project's depth limit. During the
 * walk, markPath attaches TreeLoop objects to the nodes between a weighted node and the nearest
 * ancestor holding the same factor. computeValues then fills each factor's Y value from
 * GraphService2, either as a link count or as an impact computed from the recorded nodes,
 * depending on the mode. Series are the selected factors in sorted order, each with a single
 * point.
 */
package de.fenmedor.gui.tools.impact;

import de.fenmedor.gui.WaitDialogThread;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.editor.EditingUtilities;
import de.fenmedor.methods.graph.GraphLayout;
import de.fenmedor.methods.graph.GraphService2;
import de.fenmedor.methods.graph.TreeLoop;
import de.fenmedor.methods.graph.TreeNode2;
import de.fenmedor.model.elems.Box;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.FactorImpactConfiguration;
import de.fenmedor.model.elems.Interaction;
import de.fenmedor.model.elems.Project;
import de.fenmedor.model.util.FactorReachability;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jfree.data.xy.AbstractXYDataset;

/**
 * Data set for the chart to show the impact of a factor on other factors.
 * Each series contains exactly one item.
 */

public class FactorImpactDataSet extends AbstractXYDataset
    {
    private Logger logger = Logger.getLogger(getClass().getPackage().getName());

    private Factor factor;

    /**
     * Maps Factor to Double: the accumulated cumulative tree value, kept only for factors in the
     * configuration's selection. It is replaced by a new TreeMap on every computation.
     */
    private Map xValues;
    /**
     * Maps Factor to Double, holding the value computed for the current mode. It has the same keys
     * as xValues.
     */
    private Map yValues;
    /**
     * Series order is the xValues keys in sorted order, so a series index names the same factor in
     * getX, getY, getSeriesName and getFactor.
     */
    private List factors;


    /**
     * Maps Factor to the tree nodes that hold it and lie no deeper than the project's maximum tree
     * depth. It is rebuilt by collectValues and handed to computeImpact in effect mode.
     */
    private Map loopsByFactor;

    /**
     * Maps Factor to the box that EditingUtilities.factorBox returns. Entries are added on every
     * setFactor call and are never removed here.
     */
    private Map boxesByFactor;

    /**
     * The project's interactions after graphService filtering. They are looked up on the first
     * computation and reused afterwards, even when a different factor is set.
     */
    private List interactions;
    private String mode = MODE_EFFECT_LOOPS;
    private FactorImpactConfiguration configuration;

    /**
     * Both mode values are translated texts read from the GUI bundle when the class loads, and
     * mode checks compare against them with equals.
     */
    public static String MODE_NUMBER_LOOPS = I18N.get("GUI").getString("FactorImpactControl.modeNumberLoops");
    public static String MODE_EFFECT_LOOPS = I18N.get("GUI").getString("FactorImpactControl.modeEffectOfLoops");

    public FactorImpactDataSet()
        {
        xValues = new HashMap();
        yValues = new HashMap();
        factors = new ArrayList();
        boxesByFactor = new HashMap();
        }

    public void setConfiguration(FactorImpactConfiguration configuration)
        {
        this.configuration = configuration;
        }


    /**
     * Prepare data for display.
     *
     * @param factor can be null.
     */
    public void setFactor(Factor factor, GraphService2 graphService)
        {
        this.factor = factor;
        // With a null factor, the series, X and Y values from the previous call stay in place and
        // listeners are simply notified again.
        if (factor != null)
            {
            computeValues(graphService);
            // xValues is a TreeMap, so the series follow its sorted key order.
            TreeSet temp = new TreeSet(xValues.keySet());
            factors = new ArrayList(temp);
            for (Iterator iter = factors.iterator(); iter.hasNext();)
                {
                Factor t = (Factor) iter.next();
                boxesByFactor.put(t, EditingUtilities.factorBox(t));
                }
            }
        // Tells listeners such as the chart to re-read series names and X and Y values.
        fireDatasetChanged();
        }



    /**
     * Compute the values to display while a wait message is shown.
     */
    private void computeValues(GraphService2 graphService)
        {
        WaitDialogThread progress = new WaitDialogThread(I18N.get("GUI").getString("WaitMessage.text"));
        progress.start();
        // collectValues must run first because it also rebuilds loopsByFactor, which the effect
        // mode below reads.
        this.xValues = new TreeMap(collectValues(factor));

        yValues = new HashMap();
        if (false)
            {
            for (Iterator iter = loopsByFactor.keySet().iterator(); iter.hasNext();)
                {
                Factor factor = (Factor) iter.next();

                List nodes = (List) loopsByFactor.get(factor);
                logger.log(Level.INFO, factor.getName() + ", " + nodes.size());

                for (int i = 0; i < nodes.size(); i++)
                    {
                    TreeNode2 node = (TreeNode2) nodes.get(i);

                    List loops = node.getLoops();
                    if (loops != null)
                        {
                        logger.log(Level.INFO, "and tree loops " + loops.size());
                        for (int j = 0; j < loops.size(); j++)
                            {
                            logger.log(Level.INFO, loops.get(j) + "--lowest loopval-- " + ((TreeLoop) loops.get(j)).getLowestIndirectValue());
                            }
                        }
                    }
                }
            }

        // The reachability checker is built from the factor's project and is only used by
        // countLinks in number mode.
        Project project = (Project) factor.getAncestorByClass(Project.class);
        FactorReachability checker = new FactorReachability(project);
        if (interactions == null)
            {
            interactions = graphService.filterElements(project.findElementsByClass(Interaction.class));
            }

        boolean hasSelfReferencingInteraction = false;
        // Only in effect mode is the flag set: it is true when findElementsOf returns at least one
        // Interaction for this factor, and it is passed on to computeImpact.
        if (MODE_EFFECT_LOOPS.equals(this.mode))
            {
            hasSelfReferencingInteraction = graphService.findElementsOf(null, factor, Interaction.class).size() > 0;
            }
        for (Iterator iter = xValues.keySet().iterator(); iter.hasNext();)
            {
            Factor other = (Factor) iter.next();
            // The value stays NaN for an unknown mode, so that factor still gets a series, but
            // with a NaN Y value.
            double value = Double.NaN;
            if (MODE_NUMBER_LOOPS.equals(this.mode))
                {
                value = graphService.countLinks(factor, other, checker, interactions);
                }
            else if (MODE_EFFECT_LOOPS.equals(this.mode))
                {
                value = graphService.computeImpact(factor, other, loopsByFactor, hasSelfReferencingInteraction);
                }
            else
                {
                logger.log(Level.SEVERE, I18N.get("Errors").getString("ImpactDataSet.computeValues_unknownMode_{0}"), new Object[]
                        { mode });
                }
            yValues.put(other, Double.valueOf(value));
            }

        progress.destroy();
        }

    /**
     * Collect the selected factors this factor has impact on; mapped to the
     * accumulated impact. This is iterating over the tree of the factor.
     *
     * Also collects the tree nodes of each factor along the way.
     */
    private Map collectValues(Factor factor)
        {
        Map collector = new HashMap();
        // Reset here so that nodes from a previously shown factor never mix into the new lists.
        loopsByFactor = new HashMap();
        // Only the root's children are accumulated, never the root node itself. The chart's own
        // factor therefore becomes a series only where it recurs deeper in the tree and is
        // selected.
        for (Iterator childIterator = GraphLayout.buildFactorTree(factor).childIterator(); childIterator.hasNext();)
            {
            TreeNode2 child = (TreeNode2) childIterator.next();
            accumulate(child, collector);
            }
        return collector;
        }

    /**
     * Accumulate the values from parent and the tree nodes below it into collector.
     */
    private void accumulate(TreeNode2 parent, Map collector)
        {
        Factor factor = (Factor) parent.getElement();
        // Loops are attached to this node and its ancestors before anything is recorded.
        // accumulate never receives the tree root, which markPath relies on when it steps to the
        // parent.
        markPath(parent, factor);

        int maxTree = -1;
        Project project = (Project) factor.getAncestorByClass(Project.class);
        if (project != null)
            {
            maxTree = project.getMaxTree();
            }
        // A missing project, or a limit of zero or less, means there is no depth limit.
        if (maxTree <= 0)
            {
            maxTree = Integer.MAX_VALUE;
            }

        double value = parent.getCumulativeValue();
        // Nodes deeper than maxTree still add to the X value below and are only left out of the
        // node lists. For example, with maxTree 2 a node at depth 3 adds its value but is not
        // stored.
        if (loopsByFactor.containsKey(factor))
            {
            if (parent.getDepth() <= maxTree)
                {
                List nodes = (List) loopsByFactor.get(factor);
                nodes.add(parent);
                loopsByFactor.put(factor, nodes);
                }
            }
        else
            {
            if (parent.getDepth() <= maxTree)
                {
                List nodes = new ArrayList();
                nodes.add(parent);
                loopsByFactor.put(factor, nodes);
                }
            }
        // A factor met at several nodes gets the sum: nodes with cumulative values 0.5 and 0.25
        // give 0.75. The running sum lives in collector, so it only builds up for selected
        // factors.
        if (collector.containsKey(factor))
            {
            value += ((Double) collector.get(factor)).doubleValue();
            }

        // Without a configuration nothing is stored, and the chart ends up with no series.
        if (configuration != null && configuration.getSelection().contains(factor))
            {
            collector.put(factor, Double.valueOf(value));
            }

        // Depth-first recursion: every node of the subtree is visited, and each gets its own
        // markPath call.
        for (Iterator iter = parent.childIterator(); iter.hasNext();)
            {
            TreeNode2 child = (TreeNode2) iter.next();
            accumulate(child, collector);
            }
        }

    /**
     * True when element is factor2 itself, or a Box whose ref property is that same object. Both
     * checks compare by identity, not equals.
     */
    private boolean matchesFactor(Element2 element, Factor factor2)
        {
        boolean matches = false;
        if (element instanceof Factor)
            {
            matches = element == factor2;
            }
        else if (element instanceof Box)
            {
            matches = element.getProperty("ref") == factor2;
            }
        return matches;
        }

    /**
     * Attaches one TreeLoop to parent and to each ancestor up to the nearest one whose element is
     * rootFactor, or up to the tree root. A node of weight 1.0 gets no loop unless it shows the
     * chart's factor; that test uses the field factor, while the walk stops at rootFactor, which
     * accumulate passes as the node's own factor.
     */
    private void markPath(TreeNode2 parent, Factor rootFactor)
        {
        double lowestValue = computeWeight(parent);
        if (lowestValue == 1.0 && !matchesFactor(parent.getElement(), factor))
            {
            return;
            }
        logger.log(Level.FINE, rootFactor + ", " + lowestValue);
        TreeLoop loop = new TreeLoop();
        loop.setLowestValue(lowestValue);
        loop.addNode(parent);
        parent.addLoop(loop);
        // parent is never the root here, so current starts as a real node. The do-while handles
        // this first ancestor before it tests the stop condition.
        TreeNode2 current = parent.getParent();

        int count = 0;
        do
            {
            // On the first pass current is already the direct parent, so it moves up only from the
            // second pass on.
            if (count != 0)
                {
                current = current.getParent();
                }
            current.addLoop(loop);

            // Once the loop is indirect, further ancestors still carry the loop but are no longer
            // added to its nodes. The node whose interaction ends at the start element is itself
            // still added, because this test runs before the flag is set.
            if (!loop.isIndirect())
                {
                loop.addNode(current);
                }
            Element2 element = loop.getStartElement();
            if (element != null)
                {
                Interaction interaction = current.getInteraction();
                if (interaction != null)
                    {
                    if (element.equals(interaction.getTo()))
                        {
                        loop.setIndirect(true);
                        }
                    }
                }
            logger.log(Level.FINE, "+++ " + current.getElement() + ", " + lowestValue);

            // Stop at the tree root even if rootFactor was never reached.
            if (current.isRoot())
                {
                break;
                }
            count++;
            }
        while (current.getElement() != rootFactor);
        }

    /**
     * Inner nodes, and leaves showing an input factor, weigh 1.0. Other leaves, whether a
     * non-input Factor or a Box referring to one, weigh their cumulative value. A leaf whose
     * cumulative value is exactly 1.0 therefore looks unweighted to markPath.
     */
    private static double computeWeight(TreeNode2 parent)
        {
        double lowestValue = 1.0;

        // only nodes without children weigh by their cumulative value
        if (!parent.hasChildren())
            {

            Element2 element = parent.getElement();

            if (element instanceof Factor && !((Factor) element).isInput())
                {
                lowestValue = parent.getCumulativeValue();
                }
            if (element instanceof Box)
                {
                if (element.getProperty("ref") instanceof Factor
                        && !((Factor) element.getProperty("ref")).isInput())
                    lowestValue = parent.getCumulativeValue();
                }
            }

        return lowestValue;
        }

    public Factor getFactor(int index)
        {
        return (Factor) factors.get(index);
        }

    // -------------------------------------------------[ XYDataset methods ]--

    public int getSeriesCount()
        {
        return factors.size();
        }

    public String getSeriesName(int series)
        {
        return ((Factor) factors.get(series)).getName();
        }

    public int getItemCount(int series)
        {
        // always 1 per series
        return 1;
        }

    /**
     * Each series has one item, so item is ignored; X is the accumulated tree value of the series'
     * factor.
     */
    public Number getX(int series, int item)
        {
        Factor f = (Factor) factors.get(series);
        return (Number) xValues.get(f);
        }

    /**
     * Y is the mode value from computeValues and can be NaN.
     */
    public Number getY(int series, int item)
        {
        Factor f = (Factor) factors.get(series);
        return (Number) yValues.get(f);
        }

    /**
     * Returns {min, max} of the Y values with both starting at 0, so the range always includes 0.
     * Values 2 and 5 give {0, 5}, and values -1 and 3 give {-1, 3}. NaN values fail both
     * comparisons and are skipped, and with no values the result is {0, 0}.
     */
    public double[] getRange()
        {
        double[] ret = new double[2];

        double min = 0.0;
        double max = 0.0;

        for (Iterator i = yValues.keySet().iterator(); i.hasNext();)
            {
            Double value = (Double) yValues.get(i.next());
            if (value > max)
                max = value;
            if (value < min)
                min = value;
            }
        ret[0] = min;
        ret[1] = max;

        return ret;
        }

    public String getMode()
        {
        return mode;
        }

    /**
     * The string is not checked. Anything other than the two mode constants makes computeValues
     * log an error and store NaN for every factor.
     */
    public void setMode(String string)
        {
        mode = string;
        }

    /**
     * Returns null for a factor that no setFactor call has seen.
     */
    public Box getBox(Factor factor2)
        {
        return (Box) boxesByFactor.get(factor2);
        }

    }
