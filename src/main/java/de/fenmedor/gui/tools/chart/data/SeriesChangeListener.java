package de.fenmedor.gui.tools.chart.data;

/**
 * A listener to be informed, if the
 * content of a chart series changes.
 * 
 */
public interface SeriesChangeListener {

    /**
     * Is called if the series changes.
     * @param evt the event that occurred
     */
    void seriesChanged(SeriesChangeEvent evt);
    
}
