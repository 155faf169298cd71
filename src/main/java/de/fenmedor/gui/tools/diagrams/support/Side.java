/*
 * The four sides toward which the selection can move.
 */
package de.fenmedor.gui.tools.diagrams.support;

public enum Side {
    TOP, BOTTOM, LEFT, RIGHT;

    public static final Side[] copyValues() {
        return values().clone();
    }
}
