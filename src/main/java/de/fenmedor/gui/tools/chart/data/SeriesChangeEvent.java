package de.fenmedor.gui.tools.chart.data;

import java.util.EventObject;

/**
 * An Event to describe an kind of change, be 
 * value or title modification.
 * 
 */
public class SeriesChangeEvent extends EventObject {

    /**
     * Create a new SeriesChangeEvent for the given source
     * @param source the source chart series
     */
    public SeriesChangeEvent(ChartData source) {
        super(source);
    }

    /**
     * Returns the source series as chart series.
     * @return the series
     */
    public ChartData getSeries() {
        // The cast always succeeds, because the constructor accepts only a ChartData as source.
        return (ChartData) getSource();
    }
  
}
