/*
 * Chooses whether a new box becomes the source or the target of the new arrow.
 */
package de.fenmedor.gui.tools.diagrams.support;

public enum ArrowEnd {
    FROM,
    TO;

    public static final ArrowEnd[] copyValues() {
        return values().clone();
    }
}
