/*
 * Evaluates an OLAP-read factor against a Palo cube by turning the factor's chain of OLAP inputs
 * into query axes and fetching cell values for them. execute first tries buildAxes for one linear
 * chain; if that fails, validateFactors builds mqnfList, and each of its chains is run through
 * loadValues and merged by coordinate. loadValues fills the shared fields values and coordinates,
 * which getValues, getTable and getResults then read, so execute must run before the getters.
 * elementIds and drilldowns are scratch fields passed from loadCoordinates to loadValues.
 */
package de.fenmedor.methods.olap;

import de.fenmedor.ModelerSettings;
import de.fenmedor.methods.olap.info.CubeSelection;
import de.fenmedor.methods.olap.info.CubeSelectionModel;
import de.fenmedor.model.elems.Factor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import org.palo.api.Cube;
import org.palo.api.Dimension;
import org.palo.api.Element;
import org.palo.api.OlapObject;
import org.palo.api.impl.Level;

public class CubeQuery implements ResultSource {
	/**
	 * True unless the system property is set to "false" in any case; read once when the class
	 * loads, it chooses grouped MQNFs (groupByHierarchy) over one chain per path (wrapFactors).
	 */
	public static final boolean optimize =
		!"false".equalsIgnoreCase(
			System.getProperty("de.fenmedor.olap.optimize"));

	protected final Olap olap;
	protected final Cube cube;
	protected final CubeSelection cubeInfo;

	protected final Factor factor;
	protected final boolean readOnly;

	/**
	 * Each entry is one axis, a list of factors; set by buildAxes, or per MQNF inside execute.
	 */
	protected List axes;
	/**
	 * One entry per MQNF, each a list of axes shaped like axes, run in turn by execute.
	 */
	protected List mqnfList;
	/**
	 * Factors whose Palo ID olap reports as unmapped, collected while loading coordinates and
	 * reset by each execute.
	 */
	protected List unmappedFactors;

	/**
	 * Scratch output of loadCoordinates, read by loadValues before the next axis overwrites it.
	 */
	private String[] elementIds;
	/**
	 * Drilldown depth per element of the last cube-dimension axis; only reallocated when that axis
	 * is a dimension.
	 */
	protected int[] drilldowns;

	/**
	 * After execute, values[i], coordinates.get(i) and results[i] describe the same cell group.
	 */
	protected double[] values;
	protected double[] results;
	protected List coordinates;

	protected Logger logger = 
		Logger.getLogger(CubeQuery.class.getPackage().getName());

	/**
	 * Rejects a null cube or factor and factors not marked OLAP-read; uses a fresh
	 * CubeSelectionModel when olap has no selection for the cube.
	 */
	public CubeQuery(Olap olap, Cube cube, Factor factor, boolean readOnly) {
		if (cube == null || factor == null || !factor.isOlapRead())
			throw new OlapStateException("Illegal Arguments");
		CubeSelection cs = olap.getCubeSelections().get(cube);
		if (cs == null)
			cs = new CubeSelectionModel(cube);

		this.olap = olap;
		this.cube = cube;
		this.cubeInfo = cs;
		this.factor = factor;
		this.readOnly = readOnly;
	}

	/**
	 * Row 0 holds one label per axis taken from the first coordinate, then one row of element
	 * names follows per coordinate, so a non-empty result has coordinates.size() + 1 rows; with no
	 * coordinates the list is empty.
	 */
	public List getTable() {
		int size = coordinates.size();
		List table = new ArrayList(size + 1);

		if (coordinates.size() > 0) {
			Element[] element = (Element[]) coordinates.get(0);
			String[] label = new String[element.length];
			for (int i = 0; i < element.length; ++i)
				label[i] = elementLabel(element[i]);
			table.add(label);
		}
		
		for (Iterator iter = coordinates.iterator(); iter.hasNext();) {
			Element[] element = (Element[]) iter.next();
			String[] wbo = new String[element.length];
			for (int i = 0; i < wbo.length; ++i)
				wbo[i] = element[i].getName();
			table.add(wbo);
		}
		return table;
	}

