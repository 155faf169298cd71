package de.fenmedor.gui.tools.diagrams.support;

/**
 * The end of a new arrow at which the existing box stands: FROM it or TO it.
 */
public enum ConnectEnd {
    /**
     * FROM: the existing box is the arrow's source; TO: its target.
     */
    FROM, TO
}
