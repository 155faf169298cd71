/*
 * Turns an OLAP factor into cells, one per path that FactorPathFinder collects from it, each cell
 * holding one element array per cube dimension. For each path, buildCells resets the per-dimension
 * sets, collects each factor's element into its dimension's set, and builds the arrays.
 * buildElementArrays then fills empty dimensions with roots and puts each array in dimension
 * order. setFactorElement can afterwards pin one dimension of every cell to a single element.
 */
package de.fenmedor.methods.olap;

import de.fenmedor.methods.olap.info.CubeInfo;
import de.fenmedor.model.elems.Factor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.palo.api.Cube;
import org.palo.api.Dimension;
import org.palo.api.Element;

public class OlapCellGrid 
{
	private Cube cube;
	/**
	 * Element sets keyed by dimension id, reused and cleared for each path.
	 */
	private Map<String, Set<Element>> elementsByDimension;
	private CubeInfo info;
	private Olap olap;
	private List<Element[][]> cells;

	public OlapCellGrid(Olap olap, Cube cube)
	{
		if(cube == null)
			throw new IllegalArgumentException("OLAP Error: Null Cube");
		
		this.olap = olap;
		this.cube = cube;
		
		// Without cube info addFactor does nothing and getCells stays null.
		info = this.olap.getExplorer().getCubeInfo(cube);
		elementsByDimension = new HashMap<String, Set<Element>>();
	}
	
	public void addFactor(Factor factor)
	{
		if(factor == null) return;
		if(!factor.isOlap()) return;
		if(info == null) return;
		
		buildCells(factor);
	}

	/**
	 * Builds one cell per factor path, holding the elements of every cube dimension.
	 */
	private void buildCells(Factor factor) 
	{
		final FactorPathFinder pathFinder = new FactorPathFinder(factor);
		final Factor[][] paths = pathFinder.collectPaths();
		
		if(paths == null || paths.length == 0)
			return;
		
		// A new list per factor with paths, so only the cells of the last such factor remain.
		cells = new ArrayList<Element[][]>();
		
		for (int i = 0; i < paths.length; i++) 
		{
			resetSets();
			for (int j = 0; j < paths[i].length; j++) 
			{
				collectElement(paths[i][j]);
			}
			
			cells.add(buildElementArrays());
		}
	}

	public List<Element[][]> getCells() 
	{
		return cells;	
	}

	/**
	 * Replaces the elements of the factor's dimension in every cell by the factor's element.
	 */
	public void setFactorElement(Factor factor) 
	{
		if(factor == null) return;
		if(!factor.isOlap()) return;
		if(cells == null) return;
		
		final String targetId = factor.getPaloId();
		final Dimension dimension = olap.findDimension(targetId);
		if(dimension == null) return;
		
		final Element element = (Element) olap.resolveObject(targetId);
		final Element[] elements = new Element[] { element };
		
		for (int i = 0; i < cells.size(); i++) 
		{
			final Element[][] currentCell = cells.get(i);
			// Only the first array of the factor's dimension is replaced; empty arrays have no
			// element to read a dimension from and are skipped.
			for (int j = 0; j < currentCell.length; j++) 
			{
				if(currentCell[j].length > 0)
				{
					if(dimension.equals(currentCell[j][0].getDimension()))
					{
						currentCell[j] = elements;
						break;
					}
				}
			}
		}
	}
	
	private void resetSets() 
	{
		final Dimension[] array = OlapUtils.getCubeDimensions(cube);
		
		if(array == null || array.length == 0)
			return;
		
		for (Dimension dimension : array) 
		{
			final String id = dimension.getId();
			
			Set<Element> set = elementsByDimension.get(id);
			// A missing set is created; an existing one is cleared instead of replaced.
			if(set == null)
				elementsByDimension.put(id, new HashSet<Element>());
			else
				set.clear();
		}
	}

	private void collectElement(Factor current) 
	{
		final String targetId = current.getPaloId();
		final Element element = (Element) olap.resolveObject(targetId);
		if(element == null)
			throw new IllegalStateException("Wrong Olap Faktor " + current.getName());
			
		final Dimension dimension = element.getDimension();
		
		// Sets exist only for dimensions seen by resetSets, the dimensions of this cube.
		Set<Element> elementSet = elementsByDimension.get(dimension.getId());
		elementSet.add(element);
	}

	private Element[][] buildElementArrays() 
	{
		fillMissingRoots();
		
		final int size = elementsByDimension.size();
		final Element[][] elements = new Element[size][];
		
		// Position i comes from cube.getDimensionAt(i), so the map size has to equal the cube's
		// dimension count and the arrays follow cube order.
		for (int i = 0; i < size; i++) 
		{
			final Dimension dimension = cube.getDimensionAt(i);
			final String id = dimension.getId();
			final Set<Element> elementSet = elementsByDimension.get(id);
			Element[] currentElements = elementSet.toArray(new Element[elementSet.size()]);
			
			// Only dimensions known to cube info are flattened.
			if(info.containsDimension(dimension))
				currentElements = OlapUtils.flattenElements(dimension, currentElements);
		
			elements[i] = expandElements(currentElements);
		}
		
		return elements;
	}
	
	/**
	 * Fills every empty dimension set with the visible roots or, if there are none, with the matching root elements.
	 */
	private void fillMissingRoots() 
	{
		for (final String dimensionId : elementsByDimension.keySet()) 
		{
			final Set<Element> currentSet = elementsByDimension.get(dimensionId);
			if(!currentSet.isEmpty()) continue;
			
			final Dimension dimension = cube.getDimensionById(dimensionId);
			final List<Element> roots = info.getElementsFor(dimension);
			if(roots != null && roots.size() > 0)
			{
				currentSet.addAll(roots);
				continue;
			}
			
			final Element[] defaultRoots = dimension.getRootElements();
			
			// Every root element of type 0 or 2 is added; a dimension with none stays empty.
			for (Element root : defaultRoots) 
			{
				final int type = root.getType();
				if(0 == type || 2 == type)
				{
					currentSet.add(root);
				}
			}
		}
	}

	/**
	 * Orders the elements as they appear in their dimension.
	 */
	private Element[] expandElements(Element[] elements) 
	{
		if(elements == null || elements.length <= 1) 
			return elements;
		
		final Dimension dimension = elements[0].getDimension();
		// Walks the dimension's elements in order and keeps those in the input, so the result
		// follows dimension order.
		final Element[] subKnots = dimension.getElements();
		final Element[] result = new Element[elements.length];
		
		int resultSize = 0;
		for (Element element : subKnots) 
		{
			if(containsElement(elements, element))
			{
				result[resultSize++] = element;
			}
		}
		
		return result;
	}

	private boolean containsElement(Element[] rootKnotElements, Element knot) 
	{
		for (final Element element : rootKnotElements) 
		{
			if(element.equals(knot))
				return true;
		}

		return false;
	}	
}
