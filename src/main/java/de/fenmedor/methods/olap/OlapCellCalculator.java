/*
 * Computes the values for a set of cube axes by reading every cell of a Cartesian block from the
 * cube and summing them into result cells. loadValues drives the steps. loadCoordinates turns each
 * axis into elements. The drillable axes, together with root elements added by addRootElements,
 * are ordered by prepareMerge and expanded with getDescendants. addDefaultElements pads the cube
 * dimensions that no axis covers, and alignDimensions puts every list into cube dimension order.
 * aggregateValues then folds the flat data array into one value per combination of expanded
 * elements, summing over the other dimensions.
 */
package de.fenmedor.methods.olap;

import de.fenmedor.model.elems.Factor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.palo.api.Cube;
import org.palo.api.Dimension;
import org.palo.api.Element;
import org.palo.api.OlapObject;

public class OlapCellCalculator extends CubeQuery {

	/**
	 * Written by loadCoordinates for one axis and read straight afterwards by loadValues. Each
	 * call creates a new array, so the reference already stored in roots or cells is not
	 * overwritten by the next axis.
	 */
	private Element[] coordinateElements;

	public OlapCellCalculator( Olap theOlap, Cube theCube, Factor theResult, boolean readOnly){
		super( theOlap, theCube, theResult, readOnly);
	}
	
	@Override
	protected void loadValues(){
		if (axes==null || axes.size()==0)
			// illegal state
			throw new OlapStateException("Illegal Coordinate");
		
		
		List<Element[]> cells = new ArrayList<Element[]>(axes.size());
		
		// must handle the root elements separately:
		List<Element[]> roots = new ArrayList<Element[]>();
		// Kept parallel to roots: drill.get(i) holds one depth per element of roots.get(i). Every
		// later step adds, drops or reorders both lists together.
		List<int[]> drill = new ArrayList<int[]>();
		for( int i=0, anz = axes.size(); i<anz ; i++){						
			boolean quickInfo = loadCoordinates( (List)axes.get(i) );
			if (quickInfo){
				// with drilldowns
				roots.add(this.coordinateElements);
				drill.add( this.drilldowns);
			}
			else
				// just elements: no drillTo-Depths
				cells.add(this.coordinateElements);				
		}

		// Roots are completed with every selected dimension before prepareMerge orders them, and
		// only then expanded.
		addRootElements(roots, drill);
	
		prepareMerge(roots, drill);
		
		// expand the drilldown specifications:
		List<Element[]> deltas = new ArrayList<Element[]>(roots.size());
		for ( int i=0; i<roots.size(); i++){
			//bei effektiven Dims (roots) die Desc. berechnen...
			Element[] root = (Element[])roots.get(i);
			int[] drilldown = (int[])drill.get(i);			
			List<Element> descendants = getDescendants(root, drilldown);
			Element[] delta = toElementArray(descendants);
			deltas.add(delta);	
			// Each expanded list is appended after the plain element lists, so the deltas form the
			// tail of cells. addDefaultElements inserts at the front to keep it so, and
			// alignDimensions finds the deltas by that position.
			cells.add( delta );								
		}
		addDefaultElements( cells );		
		// offsets[k] is the cube dimension position that deltas.get(k) takes once cells is
		// reordered.
		int[] offsets = alignDimensions( cells, deltas.size());
		
		Element[][] theDataCoords = (Element[][])cells.toArray( new Element[cells.size()][] );
		// get all relevant values, even the unwanted sparse data:
		Object[] values = this.cube.getDataArray( theDataCoords );
		
		// analyse the values and calculate the relevant cells:
		// the size of each cell list:
		int[] sizes = new int[cells.size()];
		for( int i=0; i< sizes.length; i++){
			Element[] elemArray =(Element[])cells.get(i);
			sizes[i] = elemArray.length;
		}
		int[] incrementSizes = new int[ deltas.size() ];
		for( int i=0; i< incrementSizes.length; i++){
			Element[] elemArray =(Element[])deltas.get(i);
			incrementSizes[i] = elemArray.length;
		}

		// coordinates must be set before aggregateValues runs, because its size fixes the length
		// of the result array.
		this.coordinates = this.cartesianProduct(reverse(deltas));		
		this.values = aggregateValues( values, sizes, offsets, incrementSizes );
	}
	
	
	/**
	 * Walks every position of the data array with one counter per dimension and maps it to a
	 * result cell using only the expanded dimensions. The loop assumes values is laid out with the
	 * first cube dimension varying fastest, as nextIndex advances. For two deltas of sizes 3 and
	 * 2, cellIndex = c0 + 3*c1, giving 6 result cells. Counters of padding and plain dimensions do
	 * not enter the index, so all their cells are summed into the same result.
	 */
	private double[] aggregateValues(Object[] values, int[] sizes, int[] offsets, int[] incs){
		
		assert offsets.length == incs.length;

		Double[] result = new Double[this.coordinates.size()];

		// loop through all values
		int[] counters = new int[sizes.length];
		
		int position = 0;
		int step = 0;
		int cellIndex = 0;
		do {
			cellIndex = 0;
			for (int o = 0; o < offsets.length; o++) {
				// get proper factor for current dimension
				if (o == 0)
					step = 1;
				else
					step *= incs[o - 1];
				// add increment index and factor to current position
				cellIndex += counters[offsets[o]] * step;
			}
			// position advances for every entry, Double or not, so it stays in step with the
			// counters.
			Object object = values[position++];
			if (object instanceof Double) {
				// fill the Multi Dimensional Array with aggregate values:
				Double before = (Double)object;
				Double current = result[cellIndex];
				// In a do-while, continue jumps to the while condition, so nextIndex still
				// advances the counters after a null or NaN entry.
				if (before==null || Double.isNaN(before.doubleValue()))
					continue;
				// The first real value replaces an empty or NaN cell; later ones are added to it.
				if (current==null || Double.isNaN(current.doubleValue()))
					result[cellIndex] = before;
				else{
					result[cellIndex] = current + before;
				}
			}
		} while (nextIndex(counters, sizes));
		
		// convert to regular double array
		double[] theValues = new double[result.length];
		for( int i=0; i< theValues.length; i++){
			// Cells that never received a real value become NaN.
			if (result[i]==null)
				theValues[i] = Double.NaN;
			else
				theValues[i] = result[i].doubleValue();
		}		
		return theValues;
	}
	
	
	/**
	 * Advances the counters like an odometer whose first digit turns fastest, each digit wrapping
	 * at its maxValue. With maxValues {2,3} the sequence is {0,0}, {1,0}, {0,1} … {1,2}. After
	 * that every digit wraps, and false is returned with all counters back at zero, so the walk
	 * ends after 6 steps.
	 */
	private boolean nextIndex(int[] counters, int[] maxValues) {
		
		assert counters.length == maxValues.length;
		
		for( int i=0; i< counters.length; i++){
			if ( ++counters[i] != maxValues[i])
				return true;
			counters[i] = 0;
		}		
		return false;
	}