	/**
	 * Uses the dimension name when the dimension has no cube or its cube is a Palo cube, otherwise
	 * the hierarchy name.
	 */
	private String elementLabel(Element e) {
		Dimension dim = e.getDimension();
		Cube cube = dim.getCube();
		if (cube == null || cube.isPalo())
			return e.getDimension().getName();
		return e.getHierarchy().getName();
	}

	public double[] getResults() {
		return results;
	}

	public double[] getValues() {
		// Replaces NaN by 0 in the stored array itself, so later calls and callers already holding
		// the array also see zeros.
		if (ModelerSettings.isUnlabeledFlag() && values != null) {
			for (int i = 0; i < values.length; ++i)
				if (Double.isNaN(values[i]))
					values[i] = 0;
		}
		return values;
	}

	public void execute() {
		if (!cubeInfo.isValid()) {
			throw new OlapStateException("Query Error: Cube " 
				+ cube.getName() + "has no time dimensions");
		}

		// Getters return null if this run throws before filling them again.
		axes = null;
		mqnfList = null;
		unmappedFactors = new ArrayList();
		results = null;
		values = null;
		coordinates = null;

		// buildAxes returns false when the inputs don't form one linear chain; then each MQNF is
		// loaded separately and its cells are merged into lists kept sorted by coordinate.
		if (!buildAxes()) {
			validateFactors();
			logger.info("Execute " + mqnfList.size() + 
				" MQNFs for " + factor.getName());

			List mergedCoordinates = new ArrayList();
			List mergedValues = new ArrayList();
			for (int idx = 0; idx < mqnfList.size(); ++idx) {
				axes = (List) mqnfList.get(idx);
				loadValues();
				mergeValues(mergedCoordinates, mergedValues);
			}

			// Weights follow the merged, sorted coordinates, one per distinct cell.
			results = weights(mergedCoordinates);

			values = new double[mergedValues.size()];
			for(int i = 0; i < values.length; ++i)
				values[i] = ((Double)mergedValues.get(i)).doubleValue();

			coordinates = mergedCoordinates;
			return;
		}
		logger.info("Execute MQNF for " + factor.getName());

		// Single-chain case: buildAxes has already set axes.
		loadValues();
		results = weights(coordinates);
	}

	/**
	 * Inserts each cell of the last loadValues run into lists kept sorted by compareCoordinates.
	 * An unknown coordinate is inserted with its value; a known one adds the new value, where NaN
	 * never changes the total and a number replaces a NaN total. Example: stored NaN, new 3 gives
	 * 3; stored 2, new NaN stays 2.
	 */
	private void mergeValues(List mergedCoordinates, 
		List mergedValues) 
	{
		for (int i = 0; i < values.length; i++) {
			Element[] coordinate = (Element[]) coordinates.get(i);
			double value = values[i];

			int pos = findCoordinate(0, mergedCoordinates.size() - 1,
				mergedCoordinates, coordinate);

			if (pos < 0) {
				mergedCoordinates.add(-1 - pos, coordinate);
				mergedValues.add(-1 - pos, new Double(value));
			} else {			
				Double oldValue = (Double) mergedValues.get(pos);
				if (!Double.isNaN(value)) {
					if (Double.isNaN(oldValue.doubleValue()))
						mergedValues.set(pos, value);
					else
						mergedValues.set(pos, oldValue.doubleValue() + value);
				}
			}
		}
	}

