package de.fenmedor.methods.editor;

import de.fenmedor.model.elems.Box;
import de.fenmedor.model.elems.Description;
import de.fenmedor.model.elems.Diagram;
import de.fenmedor.model.elems.Discussion;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.Model;
import de.fenmedor.model.elems.Project;
import de.fenmedor.model.elems.Scenarios;
import de.fenmedor.model.elems.Statement;

import java.awt.geom.Point2D;
import java.util.Date;
import java.util.List;

/**
 * A factory for elements. Pools the creational methods for elements
 * of similar kind.
 * 
 * This defines a <b>factory pattern</b>
 * 
 */
public interface ElementFactory {
	
	/**
	 * These are the element classes that the factory treats as top-level containers of a project.
	 */
	static final Class[] elementClasses = { Project.class, Description.class, 
	Scenarios.class, 	Discussion.class, Model.class };
	
	/**	
	 * Creates a diagram for an element.
	 * 
	 * @param classRef the element the diagram refers to
	 * @param parentElement 
	 * @param name The name of the diagram
	 * @return the diagram
	 */
	Diagram createDiagramFor(Element2 classRef, Element2 parentElement, String name);
	
	
	/**
	 * Find all discussions generated for the comment.
	 * 
	 * @param comment 
	 * @return a list of all discussions for the comment
	 */
	List findDiscussions(Element2 comment);
	
	/**
	 * Add a representation of an element to a diagram.
	 * 
	 * @param diagram background diagram
	 * @param toBeVisualised
	 * @param point location
	 * @return the box representing the element
	 */
	Box createBoxAt(Diagram diagram, Element2 toBeVisualised, Point2D point);
	
	/**
	 * Create and insert a statement in the Element.
	 * 
	 * @param parentElement Element for which a statement is created
	 * @param type
	 * @param name Name
	 * @param property
	 * @param text statement body
	 * @param cal time stamp
	 * @return  The created statement
	 */
	Statement createStatement(Element2 parentElement,  String type, String name, String property, String text, Date cal);
}
