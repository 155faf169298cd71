/*
 * Loads cube values for the factor axes of a query. Drilldown axes are expanded into their
 * descendants, and every fetched cell is summed into the grid spanned by those expanded axes.
 * loadCoordinates drives the flow: loadFactorIds turns each axis into elements, and every
 * cube-info dimension without a drilldown axis gets its root elements as one. Drilldown axes are
 * then put in dimension order and expanded, the remaining cube dimensions are filled, and all
 * coordinate arrays are put in cube order before one getDataArray call. aggregate walks the
 * fetched data with nextCounter and maps each value to its cell.
 */
package de.fenmedor.methods.olap;

import de.fenmedor.model.elems.Factor;

import java.util.ArrayList;
import java.util.List;

import org.palo.api.Cube;
import org.palo.api.Dimension;
import org.palo.api.Element;
import org.palo.api.OlapObject;

public class DrilldownCoordinateSet extends MqnfQuery 
{
	/**
	 * Elements of the axis last read by loadFactorIds, a new array on every call, so the
	 * references kept in the coordinate lists stay distinct.
	 */
	private Element[] currentElements;

	public DrilldownCoordinateSet(Olap olap, Cube cube, Factor start, boolean timeMap)
	{
		super(olap, cube, start, timeMap);
	}

	@Override
	protected void loadCoordinates() 
	{
		if(currentAxis == null || currentAxis.size() == 0)
			throw new de.fenmedor.methods.olap.OlapException("Illegal Coordinate");
		
		final List<Element[]> coordinates = new ArrayList<Element[]>(currentAxis.size());
		final List<Element[]> knotCoordinates = new ArrayList<Element[]>();
		final List<int[]> drillDowns = new ArrayList<int[]>();
		
		final int len = currentAxis.size();
		for (int i = 0; i < len; i++) 
		{
			final List<Factor> factors = (List<Factor>) currentAxis.get(i);
			// Fills currentElements and, for a drilldown axis, drilldowns; the first factor alone
			// decides which kind of axis this is.
			final boolean hasDrilldown = loadFactorIds(factors);
				
			if(hasDrilldown)
			{
				knotCoordinates.add(currentElements);
				drillDowns.add(drilldowns);
			} 
			else
				coordinates.add(currentElements);
		}
		
		// Root defaults are added before the reorder so that prepareData also sorts them and
		// knotCoordinates and drillDowns stay index-parallel.
		addRootElements(knotCoordinates, drillDowns);
		prepareData(knotCoordinates, drillDowns);

		final List<Element[]> expandedList = new ArrayList<Element[]>(knotCoordinates.size());
		for (int i=0; i<knotCoordinates.size(); i++) 
		{
			final Element[] knots = knotCoordinates.get(i);
			final int[] levels = drillDowns.get(i);
			// Knots may share descendants; sortUnique drops repeats, and each expanded list is
			// appended after all plain axes in coordinates.
			final List<Element> descendants = collectDescendants(knots, levels);
			final Element[] unique = sortUnique(descendants);
			expandedList.add(unique);
			coordinates.add(unique);
		}
		
		// Missing dimensions are inserted at the front, so the expanded lists stay the last
		// expandedList.size() entries, which sortDimensions needs to locate them.
		addMissingDimensions(coordinates);
		final int[] dimensionIndexes = sortDimensions(coordinates, expandedList.size());
		final Object[] data = cube.getDataArray(coordinates.toArray(new Element[coordinates.size()][]));
			
		// Array length per cube dimension, the radix of each counter digit that aggregate uses to
		// walk data.
		final int[] coordinateIndex = new int[coordinates.size()];
		for (int i = 0; i < coordinateIndex.length; i++) 
		{
			coordinateIndex[i] = coordinates.get(i).length;
		}
		
		final int[] expandedCoordinateIndex = new int[expandedList.size()];
		for (int i = 0; i < expandedCoordinateIndex.length; i++) 
		{
			expandedCoordinateIndex[i] = expandedList.get(i).length;
		}
		
		coordinateElements = crossProduct(expandedList);
		// aggregate sizes its result by coordinateElements, so the cross product has to be
		// assigned first.
		values = aggregate(data, coordinateIndex, dimensionIndexes, expandedCoordinateIndex);
	}

