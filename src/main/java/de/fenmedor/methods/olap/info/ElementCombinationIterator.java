/*
 * Walks every combination of one element from each selected dimension of the model. Elements not
 * in a selected dimension pass through unchanged. The rows of elements are matched to the selected
 * dimensions by the dimension of each row's first element. positions acts as an odometer that
 * next() advances after building each result.
 */
package de.fenmedor.methods.olap.info;

import de.fenmedor.gui.tools.olap.explorer.CollectionSizes;

import java.util.List;

import org.palo.api.Dimension;
import org.palo.api.Element;

class ElementCombinationIterator implements TimeCellIterator {
	
	private CubeSelectionModel model;
	private Element[][] elements;
	private int[] sizes;
	private int[] dimensionIndexes;
	// positions = null := finished
	private int[] positions;
	
	public ElementCombinationIterator(CubeSelectionModel model, Element[][] elements) {
		super();
		this.model = model;
		this.elements = elements;
		
		List dimensions = model.selectedDimensions();
		// With no selected dimensions positions stays null, so hasNext is false from the start.
		int count = CollectionSizes.size(dimensions);
		if (count == 0)
			return;
		
		this.dimensionIndexes = new int[count];
		this.sizes = new int[count];
		this.positions = new int[count];
		
		for (int i = 0; i < count; i++) {
			int dimIndex = findDimensionIndex(((Dimension)dimensions.get(i)));
			this.dimensionIndexes[i] = dimIndex;
			this.sizes[i] = elements[dimIndex].length;
		}
	}
	
	private int findDimensionIndex(Dimension dimension) {
		for (int i = 0; i < elements.length; i++)
			if (elements[i][0].getDimension().equals(dimension))
				return i;
		throw new IllegalArgumentException("NON-Exist Dimension " + dimension.getName());
	}
	
	public long getCellValue() {
		// Values follow the order of the selected dimensions, not the row order of elements;
		// positions must be non-null here.
		Element[] values = new Element[positions.length];
		for (int i = 0; i < positions.length; i++) {
			int i1 = dimensionIndexes[i];
			values[i] = elements[i1][positions[i]];
		}
		return model.valueOf(values);
	}
	
	public boolean hasNext() {
		return (positions != null);
	}
	
	public Element[][] next() {
		// Rows of selected dimensions become one-element arrays holding the current choice; all
		// other rows are passed on whole.
		Element[][] result = new Element[elements.length][];
		for (int i = 0; i < positions.length; i++) {
			int i1 = dimensionIndexes[i];
			result[i1] = new Element[] { elements[i1][positions[i]] };
		}
		for (int i = 0; i < result.length; i++)
			if (result[i] == null)
				result[i] = elements[i];
		
		advance();
		
		return result;
	}
	
	/**
	 * The first selected dimension turns fastest. With sizes {2,3} the order is
	 * (0,0),(1,0),(0,1),(1,1),(0,2),(1,2); from (1,2) no index can advance, so positions becomes
	 * null.
	 */
	private void advance() {
		if (positions[0] < sizes[0] - 1)
			positions[0]++;
		else {
			int i;
			for (i = 1; i < positions.length; i++)
				if (positions[i] != sizes[i] - 1)
					break;
			
			if (i < positions.length) {
				positions[i]++;
				for (int i1 = 0; i1 < i; i1++)
					positions[i1] = 0;
			} else
				positions = null;
		}
	}
}
