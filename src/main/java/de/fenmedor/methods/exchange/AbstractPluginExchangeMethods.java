package de.fenmedor.methods.exchange;

import de.fenmedor.AbstractComponent;
import de.fenmedor.gui.GuiUtilities;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.tools.diagrams.views.CardVertexView;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.ComponentLookup;
import de.fenmedor.methods.editor.EditingUtilities;
import de.fenmedor.methods.editor.SubsystemEditor;
import de.fenmedor.model.elems.Arrow;
import de.fenmedor.model.elems.Box;
import de.fenmedor.model.elems.Coord;
import de.fenmedor.model.elems.Diagram;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Interaction;
import de.fenmedor.model.elems.Model;
import de.fenmedor.model.elems.Scenario;
import de.fenmedor.model.elems.Subsystem;
import de.fenmedor.model.util.ModelUtilities;

import java.awt.Color;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Helper class to import Elements.
 * 
 */
abstract class AbstractPluginExchangeMethods extends AbstractComponent implements
	ExchangeMethods3 {
	protected SubsystemEditor subsystemEditor;
	protected ScreenState2 screenState;

	protected Model model;
	protected Scenario scenario;
	protected Diagram diagram;
	protected Document document;
	/**
	 * The buffer always starts with "r", and nextId replaces only the number after it; for example
	 * counter 7 gives "r7", then "r8".
	 */
	protected StringBuffer idBuffer = new StringBuffer("r");
	protected int idCounter = 0;

	protected final Map columnCounts0 = new HashMap();
	protected final Map columnCounts1 = new HashMap();
	protected final Map columnCounts2 = new HashMap();

	protected boolean promptOnConflict = true;
	protected boolean keepExisting = true;

	@Override
	public void initialize() {
		super.initialize();
		subsystemEditor = (SubsystemEditor) ((ComponentLookup) children.get("ComponentFactory"))
				.findComponent("SubsystemEditing");
		screenState = (ScreenState2) children.get("Screenstate");
	}

	/**
	 * Look for Element with XML attribute id which equals the id passed as
	 * a parameter.
	 * @param id The element id.
	 * @param elementName The type of element, by tag name.
	 * @return An element.
	 */
	protected Element findElementById(String id, String elementName) {
		// This is a linear scan over every element with that tag; it returns null when nothing
		// matches.
		NodeList list = document.getDocumentElement().getElementsByTagName(
			elementName);
		for (int i = 0; i < list.getLength(); i++) {
			org.w3c.dom.Node node = list.item(i);
			if (node instanceof org.w3c.dom.Element) {
				org.w3c.dom.Element elem = (org.w3c.dom.Element) node;
				if (elem.hasAttribute("id")
					&& elem.getAttribute("id").equals(id)) {
					return elem;
				}
			}
		}
		return null;
	}

	/**
	 * The first letter is upper-cased so that an XML tag maps to a model class name; for example
	 * "factor" gives "de.fenmedor.model.elems.Factor". An empty name throws.
	 */
	protected String qualifyClassName(String name) {
		StringBuffer b = new StringBuffer();
		b.append("de.fenmedor.model.elems.");
		b.append(name.substring(0, 1).toUpperCase());
		b.append(name.substring(1, name.length()));
		return b.toString();
	}

	protected Element createElement(Document document, String name) {
		Element e = document.createElement(name);
		e.setAttribute("id", nextId());
		return e;
	}

	/**
	 * Replaces encoded line feeds by the line separator.
	 */
	protected String decodeNewlines(String s) {
		return s.replace("&#10;", System.getProperty("line.separator"));
	}

	protected String nextId() {
		// Cutting the buffer back to length 1 keeps only the "r" prefix before the next number is
		// appended.
		idBuffer.setLength(1);
		idBuffer.append(idCounter++);
		return idBuffer.toString();
	}

	/**
	 * Parse string of format "yyyy-mm-ddTHH:MM:SS"
	 * @param value
	 * @return the corresponding date or null if format is incorrect.
	 */
	protected Date parseDateTime(String value) {
		// Only the length is checked. Non-digits in the number fields throw a
		// NumberFormatException instead of giving null.
		if (value == null || value.length() != 19)
			return null;
		int year = Integer.parseInt(value.substring(0, 4));
		int month = Integer.parseInt(value.substring(5, 7)) - 1; // months from 0 - 11
		int day = Integer.parseInt(value.substring(8, 10));
		// The milliseconds keep the current time's value.
		int hour = Integer.parseInt(value.substring(11, 13));
		int min = Integer.parseInt(value.substring(14, 16));
		int sec = Integer.parseInt(value.substring(17, 19));
		Calendar calendar = new GregorianCalendar();
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, month);
		calendar.set(Calendar.DAY_OF_MONTH, day);
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, min);
		calendar.set(Calendar.SECOND, sec);
		return calendar.getTime();
	}

	/**
	 * format "yyyy-mm-ddTHH:MM:SS"
	 * @param date
	 * @return the formatted date
	 */
	protected String formatDateTime(Date date) {
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTime(date);
		logger.log(
			Level.FINE,
			"PMExchangeMethods.convertDateToDateTime, java date =  " + date);
		StringBuffer b = new StringBuffer();
		b.append(calendar.get(Calendar.YEAR));
		b.append("-");
		b.append(padTwoDigits(calendar.get(Calendar.MONTH) + 1)); // correct to 1 - 12
		b.append("-");
		b.append(padTwoDigits(calendar.get(Calendar.DAY_OF_MONTH)));
		b.append("T");
		b.append(padTwoDigits(calendar.get(Calendar.HOUR_OF_DAY)));
		b.append(":");
		b.append(padTwoDigits(calendar.get(Calendar.MINUTE)));
		b.append(":");
		b.append(padTwoDigits(calendar.get(Calendar.SECOND)));
		logger.log(
			Level.FINE,
			"PMExchangeMethods.convertDateToDateTime, xml date =  " + b);
		return b.toString();
	}

	protected String padTwoDigits(int n) {
		String s = String.valueOf(n);
		if (s.length() == 1)
			s = "0" + s;
		return s;
	}

	/**
	 * Computes the position of a box: the centre of a card placed at x/y,
	 * moved right by 200 for each entry counted for the diagram in the
	 * column map selected by height (0 to 2).
	 */
	protected Coord computeCoord(int x, int y, Diagram diagram, int height) {
		// The card's half size is added so that the coordinate is the centre of a card placed at
		// the given x and y.
		int xpos = x + CardVertexView.cardWidth / 2;
		int ypos = y + CardVertexView.cardHeight / 2;
		// A height outside 0 to 2 uses the empty map. Its lookup then returns null and the
		// unboxing throws a NullPointerException; the same happens for a diagram without an entry.
		Map map = Collections.EMPTY_MAP;
		switch (height) {
			case 0 :
				map = columnCounts0;
				break;

			case 1 :
				map = columnCounts1;
				break;

			case 2 :
				map = columnCounts2;
				break;

			default :
				break;
		}

		int count = ((Integer) map.get(diagram)).intValue();

		// Each counted column moves the box right by 200; for example a count of 3 from x = 0
		// gives 600 plus half the card width.
		for (int i = 0; i < count; i++) {
			xpos += 200;
		}

		Coord coord = new Coord();
		coord.setXpos(xpos);
		coord.setYpos(ypos);
		return coord;

	}

	/**
	 * adds box to diagram.
	 * @param b
	 */
	public abstract void placeBox(Diagram diagram, Box b, boolean populateRef);

	/**
	 * Insert a cause or dependency relation between the element and the
	 * referenced element and show it as arrows in the diagrams.
	 * @param element top-level element
	 * @param clazz Class of the element named by element
	 * @param isProcessor If true, the interaction goes from the element to
	 * the referenced element, otherwise the other way round
	 * @param refElement the referenced element
	 * @param node The interaction
	 * @param createArrows If true, a missing element of class clazz is reported.
	 */
	protected void insertInteraction(
		Element element,
		Class clazz,
		boolean isProcessor,
		Element refElement,
		org.w3c.dom.Node node,
		boolean createArrows) {
		Element e = (Element) node;
		// interaction.label
		String label = e.getAttribute("label");
		String description = e.getAttribute("description");
		Color color =
			GuiUtilities.colorFromHex(
				e.getAttribute("background_color"));

		String from = element.getAttribute("name");
		java.util.List proc =
			model.findElementsByClassAndProperty(
				clazz,
				"name",
				from,
				2);
		// Only the first element found by name is used; matching elements after it are ignored.
		if (proc.size() > 0) {
			Element2 producer = (Element2) proc.get(0);
			String refClassName = qualifyClassName(refElement.getTagName());
			try {
				Class refClazz = Class.forName(refClassName);

				String to = refElement.getAttribute("name");
				java.util.List toList =
					model.findElementsByClassAndProperty(
						refClazz,
						"name",
						to,
						2);

				if (toList.size() > 0) {
					Element2 refLevelFactor = (Element2) toList.get(0);

					Interaction si = null;
					if (isProcessor) {
						si =
							EditingUtilities.createInteractionIfAbsent(
								model,
								(Element2) proc.get(0),
								refLevelFactor,
								null,
								null);
						// A null interaction stops the insertion, and no boxes or arrows are
						// created.
						if (si == null) {
							return;
						}
					} else {
						si =
							EditingUtilities.createInteractionIfAbsent(
								model,
								refLevelFactor,
								(Element2) proc.get(0),
								null,
								null);
						if (si == null) {
							return;
						}
					}
					// Find the internal box of the producer
					Box internalBox = null;
					List list = scenario.findElementsByRef(producer, Box.class);
					for (int i = 0; i < list.size(); i++) {
						Box box = (Box) list.get(i);
						if (box.isInternal()) {
							internalBox = box;
							break;
						}
					}
					if (internalBox == null) {
						logger.log(
							Level.SEVERE,
							I18N
								.get("Errors")
								.getString(
									"PMExchangeMethods.doTheInsertionOfInteraction_no_box_found_for_{0}",
								new Object[] { from }));
						return;
					}

					Box referredBox = null;
					// check if there is already a box for the referenced element in the
					// diagram of the internal box.
					Diagram facDiagram =
						(Diagram) internalBox.getParentElement();
					List list2 = facDiagram.getElementsByClass(Box.class);
					for (int i = 0; i < list2.size(); i++) {
						Box box = (Box) list2.get(i);
						if (refLevelFactor == box.getRef()) {
							referredBox = (Box) list2.get(i);
							break;
						}
					}
					// add appropriate representation of the referenced element
					boolean createdMainBox = false;
					// A new box is placed only when canInsertBox allows it; otherwise referredBox
					// stays null and no arrow is drawn in the producer's diagram.
					if (referredBox == null) {
						createdMainBox = true;
						referredBox = new Box();
						referredBox.setRef(refLevelFactor);
						if (canInsertBox(facDiagram, referredBox)) {
							placeBox(facDiagram, referredBox, true);
						} else {
							referredBox = null;
						}

					}

					// A box was created: also show the interaction in the diagram of
					// the subsystem of the referenced element.
					if (createdMainBox) {
							// This assumes the referenced element has a Subsystem ancestor;
							// without one, the next line throws a NullPointerException.
							Subsystem subsystem = (Subsystem) refLevelFactor.getAncestorByClass(Subsystem.class);
							if (!subsystem.containsElement(facDiagram.getRef())) {
								List diagrams =
									scenario.findElementsByRef(
										subsystem,
										Diagram.class);
								if (diagrams.size() > 0) {
									Diagram d2 =
										(Diagram) diagrams.get(0);
									java.util.List l =
										d2.getElementsByClass(Box.class);
									Box refBox = null;
									Box producerBox = null;
									for (int j = 0; j < l.size(); j++) {
										Box bb =
											(Box) l.get(
												j);
										if (refLevelFactor
											== bb.getRef()) {
											refBox = bb;
										}
										if (producer == bb.getRef()) {
											producerBox = bb;
										}
									}
									if (refBox != null) {
										// A box for the producer is created when the diagram has none yet; the
										// alias arrow is added with the existing or the new box.
										if (producerBox == null) {
											producerBox = new Box();
											producerBox.setRef(producer);
											if (canInsertBox(d2, producerBox)) {
												logger.log(Level.FINE, "PMExchangeMethods.doTheInsertionOfInteraction:add externalMainBox = " + producerBox + "to diagram " + d2);
												placeBox(
													d2,
													producerBox,
													true);
											} else {
												producerBox = null;
											}
										}
										if (producerBox
											!= null) {
											// The arrow direction follows isProcessor, the same
											// as for the interaction itself: processor to
											// referenced element, or the reverse.
											if (isProcessor) {
												Arrow arrow =
													EditingUtilities.createArrowAlias(
														d2,
														producerBox,
														refBox,
														si);
												if (color
													!= null)
													arrow.setColor(
														color);
											} else {
												Arrow arrow =
													EditingUtilities.createArrowAlias(
														d2,
														refBox,
														producerBox,
														si);
												if (color
													!= null)
													arrow.setColor(
														color);
											}
										}
									} else {
										logger.log(
											Level.SEVERE,
											I18N
												.get("Errors")
												.getString(
													"PMExchangeMethods.doTheInsertionOfInteractionno_box_{0}_found_in_diagram_{1}",
											new Object[] {
												refLevelFactor.getName(),
												d2
													.getName(),
										}));
									}
								} else {
									logger.log(
										Level.SEVERE,
										I18N
											.get("Errors")
											.getString(
												"PMExchangeMethods.doTheInsertionOfInteraction_no_diagram_found_for_box_{0}",
										new Object[] {
											refLevelFactor.getName(),
									}));
								}
							}
						}
					if (referredBox != null) {

						if (isProcessor) {
							Arrow arrow =
								EditingUtilities.createArrowAlias(
									facDiagram,
									internalBox,
									referredBox,
									si);
							if (color != null)
								arrow.setColor(color);
						} else {
							Arrow arrow =
								EditingUtilities.createArrowAlias(
									facDiagram,
									referredBox,
									internalBox,
									si);
							if (color != null)
								arrow.setColor(color);
						}
					}
					// The label counts as user-set only when it is not blank. An empty attribute
					// still replaces any earlier label.
					si.setLabel(label);
					if (label != null && label.trim().length() > 0)
						si.setUserLabel(true);
					si.setDescription(description);

				} else {
					logger.log(
						Level.SEVERE,
						I18N
							.get("Errors")
							.getString(
								"PMExchangeMethods.doTheInsertionOfInteraction_no_Element_{0}_found",
						new Object[] { to }));
				}
			} catch (ClassNotFoundException ex) {
				logger.log(
					Level.SEVERE,
					I18N
						.get("Errors")
						.getString(
							"PMExchangeMethods.doTheInsertionOfInteraction_classNotFoundException_{0}",
				new Object[] { ex }));
			}

		} else {
			if (createArrows) {
				logger
					.log(
						Level.SEVERE,
						I18N
							.get("Errors")
							.getString(
								"PMExchangeMethods.doTheInsertionOfInteraction_insertInteraction.noProducer_{0}_found",
				new Object[] { from }));
			}
		}
	}

	/**
	 * Returns false if the box refers to a factor whose subsystem lies
	 * below the subsystem of the diagram.
	 * 
	 * @param diagram
	 * @param box
	 * @return whether the box may be inserted into the diagram
	 */
	private boolean canInsertBox(Diagram diagram, Box box) {
		boolean canInsert = true;
		Subsystem diagramSS = (Subsystem) diagram.getRef();
		Element2 ref = box.getRef();
		if (ref instanceof Factor) {
			Subsystem refSS = (Subsystem) ((Factor) ref).getParentElement();
			// A box is refused when the diagram's subsystem is a strict ancestor of the factor's
			// subsystem, meaning the factor lies deeper in the hierarchy.
			Subsystem groupSS = (Subsystem) ModelUtilities.findCommonAncestor(diagramSS, refSS);
			if (diagramSS != refSS && diagramSS == groupSS) canInsert = false;
		}
		return canInsert;
	}

}