	/**
	 * Recursive binary search over [from, to] that returns the index of an equal coordinate, or -1
	 * minus the insertion point. Example: an empty list searches (0, -1) and gets -1, so the
	 * caller inserts at index 0.
	 */
	private int findCoordinate(int from, int to,
		List coordinates, Element[] elements)
	{
		if (from > to)
			return -1 - from;
		int pos = (from + to) / 2;
		Element[] coordinate = (Element[]) coordinates.get(pos);
		int result = compareCoordinates(coordinate, elements);
		if (result == 0)
			return pos;
		if (result < 0)
			return findCoordinate(pos + 1, to, coordinates, elements);
		else
			return findCoordinate(from, pos - 1, coordinates, elements);
	}
	
	/**
	 * Lexicographic order: the first axis whose elements differ decides.
	 */
	private int compareCoordinates(Element[] left, Element[] right) {
		assert left.length == right.length;
		for (int i = 0; i < left.length; ++i) {
			int result = OlapHelper.compareElements(left[i], right[i]);
			if (result != 0)
				return result;
		}
		return 0;
	}

	/**
	 * Reorders every path so that measure factors, sorted by hierarchy ID, come first and cube
	 * factors come last in their found order, then checks that the paths can be merged before
	 * building mqnfList.
	 */
	private void validateFactors() {
		FactorPathFinder fpf = new FactorPathFinder(factor);
		Factor[][] paths = fpf.findPaths();

		int cubes = -1;
		List cubeFactors = new ArrayList();
		List measureFactors = new ArrayList();
		for (int path = 0; path < paths.length; ++path) {
			for (int fac = 0; fac < paths[path].length; ++fac) {
				Factor nextFactor = paths[path][fac];
				String nextID = nextFactor.getPaloId();
				if (olap.isCubeElement(nextID, this.cubeInfo))
					cubeFactors.add(nextFactor);
				else
					measureFactors.add(nextFactor);
			}

			// All paths must contain the same number of cube factors.
			if (cubes == -1)
				cubes = cubeFactors.size();
			else if (cubes != cubeFactors.size())
				throw new OlapStateException("Non Mergable Model");

			Factor[] sorted = (Factor[]) measureFactors
				.toArray(new Factor[measureFactors.size()]);
			sortByHierarchy(sorted);

			this.checkTypes(cubeFactors);

			// Writes back in place; the two lists together hold exactly the path's factors, so the
			// path keeps its length.
			int pos = 0;
			for (pos = 0; pos < sorted.length; ++pos)
				paths[path][pos] = sorted[pos];
			for (Iterator iter = cubeFactors.iterator(); iter.hasNext();)
				paths[path][pos++] = (Factor) iter.next();
			measureFactors.clear();
			cubeFactors.clear();
		}

		// Cube factors fill the last cubes slots of every path, and the slot lev places from the
		// end must share one hierarchy across all paths.
		for (int lev = 0; lev < cubes; ++lev) {
			List chain = new ArrayList();
			for (int fp = 0; fp < paths.length; ++fp) {
				int pos = paths[fp].length - 1;
				chain.add(paths[fp][pos - lev]);
			}
			if (!sameHierarchy(chain))
				throw new OlapStateException("Non Mergable Model");
		}

		if (optimize)
			mqnfList = groupByHierarchy(paths);
		else
			mqnfList = wrapFactors(paths);		
	}

	/**
	 * Puts each path into the first existing group that mergeChain accepts, otherwise starts a new
	 * group of single-factor lists. Merged paths are set to null in the caller's array.
	 */
	private List groupByHierarchy(Factor[][] paths) {
		List groups = new ArrayList();

		for (int fp = 0; fp < paths.length; ++fp) {
			for (int i = 0; i < groups.size(); ++i) {
				List nextGroups = mergeChain(paths[fp], (List) groups.get(i));
				if (nextGroups != null) {
					paths[fp] = null;
					groups.set(i, nextGroups);
					break;
				}
			}

			if (paths[fp] == null)
				continue;

			List newGroup = new ArrayList();
			for (int fac = 0; fac < paths[fp].length; ++fac) {
				List f1 = new ArrayList();
				f1.add(paths[fp][fac]);
				newGroup.add(f1);
			}
			groups.add(newGroup);
		}

		for (int grp = groups.size() - 1; grp >= 0; --grp) {
			if (groups.get(grp) == null)
				groups.remove(grp);
		}
		return groups;
	}

