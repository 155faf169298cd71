/*
 * Runs a data query against an OLAP cube for one factor and the chain of factors it draws from.
 * execute first checks whether the source graph forms a single axis (isSingleMqnf). If it does
 * not, it gathers every source path and groups the paths into axes (buildMqnfs, then
 * groupMergeable or toSingleGroups). loadCoordinates turns each axis into key arrays, fetches the
 * cells, sums away the non-OLAP dimensions and pairs each sum with an element tuple. Results from
 * several axes are merged into one sorted list. currentAxis, paloIds, drilldowns, values and
 * coordinateElements are working state shared by these steps, so execute must run before getTable,
 * getValues or getResults.
 */
package de.fenmedor.methods.olap;

import de.fenmedor.ModelerSettings;
import de.fenmedor.methods.olap.info.CubeInfo;
import de.fenmedor.methods.olap.info.CubeInfo2;
import de.fenmedor.model.elems.Factor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import org.palo.api.Cube;
import org.palo.api.Element;
import org.palo.api.OlapObject;
import org.palo.api.impl.Level;

public class MqnfQuery implements ResultSource
{

    /**
     * Read once when the class loads. Grouping of paths into shared axes stays on unless the
     * system property is "false" in any letter case; an unset property leaves it on.
     */
    public static final boolean optimize = !"false".equalsIgnoreCase(System.getProperty("de.fenmedor.olap.optimize"));

    protected final Olap olap;
    protected final Cube cube;
    protected final CubeInfo cubeInfo;
    protected final Factor factor;
    protected final boolean timeMap;

    /**
     * The axis being loaded: a list of groups, each a list of factors. isSingleMqnf sets it, or
     * the loop in execute sets it before each loadCoordinates call.
     */
    protected List currentAxis;
    /**
     * Axes built by buildMqnfs, each in the same shape as currentAxis.
     */
    protected List mqnfs;

    /**
     * Factors whose ids are measure keys, collected by loadFactorIds while axes load; each execute
     * resets it to an empty list.
     */
    protected List nonPaloFactors;

    /**
     * Output of the latest loadFactorIds call. loadCoordinates keeps the reference right after
     * each call, which works because every call allocates a new array.
     */
    private String paloIds[];
    /**
     * Drilldown depth per factor of the latest OLAP group; it is reallocated only when
     * loadFactorIds sees an OLAP group.
     */
    protected int drilldowns[];

    protected double values[];          // sizeOf CoordinateList = sizeOf values
    /**
     * Sequence numbers 1..n from defaultValues, one per coordinate tuple.
     */
    protected double result[];

    protected List coordinateElements;  // Element TUPEL

    protected Logger log = Logger.getLogger(MqnfQuery.class.getPackage().getName());

    /**
     * A null cube, a null factor or a factor not flagged for OLAP reading is rejected. When the
     * explorer has no info for the cube, a CubeInfo2 built from the cube is used instead.
     */
    public MqnfQuery(Olap olap, Cube cube, Factor factor, boolean timeMap)
    {
        if (cube == null || factor == null || !factor.isOlapRead())
        {
            throw new OlapException("Illegal Arguments");
        }

        CubeInfo cubeInfo = olap.getExplorer().getCubeInfo( cube );
        if (cubeInfo==null) {
            cubeInfo = new CubeInfo2(cube);
        }

        this.olap = olap;
        this.cube = cube;
        this.cubeInfo = cubeInfo;
        this.factor = factor;
        this.timeMap = timeMap;
    }

    /**
     * Builds rows of names: first a header row taken from the first tuple, then one row of element
     * names per tuple. With no tuples the list is empty and has no header row.
     */
    public List getTable()
    {
        int len = coordinateElements.size();
        List answer = new ArrayList(len+1);
        if (coordinateElements.size() > 0)
        {
            Element[] headers = (Element[]) coordinateElements.get(0);
            String[] names = new String[headers.length];
            for (int i = 0; i<headers.length; i++) {
                names[i] = hierarchyOrDimensionName( headers[i] );
            }
            answer.add(names);
        }
        for (Iterator it = coordinateElements.iterator(); it.hasNext();)
        {
            Element coordinate[] = (Element[]) it.next();

            String[] names = new String[coordinate.length];
            for (int i = 0; i<names.length; i++) {
                names[i] = coordinate[i].getName();
            }
            answer.add(names);
        }
        return answer;
    }

