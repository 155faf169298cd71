/*
 * Builds one element grid per path that FactorPathFinder returns for an OLAP factor; each grid
 * holds one ordered element list per cube dimension. For each path the sets in elementsByDimension
 * are cleared and filled with that path's elements. Dimensions left empty then get selected or
 * root elements, and each set is turned into an array in dimension order. replaceFactorElement can
 * later narrow one dimension of every grid to a single element.
 */
package de.fenmedor.methods.olap;

import de.fenmedor.model.elems.Factor;
import de.fenmedor.methods.olap.info.CubeSelection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.palo.api.Cube;
import org.palo.api.Dimension;
import org.palo.api.Element;

public class OlapFactorGrid {

	private Olap olap;
	private Cube cube;
	/**
	 * Maps a dimension id to the HashSet of elements gathered for the current path; the sets are
	 * reused and cleared for each path.
	 */
	private Map elementsByDimension;
	private CubeSelection selection;
	private List gridRows; // einzelne Grids
	
	public OlapFactorGrid( Olap theOlap, Cube theCube){
		if (theCube==null)
			throw new IllegalArgumentException("OLAP Error: Null Cube");
		this.olap = theOlap;
		this.cube = theCube;
		// May be null when the cube has no selection, in which case loadFactor does nothing.
		this.selection = theOlap.getCubeSelections().get(theCube);		
		this.elementsByDimension = new HashMap();
	}
	
	public void loadFactor( Factor theFactor){		
		if (theFactor==null || !theFactor.isOlap())
			return;
		
		if (this.selection==null)
			return;
		buildGrids(theFactor);
					
	}
	
	private void buildGrids(Factor theFactor) {
		Factor[][] paths = new FactorPathFinder(theFactor).collectPaths();
		if (paths == null || paths.length == 0)
			return; // nothing to do!
		// A new list is made for each call that finds paths; with no paths, the previous grids, or
		// null, stay in place.
		this.gridRows = new ArrayList();
		for( int i=0; i< paths.length; i++){
			// Clearing the sets for each path keeps elements of an earlier path out of this grid.
			prepareDimensionSets();
			for( int j=0; j< paths[i].length; j++){
				addElement( paths[i][j] );
			}
			Element[][] theGrid = collectElements();
			this.gridRows.add( theGrid);
		}		
	}
	
	/**
	 * Returns the internal list itself, which is null before any grid has been built.
	 */
	public List getGrids(){
		return this.gridRows;
	}
	
	/**
	 * Sets the dimension of f to the single element of f in every grid. Only the first matching
	 * entry of a grid is replaced, and empty entries are skipped. Does nothing before any grid
	 * exists, for a non-OLAP factor, or when the dimension is not found.
	 */
	public void replaceFactorElement( Factor f){
		if (f== null || !f.isOlap())
			return;
		if (this.gridRows== null)
			return ;
		// find dimension fuer Faktor
		String paloId = f.getPaloId();
		Dimension dimension = this.olap.findDimension(paloId);
		if (dimension==null)
			return ;
		Element el = (Element)this.olap.resolveObject( paloId);
		Element[] single = new Element[]{ el };		
		for( int i=0; i< this.gridRows.size(); i++){
			Element[][] grid = (Element[][])this.gridRows.get(i);
			for( int j=0; j< grid.length; j++){
				 if (grid[j].length>0)
				 if (dimension.equals(grid[j][0].getDimension())){
					grid[j] = single;
					break;
				 }
			}
		}
		
	}
	
	private void prepareDimensionSets(){
		// create HashMap mit Dimensions
		// die Elements fuer verschiedene Dimensions werden in Sets verwaltet 
		Dimension[] dims = OlapHelper.getCubeDimensions(this.cube);
		if (dims==null || dims.length==0){
			return;
		}
		for( Dimension dimension : dims){
			String dmId = dimension.getId();
			// keine Reihenfolge der Elements beachten, deshalb HashSet:
			HashSet elementSet = (HashSet)this.elementsByDimension.get( dmId );
			if (elementSet==null){
				this.elementsByDimension.put( dmId, new HashSet() );
			}else{
				elementSet.clear();
			}
		}
	}
	