	/**
	 * Accepts the chain only if it has as many positions as the group and, walking from the last
	 * position down, each position either already holds that factor or differs once with a
	 * predecessor slot holding exactly the chain's predecessor factor; that one position is merged
	 * via mergeHierarchy. Returns the new group or null.
	 */
	private List mergeChain(Factor[] chain, List group) {
		int len = chain.length;		
		assert len > 1;

		if (len != group.size())
			return null;

		int prev = len - 1;
		boolean move = false;
		List result = new ArrayList(len);

		for (; prev >= 0; --prev) {
			/* so that f = group.get(prev - 1) is defined */
			int f = prev - 1; 
			// For position 0, position 1 serves as the neighbor to compare.
			if (f < 0)
				f = 1;

			List factor = Arrays.asList(new Factor[] { chain[f] });
			List next = Arrays.asList(new Factor[] { chain[prev] });
			List chainElem = (List) group.get(f);
			List nextElem = (List) group.get(prev);

			if (haveSameContent(next, nextElem))
				result.add(nextElem);
			else if (haveSameContent(factor, chainElem)) {
				// A second differing position makes the chain unmergeable.
				if (move)
					return null;
				else {
					List entry = mergeHierarchy(next, nextElem);
					if (entry == null)
						return null;
					result.add(entry);
					move = true;
				}
			} else
				return null;
		}

		// Entries were collected from the last position to the first.
		reverse(result);
		return result;
	}
	
	/**
	 * Combines two factor lists for one position when their first factors share a hierarchy. For
	 * non-cube factors, each factor of l1 must appear in l2 as often, by identity, or not at all.
	 * The result is l1 followed by the members of l2 not already in l1.
	 */
	private List mergeHierarchy(List l1, List l2) {
		String guid1 = ((Factor) l1.get(0)).getPaloId();
		String guid2 = ((Factor) l2.get(0)).getPaloId();
		String hier1 = olap.getHierarchyId(guid1);
		String hier2 = olap.getHierarchyId(guid2);

		if (!hier1.equals(hier2))
			return null;

		if (!olap.isCubeElement(guid1, this.cubeInfo)) {
			Iterator iter = l1.iterator();
			while (iter.hasNext()) {
				Factor s = (Factor) iter.next();
				int count1 = countIdentity(l1, s);
				int count2 = countIdentity(l2, s);
				if (count1 != count2 && count2 != 0)
					return null;
			}
		}

		List result = new ArrayList();
		result.addAll(l1);
		for (Iterator iter = l2.iterator(); iter.hasNext();) {
			Factor f = (Factor) iter.next();
			if (!l1.contains(f))
				result.add(f);
		}
		return result;
	}

