/*
 * Contract for moving diagram cells by a given number of pixels.
 */
package de.fenmedor.gui.tools.diagrams.support;

public interface CellShifter {
    void shiftUp(int pixels);

    void shiftDown(int pixels);

    void shiftLeft(int pixels);

    void shiftRight(int pixels);
}
