/*
 * Walks every combination that takes one element from each dimension listed by the DefaultOlapInfo
 * context, using the element arrays given to the constructor. The constructor maps each context
 * dimension to its row and records the row length. advance then steps the positions like an
 * odometer. next returns the current combination and then advances, so getValue must come before
 * the next call that uses the same positions.
 */
package de.fenmedor.methods.olap.info;

import de.fenmedor.gui.tools.olap.explorer.CollectionSizes;

import java.util.List;

import org.palo.api.Dimension;
import org.palo.api.Element;

/**
 * Iterates over all element combinations of the dimensions of a DefaultOlapInfo.
 */
class CombinationIterator implements CombinationCursor {

    private DefaultOlapInfo context;

    /**
     * One array per dimension, in caller order. Each array must be non-empty, because
     * findDimensionIndex reads element 0 to learn its dimension.
     */
    private Element[][] elements;

    private int[] dimensionSizes;
    /**
     * Entries follow context order: dimensionIndices gives the row in elements, dimensionSizes
     * that row's length, positions the current index; a null positions means iteration is
     * finished.
     */
    private int[] dimensionIndices;
    private int[] positions;

    public CombinationIterator (DefaultOlapInfo context, Element[][] elements) {
        this.context = context;
        this.elements = elements;
        List list = this.context.getDimensions();
        int len = CollectionSizes.size(list);
        // With no context dimensions the arrays stay null, so hasNext returns false at once.
        if (len == 0) {
            return;
        }

        dimensionIndices = new int[len];
        dimensionSizes= new int[len];
        positions = new int[len];

        Dimension dimension;
        for (int i = 0; i < len; ++i) {
            dimension = (Dimension)list.get (i);
            int index = findDimensionIndex (dimension);
            dimensionIndices[i] = index;
            dimensionSizes[i] = elements[index].length;
        }
    }

    private int findDimensionIndex (Dimension dimension) {
        for (int i = 0; i < elements.length; ++i) {
            if (elements[i][0].getDimension ().equals (dimension)) {
                return i;
            }
        }
        throw new IllegalArgumentException ("NON-Exist Dimension "+dimension.getName ());
    }

    public long getValue () {
        Element[] curr = new Element[positions.length];

        for (int i = 0; i < positions.length; ++i) {
            int dim = dimensionIndices[i];
            curr[i] = elements[dim][positions[i]];
        }

        return this.context.computeValue (curr);
    }
    
    public boolean hasNext () {
        return positions != null;
    }

    public Element[][] next () {
        Element[][] combos = new Element[elements.length][];

        for (int i = 0; i < positions.length; ++i) {
            int dim = dimensionIndices[i];
            combos[dim] = new Element[] {
                    elements[dim][positions[i]]
            };
        }

        // Rows for dimensions the context does not list keep their whole element array instead of
        // a single element.
        for (int i = 0; i < combos.length; ++i) {
            if (combos[i] == null) {
                combos[i] = elements[i];
            }
        }
        
        advance ();
        return combos;
    }

    // moves to the next combination like an odometer; positions becomes null when done
    private void advance () {
        if (positions[0] < dimensionSizes[0]-1) {
            ++positions[0];
            return;
        }

        // Example with sizes {2,3}: from (1,0), index 1 is below its last value, so the positions
        // become (0,1). From (1,2) no index is free, so positions becomes null after six
        // combinations.
        int firstFree = 1;
        for (; firstFree < positions.length; ++firstFree) {
            if (positions[firstFree] != dimensionSizes[firstFree]-1) {
                break;
            }
        }
        if (firstFree >= positions.length) {
            positions = null;
            return;
        }

        ++positions[firstFree];

        for (int i = 0; i < firstFree; ++i) {
            positions[i] = 0;
        }
    }
}
