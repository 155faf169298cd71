package de.fenmedor.model;

import de.fenmedor.model.elems.Element2;

import java.util.List;

/**
    A set of data series.
*/
public interface IDataSet extends Element2 {
    /**
        Returns all {@link TimeSeries} of this IDataSet.
    */
    List getAllSeries();

    /** The actual number of series in this IDataSet. */
    int getSeriesCount();

    /** Elements that this IDataSet is based on.  */
    List getRelatedElements();

    /** Tells the x of point with smallest x within this chart. */
    double getMinX();

    /** Tells the x of point with largest x within this chart. */
    double getMaxX();

    /** Sets the x of point with smallest x within this chart. */
    void setMinX(double minx);

    /** Sets the x of point with largest x within this chart. */
    void setMaxX(double maxy );



    /////////////////////////////////////////////////////////////////////
    // mutating methods

    /**
        Adds a {@link TimeSeries}.
    */
    void addSeries(TimeSeries replicate);

    /**
        Removes a {@link TimeSeries}.
    */
    void removeSeries(TimeSeries series);

    /**
        Removes all series.
    */
    void removeAll();

}
