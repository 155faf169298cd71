/*
 * Walks every combination of elements across the cube's time dimensions, one element from each,
 * while all other dimensions keep their full element arrays. The constructor maps each time
 * dimension to its row in the element matrix. advance then moves the index array like an odometer,
 * with the first dimension turning fastest. For sizes [2, 3] the indexes go [0,0], [1,0], [0,1],
 * [1,1], [0,2], [1,2] and then null, six combinations in all.
 */
package de.fenmedor.methods.olap.info;

import de.fenmedor.gui.tools.olap.explorer.CollectionSizes;

import java.util.List;

import org.palo.api.Dimension;
import org.palo.api.Element;

class ElementCombinations implements TimeCellIterator
{
   private CubeInfo2 cubeInfo;
   private Element[][] elements;
   private int[] dimensionSizes;
   private int[] dimensionIndexes;
   /**
    * array of indexes for each combined dimension.
    * null if end of the iterator has reached.
    */
   private int[] currentIndexes;

   public ElementCombinations(CubeInfo2 cubeInfo, Element[][] elements)
   {
      this.cubeInfo = cubeInfo;
      this.elements = elements;
      List dims = cubeInfo.getDimensions();
      int countDimensions = CollectionSizes.size(dims);
      // With no time dimensions currentIndexes stays null, so hasNext is false from the start.
      if (countDimensions == 0) return;
      this.dimensionIndexes = new int[countDimensions];
      this.dimensionSizes = new int[countDimensions];
      this.currentIndexes = new int[countDimensions];
      for (int i = 0; i < countDimensions; i++)
      {
         int index = indexOfDimension((Dimension) dims.get(i));
         dimensionIndexes[i] = index;
         dimensionSizes[i] = elements[index].length;
      }
   }

   private int indexOfDimension(Dimension d)
   {
      // Each row is identified by the dimension of its first element, so every row needs at least
      // one element; a dimension with no row raises IllegalArgumentException.
      for (int i = 0; i < elements.length; i++)
         if (elements[i][0].getDimension().equals(d))
            return i;
      throw new IllegalArgumentException("NON-Exist Dimension " + d.getName());
   }

   public long getCellValue()
   {
      // Reads the current indexes, which next has already moved on, so call this before next to
      // get the value of the combination next returns.
      Element[] elements = new Element[currentIndexes.length];
      for (int i = 0; i < currentIndexes.length; i++)
      {
         int index = dimensionIndexes[i];
         elements[i] = this.elements[index][currentIndexes[i]];
      }
      return cubeInfo.getCellValue(elements);
   }

   public boolean hasNext()
   {
      return currentIndexes != null;
   }

   public Element[][] next()
   {
      Element[][] retElements = new Element[elements.length][];
      for (int i = 0; i < currentIndexes.length; i++)
      {
         int index = dimensionIndexes[i];
         retElements[index] = new Element[] { this.elements[index][currentIndexes[i]] };
      }
      for (int i = 0; i < retElements.length; i++)
         if (retElements[i] == null) retElements[i] = elements[i];
      advance();
      return retElements;
   }

   private void advance()
   {
      if (currentIndexes[0] < dimensionSizes[0] - 1)
         currentIndexes[0]++;
      else
      {
         int dimension = 1;
         for (; dimension < currentIndexes.length; dimension++)
            if (currentIndexes[dimension] != dimensionSizes[dimension] - 1) break;
         // Every dimension past the first was at its last element, so the iteration ends.
         if (dimension >= currentIndexes.length)
            currentIndexes = null;
         else
         {
            currentIndexes[dimension]++;
            for (int i = 0; i < dimension; i++)
               currentIndexes[i] = 0;
         }
      }
   }
}