	/**
	 * Sums the fetched cube values into the cells spanned by the drilled-down dimensions.
	 */
	private double[] aggregate(Object[] data,
			int[] coordinates,
			int[] dimensionIndexes,
			int[] expandedsize) 
	{
		assert dimensionIndexes.length == expandedsize.length;
		// One slot per result cell; null marks a cell that has received no number yet and becomes
		// NaN at the end.
		final Double[] aggValues = new Double[coordinateElements.size()];
		final int[] indexes = new int[coordinates.length];
		
		int finalIndex = 0;
		int mult = 0;
		int d = 0;
		
		// The counter starts at all zeros and visits each combination once, dimension 0 changing
		// fastest; data[d] is paired with the counter state, so data has to be laid out in that
		// order.
		do
		{
			// Mixed-radix index over the expanded dimensions, first one fastest: with expanded
			// sizes {3, 2} and digits 2 and 1 on those dimensions, finalIndex = 2*1 + 1*3 = 5.
			// Digits of the other dimensions do not enter, so their cells sum into the same slot.
			for (int i = 0; i < dimensionIndexes.length; i++) 
			{
				if(i == 0)
					mult = 1;
				else
					mult *= expandedsize[i-1];
				
				finalIndex += indexes[dimensionIndexes[i]] * mult;
			}
			
			final Object obj = data[d++];
			
			// Values that are not Doubles add nothing.
			if(obj instanceof Double)
			{
				final Double dval = (Double) obj;
			
				final Double d1 = aggValues[finalIndex];
				
				// NaN values are skipped, so a cell ends as NaN only when none of its values is a
				// number.
				if(dval != null && !dval.isNaN())
				{
					if(d1 == null || d1.isNaN())
					{
						aggValues[finalIndex] = dval;
					} 
					else
					{
						aggValues[finalIndex] = d1 + dval;
					}
				}
			}
			
			finalIndex = 0;
		} while(nextCounter(indexes, coordinates));
		
		final double[] result = new double[aggValues.length];
		for (int i = 0; i < result.length; i++) 
		{
			if(aggValues[i] != null)
				result[i] = aggValues[i].doubleValue();
			else
				result[i] = Double.NaN;
		}
		
		return result;
	}

	/**
	 * Advances a mixed-radix counter; returns false once it has wrapped around.
	 */
	private boolean nextCounter(int[] index, int[] size) 
	{
		assert index.length == size.length;
		
		// Digit 0 moves fastest; a digit reaching its size wraps to 0 and carries. With sizes {2,
		// 3}, {1, 0} becomes {0, 1}, and {1, 2} wraps to {0, 0} and returns false.
		for (int i = 0; i < index.length; i++) 
		{
			++index[i];
			if(index[i] == size[i])
				index[i] = 0;
			else
				return true;
		}
		
		return false;
	}
	
	/**
	 * Puts the coordinates into the cube's dimension order and returns the positions of the last objCnt coordinates.
	 */
	private int[] sortDimensions(List<Element[]> coordinates, int objCnt) 
	{
		final Dimension[] dimensions = cube.getDimensions();
		final int[] dimensionIndexes = new int[objCnt];
		
		final int maxLen = dimensions.length;
		assert coordinates.size() == maxLen;
		
		final List<Element[]> sortedCoordinates = new ArrayList<Element[]>();
		
		// Arrays are matched to cube dimensions by their first element, so each has to be
		// non-empty and of one dimension.
		for (int i = 0; i < maxLen; i++) 
		{
			for (int j = 0; j < maxLen; j++) 
			{
				final Element[] elements = coordinates.get(j);
				
				if(dimensions[i].equals(elements[0].getDimension()))
				{
					sortedCoordinates.add(elements);
					// The expanded lists are the last objCnt entries: with 4 dimensions and objCnt
					// 2, j = 2 and j = 3 give offsets 0 and 1, each storing its cube position i.
					final int offset = j - (maxLen - objCnt);
					if(offset >= 0)
						dimensionIndexes[offset] = i;
				}
			}
		}
		
		coordinates.clear();
		coordinates.addAll(sortedCoordinates);
		
		return dimensionIndexes;
	}

	@Override
	public void prepareData(List knotCoordinates, List drillDowns) 
	{
		if(knotCoordinates.size() <= 1) return;
		
		final List<Dimension> dims = this.cubeInfo.getDimensions();
		final List<Element[]> nodes2 = new ArrayList<Element[]>();
		final List<int[]> drillDowns2 = new ArrayList<int[]>();
		
		// Keeps the first knot set per cube-info dimension in that order; extra sets of a
		// dimension and sets outside cube info are dropped, and drillDowns moves in step.
		for (int i = 0; i < dims.size(); i++) 
		{
			final Dimension dimension = dims.get(i);
			
			for (int j = 0; j < knotCoordinates.size(); j++) 
			{
				final Element[] currentNodes = (Element[]) knotCoordinates.get(j);
				if(currentNodes[0].getDimension().equals(dimension))
				{
					nodes2.add(currentNodes);
					drillDowns2.add((int[])drillDowns.get(j));
					break;
				}
			}
		}
		
		knotCoordinates.clear();
		knotCoordinates.addAll(nodes2);
		
		drillDowns.clear();
		drillDowns.addAll(drillDowns2);
	}
	
