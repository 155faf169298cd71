/*
 * Contract for an editor that takes producers, milestones and nonlevel resources, maps a resource
 * to a Map, and has an identity through Identifiable.
 */
package de.fenmedor.methods.editor;

import de.fenmedor.Identifiable;
import de.fenmedor.model.elems.Milestone;
import de.fenmedor.model.elems.NonlevelResource;
import de.fenmedor.model.elems.Producer;
import de.fenmedor.model.elems.Resource;

import java.util.Map;

public interface ProducerMilestoneEditor extends Identifiable {

	void addProducer( Producer producer);
	
	void removeProducer( Producer producer);

	void addMilestone( Milestone ms);

	Map mapResource(Resource res);

	void addNonlevelResource(NonlevelResource nlr);

}
