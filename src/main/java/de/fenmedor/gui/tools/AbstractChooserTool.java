/*
 * Helpers for single-sheet tools that choose chart data and factors. Two checks compare a
 * ChartData's type string with fixed values, and a filter keeps only the factors that
 * AggregateUtilities places in one of ten special kinds.
 */
package de.fenmedor.gui.tools;

import de.fenmedor.gui.tools.chart.data.ChartData;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.util.AggregateUtilities;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class AbstractChooserTool extends AbstractSingleSheetTool {
	/**
	 * Checks if the data is of type "input".
	 */
	protected boolean isInput(ChartData nextData) {
		// The constant comes first, so a null type gives false instead of a NullPointerException.
		return "input".equals(nextData.getType());
	}

	/**
	 * Checks if the data is of type "dependent".
	 */
	protected boolean isDependent(ChartData nextData) {
		return "dependent".equals(nextData.getType());
	}

	// Keeps only the factors that belong to one of the special aggregate kinds.
	protected List filterFactors(List factors) {
		// A new list is built and the input is left unchanged; kept factors stay in input order,
		// and an empty input gives an empty list.
		List filtered = new ArrayList();
		Factor currentFactor;

		for (Iterator factorIt = factors.iterator(); factorIt.hasNext();) {
			currentFactor = (Factor) factorIt.next();

			// The checks short-circuit, so a factor matching several kinds is added once.
			if (AggregateUtilities.isProcAllFactor(currentFactor)
					|| AggregateUtilities.isStartValueFactor(currentFactor)
					|| AggregateUtilities.isStopValueFactor(currentFactor)
					|| AggregateUtilities.isExtractionFactor(currentFactor)
					|| AggregateUtilities.isResourceLevelFactor(currentFactor)
					|| AggregateUtilities.isResourceNeedFactor(currentFactor)
					|| AggregateUtilities.isResourceDurationFactor(currentFactor)
					|| AggregateUtilities.isAmountInputFactor(currentFactor)
					|| AggregateUtilities.isNotUsedStockFactor(currentFactor)
					|| AggregateUtilities.isNotUsedRateFactor(currentFactor)) {

				filtered.add(currentFactor);
			}
		}

		return filtered;
	}
}
