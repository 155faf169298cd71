/*
 * Contract for moving the selection to a neighbouring box.
 */
package de.fenmedor.gui.tools.diagrams.support;

public interface SelectionNavigator {
    void moveUp();

    void moveDown();

    void moveLeft();

    void moveRight();
}
