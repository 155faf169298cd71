/*
 * Contract for factories that build JGraph cells for a diagram, place element lists into a
 * diagram, gather elements from a selection, and adjust size per column.
 */
package de.fenmedor.gui.tools.diagrams;

import de.fenmedor.Identifiable;
import de.fenmedor.model.elems.Diagram;

import java.awt.geom.Point2D;
import java.util.List;

import org.jgraph.graph.DefaultGraphCell;

public interface DiagramElementFactory extends Identifiable 
{
	public DefaultGraphCell createCell (Point2D offset, Class type, String id, Diagram diagram);
	
	public void placeElements (List elements, Diagram diagram);
	
	public List collectElements (List selection, Diagram diagram);
	
	public void adjustSize (int totalheight, int column);
}