    /**
     * Uses the dimension name when the dimension has no cube or its cube reports isPalo, and the
     * hierarchy name otherwise.
     */
    private String hierarchyOrDimensionName(Element element)
    {
        Cube cube = element.getDimension().getCube();
        if ( cube == null || cube.isPalo() )
            return element.getDimension().getName();
        return element.getHierarchy().getName();
    }

    public double[] getResults()
    {
        return result;
    }

    /**
     * When the boolean preference is on, NaN cells are replaced by 0.0 inside the stored array
     * itself, so every later caller also sees zeros.
     */
    public double[] getValues()
    {
        if ( ModelerSettings.isBooleanPreference() && this.values != null) {
            for (int i=0; i<values.length; i++) {
                if (Double.isNaN(values[i]))
                    values[i] = 0.0;
            }
        }
        return this.values;
    }

    public void execute()
    {
        if (!cubeInfo.hasDimensions()) {
            throw new OlapException("Query Error: Cube " + cube.getName()
                    + "has no time dimensions");
        }

        // All per-run state is cleared first, so nothing from a previous execution can leak into
        // mergeValues or getTable.
        this.currentAxis = null;
        this.mqnfs = null;
        this.nonPaloFactors = new ArrayList();
        this.result = null;
        this.values = null;
        this.coordinateElements = null;

        // isSingleMqnf sets currentAxis as a side effect, and loadCoordinates reads it right away;
        // values and coordinateElements then come straight from that single load.
        if (isSingleMqnf())
        {
            log.info("Execute MQNF for " + factor.getName());
            loadCoordinates();
            this.result = defaultValues(coordinateElements);
        }
        else
        {
            buildMqnfs();
            log.info("Execute " + mqnfs.size() + " MQNFs for " + factor.getName());

            // Parallel lists, kept sorted by coordinate, that collect the tuples and sums of all
            // axes. A tuple produced by several axes ends up in one entry.
            List elements = new ArrayList();
            List values = new ArrayList();
            for (int i = 0; i < mqnfs.size(); i++)
            {
                currentAxis = (List) mqnfs.get(i);
                loadCoordinates();
                mergeValues(elements, values);
            }
            this.result = defaultValues(elements);
            this.values = new double[values.size()];
            for (int i = 0; i < this.values.length; i++)
            {
                this.values[i] = ((Double) values.get(i)).doubleValue();
            }
            this.coordinateElements = elements;
        }
    }


    /**
     * Folds the last loaded values and coordinateElements into the sorted target lists. A new
     * tuple goes in at its insertion point; a known tuple has its value added. NaN counts as "no
     * value": stored 2.0 plus NaN stays 2.0, and stored NaN plus 3.0 becomes 3.0.
     */
    private void mergeValues( List targetElements, List targetValues )
    {
        // Olap elements are sorted already (important)

        for (int i = 0; i < values.length; i++)
        {
            Element []cn = ((Element[]) coordinateElements.get(i));
            double value = values[i];

            // The insertion point comes back encoded as -1-index, so -1-idx recovers it. With an
            // empty target, the search over 0..-1 returns -1 and the tuple goes in at 0.
            int idx = binarySearch(0, targetElements.size()-1, targetElements, cn );
            if (idx<0)
            {
                targetElements.add( -1-idx, cn );
                targetValues.add( -1-idx, new Double(value) );
            }
            else
            {
                Double old = ( (Double) targetValues.get(idx) );

                if (!Double.isNaN(value)) {
                    if ( Double.isNaN(old.doubleValue() )) {
                        targetValues.set(idx, value);
                    }
                    else {
                        targetValues.set(idx, old + value );
                    }
                }
            }
        }
    }

