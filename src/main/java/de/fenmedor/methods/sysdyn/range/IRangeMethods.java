/*
 * Diagram provider that holds the range terms of a sweep and updates the simulation's run count
 * from them.
 */
package de.fenmedor.methods.sysdyn.range;

import de.fenmedor.DiagramProvider;
import de.fenmedor.methods.term.RangeTerm;

import java.util.List;

public interface IRangeMethods extends DiagramProvider
{
    public void clearTerms();
    public void addTerm(RangeTerm term);
    public void updateRangeAmount();
    public abstract List getTerms();
}
