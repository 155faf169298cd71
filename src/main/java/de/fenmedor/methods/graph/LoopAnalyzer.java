package de.fenmedor.methods.graph;

import de.fenmedor.methods.validation.IssueValidator;
import de.fenmedor.model.elems.Diagram;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Model;
import de.fenmedor.model.elems.Element2;

import java.util.List;
import java.util.Map;

/**
 * All algorithms and methods related to the analysis of loops in systems, eg.
 * for models and objects
 */
public interface LoopAnalyzer extends IssueValidator {

    /**
     * Determines the impact between two factors
     */
    double computeImpact(Factor src, Factor dest, Map externalRatings,
            boolean allowZero);

    /**
     * Find loops for the given nodes.
     */
    List findLoops(List nodes);

    /**
     * Find loops for the given input nodes.
     */
    List findLoopsFiltered(List input, boolean excludeStrongLoops);

    /**
     * Find loops for input nodes with a maximum of depth
     */
    List findLoopsAtDepth(List input, int depth, boolean excludeStrongLoops);

    /**
     * Find loops in a Diagram, starting from the given node.
     */
    List findDiagramLoops(Diagram diagram, Element2 node);

    /**
     * Find loops in a Model.
     */
    List findModelLoops(Model model, List loops, Element2 instance,
            boolean allLoops);

    /** number of loops found in the current model */
    int getLoopCount();

}
