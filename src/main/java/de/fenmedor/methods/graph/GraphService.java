package de.fenmedor.methods.graph;

import de.fenmedor.methods.validation.Validator;
import de.fenmedor.model.elems.Diagram;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Group;
import de.fenmedor.model.elems.Element2;

import java.util.List;

/**
 * Get (information about) dependencies and relations between factors.
 * 
 * <p>
 * This service can be used in general to detect dependencies in any way,
 * static, semi-static, or condition dependent. Moreover, it can be used to
 * detect connected entities to one subsystem (there intersection). This could
 * be outgoing changes on subsystem, or currently incoming ones, or those to
 * users.
 * </p>
 * 
 * @see GraphNode
 */
public interface GraphService extends Validator {

	/**
	 * Count inbound dependencies of a factor.
	 * @param factor the factor to search for
	 * @return the number of dependencies of that factor
	 */
	public int countDependencies(Factor factor);

	/**
	 * Select a list of elements found at desired depth.
	 * 
	 * @param elements
	 *            the list to iterate over
	 * @param depth
	 *            the depth to match
	 * @return new list with element at desired depth
	 */
	public List selectAtDepth(List elements, int depth);

	/**
	 * Search elements from group at given depth.
	 * 
	 * @param group
	 *            the group to look for
	 * @param source
	 *            the element to search already from
	 * @param desired
	 *            the desired model element class
	 * @return the group's contents of class desired at model level of source
	 */
	public List findElements(Group group, Element2 source, Class desired);

	/**
	 * Get all elements collaborating with the given model.
	 * 
	 * <p>
	 * Search all factors and actors on the given panel that are part of
	 * the model subsystem's collaboration.
	 * </p>
	 * 
	 * @param panel
	 *            where to look for
	 * @param model
	 *            scope to apply
	 * @return the elements in the same model as factor resides in
	 */
	public List findElementsIn(Diagram panel, Element2 model);
}
