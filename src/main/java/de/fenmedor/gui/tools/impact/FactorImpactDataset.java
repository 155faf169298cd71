package de.fenmedor.gui.tools.impact;

import de.fenmedor.methods.graph.GraphUtil;
import de.fenmedor.methods.graph.LoopAnalysis2;
import de.fenmedor.model.elems.Factor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.jfree.data.xy.AbstractXYDataset;

/**
 * Holds data for factor impact diagrams.
 * 
 */
public class FactorImpactDataset extends AbstractXYDataset
{

	// actual factor
	private Factor factor;

	// cached valued for the different series
	private Map xValues = new HashMap();
	/**
	 * Both maps are keyed by Factor; a series is drawn only for factors present as keys in
	 * xValues.
	 */
	private Map yValues = new HashMap();

	// the set of factors represented by the different series
	private List seriesFactors = new ArrayList();


	/**
	 * Empty. Contents are set via {@link #update(Factor, LoopAnalysis2)}.
	 */
	public FactorImpactDataset()
	{}


	/**
	 * Updates the data contents.
	 * 
	 * @param factor_
	 * @param loopAnalysis
	 */
	public void update( Factor factor_, LoopAnalysis2 loopAnalysis)
	{

		factor = factor_;
		if ( factor != null)
		{
			// compute impact values
			computeValues( loopAnalysis);

			// create sorted series list
			TreeSet treeSet = new TreeSet( xValues.keySet());
			// Series indices follow the sorted order of the factors, so index 0 is the smallest
			// factor under their natural ordering.
			seriesFactors = new ArrayList( treeSet);
		}

		// notify listeners
		fireDatasetChanged();
	}


	/**
	 * Updates xy impact-values of all factors related to current <code>factor</code> as hash-map. This is the relevant
	 * data the dataset has to offer.
	 */
	private void computeValues( LoopAnalysis2 loopAnalysis)
	{
		// fill sorted x-value map
		xValues = new TreeMap( GraphUtil.getImpacts( factor));
		// Y values are rebuilt for each update, so factors that are no longer related drop out.
		yValues = new HashMap();

		// fill y-value (loop impact) for all factor in xValues-keyset
		Set relatedFactors = xValues.keySet();
		Iterator iter = relatedFactors.iterator();
		while ( iter.hasNext())
		{
			Factor factor_ = (Factor) iter.next();
			// The y coordinate of each related factor is its loop impact from the loop analysis,
			// stored as an Integer.
			int l_ = loopAnalysis.getLoopImpact( factor_);
			yValues.put( factor_, new Integer( l_));
		}
	}


	/**
	 * @param series
	 * @return the factor represented by the given series.
	 */
	public Factor getFactor( int series)
	{
		// The series index must lie between 0 and getSeriesCount() - 1.
		return (Factor) seriesFactors.get( series);
	}


	public int getSeriesCount()
	{
		return seriesFactors.size();
	}


	public String getSeriesName( int arg0)
	{
		Factor factor_ = (Factor) seriesFactors.get( arg0);
		return factor_.getName();
	}


	public int getItemCount( int arg0)
	{
		// Every series holds exactly one point, so the item index is ignored in getX and getY.
		return 1;
	}


	public Number getX( int series, int item)
	{
		Factor factor_ = (Factor) seriesFactors.get( series);
		return (Number) xValues.get( factor_);
	}


	public Number getY( int series, int item)
	{
		Factor factor_ = (Factor) seriesFactors.get( series);
		return (Number) yValues.get( factor_);
	}
}
