package de.fenmedor.methods.brains;

import de.fenmedor.Method2;
import de.fenmedor.model.elems.Diagram;

/**
 * The brainstorming method component: turns the header cards of a brainstorming diagram into
 * factors of a causal loop diagram.
 */
public interface BrainstormingMethod extends Method2 {

    /**
     * Adds a factor and a box to the causal diagram for every header card in the given diagram.
     *
     * @return the causal diagram
     */
    Diagram extractCausalDiagram(Diagram diagram, Diagram causalDiagram);
}
