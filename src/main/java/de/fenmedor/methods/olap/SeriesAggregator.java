/*
 * Sums cube values into a series indexed by the long key that each CombinationCursor step yields.
 * getSeries passes every element group to dbInfo's cursor, reads each selection's cells from the
 * cube and adds their Double values into sums under the cursor's key. sums is never cleared, so a
 * second call adds every group again.
 */
package de.fenmedor.methods.olap;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import de.fenmedor.methods.olap.info.CombinationCursor;
import de.fenmedor.methods.olap.info.OlapInfo;

import org.palo.api.Cube;
import org.palo.api.Element;

public class SeriesAggregator
{
    private List elementGroups;
    private OlapInfo dbInfo;
    private Cube cube;
    private Map sums;

    public SeriesAggregator(OlapInfo dbInfo, Cube cube, List elementGroups)
    {
        super();
        this.sums = new HashMap();
        this.dbInfo = dbInfo;
        this.cube = cube;
        this.elementGroups = elementGroups;
    }

    public double[][] getSeries()
    {
        if (elementGroups == null || elementGroups.size() == 0) return null;
        for (Iterator it = elementGroups.iterator(); it.hasNext();)
        {
            Element[][] elems = (Element[][])it.next();
            accumulate(elems);
        }
        Set set = sums.keySet();
        long[] keys = new long[set.size()];
        int i = 0;
        for (Iterator it = set.iterator(); it.hasNext();)
        {
            keys[i++] = ((Long) it.next()).longValue();
        }
        Arrays.sort(keys);
        // Row 0 holds the sorted keys as doubles and row 1 the matching sums; for example, sums
        // {5: 2.0, 3: 1.5} give {{3, 5}, {1.5, 2.0}}.
        double[][] ret = new double[2][keys.length];
        for (int j = 0; j < keys.length; j++)
        {
            ret[0][j] = keys[j];
            ret[1][j] = ((Double) sums.get(Long.valueOf(keys[j]))).doubleValue();
        }
        return ret;
    }


   private void accumulate(Element[][] elems)
    {
        CombinationCursor cursor = dbInfo.createIterator(elems);
        while (cursor.hasNext())
        {
            long key = cursor.getValue();
            Element[][] selection = cursor.next();
            Object[] values = cube.getDataArray(selection);
            double sum = sumValues(values);
            // The long key and the double sum are autoboxed, so the Long keys read back in
            // getSeries match these entries.
            Double sumObj = (Double) sums.get(key);
            if (sumObj != null) sum += sumObj.doubleValue();
            sums.put(key, sum);
        }
    }

    /**
     * Cells that are not Double, such as strings or nulls, add nothing; a null or empty array
     * gives 0.
     */
    private double sumValues(Object[] values)
    {
        if (values == null || values.length == 0) return 0.0;
        double sum = 0.0;
        for (int i = 0; i < values.length; i++)
        {
            Object obj = values[i];
            if (obj instanceof Double)
            {
                sum += ((Double) obj).doubleValue();
            }
        }
        return sum;
    }
}