    /**
     * Recursive search over the inclusive range from..to of a list sorted by compareCoordinates.
     * It returns the match index, or -1 minus the position where cand belongs. Example: sorted
     * keys (a),(c) and cand (b) give -2, meaning insert at 1.
     */
    private int binarySearch(int from, int to, List elements, Element[] cand)
    {
        if ( from > to ) return -1-from;

        int idx = (from + to) / 2;
        int cmp = compareCoordinates((Element[]) elements.get(idx), cand );

        if (cmp == 0) return idx;
        if (cmp < 0) return binarySearch( idx + 1, to, elements, cand);
        return binarySearch( from, idx - 1, elements, cand );
    }

    /**
     * Lexicographic order: the first position whose elements differ decides. Both tuples must be
     * the same length.
     */
    private int compareCoordinates(Element[] c1, Element[] c2)
    {
        assert c1.length == c2.length;
        for (int i = 0; i < c1.length; i++)
        {
            int c = OlapUtils.compareElements(c1[i], c2[i]);
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    /**
     * Collects every source path of the factor and rewrites each path in place. The non-OLAP
     * factors come first, sorted by key path, and the OLAP factors follow in their original order.
     * Every path must hold the same number of OLAP factors. Factors at the same OLAP position,
     * counted from the end, must share a profile key across all paths.
     */
    private void buildMqnfs()
    {
        FactorPathFinder fpf = new FactorPathFinder(factor);
        Factor paths[][] = fpf.collectPaths();

        List nonOlapFactors = new ArrayList();
        List olapFactors = new ArrayList();

        int numberOfOlapFactors = -1;
        for (int p = 0; p < paths.length; p++)
        {
            for (int j = 0; j < paths[p].length; j++)
            {
                Factor fc = paths[p][j];
                String paloId = fc.getPaloId();
                if (olap.matchesFilter(paloId, cubeInfo)) olapFactors.add(fc);
                else nonOlapFactors.add(fc);
            }

            // The first path fixes the expected OLAP count; any later path with a different count
            // aborts. olapFactors is cleared at the end of each path, so the count is per path.
            if (numberOfOlapFactors == -1)
            {
                numberOfOlapFactors = olapFactors.size();
            }
            else if (numberOfOlapFactors != olapFactors.size())
            {
                throw new OlapException("Non Mergable Model");
            }

            int pos = 0;

            Factor[] p1 = (Factor[]) nonOlapFactors.toArray( new Factor[ nonOlapFactors.size() ] );
            sortByPaloId( p1 );
            checkFactors(olapFactors);

            for (int i = 0; i < p1.length; i++)
            {
                paths[p][pos++] = p1[i];
            }
            for (Iterator it = olapFactors.iterator(); it.hasNext();)
            {
                paths[p][pos++] = (Factor) it.next();
            }

            nonOlapFactors.clear();
            olapFactors.clear();
        }

        // Since OLAP factors sit at the tail, index pc - i walks them from the last one backwards
        // across all paths.
        for (int i = 0; i < numberOfOlapFactors; i++)
        {
            List fl = new ArrayList();
            for (int p = 0; p < paths.length; p++)
            {
                int pc = paths[p].length - 1;
                fl.add(paths[p][pc - i]);
            }
            if (!isMergeable(fl))
            {
                throw new OlapException("Non Mergable Model");
            }
        }

        if (optimize)
        {
            mqnfs = groupMergeable(paths);
        }
        else
        {
            mqnfs = toSingleGroups(paths);
        }
    }

    /**
     * Each path is first offered to every existing axis through tryMerge. The first axis that
     * accepts it absorbs the path, and its slot in paths is nulled. A path no axis accepts starts
     * a new axis with one singleton group per factor.
     */
    private List groupMergeable(Factor[][] paths)
    {
        List targets = new ArrayList();
        int targetIdx, pathIdx;
        LOOP:
        for (pathIdx = 0; pathIdx < paths.length; pathIdx++)
        {
            for (targetIdx = 0; targetIdx < targets.size(); targetIdx++)
            {
                List merged = tryMerge( paths[pathIdx],(List) targets.get(targetIdx));
                if (merged == null) continue;
                paths[pathIdx] = null;
                targets.set(targetIdx, merged );
                continue LOOP;
            }
            if ( paths[pathIdx] == null ) {
                continue;
            }

            List mqnf = new ArrayList();
            for (int i=0; i<paths[pathIdx].length; i++) {
                List group = new ArrayList();
                group.add(paths[pathIdx][i]);
                mqnf.add(group);
            }
            targets.add(mqnf);
        }

        for (int i = targets.size()-1; i>=0; i--) {
            if (targets.get(i)==null) targets.remove(i);
        }
        return targets;
    }

    /**
     * Merges a path into an axis only if they have the same length and differ in at most one
     * position. Going from the last position to the first, a position whose group is exactly
     * {path[j]} is kept. Otherwise the neighbour group (j-1, or 1 when j is 0) must be exactly
     * {path[i]}, and then path[j] is merged into group j. Example: path [A,B,C] with groups
     * [[A],[B],[X]] gives [[A],[B],[C,X]].
     */
    private List tryMerge( Factor path[], List groups)
    {
        int dim = path.length;
        assert dim > 1;

        if (dim != groups.size()) return null;

        boolean mergedOnce = false;
        List newGroups = new ArrayList(dim);
        for (int j = dim - 1; j >= 0; j--)
        {
            int i = j-1;
            if (i<0) i=1;
            List l1 = Arrays.asList( new Factor[]{path[i]} );
            List l2 = Arrays.asList( new Factor[]{path[j]} );

            List elem1 = (List) groups.get(i);
            List elem2 = (List) groups.get(j);

            if (isDistinctUnion(l2, elem2)) {
                newGroups.add(elem2);
                continue ;
            }
            if (isDistinctUnion(l1, elem1)) {
                // merge
                if (mergedOnce) return null;
                mergedOnce = true;
                List newElem = mergeHierarchy(l2, elem2);
                if (newElem == null) return null;
                newGroups.add(newElem);
                continue;
            }
            return null;
        }
        // Groups were appended from the last position backwards, so reversing restores path order.
        reverse(newGroups);
        return newGroups;
    }

    /**
     * Joins two groups only when their first factors share a key path. The result is h1 followed
     * by the members of h2 not already equal to one in h1. For non-OLAP keys, each factor of h1
     * must occur in h2 by identity either not at all or as often as in h1.
     */
    private List mergeHierarchy(List h1, List h2)
    {
        String k1 = ((Factor) h1.get(0)).getPaloId();
        String k2 = ((Factor) h2.get(0)).getPaloId();

        if ( !olap.getKeyPath(k1).equals(olap.getKeyPath(k2)) ) return null;

        if (!olap.matchesFilter(k1, cubeInfo))
            {
            for (Iterator it = h1.iterator(); it.hasNext();)
            {
                Factor f = (Factor) it.next();
                int count1 = countIdentical(h1, f);
                int count2 = countIdentical(h2, f);
                if ( count1 == count2 || count2 == 0) continue;
                return null;
            }
        }

        List mergedH = new ArrayList();
        mergedH.addAll(h1);
        for (Iterator it = h2.iterator(); it.hasNext();)
        {
            Factor f = (Factor) it.next();
            if ( h1.contains(f) ) continue;
            mergedH.add(f);
        }
        return mergedH;
    }

    /**
     * Turns currentAxis into one key array per group and fetches the cube cells. Non-OLAP groups
     * come first and are summed away; OLAP groups are expanded to their sorted descendants and
     * form the tuples. values and coordinateElements are overwritten on each call.
     */
    protected void loadCoordinates()
    {
        if (currentAxis == null || currentAxis.size() == 0)
        {
            throw new OlapException("Illegal Coordinate");
        }

        int size = currentAxis.size();
        List nonOlapTupel = new ArrayList( currentAxis.size() );
        List olapPaloTupel = new ArrayList();
        List olapDrillTupel = new ArrayList();

        for (int i = 0; i < size; i++)
        {
            List factors = (List) currentAxis.get(i);
            boolean olap = loadFactorIds(factors);
            if (olap)
            {
                olapPaloTupel.add(paloIds);
                olapDrillTupel.add(drilldowns);
            }
            else
            {
                nonOlapTupel.add(paloIds);
            }
        }

        // Number of cells summed into each value: the product of the non-OLAP group sizes.
        // Example: groups of 2 and 3 ids give 6. A zero-sized group makes it 0 and aborts.
        int coorianteDim = 1;
        for (int i = 0; i < nonOlapTupel.size(); i++)
        {
            String p[] = (String[]) nonOlapTupel.get(i);
            coorianteDim = coorianteDim * p.length;
        }
        if (coorianteDim <= 0)
        {
            throw new OlapException("Internal Error");
        }

        prepareData(olapPaloTupel, olapDrillTupel);

        List olapElements = new ArrayList( olapPaloTupel.size() );
        for (int i = 0; i < olapPaloTupel.size(); i++)
        {
            List descendants = collectDescendants(
                    (String[]) olapPaloTupel.get(i),
                    (int[]) olapDrillTupel.get(i));

            Element[] elements = sortUnique(descendants);

            String[] uniqueNames = new String[elements.length];
            for (int j = 0; j < elements.length; j++)
            {
                uniqueNames[j] = elements[j].getUniqueName();
            }

            // OLAP key arrays are appended after all non-OLAP ones, so the request lists non-OLAP
            // dimensions first.
            nonOlapTupel.add(uniqueNames);
            olapElements.add( elements );
        }

        int count = nonOlapTupel.size();
        String paloIds[][] = new String[count][];

        for (int i = 0; i < count; i++)
        {
            paloIds[i] = (String[]) nonOlapTupel.get(i);
        }

        Double vals[] = cube.getDataArray(paloIds);

        // Each consecutive run of coorianteDim cells becomes one value. reverse changes
        // olapElements in place before the cross product is built; the product yields one tuple
        // per combination of OLAP elements.
        this.values = sumCells(vals, coorianteDim);
        this.coordinateElements = crossProduct( reverse(olapElements) );
    }

    /**
     * Builds every combination of one element per axis, with the last axis changing fastest.
     * Example: lengths [2,3] give 6 tuples (a0,b0),(a0,b1),(a0,b2),(a1,b0)... An empty input list
     * is returned as is.
     */
    protected List crossProduct(List axisCoords)
    {
        int size = axisCoords.size();
        if (size == 0) return axisCoords;

        int pos[] = new int[size];
        for (int i = 0; i < size; i++)
        {
            pos[i] = 0;
        }

        int max[] = new int[size];
        int mapCount = 1;
        for (int i = 0; i < size; i++)
        {
            int len = ((Element[]) axisCoords.get(i)).length;
            mapCount = mapCount * len;
            max[i] = len;
        }
        List answer = new ArrayList(mapCount);
        do
        {
            Element coordinate[] = new Element[size];
            for (int i = 0; i < size; i++)
            {
                Element[] dim = (Element[]) axisCoords.get(i);
                coordinate[i] = dim[pos[i]];
            }
            answer.add(coordinate);
        } while (nextCounter(pos, max));

        return answer;
    }

    /**
     * Odometer step: the rightmost counter goes up and carries leftward on reaching its max. It
     * returns false once every counter has wrapped back to 0, which ends the loop in crossProduct.
     */
    private boolean nextCounter(int[] pos, int[] max)
    {
        assert pos.length == max.length;
        for (int i = pos.length - 1; i >= 0; i--)
        {
            pos[i]++;
            if (pos[i] != max[i]) return true;
            pos[i] = 0;
        }
        return false;
    }

    /**
     * Sorts with OlapUtils.compareElements and then drops adjacent entries that are the same
     * object. Elements that compare equal but are different objects are both kept.
     */
    protected Element[] sortUnique(List elements)
    {
        Element e[] = (Element[]) elements.toArray(new Element[elements.size()]);

        Arrays.sort(e, new Comparator()
        {
            public int compareElements(Element e1, Element e2)
            {
                return OlapUtils.compareElements(e1, e2);
            }

            public int compare(Object o1, Object o2)
            {
                return compareElements((Element) o1, (Element) o2);
            }

        });

        List answer = new ArrayList();
        Element last = null;
        for (int i = 0; i < e.length; i++)
        {
            if (e[i] == last) continue;
            last = e[i];
            answer.add(e[i]);
        }
        return (Element[]) answer.toArray(new Element[answer.size()]);
    }

    public void prepareData(List paloIdsList, List drilldownList)
    {
        if (paloIdsList.size() <= 1) return;
    }

    public void checkFactors(List others)
    {
        if (others.size() <= 1) return;

        Object fobj = others.get(0);

        if (fobj instanceof Factor)
        {
        }
    }

    /**
     * Numbers the tuples 1..n. With no tuples, a single 1.0 is returned.
     */
    public double[] defaultValues(List coorordinate)
    {
        int num = coorordinate.size();
        if (num == 0) return new double []{1.0};

        double[] dval = new double[num];
        for (int i = 0; i < dval.length; i++)
        {
            dval[i] = i + 1;
        }
        return dval;
    }

    /**
     * Orders factors by the key path of their palo id as a string, so factors of the same
     * hierarchy end up next to each other.
     */
    private void sortByPaloId(Factor[] paloIds)
    {
        Arrays.sort( paloIds, new Comparator()
                {
                    public int compareFactors(Factor f0, Factor f1)
                    {
                        return olap.getKeyPath(f0.getPaloId()).compareTo(olap.getKeyPath(f1.getPaloId()));
                    }

                    public int compare(Object o0, Object o1)
                    {
                        return compareFactors((Factor) o0, (Factor) o1);
                    }

                });
    }

    /**
     * Sums each block of sn consecutive cells, skipping null and NaN; a block with no real value
     * yields NaN. Example: sn 2 and [1, null, NaN, NaN, 3, 4] give [1, NaN, 7]. The length is
     * elements.length / sn, using integer division.
     */
    protected double[] sumCells(Double elements[], int sn)
    {
        double[] val = new double[elements.length / sn];
        Double sum = null;
        for (int s = 0; s < val.length; s++)
        {
            for (int c = 0; c < sn; c++)
            {
                Double v = elements[s * sn + c];
                if (v == null || Double.isNaN(v.doubleValue())) continue;
                if ( sum == null ||Double.isNaN(sum.doubleValue()) )
                {
                    sum = v;
                }
                else
                {
                    sum = new Double(sum.doubleValue() + v.doubleValue());
                }
            }
            if (sum == null)
            {
                val[s] = Double.NaN;
            }
            else
            {
                val[s] = sum.doubleValue();
            }
            // Reset per block, so sums never run over into the next output value.
            sum = null;
        }
        return val;
    }

    /**
     * Resolves each id to a Level or an Element and adds its descendants down to the matching
     * drilldown depth, all into one list that may hold duplicates. An id that cannot be resolved
     * raises an error naming its last key part.
     */
    protected List collectDescendants(String[] paloIds, int[] drilldowns)
    {
        ArrayList answer = new ArrayList(128);
        for (int i = 0; i < paloIds.length; i++)
        {
            OlapObject obj = olap.resolveOlapObject(paloIds[i], true);
            if (obj == null)
            {
                throw new OlapException("Unknown element: "
                        + olap.lastKeyPart( paloIds[i] ));
            }
            if ( obj instanceof Level )
            {
                ((Level) obj).getDescendent(answer, drilldowns[i]);
            }
            else if (obj instanceof Element)
            {
                ((Element) obj).getDescendent(answer, drilldowns[i]);
            }
            else
            {
                throw new OlapException("OLAP Bug(L10000), call Examplesoft Support");
            }
        }
        return answer;
    }

    /**
     * The first factor decides whether the whole group is OLAP. OLAP groups keep full ids and
     * drilldowns; other groups keep the penultimate key part of each id. It returns that flag and
     * leaves the ids in paloIds and, for OLAP groups, in drilldowns.
     */
    protected boolean loadFactorIds(List axis)
    {
        int len = axis.size();

        boolean olap = this.olap.matchesFilter(((Factor) axis.get(0)).getPaloId(), cubeInfo);

        paloIds = new String[len];
        if (olap) drilldowns = new int[len];

        for (int i = 0; i < len; i++)
        {
            Factor factor = (Factor) axis.get(i);
            String paloId = factor.getPaloId();

            if (this.olap.isMeasureKey(paloId)) nonPaloFactors.add(factor);

            if (! olap)
            {
                paloIds[i] = this.olap.penultimateKeyPart( paloId );
                continue;
            }
            paloIds[i] = paloId;
            drilldowns[i] = factor.getDrilldown();
        }
        return olap;
    }


    /**
     * Follows OLAP sources one level at a time, starting from the factor. Each level's first
     * factor must bring a key path not yet seen. No source may appear again, which would be a
     * loop. Each level must be mergeable, and every factor of a level must have the same source
     * set as the first. Reaching a level with no sources stores the axis in currentAxis and
     * returns true; any other failed check returns false.
     */
    public boolean isSingleMqnf()
    {
        ArrayList axis = new ArrayList();
        List l1 = new ArrayList(1);
        l1.add(factor);
        axis.add(l1);

        HashSet combined = new HashSet();
        HashSet hset = new HashSet();

        while (true)
        {
            List lastLevel = (List) axis.get( axis.size() - 1);
            combined.addAll(lastLevel);

            String paloId = ((Factor) lastLevel.get(0)).getPaloId();
            String hierarchyId = olap.getKeyPath(paloId);

            if (hset.contains(hierarchyId))
            {
                throw new OlapException("The hierarcyh of "+ olap.lastKeyPart( paloId ) +" already appears in the axis.");
            }
            hset.add(hierarchyId);

            //nextLevel
            List nextLevel = OlapUtils.findOlapSources((Factor) lastLevel.get(0));

            for (Iterator it = nextLevel.iterator(); it.hasNext();)
            {
                Factor f = (Factor) it.next();
                if (combined.contains(f)) throw new GraphLoopException(f.getName());
            }

            if (!isMergeable(nextLevel)) return false;

            for (int k = 1; k < lastLevel.size(); k++)
            {
                Factor fact = (Factor) lastLevel.get(k);
                if (isDistinctUnion(nextLevel, OlapUtils.findOlapSources(fact))) continue;
                return false;
            }

            if (nextLevel.isEmpty())
            {
                // set mqnf
                this.currentAxis = axis;
                return true;
            }
            axis.add(nextLevel);
        }
    }

    /**
     * Reverses in place and returns the same list, so callers may use it inline.
     */
    protected List reverse( List list )
    {
        int j = list.size() -1;
        for (int i=0; i< j; i++, j--) {
            Object o= list.get(i);
            list.set( i, list.get(j) );
            list.set( j, o );
        }
        return list;
    }

    /**
     * Counts by identity (==), not equals.
     */
    private int countIdentical( List l, Object obj )
    {
        int c = 0;
        for (Iterator it= l.iterator(); it.hasNext();) {
            if (obj == it.next() ) c++;
        }
        return c;
    }

    /**
     * True when both lists have the same size and their union is no larger. Example: [A,B] and
     * [B,A] give true; [A,B] and [A,C] give a union of 3, so false.
     */
    protected boolean isDistinctUnion(List result, List nextLevel)
    {
        assert ( result != null && nextLevel != null );

        int len = result.size();

        if ( len != nextLevel.size() ) return false;

        HashSet h = new HashSet();
        h.addAll(result);
        h.addAll(nextLevel);

        return (len == h.size());
    }

    /**
     * Null or lists of at most one factor pass; otherwise each factor's id must share a profile
     * key with the first.
     */
    protected boolean isMergeable(List nextLevel)
    {
        if (nextLevel == null) return true;

        int size = nextLevel.size();
        if (size <= 1) return true;

        String baseId = ((Factor) nextLevel.get(0)).getPaloId();

        for (int k = 1; k < size; k++)
        {
            String otherId = ((Factor) nextLevel.get(k)).getPaloId();
            if ( ! olap.sameProfileKey( baseId, otherId ) )
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Used when optimize is off: each path becomes its own axis with one singleton group per
     * factor.
     */
    private List toSingleGroups( Factor paths[][] )
    {
        List mqnf = new ArrayList( paths.length );
        for (int i=0; i< paths.length; i++)
        {
            List axis = new ArrayList( paths[i].length );
            for (int j=0; j< paths[i].length; j++)
            {
                List elem = new ArrayList(1);
                elem.add( paths[i][j] );
                axis.add( elem );
            }
            mqnf.add( axis );
        }
        return mqnf;
    }

}
