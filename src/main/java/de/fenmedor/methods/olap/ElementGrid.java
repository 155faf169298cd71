/*
 * Builds, for an OLAP factor, a list of element selections on a cube: one Element[][] per path
 * that PathFinder finds, with one row per cube dimension. For each path, the per-dimension sets in
 * elementsByDimension are emptied, filled with the elements named by the path's factors, and
 * turned into rows. A dimension that no factor touched gets its cached or root elements instead.
 * collect must run before setElement, which then pins one dimension to a single element in every
 * group.
 */
package de.fenmedor.methods.olap;

import de.fenmedor.methods.olap.info.OlapInfo;
import de.fenmedor.model.elems.Factor;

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

public class ElementGrid
{
    private Olap olap;
    private Cube cube;
    private Map elementsByDimension;
    private OlapInfo dbInfo;
    private boolean writeMode;
    private List grid;

    /**
     * Needs a cube whose database connection is connected; dbInfo stays null when the cache has no
     * entry for the database, and then collect does nothing.
     */
    public ElementGrid(Olap olap, Cube cube, boolean writeMode)
    {
        if (cube == null ||
            !cube.getDatabase().getConnection().isConnected()) throw new IllegalArgumentException("Illegal cube");
        this.olap = olap;
        this.cube = cube;
        this.writeMode = writeMode;
        this.dbInfo = olap.getInfoCache().getInfo(cube.getDatabase());
        this.elementsByDimension = new HashMap();

    }




    public void collect(Factor f)
    {
        if (f == null) return;
        if (!f.isOlap()) return;
        if (this.dbInfo == null) return; // nothing to collect without database info

        PathFinder finder = new PathFinder(f);
        Factor[][] paths = finder.findPaths();
        if (paths == null || paths.length == 0) return;
        // A new list on each call, so a second collect replaces the grid rather than extending it;
        // when no paths are found the earlier grid is kept.
        grid = new ArrayList();
        for (int i = 0; i < paths.length; i++)
        {
            // Each path starts from empty sets, so elements collected for an earlier path don't
            // carry into this one.
            resetDimensions();
            for (int j = 0; j < paths[i].length; j++)
            {
                Factor f1 = paths[i][j];
                addElement(f1);
            }
            Element[][] elems = buildElements();

            grid.add(elems);
        }
    }

    public List getGrid()
    {
        return grid;
    }


    /**
     * Resolves the factor's path to a dimension and an element, then in each group replaces the
     * first row whose first element belongs to that dimension with a one-element row; empty rows
     * are skipped because they have no element to read the dimension from, and all groups share
     * the same one-element array.
     */
    public void setElement(Factor f)
    {
        if (f == null) return;
        if (!f.isOlap()) return;
        if (grid == null) return;

        String path = f.getPaloId();
        Dimension dim = olap.getDimensionByPath(path);
        if (dim == null) return;
        Element elem = olap.getElementByPath(path);
        Element[] elems = new Element[]{elem};

        for (int i = 0; i < grid.size(); i++)
        {
            Element[][] group = (Element[][])grid.get(i);
            for (int j = 0; j < group.length; j++)
            {
                if (group[j].length <= 0) continue;
                Dimension d1 = group[j][0].getDimension();
                if (dim.equals(d1))
                {
                    group[j] = elems;
                    break;
                }
            }
        }
    }






    /**
     * Creates an empty set for each cube dimension id on first use and clears it on later paths,
     * so every dimension has a set before addElement and fillRootElements read them.
     */
    private void resetDimensions()
    {
        Dimension[] dims = OlapHelper.getDimensions(cube);
        if (dims == null || dims.length == 0) return;
        for (int i = 0; i < dims.length; i++)
        {
            Dimension dim = dims[i];
            String dimId = dim.getId();
            HashSet set = (HashSet) elementsByDimension.get(dimId);
            if (set == null) elementsByDimension.put(dimId, new HashSet());
            else set.clear();
        }
    }

    /**
     * Throws IllegalStateException when the path names no element; the element's dimension must be
     * one of the cube's, since only those have sets.
     */
    private void addElement(Factor f)
    {
        String path = f.getPaloId();
        Element elem = olap.getElementByPath(path);
        if (elem == null) throw new IllegalStateException();
        Dimension dim = elem.getDimension();
        String dimId = dim.getId();
        HashSet set = (HashSet) elementsByDimension.get(dimId);
        set.add(elem);
    }

    /**
     * The row count is the number of sets in the map, and row j is filled from the cube's j-th
     * dimension, so rows follow the cube's dimension order rather than the map's.
     */
    private Element[][] buildElements()
    {
        fillRootElements();

        int dimCount = elementsByDimension.size();
        Element[][] grid = new Element[dimCount][];
        for (int j = 0; j < dimCount; j++)
        {
            Dimension dim = cube.getDimensionAt(j);
            String dimId = dim.getId();

            Set set = (Set) elementsByDimension.get(dimId);
            Element[] elems = (Element[])set.toArray(new Element[set.size()]);
            
            // Only in write mode, and only for dimensions dbInfo supports, the collected elements
            // are replaced by what OlapHelper.flattenLeaves returns.
            if (writeMode && dbInfo.supportsDimension(dim))
            {
                elems = OlapHelper.flattenLeaves(dim, elems);
            }
            elems = filterElements(elems);
            grid[j] = elems;
        }
        return grid;
    }


    /**
     * Only dimensions with no collected element are filled: first from dbInfo's cached list for
     * that dimension, and when that list is null or empty, from the dimension's root elements that
     * pass the type test below.
     */
    private void fillRootElements()
    {
        for (Iterator it = elementsByDimension.keySet().iterator(); it.hasNext();)
        {
            String dimId = (String) it.next();
            HashSet dimSet = (HashSet) elementsByDimension.get(dimId);
            if (!dimSet.isEmpty()) continue;
            Dimension dim = cube.getDimensionById(dimId);
            List dimElems = dbInfo.getCachedElements(dim);
            if (dimElems != null && dimElems.size() > 0) dimSet.addAll(dimElems);
            else
            {
                Element[] elems = dim.getRootElements();
                for (int i = 0; i < elems.length; i++)
                {
                    Element elem = elems[i];
                    int type = elem.getType();
                    // numeric and consolidated element types
                    if (0 == type || 2 == type)
                    {
                        dimSet.add(elem);
                    }
                }
            }
        }
    }


    /**
     * Puts the chosen elements into the order in which dim.getElements lists them; for example,
     * {c, a} in a dimension ordered a, b, c gives {a, c}. Zero or one element is returned
     * unchanged.
     */
    private Element[] filterElements(Element[] excl)
    {
        if (excl == null || excl.length <= 1) return excl;
        Dimension dim = excl[0].getDimension();
        Element[] elems = dim.getElements();
        Element[] ret = new Element[excl.length];
        int pos = 0;
        for (int i = 0; i < elems.length; i++)
        {
            Element elem = elems[i];
            if (containsElement(excl, elem))
            {
                ret[pos++] = elem;
            }
        }
        return ret;
    }

    /**
     * Linear search by equals, so filterElements costs the length of excl times the dimension's
     * element count.
     */
    private boolean containsElement(Element[] elems, Element cmp)
    {
        for (int i = 0; i < elems.length; i++)
        {
            if (elems[i].equals(cmp)) return true;
        }
        return false;
    }

}
