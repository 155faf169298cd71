/*
 * Imports mind-map XML into the first diagram of the current scenario; it offers no export.
 * importDocument reads the "factors" element, whose factor and subsystem children become boxes
 * through insertBoxesForType. That method recurses into nested subsystem elements and their own
 * diagrams, while addFactor builds each factor box. placeBox positions boxes using per-diagram
 * column counters, which initCounters must set first. The "interactions" element is then turned
 * into links between resolved factor or subsystem elements, all inside one undo transaction. The
 * box of the last top-level factor becomes the start box for the automatic layout.
 */
package de.fenmedor.methods.exchange;

import de.fenmedor.gui.GuiUtilities;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.ComponentLookup;
import de.fenmedor.methods.editor.SubsystemEditor;
import de.fenmedor.methods.graph.GraphLayout;
import de.fenmedor.model.elems.Box;
import de.fenmedor.model.elems.Diagram;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Subsystem;
import de.fenmedor.model.ContextManager2;
import de.fenmedor.model.util.ProjectQueries;
import de.fenmedor.model.util.ModelUtilities;
import de.fenmedor.undo.UndoTransaction;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class MindMapExchangeMethods extends AbstractPluginExchangeMethods implements ExchangeMethods2{

	/**
	 * Box of the last factor placed directly under the top-level "factors" element; cleared at
	 * each import and, when set, used as the start box for GraphLayout.layout.
	 */
	private Box lastBox;
	
	/**
	 * Resets both column counters of the diagram to 0; placeBox unboxes these map values, so this
	 * must run for a diagram before any box is placed in it.
	 */
	private void initCounters(final Diagram diagram) {
		columnCounts2.put(diagram, 0);
		columnCounts0.put(diagram, 0);
	}
	
	/**
	 * Method to cause import of mind map information into the first diagram of the current scenario.
	 * @param document 
	 * @return true if all was ok, otherwise false
	 */
	
	public boolean importDocument(Document document) {

		this.document = document; 
		
		boolean result = true;
		// Cleared so that a start box from an earlier import is never laid out again.
		lastBox = null;
		logger.log(Level.FINER, "The import can begin now!");
		
		scenario = ((ContextManager2) children.get("ContextManager")).getScenario();
		model = scenario.getModel();
		// Takes the first Diagram the scenario finds for the model; get(0) is unguarded, so with
		// no diagram the call throws before the undo transaction is opened.
		diagram = (Diagram)scenario.findElementsByRef(model, Diagram.class).get(0);
		
		final String undoText = "UndoableEdit.importMMData";
		UndoTransaction tx = null;
		
		try {
			 // One edit wraps the whole import, so a failure anywhere can be aborted as a single
			 // unit.
			 tx = diagram.getStorage().createEdit(undoText, true);	
			
			// insert factors and subsystems
			final NodeList nlFactors = document.getElementsByTagName("factors");
			if (nlFactors.getLength() > 0) {
				
				initCounters(diagram);
				
				final Element facElem = (Element) nlFactors.item(0);
				
				// Top-level factors are placed before top-level subsystems; inside a subsystem the
				// recursive calls reverse this order.
				insertBoxesForType("factor", facElem, diagram);
				insertBoxesForType("subsystem", facElem, diagram);
				
			}
			
			// insert interactions
			final NodeList nlInteractions = document.getElementsByTagName("interactions");
			if (nlInteractions.getLength() > 0) {
				// Runs only after all boxes have been inserted, and only when interactions exist
				// is the scenario handed to the subsystem editor.
				insertInteractions(nlInteractions.item(0));
				
				// wrap up the new data
				final ComponentLookup fac = (ComponentLookup) this.children.get("ComponentFactory");
				final SubsystemEditor editor = (SubsystemEditor) fac.findComponent("SubsystemEditing");
				editor.addScenario(this.scenario);
			}
			
			if (lastBox != null) {
				logger.log(Level.INFO, I18N.get("GUI").getString("MindmapExchangeMethods.importData_startBox_{0}", lastBox));
				GraphLayout.layout(lastBox, true, 0);
			}

		
		} catch (final Exception e) {
			
			// Any failure marks the import as unsuccessful and rolls back the edit; the finally
			// block ends the transaction in both outcomes.
			result = false;
			tx.abort(e, undoText);
			
		}finally{
			tx.end();
		}
		return result;
	}
	

	/**
	 * Inserts a nodelist of children under an element of an import tree.
	 *
	 * @param elemName element that is node name of the nodes to be inserted
	 * @param parentElem parent Elem under which nodes are to be inserted
	 * @param diagram Diagram that is extended with boxes
	 */
	private void insertBoxesForType(final String elemName, final Node parentElem, final Diagram diagram) {
		int i;

		// Only direct children whose node name equals elemName are collected, so text nodes and
		// other tags are skipped and deeper levels are reached only through the subsystem
		// recursion.
		final NodeList nl = parentElem.getChildNodes();
		final List<Element> elements = new ArrayList<>();
		
		for (i = 0; i < nl.getLength(); i++) {
			final Node node = nl.item(i);
			
			if (elemName.equals(node.getNodeName())) {
				elements.add((Element) node);
			}
		}
		

		for (i = 0; i < elements.size(); i++) {

			try {
				final Element elem = elements.get(i);
				// The cleaned name is written back into the element, so addFactor and later reads
				// of the attribute use the same name.
				final String elementName = ModelUtilities.replaceForbiddenChars(elem.getAttribute("name"));
				elem.setAttribute("name", elementName);

				// Resolves the tag to a model class; a class that is neither Subsystem nor Factor
				// is ignored, and an unresolvable name is logged below.
				final Class<?> cls = Class.forName(qualifyClassName(elemName));
				
				if (cls == Subsystem.class) {
					//create and place a subsystem box
					final Subsystem parentSub = (Subsystem)(diagram.getRef());

					Diagram ref = null;
					// A new subsystem diagram and its box are created only if the parent subsystem
					// has no subsystem of this name; otherwise the existing diagram is reused and
					// no box is added.
					if (!ProjectQueries.hasSubsystemNamed(parentSub, elementName)) {
						ref = subsystemEditor.createDiagram(parentSub, elementName);
						
						// The new diagram gets fresh counters before its children are placed into
						// it.
						initCounters(ref);
						
						final Box box = new Box();
						// The box shows the new diagram's ref element, not the diagram itself.
						box.setRef(ref.getRef());
						
						final Color fontColor = GuiUtilities.colorFromHex(elem.getAttribute("color"));
						if (fontColor != null) {
							box.setFontcolor(fontColor);
						}
						final Color backgroundColor = GuiUtilities.colorFromHex(elem.getAttribute("background_color"));
						if (backgroundColor != null) {
							box.setColor(backgroundColor);
						} else {
							// When colorFromHex yields null for background_color, subsystem boxes
							// get this fixed default.
							box.setColor(GuiUtilities.colorFromHex("#ccff00"));
						}
						placeBox(diagram, box, true);
						
					} else {

						//search and find the subsystem by name
						final List<?> subs = scenario.getElementsByClassAndProperty(Diagram.class, "name", elementName, 2);
						if (subs.size() > 0) {
							ref = (Diagram) subs.get(0);
							// A reused diagram keeps any counters it already has, so new boxes
							// continue after those placed earlier; counters are created only when
							// missing.
							if (columnCounts0.get(ref) == null || columnCounts2.get(ref) == null) {
								initCounters(ref);
							}
						}
					}
	
					//hang in the nodes of the "tree"
					insertBoxesForType("subsystem", elem, ref);
					insertBoxesForType("factor", elem, ref);
					
				} else if (cls == Factor.class) {
					final Box box = addFactor(elem, diagram);
					// Only the last factor element directly under "factors" qualifies: with
					// top-level factors A, B and C, lastBox becomes C's box, and if C has a blank
					// name this list does not set lastBox at all.
					if(box != null && i == elements.size()-1 && "factors".equals(parentElem.getNodeName())){
						lastBox = box;
					}
				}
				
			} catch (final ClassNotFoundException e) {
				// The element is skipped and the loop continues with the next sibling.
				logger.log(Level.SEVERE,
						"PMExchangeMethods.insertBoxesForType.ClassNotFoundException_{0}", new Object[]{e});
			}
		}
		
	}
	
	private Box addFactor(final Element elem, final Diagram diagram) {	
		final String name = elem.getAttribute("name");
		
		final Factor factor = new Factor();
		// A name already used by a Factor in the model is replaced by
		// ModelUtilities.uniqueNameDashed, checked against all existing factors.
		if (model.findElementsByClassAndProperty(Factor.class, "name", name, 2).size() == 0) {
			factor.setName(name);
		} else {
			final String uniqueName = ModelUtilities.uniqueNameDashed(name, model
					.findElementsByClass(Factor.class));
	
			// When the renamed factor had the same name as its diagram and sits directly inside a
			// "subsystem" element, the diagram is renamed as well so that both names still match.
			if(!uniqueName.equals(name) && name.equals(diagram.getName())){
				if("subsystem".equals(((Element)elem.getParentNode()).getTagName())){
					logger.log(Level.FINE, "MindmapExchangeMethods.addFactor_changeSubsystemName: " + uniqueName);
					diagram.setName(uniqueName);
				}
			}
			factor.setName(uniqueName);
			// The final name is written back so that later reads of this element see the name
			// actually used.
			elem.setAttribute("name", uniqueName);
		}
		// A factor whose name is blank after trimming is dropped: no box is made, nothing is added
		// to the model, and null is returned.
		if ("".equals(factor.getName().trim())) {
			return null;
		}
	
		final String descr = elem.getAttribute("description");
		factor.setDescription(decodeNewlines(descr));
		factor.setExternalId(elem.getAttribute("externalId"));
		
		final Box box = new Box();
		box.setRef(factor);
		
		final Color fontColor = GuiUtilities.colorFromHex(elem.getAttribute("color"));
		if (fontColor != null) {
			box.setFontcolor(fontColor);
		}
		
		final Color backgroundColor = GuiUtilities.colorFromHex(elem.getAttribute("background_color"));
		if (backgroundColor != null) {
			box.setColor(backgroundColor);
		} else {
			// Default background for factor boxes when colorFromHex yields null.
			box.setColor(GuiUtilities.colorFromHex("#ffff99"));
		}
		
		// The box is placed first, then the factor is added to the diagram's ref element.
		placeBox(diagram, box, true);
		diagram.getRef().addElement(factor);
		
		return box;
	}

	private void insertInteractions(final Node nSystem) {
		final NodeList nl = nSystem.getChildNodes();

		for (int i = 0; i < nl.getLength(); i++) {
			final Node nNode = nl.item(i);

			if ("interaction".equals(nNode.getNodeName())) {

				final Element interaction = (Element) nNode;

				final String ref = interaction.getAttribute("from");
				// The from and to references are resolved the same way, first among factor
				// elements and then among subsystem elements.
				final Element nFrom = findFromElement(ref);

				final String too = interaction.getAttribute("to");
				final Element nTo = findToElement(too);

				// An unresolved end is logged and the interaction is skipped; each missing end is
				// reported separately.
				if (nFrom == null) {
					logger.log(Level.SEVERE, I18N.get("Errors").getString(
							"PMExchangeMethods.insertInteractions_no_elem_found_for_from_ref_{0}", ref));
				}
				if (nTo == null) {
					logger.log(Level.SEVERE,
									I18N.get("Errors").getString(
											"PMExchangeMethods.insertInteractions_no_elem_found_for_to_ref_{0}", too));
				}

				if (nFrom != null && nTo != null) {
					// Both accepted source kinds lead to the same call and differ only in the log
					// message; a source with any other tag adds nothing.
					if ("factor".equals(nFrom.getTagName())) {
						logger.log(Level.FINE, "PMExchangeMethods.insertInteractions:Milestone from case!");
						addInteraction(nFrom, nTo, nNode);
					} else if ("subsystem".equals(nFrom.getTagName())) {
						logger.log(Level.FINE, "PMExchangeMethods.insertInteractions:Producer from case!");
						addInteraction(nFrom, nTo, nNode);
					}
				}
			}
		}
	}

	private Element findFromElement(final String from) {
		Element elem = findElementById(from, "factor");
		if (elem == null) {
			elem = findElementById(from, "subsystem");
		}		
		return elem;
	}

	private Element findToElement(final String to) {
		Element elem = findElementById(to, "factor");
		if (elem == null) {
			elem = findElementById(to, "subsystem");
		}		
		return elem;
	}
	
	private void addInteraction(final Element nFrom, final Element nTo,
			final Node nNode) {
		// Every interaction goes through the inherited insertInteraction with the same fixed
		// arguments, whatever tag the source element has.
		insertInteraction(nFrom, Factor.class, true, nTo, nNode, false);
	}
	
	
	/**
	 * Adds the box to the diagram at computed coordinates and increments the
	 * counter of the diagram for the box's kind (factor or subsystem).
	 * @param diagram: the diagram to place the box into
	 * @param innerBox the box to place
	 */
	@Override
	public void placeBox(final Diagram diagram, final Box innerBox, final boolean updateColumnPosition) {
		// Factor boxes use the coordinate computed from 133 with counter index 0, and all other
		// boxes use 487 with index 2. The matching counter is then raised by one, so after two
		// factor boxes columnCounts0 holds 2 for that diagram.
		final int left1 = 0;
		if (innerBox.getRef() instanceof Factor) {
			innerBox.addElement(computeCoord(left1, 133, diagram, 0));
			diagram.addElement(innerBox);
			
			int count = (Integer) columnCounts0.get(diagram);
			columnCounts0.put(diagram, ++count);
		
		} else {
			innerBox.addElement(computeCoord(left1, 487, diagram, 2));
			diagram.addElement(innerBox);
			
			int count = (Integer) columnCounts2.get(diagram);
			columnCounts2.put(diagram, ++count);
		}	
	}
	
	

	public Document exportDocument(final DocumentBuilder db) {
		// Every call throws a RuntimeException.
		throw new RuntimeException("MindMap Export is not supported in the latest FENMEDOR Version");
	}
		
	
}
