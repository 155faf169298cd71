package de.fenmedor.methods.editor;

import de.fenmedor.Method2;
import de.fenmedor.model.elems.Aggregate;
import de.fenmedor.model.elems.Diagram;
import de.fenmedor.model.elems.Milestone;
import de.fenmedor.model.elems.NonlevelResource;
import de.fenmedor.model.elems.Producer;
import de.fenmedor.model.elems.Resource;

import java.awt.Point;
import java.util.Map;

/**
 * Editor operations for adding and removing model elements; the shown methods take the element to
 * add or remove, or the resource to describe.
 */
public interface ElementEditor extends Method2 {

	void addProducer(Producer pProducer);

	public void removeProducer(Producer pProducer);

	public void addMilestone(Milestone pMilestone);

	public Map getResourceDetails(Resource pResource);

	public void addNonlevelResource(NonlevelResource pResource);

	/**
	 * Adds an aggregate element pAggregate to a system diagram inside a diagram pDiagram at the position
	 * pCoordPos.
	 */
	public void addAggregate(final Diagram pDiagram, final Aggregate pAggregate, final Point pCoordPos);

}