	/**
	 * Non-cube axes give element IDs used as they are, and cube-dimension axes are expanded to
	 * sorted unique descendants. The request lists non-cube axes first, then cube axes, and each
	 * run of dest consecutive cells is summed to one value.
	 */
	protected void loadValues() {
		if (axes == null || axes.size() == 0)
			throw new OlapStateException("Illegal Coordinate");

		List levels = new ArrayList(axes.size());
		List lists = new ArrayList();
		List drilldowns = new ArrayList();

		for (int idx = 0; idx < axes.size(); idx++) {
			if (loadCoordinates((List) axes.get(idx))) {
				lists.add(this.elementIds);
				drilldowns.add(this.drilldowns);
			} else
				levels.add(this.elementIds);
		}

		// dest is the product of the non-cube axis lengths, the number of cells summed per value;
		// an empty axis gives 0 and stops the query, and with no such axis dest stays 1.
		int dest = 1;
		for (Iterator iter = levels.iterator(); iter.hasNext();)
			dest *= ((String[]) iter.next()).length;
		if (dest <= 0)
			throw new OlapException("Internal Error");

		prepareMerge(lists, drilldowns);

		List coordLists = new ArrayList(lists.size());
		for (int idx = 0; idx < lists.size(); idx++) {
			List ce = collectDescendants((String[]) lists.get(idx), 
				(int[]) drilldowns.get(idx));
			Element[] orderedUniqueCoords = sortUnique(ce);

			String[] uniqueIDs = new String[orderedUniqueCoords.length];
			for (int val = 0; val < uniqueIDs.length; ++val)
				uniqueIDs[val] = orderedUniqueCoords[val].getUniqueName();

			levels.add(uniqueIDs);
			coordLists.add(orderedUniqueCoords);
		}

		Double[] fullValues = cube.getDataArray(
			(String[][]) levels.toArray(new String[levels.size()][]));
		this.values = sumGroups(fullValues, dest);

		/* the axis are expected to be sorted reversely, so we reorder
		 * the coordinates here */
		coordLists = reverse(coordLists);

		this.coordinates = cartesianProduct(coordLists);
	}

	/**
	 * Builds every combination of one element per array, with the last array varying fastest. An
	 * empty sequence is returned as the same list.
	 */
	protected List cartesianProduct(List sequence) {
		int size = sequence.size();
		if (size == 0)
			return sequence;

		/* allocate vector */
		int[] idx = new int[size];
		for (int i = 0; i < size; ++i)
			idx[i] = 0;

		/* determine size */
		int total = 1;
		int[] len = new int[size];
		for (int i = 0; i < size; ++i) {
			int length = ((Element[]) sequence.get(i)).length;
			total *= length;
			len[i] = length;
		}
		List result = new ArrayList(total);

		/* foreach cartesian product component ... */
		do {
			/* ... build the coordinate ... */
			Element[] cartCoord = new Element[size];
			for (int j = 0; j < size; ++j)
				cartCoord[j] = ((Element[]) sequence.get(j))[idx[j]];

			/* ... and add it to the result */
			result.add(cartCoord);
		} while (nextIndex(idx, len));

		return result;
	}

	/**
	 * Odometer step: increments the last index and carries left on overflow, returning false once
	 * all indices wrap to zero. Example: len {2,3} runs {0,0},{0,1},{0,2},{1,0},...,{1,2}, then
	 * returns false.
	 */
	private boolean nextIndex(int[] idx, int[] len) {
		assert idx.length == len.length;
		for (int i = idx.length - 1; i >= 0; i--) {
			++idx[i];
			if (idx[i] == len[i]) {
				idx[i] = 0;
				continue;
			}
			return true;
		}
		return false;
	}

	/**
	 * Sorts with OlapHelper.compareElements and drops entries that are the same object as their
	 * sorted predecessor.
	 */
	protected Element[] sortUnique(List coordList) {
		/* converting to array and sorting */
		Element[] c = (Element[]) coordList.toArray(new Element[coordList
				.size()]);
		Arrays.sort(c, new Comparator() {
			public int compareElements(Element e1, Element e2) {
				return OlapHelper.compareElements(e1, e2);
			}

			public int compare(Object o1, Object o2) {
				return compareElements((Element) o1, (Element) o2);
			}
		});

		/* removing duplicates */
		List uniq = new ArrayList();
		Element prev = null;
		for (int i = 0; i < c.length; i++) {
			if (c[i] != prev) {
				uniq.add(c[i]);
				prev = c[i];
			}
		}

		return (Element[]) uniq.toArray(new Element[uniq.size()]);
	}

	public void prepareMerge(List elementIDs, List drilldowns) {
		if (1 >= elementIDs.size()) {
			return;
		}
	}