	/**
	 * Reorders cells in place into the cube's dimension order, matching each list by the dimension
	 * of its first element, so every list must be non-empty. The last numIncs entries must be the
	 * deltas. Example with 4 dimensions and 2 deltas: entries 2 and 3 are the deltas. Entry j=3
	 * gives inc=1, and if that list belongs to cube dimension 0, then offsets[1]=0.
	 */
	private int[] alignDimensions(List cells, int numIncs ) {
		Dimension[] dims = this.cube.getDimensions();
		int[] offsets = new int[numIncs];
		
		int numDimensions = dims.length;		
		assert cells.size() == numDimensions;
		
		List<Object> newcells = new ArrayList<Object>();

		for (int i = 0; i < numDimensions; i++) {
			for (int j = 0; j < numDimensions; j++) {
				Element[] actual = (Element[]) cells.get(j);
				if (dims[i].equals(actual[0].getDimension())) {
					newcells.add(actual);
					int inc = j - (numDimensions - numIncs );
					if (inc>=0)
						offsets[inc] = i;  
				}
			}
		}
		cells.clear();
		cells.addAll(newcells);
		return offsets;
	}

	/**
	 * Reorders the parallel roots and drill lists into the order of the selected dimensions. For
	 * each dimension only the first root array whose first element lies in it is kept, and arrays
	 * of unselected dimensions are dropped. With one root or none, both lists are left as they
	 * are.
	 */
	@Override
	public void prepareMerge( List roots, List drill ){
		// der Merge der Root-Coordinaten folgt der Reihenfolge der ausgewaehlten Dims
		if (roots.size()<=1)
			return; 
		// deshalb Vergleiche mit allen ausgewaehlten Dims!
		List<Dimension> dims = this.cubeInfo.selectedDimensions();
		
		// Holds root and drill arrays alternately, so both lists can be rebuilt in the same order.
		List pairs = new ArrayList();
		for( int i=0; i< dims.size(); i++){
			Dimension dim = (Dimension)dims.get(i);
			// suche passende Root-Elements-Array :
			for( int j=0; j< roots.size(); j++ ){
				Element[] root = (Element[])roots.get(j);
				if (root[0].getDimension().equals( dim )){
					pairs.add( root );
					pairs.add( drill.get(j) );
					break;
				}
			}
		}
		roots.clear();
		drill.clear();
		for( int i=0; i< pairs.size()/2; i++){
			roots.add( pairs.get(2*i) );
			drill.add( pairs.get(2*i+1) );
		}		
	}
	
	/**
	 * Orders factors the way prepareMerge orders roots. Each factor is resolved to its element,
	 * the first factor per selected dimension is kept in selection order, and factors of
	 * unselected dimensions are dropped.
	 */
	@Override
	public void sortFactors( List factors ){
		// die Faktoren nach der Reihenfolge der ausgewaehlten Dims ordnen
		if (factors.size()<=1)
			return;
		List<Dimension> dims = this.cubeInfo.selectedDimensions();
		List sorted = new ArrayList();
		for( int i=0; i< dims.size(); i++){
			Dimension dim = (Dimension)dims.get(i);
			for( int j=0; j< factors.size(); j++ ){
				Factor factor = (Factor)factors.get(j);
				if (((Element)this.olap.getOlapObject(factor.getPaloId())).getDimension().equals( dim )){
					sorted.add( factor );
					break;
				}
			}
		}
		factors.clear();
		factors.addAll( sorted );
	}
	
