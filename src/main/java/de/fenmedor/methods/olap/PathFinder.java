/*
 * Walks the OLAP input graph depth-first from the root factor and records every chain ending at a
 * factor with no OLAP inputs as one path. The visited list works as a stack indexed by depth, and
 * stale entries beyond depth get overwritten. A factor that repeats on the current chain clears
 * the collected paths and throws LoopException.
 */
package de.fenmedor.methods.olap;

import de.fenmedor.model.elems.Factor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PathFinder {
	private final Factor root;
	private List visited;
	private List paths;
	private int depth;
	
	public PathFinder(Factor root) {
		this.root = root;
	}
	
	/**
	 * @throws LoopException
	 */
	public Factor[][] findPaths() throws LoopException {
		visited = new ArrayList();
		depth = 0;
		paths = new ArrayList();
		visit(this.root);
		return (Factor[][])paths.toArray(new Factor[paths.size()][]);
	}
	
	
	/**
	 * Only the first depth entries count, so a factor reached again on a sibling branch is not a
	 * loop.
	 */
	boolean isVisited(Factor factor) {
		for ( int i1 = 0; i1 < depth; i1++ ) {
			if ( factor == visited.get(i1) ) {
				return true;
			}
		}
		return false;
	}
	
	
	void visit(Factor factor) {
		if ( isVisited(factor) ) {
			paths.clear();
			throw new LoopException(factor.getName());
		}

		setVisitedAt(this.depth++, factor);

		List olapSources = OlapHelper.getOlapInputs(factor);
		if ( olapSources.isEmpty() ) {
			// we have a path
			Factor[] path = new Factor[this.depth];
			for ( int i = 0; i < this.depth; i++ )
				path[i] = (Factor)visited.get(i);

			paths.add(path);
		}
		else {
			int savedDepth = this.depth;
			for ( Iterator it = olapSources.iterator(); it.hasNext(); ) {
				Factor source = (Factor)it.next();
				// Restores the prefix for each input; root R with leaf inputs A and B yields paths
				// [R,A] and [R,B].
				this.depth = savedDepth;
				visit(source);
			}
		}
	}
	
	/**
	 * An index equal to the size appends, and a smaller index overwrites a slot left from an
	 * earlier branch.
	 */
	void setVisitedAt(int i, Factor factor) {
		if ( i == visited.size() )
			visited.add(factor);
		else if ( 0 <= i && i < visited.size() )
			visited.set(i, factor);
	}
}