	public void checkTypes(List coordinateList) {
		if (1 >= coordinateList.size())
			return;

		boolean isFactor = coordinateList.get(0) instanceof Factor;
	}

	/**
	 * Gives weight i + 1 to the i-th coordinate, so three coordinates give {1, 2, 3}; no
	 * coordinates give the single weight {1}.
	 */
	public double[] weights(List coordinates) {
		int len = coordinates.size();

		if (len == 0)
			return new double[] { 1 };

		double[] weights = new double[len];
		for (int i = 0; i < weights.length; ++i)
			weights[i] = i + 1;
		return weights;
	}

	/**
	 * Sorts in place by the hierarchy ID string of each factor's Palo ID.
	 */
	private void sortByHierarchy(Factor[] factors) {
		Arrays.sort(factors, new Comparator() {
			public int compareFactors(Factor a, Factor b) {
				String hierA = olap.getHierarchyId(a.getPaloId());
				String hierB = olap.getHierarchyId(b.getPaloId());
				return hierA.compareTo(hierB);
			}

			public int compare(Object o1, Object o2) {
				return compareFactors((Factor) o1, (Factor) o2);
			}
		});
	}

	/**
	 * Sums each block of dim consecutive cells, skipping null and NaN; a block with no number
	 * yields NaN. Example: dim 2 and {1, NaN, null, null} give {1, NaN}. Cells past the last full
	 * block are left out.
	 */
	protected double[] sumGroups(Double[] sums, int dim) {
		double[] groupSums = new double[sums.length / dim];
		Double cur = null;

		for (int i = 0; i < groupSums.length; i++) {
			for (int j = 0; j < dim; j++) {
				Double tmp = sums[i * dim + j];
				if (tmp == null || Double.isNaN(tmp.doubleValue()))
					continue;
				if (cur == null || Double.isNaN(cur.doubleValue()))
					cur = tmp;
				else
					cur = new Double(cur.doubleValue() + tmp.doubleValue());
			}
			if (cur != null)
				groupSums[i] = cur.doubleValue();
			else
				groupSums[i] = Double.NaN;
			cur = null;
		}

		return groupSums;
	}

	/**
	 * Resolves each ID to a Level or an Element and appends its descendants, down to depth max[i],
	 * into one list; repeats across IDs are removed later by sortUnique. An unknown ID throws.
	 */
	protected List collectDescendants(String[] ids, int[] max) {
		ArrayList list = new ArrayList(128);
		for (int i = 0; i < ids.length; i++) {
			OlapObject child = this.olap.getOlapObject(ids[i], true);
			if (child == null)
				throw new OlapException("Unknown element: "
						+ olap.getDisplayName(ids[i]));
			if (child instanceof Level) {
				((Level) child).getDescendent(list, max[i]);
			} else if (child instanceof Element) {
				((Element) child).getDescendent(list, max[i]);
			} else {
				throw new OlapException("OLAP Bug(L10000), call EXAMPLECO Daoen");
			}
		}
		return list;
	}

	/**
	 * The first factor decides whether the whole axis is a cube dimension. Dimension axes keep the
	 * raw Palo IDs with their drilldowns, while other axes are mapped through olap.getElementId.
	 * Returns that decision.
	 */
	protected boolean loadCoordinates(List factors) {
		int len = factors.size();
		String guid = ((Factor) factors.get(0)).getPaloId();
		boolean dimension = olap.isCubeElement(guid, this.cubeInfo);

		this.elementIds = new String[len];
		if (dimension)
			this.drilldowns = new int[len];

		for (int i = 0; i < len; ++i) {
			Factor f = (Factor) factors.get(i);
			guid = f.getPaloId();
			if (olap.isUnmapped(guid))
				unmappedFactors.add(f);
			if (dimension) {
				this.elementIds[i] = guid;
				this.drilldowns[i] = f.getDrilldown();
			} else
				this.elementIds[i] = olap.getElementId(guid);
		}

		return dimension;
	}

