package de.fenmedor.methods.editor;

import de.fenmedor.model.elems.Box;
import de.fenmedor.model.elems.Coord;
import de.fenmedor.model.elems.Diagram;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.Scenario;
import de.fenmedor.model.elems.Subsystem;

/**
 * An editor is used to manipulate subsystems, their diagrams and the boxes
 * inside the model.
 */
public interface SubsystemEditor {

	/**
	 * The referring box may be used to copy display settings from an existing box of the same
	 * element.
	 */
	Box createBox(Element2 classRef, Diagram diagram, Box referringBox, Coord coord);

	Box createBoxAt(Element2 classRef, Diagram diagram, Coord coord);

	/**
	 * When populateRef is true, the model relation behind the arrow is created as well.
	 */
	Element2 createConnection(BoxClass cause, BoxClass dependency, boolean populateRef);
	
	/**
	 * Creates a new diagram for the subsystem.
	 */
	Diagram createDiagram(Subsystem subsystem, String string);

	void addScenario(Scenario scenario);

	void deleteElement(Element2 element2);

	void deleteDiagram(Diagram diagram);
	
	void removeElement(Element2 e2);
	
	void placeBoxInDiagram(Box box, Diagram diagram);

	void refreshDiagram(Diagram diagram);
	
}
