/*
 * Walks depth-first from a root factor through the factors that OlapUtils.findOlapSources returns,
 * and collects each root-to-leaf chain as an array, a leaf being a factor with no sources. The
 * list path and the counter depth hold the current chain, and slots at or past depth are leftovers
 * that get overwritten. Meeting a factor already on the current chain throws GraphLoopException.
 */
package de.fenmedor.methods.olap;

import de.fenmedor.model.elems.Factor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FactorPathFinder {
    private final Factor root;
    private List path, paths;
    private int depth;

    public FactorPathFinder(Factor root) {
        if (root == null)
            throw new IllegalArgumentException("Null Factor");
        this.root = root;
    }

    public Factor[][] collectPaths() {
        depth = 0;
        path = new ArrayList();
        paths = new ArrayList();
        visit(root);
        return (Factor[][]) paths.toArray(new Factor[paths.size()][]);
    }

    /**
     * Only the first depth entries count, so leftovers from earlier branches never trigger a loop.
     */
    private boolean isOnPath(Factor factor) {
        for (int i = 0; i < depth; i++)
            if (factor == path.get(i))
                return true;
        return false;
    }
    
    private void visit(Factor factor) {
        if (isOnPath(factor))
            throw new GraphLoopException("Loop at " + factor.getName());
        setPathEntry(depth++, factor);
        List sources = OlapUtils.findOlapSources(factor);
        if (sources.isEmpty()) {
            Factor[] pathArr = new Factor[depth];
            for (int i = 0; i < depth; i++)
                pathArr[i] = (Factor) path.get(i);
            paths.add(pathArr);
        } else {
            int currentDepth = depth;
            for (Iterator iter = sources.iterator(); iter.hasNext();) {
                Factor source = (Factor) iter.next();
                visit(source);
                // Resetting depth lets each sibling overwrite the same slot, so deeper stale
                // entries never reach a later path.
                depth = currentDepth;
            }
        }
    }

    private void setPathEntry(int i, Factor factor) {
        assert 0 <= i && i <= path.size();
        if (i == path.size())
            path.add(factor);
        else
            path.set(i, factor);
    }
}
