/*
 * The four directions in which the selected cells can be shifted.
 */
package de.fenmedor.gui.tools.diagrams.support;

public enum Direction {
    UP,
    DOWN,
    LEFT,
    RIGHT;

    public static final Direction[] copyValues() {
        return values().clone();
    }
}
