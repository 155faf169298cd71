package de.fenmedor.gui.tools.diagrams.support;

/**
 * Moves the selected cells by the given number of pixels in the named direction.
 */
public interface ArrowMover {

    /**
     * The amount is a pixel distance in the direction the method names.
     */
    void moveUp(int amount);

    void moveDown(int amount);

    void moveLeft(int amount);

    void moveRight(int amount);
}