	@Override
	public void checkFactors(List factors) 
	{
		if(factors.size() <= 1) return;
		
		final List<Dimension> dims = this.cubeInfo.getDimensions();
		final List<Factor> factors2 = new ArrayList<Factor>();
		
		for (int i = 0; i < dims.size(); i++) 
		{
			final Dimension dimension = dims.get(i);
			
			for (int j = 0; j < factors.size(); j++) 
			{
				final Factor currentFactor = (Factor) factors.get(j);
				// Each factor is resolved to its element to learn its dimension; only the first
				// factor per dimension is kept.
				final Element element = (Element) olap.resolveObject(currentFactor.getPaloId());
				if(element.getDimension().equals(dimension))
				{
					factors2.add(currentFactor);
					break;
				}
			}
		}
		
		factors.clear();
		factors.addAll(factors2);
	}

	@Override
	protected boolean loadFactorIds(List factors) 
	{
		final int len = factors.size();
		
		// factors has to hold at least one entry, since only the first one is checked against the
		// filter.
		final boolean hasDrilldown = olap.matchesFilter(((Factor) factors.get(0)).getPaloId(), cubeInfo);
		
		// Fresh arrays each call because loadCoordinates keeps the references; drilldowns is
		// replaced only for drilldown axes.
		currentElements = new Element[len];
		if(hasDrilldown)
			drilldowns = new int[len];
		
		for (int i = 0; i < len; i++) 
		{
			final Factor factor = (Factor) factors.get(i);
			final String targetId = factor.getPaloId();
	
			if(hasDrilldown)
				drilldowns[i] = factor.getDrilldown();
			
			final OlapObject resolveObject = olap.resolveObject(targetId);
			// An id that does not resolve to an element stops the load with an OlapException
			// naming its last key part.
			if(!(resolveObject instanceof Element))
				throw new OlapException("Unknown element: " + olap.lastKeyPart(targetId));
			
			currentElements[i] = (Element) resolveObject;
		}
		
		return hasDrilldown;
	}	
		
	protected List<Element> collectDescendants(Element[] elements, int[] drilldowns) 
	{
		// Each element appends descendants down to its own level from drilldowns; repeats are left
		// for the caller to remove.
		final ArrayList<Element> descendants = new ArrayList<Element>(128);
		for (int i = 0; i < elements.length; i++) 
		{
			elements[i].getDescendent(descendants, drilldowns[i]);
		}
		return descendants;
	}
	
	/**
	 * Adds the root elements with unlimited drilldown for every dimension that has no coordinates yet.
	 */
	private void addRootElements(List<Element[]> knotCoordinates, List drillDowns) 
	{
		final List<Dimension> dimensions = cubeInfo.getDimensions();
		
		for (Dimension dimension : dimensions) 
		{
			if(!containsDimension(knotCoordinates, dimension))
			{
				Element[] rootKnots = dimension.getRootElements();
				int[] levels = new int[rootKnots.length];
				for (int i = 0; i < levels.length; i++)
					levels[i] = Integer.MAX_VALUE;
				
				knotCoordinates.add(rootKnots);
				drillDowns.add(levels);
			}
		}		
	}

	private boolean containsDimension(List<Element[]> coordinates, Dimension dimension) 
	{
		for (Element[] elements : coordinates) 
		{
			// Only the first element is compared, so each array is taken to be non-empty and of
			// one dimension.
			if(dimension.equals(elements[0].getDimension()))
				return true;
		}
		return false;
	}

	/**
	 * This function adds the visible root knots of every missing dimension in 'currentElements'
	 */
	private void addMissingDimensions(List<Element[]> currentElements) 
	{
		final Dimension[] dimensions = cube.getDimensions();
		for (Dimension dim : dimensions) 
		{
			if(!containsDimension(currentElements, dim))
			{
				// Visible elements from cube info come first; otherwise only the first root
				// element whose type is 0 or 2 is used.
				List<Element> roots = cubeInfo.getElementsFor(dim);
				
				if(roots == null)
					roots = new ArrayList<Element>();
				
				if(roots.isEmpty())
				{
					final Element[] defaultRoots = dim.getRootElements();
					
					for (Element root : defaultRoots) {
						final int type = root.getType();
						if(0 == type || 2 == type)
						{
							roots.add(root);
							break;
						}
					}
				}
				
				currentElements.add(0, roots.toArray(new Element[roots.size()]));
			}
		}		
	}
	
	@Override
	public double[] defaultValues(List currentElements) 
	{
		if(!timeMap)
			return super.defaultValues(currentElements);
		
		// With a time map each coordinate's value is read from cube info; an empty list yields the
		// single value 1.
		final int size = currentElements.size();
		
		if(size == 0)
			return new double[] { 1 };
		
		final double[] result = new double[size];
		
		for (int i = 0; i < result.length; i++) 
		{
			final Element[] elements = (Element[]) currentElements.get(i);
			result[i] = cubeInfo.getCellValue(elements);
		}
		
		return result;
	}
}