	/**
	 * Resolves one axis of factors into coordinateElements and reports whether the axis is
	 * drillable. The list must not be empty, and its first factor alone decides drillability.
	 * drilldowns is rewritten only for drillable axes, so its content belongs to this axis only
	 * when true is returned. Any id that does not resolve to an Element throws OlapException.
	 */
	@Override
	protected boolean loadCoordinates( List theFactors){
		int anzFactors = theFactors.size();
		boolean isQuick = this.olap.isDrillable( ((Factor)theFactors.get(0)).getPaloId(), this.cubeInfo);
		this.coordinateElements = new Element[anzFactors];
		if (isQuick)
			this.drilldowns = new int[anzFactors];
		for( int i=0; i< anzFactors; i++){
			Factor factor = (Factor)theFactors.get(i);
			String paloId = factor.getPaloId();
			if (isQuick)
				this.drilldowns[i] = factor.getDrilldown();			
			OlapObject obj = this.olap.getOlapObject(paloId);
			if (obj instanceof Element){
				this.coordinateElements[i] = (Element) obj;
			}else{
				throw new OlapException("Unknown element: "+this.olap.getLabel(paloId));
			}
		}
		return isQuick;
	}

	
	/**
	 * Collects the descendants of every root element into one list, each to the depth at the same
	 * index of drilldowns. drilldowns must be at least as long as root.
	 */
	protected List getDescendants( Element[] root, int[] drilldowns){
		ArrayList descendentList = new ArrayList(128);
		for( int i=0; i< root.length; i++ ){
			root[i].getDescendent( descendentList, drilldowns[i] );
		}
		return descendentList;
	}
	
	/**
	 * Every selected dimension not yet covered by a root array gets all its root elements, so the
	 * expansion spans the full selection.
	 */
	private void addRootElements( List roots, List depths){
		List<Dimension> dims =  this.cubeInfo.selectedDimensions();
		// ausgewaehlte Dims ohne Coordinate werden durch ROOT-Elemente aufgefuellt
		for( Dimension dimension : dims ){
			if (!containsDimension(roots,dimension ) ){
				Element[] rootElements = dimension.getRootElements();
				int[] drillTo = new int[ rootElements.length ];
				for( int i=0; i< drillTo.length; i++)
					drillTo[i] = Integer.MAX_VALUE; // expand completely
				roots.add(rootElements);
				depths.add( drillTo );
			}
		}
	}
	
	/**
	 * Checks only the first element of each array, so each array must hold elements of a single
	 * dimension. Used on both the roots and the cells lists.
	 */
	private boolean containsDimension( List roots, Dimension dimension){
		for( Iterator iter = roots.iterator(); iter.hasNext(); ){
			Element[] elements = (Element[])iter.next();
			if (dimension.equals(elements[0].getDimension()))
				return true;
		}
		return false;
	}
	
	
	/**
	 * Pads each cube dimension missing from cells with the elements selected for it. When none are
	 * selected, it uses the first root element of type 0 or 2. Inserting at index 0 keeps the
	 * deltas at the end of cells for alignDimensions.
	 */
	private void addDefaultElements( List cells  ){
		Dimension[] dims = this.cube.getDimensions();
		for( Dimension dimension : dims){
			if (!containsDimension(cells, dimension))
				// dimension nicht beruecksichtigt: ergaenze Element fuer dieses Dim!			
			{
				List<Element> elements = this.cubeInfo.selectedElements(dimension);
				if (elements == null)
					elements = new ArrayList<Element>();
				if (elements.isEmpty()) {
					Element[] rootElements = dimension.getRootElements();
					for (Element element : rootElements) {
						int type = element.getType();
						// erstes Root-Element vom Typ 0 oder 2
						if (0 == type
								|| 2 == type) {
							elements.add(element);
							break;
						}
					}
				}
				cells.add(0,
						(Element[]) elements
								.toArray(new Element[elements.size()]));
			}
		}
	}


	/**
	 * In read-only mode each coordinate's weight is the value cubeInfo holds for that element
	 * combination, and an empty list yields the single weight 1.0. Otherwise the superclass
	 * computes the weights.
	 */
	@Override
	public double[] weights( List coordinates ){
		if (this.readOnly){
			int anz =coordinates.size();
			if (anz==0)
				return new double[]{1.0};
			double[] weights = new double[anz];
			for( int i=0; i< weights.length;i++)
				weights[i] = this.cubeInfo.valueOf((Element[])	coordinates.get(i));				
			return weights;
		}
		else
			return super.weights(coordinates);
	}
	
}
