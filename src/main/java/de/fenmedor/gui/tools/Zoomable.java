package de.fenmedor.gui.tools;

/**
 * Interface for classes with zoom capability.
 * 
 * 
 */
public interface Zoomable {

    /**
     * Current zoom factor of the view.
     */
    float getZoomFactor();

    /**
     * Changes the zoom relative to its current value.
     */
    void changeZoomBy(float zoomIncrement);

    void resetZoom();
}