	/**
	 * Throws IllegalStateException when the id does not resolve in this OLAP; the same element
	 * added twice is kept once by the set.
	 */
	private void addElement( Factor f ){
		String paloId = f.getPaloId();
		Element element = (Element)this.olap.resolveObject(paloId);
		if (element==null){
			// Faktor stammt nicht aus diesem OLAP
			throw new IllegalStateException("Wrong Olap Faktor "+f.getName());
		}
		Dimension dimension = element.getDimension();
		HashSet hashSet = (HashSet)this.elementsByDimension.get( dimension.getId());
		hashSet.add(element);
	}
	
	/**
	 * Relies on the map holding one entry per cube dimension, so that index i matches
	 * getDimensionAt(i). Dimensions in the selection are passed through
	 * OlapHelper.flattenLeafElements before ordering.
	 */
	private Element[][] collectElements(){
		// leere Dimensionen zuerst auffuellen
		fillRootElements();
		
		Element[][] elements = new Element[ this.elementsByDimension.size()][];
		for( int i=0; i< elements.length; i++){
			Dimension dimension = this.cube.getDimensionAt(i);
			String dmId = dimension.getId();
			Set set = (Set)this.elementsByDimension.get(dmId);
			Element[] theElementSet = (Element[])set.toArray(new Element[set.size()]);
			if (this.selection.containsDimension(dimension)){
				theElementSet = OlapHelper.flattenLeafElements(dimension, theElementSet);
			}
			elements[i] = expandToDimensionElements(theElementSet);
		}
		return elements;
	}
	
	/**
	 * An empty set is filled with the elements selected for its dimension or, when none are
	 * selected, with every root element of type 0 or 2.
	 */
	private void fillRootElements(){
		// eine Dimension kann Elemente enthalten, muss aber nicht
		for( Iterator iter = this.elementsByDimension.keySet().iterator(); iter.hasNext();){
			String key = (String)iter.next();
			HashSet set = (HashSet)this.elementsByDimension.get(key);
			if (set.isEmpty()){
				// keine Element in dieser Dimension: alle Root Elemente zeigen!
				// sicherheitshalber suche zuerst in den selected Bereichen
				Dimension dimension = this.cube.getDimensionById(key);		
				List rootSelected = this.selection.selectedElements(dimension);
				if (rootSelected==null || rootSelected.size()<=0){
					Element[] rootElements = dimension.getRootElements();
					for(Element element : rootElements ){
						int type = element.getType();
						// nur Root-Elemente vom Typ 0 und 2
						if (0==type || 2==type ){
							set.add(element);
						}
					}					
				}
				else{
					set.addAll( rootSelected );
				}
			}
		}		
	}
	

	/**
	 * Example: a set {c, a} in a dimension ordered a, b, c comes back as {a, c}.
	 */
	private Element[] expandToDimensionElements( Element[] elements){
		// Ordnet das geg. Set nach der Reihenfolge der Dimension, nimmt aber
		// keine anderen Elements hinzu: falls Element nicht im Set, wird es ignoriert.
		if (elements==null || elements.length<=1) // nichts zu ordnen
			return elements;
		Element[] allElements = elements[0].getDimension().getElements();
		Element[] result = new Element[ elements.length ];
		int ix = 0;
		for( Element element : allElements ){
			if (containsElement(elements,element) )
				result[ix++] = element;	
		}
		return result;		
	}
	
	/**
	 * Linear search by equals.
	 */
	private boolean containsElement( Element[] set, Element element){
		for( Element el : set)
			if (el.equals(element))
				return true;
		return false;
	}

}