	/**
	 * Follows the OLAP inputs of each axis's first factor, and those inputs become the next axis.
	 * Returns false when an input list spans several hierarchies or another factor of the axis has
	 * different inputs, and returns true with axes set once an axis has no inputs. Throws on a
	 * repeated hierarchy or on a factor seen before.
	 */
	public boolean buildAxes() {
		ArrayList result = new ArrayList();
		List axis = new ArrayList(1);
		axis.add(factor);
		result.add(axis);
		HashSet used = new HashSet();
		HashSet hierarchies = new HashSet();

		while (true) {
			axis = (List) result.get(result.size() - 1);
			used.addAll(axis);

			String firstGUID = ((Factor) axis.get(0)).getPaloId();
			String hier = olap.getHierarchyId(firstGUID);
			if (hierarchies.contains(hier)) 
				throw new OlapStateException("The hierarcyh of " + olap.getDisplayName(firstGUID) 
					+ " already appears in the axis.");

			hierarchies.add(hier);
			List newAxis = OlapHelper.getOlapInputs(((Factor) axis.get(0)));

			for (Iterator iter = newAxis.iterator(); iter.hasNext();) {
				Factor f = (Factor) iter.next();
				if (used.contains(f))
					throw new GraphLoopException(f.getName());
			}

			if (!sameHierarchy(newAxis))
				return false;

			for (int i = 1; i < axis.size(); ++i) {
				List next = OlapHelper.getOlapInputs((Factor) axis.get(i));
				if (!this.haveSameContent(newAxis, next))
					return false;
			}

			if (newAxis.isEmpty()) {
				axes = result;
				return true;
			}
			result.add(newAxis);
		}
	}

	/**
	 * Reverses in place and returns the same list.
	 */
	protected List reverse(List coordinates) {
		int len = coordinates.size() - 1;
		for (int idx = 0; idx < len; ++idx, --len) {
			Object tmp = coordinates.get(idx);
			coordinates.set(idx, coordinates.get(len));
			coordinates.set(len, tmp);
		}
		return coordinates;
	}

	/**
	 * Counts occurrences by reference, not by equals.
	 */
	private int countIdentity(List l, Object s) {
		Iterator iter = l.iterator();
		int count = 0;
		while (iter.hasNext()) {
			Object next = iter.next();
			if (s == next)
				++count;
		}
		return count;
	}

	/**
	 * True when the sizes match and both lists together hold no more distinct members than one
	 * list; for lists without repeats, this means the same members in any order.
	 */
	protected boolean haveSameContent(List left, List right) {		
		assert left != null && right != null;
		int lsize = left.size();
		int rsize = right.size();
		if (lsize != rsize)
			return false;
		Set bset = new HashSet();
		bset.addAll(left);
		bset.addAll(right);
		if (lsize == bset.size())
			return true;
		return false;
	}

	/**
	 * Null, empty or single-entry lists count as one hierarchy; otherwise each entry is compared
	 * with the first.
	 */
	protected boolean sameHierarchy(List list) {
		if (list == null)
			return true;
		int size = list.size();
		if (size <= 1)
			return true;
		String id = ((Factor) list.get(0)).getPaloId();

		for (int i = 1; i < size; ++i)
			if (!olap.isSameHierarchy(id, ((Factor) list.get(i)).getPaloId()))
				return false;

		return true;
	}

	/**
	 * Turns each path into a chain of single-factor axes, with no grouping.
	 */
	private List wrapFactors(Factor[][] factors) {
		List result = new ArrayList(factors.length);
		for (int pos = 0; pos < factors.length; ++pos) {
			List chain = new ArrayList(factors[pos].length);
			for (int fp = 0; fp < factors[pos].length; ++fp) {
				List inner = new ArrayList(1);
				inner.add(factors[pos][fp]);
				chain.add(inner);
			}
			result.add(chain);
		}
		return result;
	}	
}
