package de.fenmedor.methods.graph;

import de.fenmedor.methods.validation.Validator2;
import de.fenmedor.model.elems.Diagram;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Group;
import de.fenmedor.model.util.FactorReachability;

import java.util.List;
import java.util.Map;

/**
 * Interface for methods which determine the impacts of linkings.
 */
public interface GraphService2 extends Validator2 {

    /**
     * Counts the links between the two factors.
     * 
     * @param rootPoint
     * @param endPoint
     * @param reachability
     * @param shortestpaths
     * @return
     */
    int countLinks(Factor rootPoint, Factor endPoint,
        FactorReachability reachability, List shortestpaths);

    /**
     * Compute the impact of a factor.
     * 
     * @param rootPoint
     * @param endPoint
     * @param computed
     * @param isInitialRun
     * @return
     */
    public double computeImpact(Factor rootPoint, Factor endPoint, Map computed,
            boolean isInitialRun);


    /**
     * Returns the elements of effectClass under endPoint that relate to beliefElement.
     */
    List findElementsOf(Group endPoint, Element2 beliefElement,
            Class effectClass);

    /**
     * Narrows a list of computed impacts.
     */
    List filterElements(List impacts);

    /**
     * @param impacts
     * @param i
     * @return
     */
    List selectByDepth(List impacts, int i);

    /**
     * Returns the boxes in the diagram that show elem.
     */
    List findBoxesOfDiagram(Diagram diagram, Element2 elem);



}
