package de.fenmedor.methods.editor;

import de.fenmedor.model.elems.Aggregate;
import de.fenmedor.model.elems.Diagram;

import java.awt.Point;

/**
 * Editing of aggregates dropped on a diagram.
 */
public interface AggregateEditor {

	/**
	 * Moves the aggregate into the subsystem of the diagram, its box to the drop point.
	 */
	public void addAggregate(Diagram diagram, Aggregate dragged, Point drop);
}
