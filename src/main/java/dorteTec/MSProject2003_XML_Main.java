package dorteTec;

import fenmedor.FenmedorConverter;
import fenmedor.FenmedorCtrl;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

/**
 * <p>
 * This is the main class to import and export Microsoft Project 2003 XML Data.
 * It extends {@link FenmedorConverter}.
 * </p>
 */
public class MSProject2003_XML_Main extends FenmedorConverter {

	/**
	 * The logger for all log messages.
	 */
	private static Logger logger = Logger
			.getLogger(MSProject2003_XML_Main.class.getClass().getName());

	/**
	 * The main method, called from the command line.
	 * 
	 * @param args
	 *            The command line arguments.
	 */
	public static void main(String[] args) {

		// Start
		logger.log(Level.INFO, "Converting...");

		// Create a new instance of this
		MSProject2003_XML_Main msproject2003ximport = new MSProject2003_XML_Main();

		// Parse the arguments
		if (msproject2003ximport.convert(args) != true) {
			// If something went wrong, write it to the log file.

			logger.log(Level.SEVERE, msproject2003ximport.getMessages());

		}

	}

	/**
	 * The main method that does the import of Microsoft Project 2003 XML data.
	 * Extends {@link FenmedorConverter}.
	 * 
	 * @param sourcefile
	 *            The filename to import.
	 * @param targetdoc
	 *            The document to transform this data into. May be null.
	 */
	@Override
	public final Document transformData(String sourcefile, Document targetdoc) {

		// Start
		logMessage("Importing file...", false);

		StringBuffer rawdata = readFileContent(sourcefile);

		// A null target cannot receive any nodes, so it is handed straight back; the source file
		// has already been read by this point.
		if (targetdoc == null) {
			// Document was not created properly.
			return targetdoc;
		}

		// An empty source yields the target unchanged, with no parsing and no messages beyond the
		// first.
		if (rawdata.length() <= 0) {
			// Data is empty.
			return targetdoc;
		}

		// No issues, yet

		logMessage("Transforming data...", false);

		try {
			Node root = targetdoc.getDocumentElement();

			try {

				// Convert the string to xml nodes, without resolving
				// external entities or DTDs
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// These three features stop the parser from fetching external entities or DTDs, so
				// only the text read from the file is ever parsed.
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				Document input = factory
						.newDocumentBuilder()
						.parse(new InputSource(new StringReader(rawdata.toString())));

				// Create root nodes for each type of objects to be created
				Node producers = createElement(targetdoc, "projects",
						null,
						FenmedorCtrl.ID.newAttributes("p"));
				Node nlResources = createElement(targetdoc, "nlresources",
						null,
						FenmedorCtrl.ID.newAttributes("nlr"));
				Node lResources = createElement(targetdoc, "lresources",
						null,
						FenmedorCtrl.ID.newAttributes("lr"));
				Node interactions = createElement(targetdoc, "interactions",
						null,
						FenmedorCtrl.ID.newAttributes("i"));

				// The node new elements are currently appended to
				Node temproot = producers;

				// Get the nodes that have to be changed
				// Activities
				NodeList activities = input.getElementsByTagName("Task");

				// The outline depth of the previously handled activity
				int lastoutlinedepth = -1;

				// To hold temporary data
				Node grandchild;
				Node child;
				Node temp;

				// The attributes for several elements
				String[] tempattributes = null;
				String[] tempdata = null;

				// An object to eventually hold subsystems and its references
				// for further use
				HashMap<String, ArrayList<String>> currentsubsystems = new HashMap<String, ArrayList<String>>();

				// An array of subsystems of depths for further use
				ArrayList<Node> currentsubsysdepths = new ArrayList<Node>();
				// Index 0 is always the "projects" node and is never removed. The other entries
				// hold the open summaries, and currentsubsysdepthlevels holds the outline depth of
				// each entry.
				currentsubsysdepths.add(producers);
				ArrayList<Integer> currentsubsysdepthlevels = new ArrayList<Integer>();
				// The projects node stands below every outline depth
				currentsubsysdepthlevels.add(-1);

				// An arraylist to hold a list of all IDs
				ArrayList<String> listOfIDs = new ArrayList<String>();

				// From which element the name is known
				Node source;
				

				// Iterate all elements in the list
				for (int i = 0; i < activities.getLength(); i++) {

					// Indicates whether conversion was continued or not
					boolean continueconvert = true;

					// The node at this position
					temp = activities.item(i);

					// The unique ID
					String id = null;

					// The name
					String name = null;

					// The start date
					String startdate = null;

					// The out outline depth
					int outlinedepth = -1;

					// The next variable that holds the current item in the
					// list
					child = temp.getFirstChild();

					// Search for an id node
					while (continueconvert == true
							&& child.getNodeName().equalsIgnoreCase("UID") == false) {

						// Go to the next item
						child = child.getNextSibling();

						// If there are no more items
						if (child == null) {
							// Then end the transformation of this
							// activity
							continueconvert = false;
							break;
						}
					}

					// Check if id was found, and if it is not empty.
					if (continueconvert == true
							&& (id = child.getTextContent()).equals("") == false) {

						// The activity's id
						tempattributes = FenmedorCtrl.ID.newAttributes("p" + id);

						// Add the id to ids
						listOfIDs.add("p" + id);

						// Get the activity data
						// The next variable that holds the current item in the
						// list
						child = temp.getFirstChild();

						// Search for a name node
						while (continueconvert == true
								&& child.getNodeName().equalsIgnoreCase("Name") == false) {

							// Go to the next item
							child = child.getNextSibling();

							// If there are no more items
							if (child == null) {
								// Then end the transformation of this
								// activity
								continueconvert = false;
								break;
							}
						}

						// Check if name was found.
						if (continueconvert == true) {

							// Add it
							tempattributes[FenmedorCtrl.NAME.index()] = child.getTextContent();

							// The next variable that holds the current item in the
							// list
							child = temp.getFirstChild();

							// Search for a start node
							while (continueconvert == true
									&& child.getNodeName().equalsIgnoreCase("Start") == false) {

								// Go to the next item
								child = child.getNextSibling();

								// If there are no more items
								if (child == null) {
									// Then search no more
									continueconvert = false;
									break;
								}
							}

							// Check if start date was found, and add it
							if (continueconvert == true) {
								// A start date is optional, so the else branch resets the flag to
								// let the outline level search still run.
								tempattributes[FenmedorCtrl.STARTTIME.index()] = (child
										.getTextContent());
							} else {
								continueconvert = true;
							}

							// The next variable that holds the current item in the
							// list
							child = temp.getFirstChild();

							// Search for an outline level node
							while (continueconvert == true
									&& child.getNodeName().equalsIgnoreCase(
											"OutlineLevel") == false) {

								// Go to the next item
								child = child.getNextSibling();

								// If there are no more items
								if (child == null) {
									// Then search no more
									continueconvert = false;
									break;
								}
							}

							// Check if outline depth was found.
							try {
								// OutlineLevel is required. A missing node, which leaves child
								// null, or a non-numeric value is caught here and the whole task
								// is skipped.
								outlinedepth = Integer.parseInt(child
										.getTextContent());
							} catch (Exception e) {
								continueconvert = false;
							}

							// Its source is null as right now
							source = null;

							// Check if outline depth was found
							if (continueconvert == true) {

								// The summary yes or no
								String summary = "0";
								// The next variable that holds the current
								// item in
								// the
								// list
								child = temp.getFirstChild();

								// Search for a summary node
								while (continueconvert == true
										&& child.getNodeName()
												.equalsIgnoreCase(
														"Summary") == false) {

									// Go to the next item
									child = child.getNextSibling();

									// If there are no more items
									if (child == null) {
										// Then search no more
										continueconvert = false;
										break;
									}
								}

								// Check if summary info was found
								if (continueconvert == true) {

									// Get the activity data
									summary = child.getTextContent().trim();

								}

								// If the outline depth decreased, go back to
								// the parent of this depth
								if (outlinedepth < lastoutlinedepth) {
									// There are enough nodes
									while (currentsubsysdepths.size() > 1
											&& currentsubsysdepthlevels.get(currentsubsysdepthlevels.size() - 1) >= outlinedepth) {
										// Delete the open summaries at this depth or deeper
										currentsubsysdepths.remove(currentsubsysdepths.size() - 1);
										currentsubsysdepthlevels.remove(currentsubsysdepthlevels.size() - 1);
									}
									// Now the parent node is found, set it to
									// active
									temproot = currentsubsysdepths.get(currentsubsysdepths.size()-1);
								} // outlinedepth < lastoutlinedepth

								// Check if this is a summary node
								if (summary.equals("1") == false) {

									// Yes, it is an activity
									// Get the first child of the parent
									child = temproot.getFirstChild();

									// If there are no other children
									if (child == null) {

										// Append the producer to the parent
										// node
										temproot
												.appendChild(createElement(
														targetdoc,
														"producer",
														null, tempattributes));

									} else {

										// Find the first node of the class
										// subsystem
										while (child != null
												&& child.getNodeName()
														.equals("subsystem") == false) {
											// This finds the first subsystem child. If there is
											// none, child ends as null, and the insertBefore below
											// then appends at the end, so producers always stay
											// ahead of subsystems.
											child = child.getNextSibling();
										}

										// Insert this node just before the node
										// that
										// was
										// found
										temproot.insertBefore(
												createElement(targetdoc,
														"producer",
														null, tempattributes),
												child);

									}

									// Add the ID to the parent subsystem,
									// if
									// it
									// was added to a subsystem
									String parentid = temproot
											.getAttributes()
											.item(
													FenmedorCtrl.ID.index())
											.getTextContent();

									// Membership is recorded only when the parent is a summary, so
									// that predecessor links and assignments that name the summary
									// can later fan out to each of its members.
									if (currentsubsystems
											.containsKey(parentid) == true) {

										// Add the references to the ID
										currentsubsystems.get(
												parentid)
												.add(id);
									}

									// Create the parallel element of class
									// milestone
									tempdata = FenmedorCtrl.ID.newAttributes("m" + id);

									// Convert the attributes

									tempdata[FenmedorCtrl.NAME.index()] = tempattributes[FenmedorCtrl.NAME.index()];
									// The milestone points back to its producer, and the type 0
									// interaction below pairs them. The export relies on that
									// pairing to resolve predecessors.
									tempdata[FenmedorCtrl.EXTERNALID.index()] = "p"
											+ id;

									// Insert the node at the beginning
									temproot
											.insertBefore(
													createElement(targetdoc,
															"milestone",
															null, tempdata),
													temproot.getFirstChild());

									// Create an interaction that assigns
									// producer
									// and
									// milestone
									tempdata = FenmedorCtrl.ID.newAttributes("i_"
											+ "p" + id
											+ "_"
											+ "m" + id);

									// The ID and the name share the pattern, e.g. "i_p5_m5" and
									// "associated_p5_m5" for task 5.
									tempdata[FenmedorCtrl.NAME.index()] = "associated_"
											+ "p" + id
											+ "_"
											+ "m" + id;
									tempdata[FenmedorCtrl.DESCRIPTION.index()] = tempdata[FenmedorCtrl.NAME
											.index()];
									tempdata[FenmedorCtrl.FROM.index()] = "p"
											+ id;
									tempdata[FenmedorCtrl.TO.index()] = "m"
											+ id;
									tempdata[FenmedorCtrl.TYPE.index()] = "0";

									// Now add an interaction node
									interactions
											.appendChild(createElement(
													targetdoc,
													"interaction",
													null, tempdata));

									// Now, the predecessors are to check

									// Search for the last node in temp
									child = temp.getLastChild();

									// And append new interactions until
									// predecessornode was found
									while (continueconvert == true) {

										// Links are scanned from the last child backwards, so
										// PredecessorLinks are handled in reverse document order.
										while (child.getNodeName()
												.equalsIgnoreCase("PredecessorLink") == false) {

											// Go to the new item
											child = child.getPreviousSibling();

											// If there are no more items
											if (child == null) {
												// Then stop doing
												continueconvert = false;
												break;
											}
										}

										// Only write interaction if there is no
										// error
										if (continueconvert == true) {

											grandchild = child.getFirstChild();

											// Search for a predecessor id node
											while (continueconvert == true
													&& grandchild
															.getNodeName()
															.equalsIgnoreCase(
																	"PredecessorUID") == false) {

												// Go to the next item
												grandchild = grandchild.getNextSibling();

												// If there are no more items
												if (grandchild == null) {
													// Then end the
													// transformation of
													// this interaction
													continueconvert = false;
													break;
												}
											}

											// Check if id was found
											if (continueconvert == true) {

												source = grandchild;

												// Links without a predecessor
												// id are skipped
												if (source.getTextContent().equals("")) {
													// A link with an empty PredecessorUID is stepped
													// over, and the scan goes on with the sibling before
													// it.
													child = child.getPreviousSibling();
													continue;
												}

												// Get all references to this
												// subsystem
												if ((currentsubsystems
														.containsKey("s"
																+ source
																		.getTextContent())) == true) {

													// Now append all
													// interactions to
													// all references in that
													// subsystem
													ArrayList<String> templist = currentsubsystems
															.get("s"
																	+ source
																			.getTextContent());

													// For all members of
													// this
													// subsystem
													for (int j = 0; j < templist
															.size(); j++) {

														// Only if is not the
														// same
														// node.
														if (templist.get(j) != id) {

															// Create the
															// interaction...
															tempdata = FenmedorCtrl.ID
																	.newAttributes("i_"
																			+ "m"
																			+ templist
																					.get(j)
																			+ "_"
																			+ "p"
																			+ id);
															// The interaction runs from the predecessor's
															// milestone to this producer, e.g.
															// "predecessor_m3_p7" when task 7 follows task 3.
															tempdata[FenmedorCtrl.NAME
																	.index()] = "predecessor_"
																	+ "m"
																	+ templist
																			.get(j)
																	+ "_"
																	+ "p"
																	+ id;
															tempdata[FenmedorCtrl.DESCRIPTION
																	.index()] = tempdata[FenmedorCtrl.NAME
																	.index()];
															tempdata[FenmedorCtrl.FROM
																	.index()] = "m"
																	+ templist
																			.get(j);
															tempdata[FenmedorCtrl.TO.index()] = "p"
																	+ id;
															tempdata[FenmedorCtrl.TYPE
																	.index()] = "1";

															// Now add an
															// interaction
															// node
															interactions
																	.appendChild(createElement(
																			targetdoc,
																			"interaction",
																			null,
																			tempdata));
														} // if
													} // for templist
												} // if currentsubsystems has
													// element
												else {

													// Create the interaction...
													tempdata = FenmedorCtrl.ID
															.newAttributes("i_"
																	+ "m"
																	+ source
																			.getTextContent()
																	+ "_"
																	+ "p"
																	+ id);
													// If the predecessor is not a summary, there is a
													// single link from its milestone. The predecessor ID
													// is used without checking that it is a known task.
													tempdata[FenmedorCtrl.NAME.index()] = "predecessor_"
															+ "m"
															+ source
																	.getTextContent()
															+ "_"
															+ "p"
															+ id;
													tempdata[FenmedorCtrl.DESCRIPTION.index()] = tempdata[FenmedorCtrl.NAME
															.index()];
													tempdata[FenmedorCtrl.FROM.index()] = "m"
															+ source
																	.getTextContent();
													tempdata[FenmedorCtrl.TO.index()] = "p"
															+ id;
													tempdata[FenmedorCtrl.TYPE.index()] = "1";

													// Now add an interaction
													// node
													interactions
															.appendChild(createElement(
																	targetdoc,
																	"interaction",
																	null,
																	tempdata));
												} // if currentsubsystems has not
								// element

												// Get the previous child node
												child = child.getPreviousSibling();

												if (child
														.getTextContent()
														.equalsIgnoreCase(
																"PredecessorLink")) {

													break;
												}
											} // predecessorlink has uid

										} // no errors with predecessor link found
									} // while no errors

								} else { // if summarynode

									// The ID of the subsystem  is s + the key...
									tempattributes[FenmedorCtrl.ID.index()] = "s"
											+ id;

									// Create a new list for the references
									// of this subsystem
									currentsubsystems.put(
											"s" + id,
											new ArrayList<String>());

									// Summary tasks take the "s" prefix in place of "p" for their
									// element ID, which is how assignments and links detect them
									// through currentsubsystems.
									listOfIDs.add("s"
											+ id);

									// And insert the subsystem...
									// A subsystem has no start date
									tempattributes[FenmedorCtrl.STARTTIME.index()] = null;

									// Insert the node
									Node subsystem = createElement(targetdoc,
											"subsystem", null,
											tempattributes);
									
									// If the outline depth is greater
									// than the depth of the open parent, add it
									if (outlinedepth > currentsubsysdepthlevels.get(currentsubsysdepthlevels.size() - 1)) {
										
										// Then add the subsystem
										currentsubsysdepths.add(subsystem);
										currentsubsysdepthlevels.add(outlinedepth);
									} 
									
									// Append the current subsystem at the parent node
									temproot.appendChild(subsystem);
									
									// Then set this node as the parent node
									temproot = subsystem;

								} // ifsummary yes or no

								// Remember the outline depth of this activity
								lastoutlinedepth = outlinedepth;

							} // if outline depth

						} // if name

					} // if id
				}

				// Now, the resources are created
				// Resources
				NodeList resources = input.getElementsByTagName("Resource");

				// Iterate all elements in the list
				for (int i = 0; i < resources.getLength(); i++) {
					boolean continueconvert = true;

					// The node at this position
					temp = resources.item(i);

					// The current inner node
					child = null;

					// The unique ID
					String id = null;

					// The name
					String name = null;

					// The type of resource
					int type = -1;

					// The next variable that holds the current item in the
					// list
					child = temp.getFirstChild();

					// Search for an id node
					while (continueconvert == true
							&& child.getNodeName().equalsIgnoreCase("UID") == false) {

						// Go to the next item
						child = child.getNextSibling();

						// If there are no more items
						if (child == null) {
							// Then end the transformation of this resource
							continueconvert = false;
							break;
						}
					}

					// Check if id was found, and if it is not empty.
					if (continueconvert == true
							&& (id = child.getTextContent()).equals("") == false) {

						// The attributes for this resource
						tempattributes = FenmedorCtrl.ID.newAttributes(id);

						// The ID is recorded with its "r" prefix before the type is known, so a
						// resource of any type passes the assignment check at 918.
						listOfIDs.add("r" + id);

						// Get the resourcedata
						// The next variable that holds the current item in the
						// list
						child = temp.getFirstChild();

						// Search for a name node
						while (continueconvert == true
								&& child.getNodeName().equalsIgnoreCase("Name") == false) {

							// Go to the next item
							child = child.getNextSibling();

							// If there are no more items
							if (child == null) {
								// Then end the transformation of this
								// resource
								continueconvert = false;
								break;
							}
						}

						// Check if name was found.
						if (continueconvert == true) {

							// Add it
							tempattributes[FenmedorCtrl.NAME.index()] = child.getTextContent();

							// The next variable that holds the current item in
							// the list
							child = temp.getFirstChild();

							// Search for a type node
							while (continueconvert == true
									&& child.getNodeName().equalsIgnoreCase("Type") == false) {

								// Go to the next item
								child = child.getNextSibling();

								// If there are no more items
								if (child == null) {
									// Then search no more
									continueconvert = false;
									break;
								}
							}

							// Check if type was found, and add it
							try {
								type = Integer.parseInt(child.getTextContent());
							} catch (Exception e) {
								continueconvert = false;
							}

							// Finally, add the resource
							if (continueconvert == true) {

								// Only type 0, a work resource, and type 1, a material resource,
								// produce nodes. Any other type is dropped silently.
								switch (type) {
								case 0: {
									// Append the new id
									tempattributes[FenmedorCtrl.ID.index()] = "r" + tempattributes[FenmedorCtrl.ID.index()];
									// Create a work resource
									lResources
											.appendChild(createElement(targetdoc,
													"resource", null,
													tempattributes));

									break;
								}

								case 1: {
									// Append the new id
									tempattributes[FenmedorCtrl.ID.index()] = "r" + tempattributes[FenmedorCtrl.ID.index()];
									// Create a material, non-levelling resource
									nlResources
											.appendChild(createElement(targetdoc,
													"nonlevelResource",
													null, tempattributes));

									break;
								}

								}

							}

						}

					}
				}

				// Now, assignments have to be made

				// The assignments
				NodeList assignments = input.getElementsByTagName("Assignment");

				// Iterate all elements in the list
				for (int i = 0; i < assignments.getLength(); i++) {
					boolean continueconvert = true;

					// The node at this position
					temp = assignments.item(i);

					// The unique ID
					String id = null;

					// The task id and the resource id
					String taskid = null;
					String resourceid = null;

					// The durations
					double duration = 0;

					// The next variable that holds the current item in the
					// list
					child = temp.getFirstChild();

					// Search for an id node
					while (continueconvert == true
							&& child.getNodeName().equalsIgnoreCase("UID") == false) {

						// Go to the next item
						child = child.getNextSibling();

						// If there are no more items
						if (child == null) {
							// Then end the transformation of this assignment
							continueconvert = false;
							break;
						}
					}

					// Check if id was found, and if it is not empty.
					if (continueconvert == true
							&& (id = child.getTextContent()).equals("") == false) {

						// Get the task id
						child = temp.getFirstChild();

						// Search for a task id node
						while (continueconvert == true
								&& child.getNodeName().equalsIgnoreCase(
										"TaskUID") == false) {

							// Go to the next item
							child = child.getNextSibling();

							// If there are no more items
							if (child == null) {
								// Then end the transformation of this
								// assignment
								continueconvert = false;
								break;
							}
						}

						// Check if the task id was found, is not empty and
						// belongs to a known task
						if (continueconvert == true
								&& (taskid = child.getTextContent())
										.equals("") == false
								&& listOfIDs.contains("p" + taskid) == true) {

							// The next variable that holds the current item in the
							// list
							child = temp.getFirstChild();

							// Search for a resource id node
							while (continueconvert == true
									&& child.getNodeName()
											.equalsIgnoreCase(
													"ResourceUID") == false) {

								// Go to the next item
								child = child.getNextSibling();

								// If there are no more items
								if (child == null) {
									// Then end the transformation of this
									// assignment
									continueconvert = false;
									break;
								}
							}

							// Check if the resource id was found, is not empty
							// and belongs to a known resource
							if (continueconvert == true
									&& (resourceid = child.getTextContent())
											.equals("") == false
									&& listOfIDs.contains("r" + resourceid) == true) {

								// Check if the task id is a subsystem
								if (currentsubsystems.containsKey("s" + taskid) == true) {

									// Now append all children (root+link)
									// to
									// that
									// parent
									ArrayList<String> templist = currentsubsystems
											.get("s" + taskid);

									// For all members of this subsystem
									for (int j = 0; j < templist.size(); j++) {

										// Only if is not the same node...
										if (templist.get(j) != id) {

											// Create the interaction...
											tempdata = FenmedorCtrl.ID.newAttributes("i_"
													+ "r"
													+ resourceid
													+ "_"
													+ id
													+ "_"
													+ "p"
													+ templist.get(j));

											// The name leaves out the assignment UID, so names can
											// repeat across assignments while the IDs stay
											// distinct.
											tempdata[FenmedorCtrl.NAME.index()] = "assignment_"
													+ "r"
													+ resourceid
													+ "_"
													+ "p"
													+ templist.get(j);
											tempdata[FenmedorCtrl.DESCRIPTION.index()] = tempdata[FenmedorCtrl.NAME
													.index()];
											tempdata[FenmedorCtrl.FROM.index()] = "r"
													+ resourceid;
											tempdata[FenmedorCtrl.TO.index()] = "p"
													+ templist.get(j);
											tempdata[FenmedorCtrl.TYPE.index()] = "2";

											// Get the duration
											// The next variable that
											// holds
											// the current item in the list
											child = temp
													.getFirstChild();

											// Search for a work node
											while (continueconvert == true
													&& child.getNodeName()
															.equalsIgnoreCase(
																	"Work") == false) {

												// Go to the next item
												child = child
														.getNextSibling();

												// If there are no more
												// items
												if (child == null) {
													// Then end the
													// transformation of
													// this assignment
													continueconvert = false;
													break;
												}
											}

											// Again, split the time
											String days = "0";
											String hours = "0";
											String minutes = "0";
											String seconds = "0";

											// The duration of this member
											duration = 0;

											// Check if work was found, and
											// add
											// it
											try {

												// Split the time
												days = child
														.getTextContent()
														.substring(
																1,
																child
																		.getTextContent()
																		.indexOf(
																				"T"));

												hours = child
														.getTextContent()
														.substring(
																2,
																child
																		.getTextContent()
																		.indexOf(
																				"H"));
												minutes = child
														.getTextContent()
														.substring(
																child
																		.getTextContent()
																		.indexOf(
																				"H") + 1,
																child
																		.getTextContent()
																		.indexOf(
																				"M"));
												seconds = child
														.getTextContent()
														.substring(
																child
																		.getTextContent()
																		.indexOf(
																				"M") + 1,
																child
																		.getTextContent()
																		.indexOf(
																				"S"));

												// Work is read as an ISO 8601 duration and converted
												// to hours. For "PT7H30M0S" the days part is empty,
												// giving 7 + 30/60 + 0/3600 = 7.5.
												if (days.equals("") == false) {
													// Any part that does not parse, such as a days part
													// holding more than digits, lands in the catch. The
													// interaction is still appended but carries no
													// duration.
													duration += Integer
															.parseInt(days) * 24;
												}

												if (hours.equals("") == false) {
													duration += Integer
															.parseInt(hours);
												}

												if (minutes.equals("") == false) {
													duration += (double) Integer
															.parseInt(minutes) / 60;
												}

												if (seconds.equals("") == false) {
													duration += (double) Integer
															.parseInt(seconds) / 3600;
												}

											} catch (Exception e) {
												continueconvert = false;
											}

											// Add the duration in hours
											if (continueconvert == true) {
												// The duration is stored in hours as a decimal
												// string, e.g. "7.5".
												tempdata[FenmedorCtrl.DURATION.index()] = String.valueOf(duration);
											}

											// Now add an interaction node
											interactions.appendChild(createElement(
													targetdoc,
													"interaction",
													null, tempdata));

										} // if templist.get(j) !=id
									} // for templist
								} else {

									// No summary is involved, so a single interaction is produced,
									// e.g. "i_r2_10_p5" for resource 2, assignment 10 and task 5.
									tempdata = FenmedorCtrl.ID.newAttributes("i_"
											+ "r"
											+ resourceid
											+ "_"
											+ id
											+ "_"
											+ "p" + taskid);

									tempdata[FenmedorCtrl.NAME.index()] = "assignment_"
											+ "r"
											+ resourceid + "_"
											+ "p" + taskid;
									tempdata[FenmedorCtrl.DESCRIPTION.index()] = tempdata[FenmedorCtrl.NAME
											.index()];
									tempdata[FenmedorCtrl.FROM.index()] = "r"
											+ resourceid;
									tempdata[FenmedorCtrl.TO.index()] = "p"
											+ taskid;
									tempdata[FenmedorCtrl.TYPE.index()] = "2";

									// Get the duration
									// The next variable that holds the current
									// item
									// in
									// the list
									child = temp.getFirstChild();

									// Search for a work node
									while (continueconvert == true
											&& child.getNodeName()
													.equalsIgnoreCase(
															"Work") == false) {

										// Go to the next item
										child = child.getNextSibling();

										// If there are no more items
										if (child == null) {
											// Then end the transformation of
											// this assignment
											continueconvert = false;
											break;
										}
									}

									// Again, split the time
									String days = "0";
									String hours = "0";
									String minutes = "0";
									String seconds = "0";
									// Check if work was found, and add it
									try {

										// Split the time
										days = child.getTextContent()
												.substring(
														1,
														child.getTextContent()
																.indexOf("T"));

										// This mirrors the parse at 1013. The duration was
										// initialised to 0 at 840 and is not reset, because this
										// branch runs once per assignment.
										hours = child.getTextContent()
												.substring(
														2,
														child.getTextContent()
																.indexOf("H"));
										minutes = child.getTextContent()
												.substring(
														child.getTextContent()
																.indexOf("H") + 1,
														child.getTextContent()
																.indexOf("M"));
										seconds = child.getTextContent()
												.substring(
														child.getTextContent()
																.indexOf("M") + 1,
														child.getTextContent()
																.indexOf("S"));

										if (days.equals("") == false) {
											duration += Integer
													.parseInt(days) * 24;
										}

										if (hours.equals("") == false) {
											duration += Integer.parseInt(hours);
										}

										if (minutes.equals("") == false) {
											duration += (double) Integer
													.parseInt(minutes) / 60;
										}

										if (seconds.equals("") == false) {
											duration += (double) Integer
													.parseInt(seconds) / 3600;
										}

									} catch (Exception e) {
										continueconvert = false;
									}

									// Add the duration in hours
									if (continueconvert == true) {
										tempdata[FenmedorCtrl.DURATION.index()] = String.valueOf(duration);
									}

									// Now add an interaction node
									interactions.appendChild(createElement(
											targetdoc,
											"interaction", null,
											tempdata));
								}
							}

						}
					} // if id

				}

				// the document is now complete
				root.normalize();
				// The four group nodes are attached only after all three passes, and only when
				// they are non-empty, in the order projects, lresources, nlresources,
				// interactions.
				logMessage("Document complete!", false);

				// Append all children that are not empty
				if (producers.hasChildNodes()) {
					root.appendChild(producers);
				}

				if (lResources.hasChildNodes()) {
					root.appendChild(lResources);
				}

				if (nlResources.hasChildNodes()) {
					root.appendChild(nlResources);
				}

				if (interactions.hasChildNodes()) {
					root.appendChild(interactions);
				}

				// An input with no usable tasks, resources or assignments is reported, but the
				// document is still returned.
				if (root.hasChildNodes() == false) {
					// If there are no nodes here, the document is not
					// available
					logMessage("Document is empty!", true);

				}

			} catch (DOMException e) {
				// Parse and DOM errors are reported and the target document is returned in
				// whatever state it reached.
				logMessage("Could not transform Document completely! " + e.toString(),
						true);
				e.printStackTrace();
			} catch (SAXParseException e) {
				logMessage("Could not convert to XML! " + e.getMessage(), true);
				logMessage("\n** Parsing error, line " + e.getLineNumber()
						+ ", uri " + e.getSystemId(), false);
				e.printStackTrace();
			}

		} catch (Exception e) {
			logMessage("Could not transform Document completely! " + e.toString(),
					true);
			e.printStackTrace();
		}

		return targetdoc;
	}

	/**
	 * Converts a document into a Microsoft Project 2003 XML document.
	 * 
	 * @param sourcedoc
	 *            The document that holds the data to export.
	 * @param targetfile
	 *            The filename to write.
	 */
	@Override
	public final boolean exportTo(Document sourcedoc, String targetfile) {

		// A null source document writes nothing and returns false.
		if (sourcedoc != null) {
			try {

				// Transform the data to suit the Microsoft Project 2003 Format

				// Now, create a new document that holds the data
				Document result = createDocument("Project", null);

				Node root = result.getDocumentElement();

				// Create root nodes for each type of objects to be created
				Node tasks = createElement(result, "Tasks", null, null);
				// Create a root node for resources
				Node resources = createElement(result, "Resources", null, null);
				// Create a root node for assignments
				Node assignments = createElement(result, "Assignments", null,
						null);

				// A list of the ids of all added resources
				ArrayList<String> addedResources = new ArrayList<String>();

				// A map to add predecessors
				HashMap<String, ArrayList<String>> predecessorMap = new HashMap<String, ArrayList<String>>();

				HashMap<String, ArrayList<String>> assignmentMap = new HashMap<String, ArrayList<String>>();

				// A list to hold child nodes to iterate
				NodeList list = null;

				// Find all resource child nodes by name
				NodeList resourcesList = sourcedoc.getElementsByTagName("nlresources");
				NodeList lResourcesList = sourcedoc.getElementsByTagName("lresources");

				// The extended list
				ArrayList<Node> result_list = new ArrayList<Node>(resourcesList.getLength()
						+ lResourcesList.getLength());

				// Non-levelling resource groups are gathered first and work resources after them,
				// and the Resources output follows that order.
				for (int i = 0; i < resourcesList.getLength(); i++) {

					// Add each item to the new list
					result_list.add(resourcesList.item(i));
				}

				for (int i = 0; i < lResourcesList.getLength(); i++) {

					// Add each item to the new list
					result_list.add(lResourcesList.item(i));
				}

				// If there are resource lists...
				if (result_list.size() > 0) {

					// Create all resources for tasks
					for (int i = 0; i < result_list.size(); i++) {

						// Get the resource list.
						NodeList flist = result_list.get(i).getChildNodes();

						// Now, add each resource as a child
						for (int j = 0; j < flist.getLength(); j++) {

							// Instantiate a new resource and add the
							// generated node to the resources list
							Node element_resource = createElement(result,
									"Resource", null, null);

							Node temp = flist.item(j);

							// Get each resource
							try {
								// Only "nonlevelResource" (Type 1) and "resource" (Type 0) become
								// Resources. Any other child, including whitespace text, still
								// gets a Resource node built, but that node is not attached.
								if (temp.getNodeName().equals("nonlevelResource")) {
									// Yes, this is a resource. Get the resource ID
									Element atemp = (Element) temp;

									element_resource.appendChild(createElement(
											result, "UID",
											atemp.getAttribute("id"),
											null));
									element_resource.appendChild(createElement(
											result, "Name",
											atemp.getAttribute("name"),
											null));
									element_resource.appendChild(createElement(
											result, "Type",
											"1",
											null));

									// Append the resource child just generated
									resources.appendChild(element_resource);

									// Now, indicate the resource is in "resources
									// list" by inserting the id into addedResources.
									addedResources.add(atemp
											.getAttribute("id"));

								} else if (temp.getNodeName().equals("resource")) {
									// Yes, this is a resource. Get the resource ID
									Element atemp = (Element) temp;

									element_resource.appendChild(createElement(
											result, "UID",
											atemp.getAttribute("id"),
											null));
									element_resource.appendChild(createElement(
											result, "Name",
											atemp.getAttribute("name"),
											null));
									element_resource.appendChild(createElement(
											result, "Type",
											"0",
											null));

									// Append the resource child just generated
									resources.appendChild(element_resource);

									// Now, indicate the resource is in "resources
									// list" by inserting the id into addedResources.
									addedResources.add(atemp
											.getAttribute("id"));
								}
							} catch (ClassCastException e) {
								logger
										.info("Could not create all resources. "
												+ e.getMessage());
							}

							// Now, if a subsystem was created within this resources
							// list, add its resources
							if (temp.getNodeName().equals("subsystem")) {

								// Resources nested in a subsystem are read one level deep only.
								// Subsystems inside that subsystem are not descended into.
								list = result_list.get(i).getChildNodes().item(j)
										.getChildNodes();

								// Now, add each resource as a child
								for (int k = 0; k < list.getLength(); k++) {

									// Instantiate a new resource and add the
									// generated node to the resources list
									Node element_resource_2 = createElement(
											result, "Resource", null, null);

									temp = list.item(k);

									// Get each resource
									try {
										if (temp.getNodeName().equals("nonlevelResource")) {
											// Yes, this is a resource. Get the resource
											// ID
											Element atemp = (Element) temp;

											element_resource_2
													.appendChild(createElement(
															result,
															"UID",
															atemp
																	.getAttribute("id"),
															null));
											element_resource_2
													.appendChild(createElement(
															result,
															"Name",
															atemp
																	.getAttribute("name"),
															null));

											element_resource_2
													.appendChild(createElement(
															result,
															"Type",
															"1",
															null));

											// Append the resource child just
											// generated
											resources
													.appendChild(element_resource_2);

											// Now, indicate the resource is in
											// "resources list" by inserting the id
											// into addedResources.
											addedResources.add(atemp
													.getAttribute("id"));

										} else if (temp.getNodeName().equals(
												"resource")) {
											// Yes, this is a resource. Get the resource
											// ID
											Element atemp = (Element) temp;

											element_resource_2
													.appendChild(createElement(
															result,
															"UID",
															atemp
																	.getAttribute("id"),
															null));
											element_resource_2
													.appendChild(createElement(
															result,
															"Name",
															atemp
																	.getAttribute("name"),
															null));

											element_resource_2
													.appendChild(createElement(
															result,
															"Type",
															"0",
															null));

											// Append the resource child just
											// generated
											resources
													.appendChild(element_resource_2);

											// Now, indicate the resource is in
											// "resources list" by inserting the id
											// into addedResources.
											addedResources.add(atemp
													.getAttribute("id"));
										}
									} catch (ClassCastException e) {
										logger
												.info("Could not create all resources. "
														+ e.getMessage());
									}
								}
							}
						}
					}
				}

				// Now, all defined resources should have been placed into the
				// resources list.

				// Now, get all interactions that need to be transformed
				list = sourcedoc
						.getElementsByTagName("interactions");

				// Add all assignments
				if (list.getLength() > 0) {

					// Get the interaction list.
					NodeList flist = list.item(0).getChildNodes();

					// Now, add each interaction as a child
					for (int j = 0; j < flist.getLength(); j++) {
						// Whitespace text and other non-interaction children are skipped.
						if (flist.item(j).getNodeName().equals(
								"interaction")) {

							// Create a new interaction
							Node element_interaction = createElement(result,
									"Assignment", null, null);

							// Now, create the nodes for the interaction element
							Node temp = flist.item(j);

							// Get each interaction
							try {
								if (temp.getNodeName().equals(
										"interaction")) {
									// Yes, this is an interaction. Get the ID
									Element atemp = (Element) temp;

									String type = atemp.getAttribute("type");

									// Now, if a predecessor is found, add to
									// predecessorMap
									if (type.equals("1")) {

										// Get all other interactions
										for (int k = 0; k < flist.getLength(); k++) {
											if (flist.item(k).getNodeName()
													.equals(
															"interaction")) {

												// Find the producer associated
												// with the milestone the
												// predecessor starts from
												try {
													Element atemp2 = (Element) flist
															.item(k);

													String type2 = atemp2
															.getAttribute("type");

													// An empty type counts the same as "0", so
													// interactions without a type attribute also pair a
													// producer with a milestone.
													if ((type2.equals("") == true || type2
															.equals("0") == true)) {
														if (atemp2
																.getAttribute("to")
																.equals(
																		atemp
																				.getAttribute("from")) == true) {

															String predecessor = atemp2
																	.getAttribute("from");

															// Only if it has
															// a source
															if (predecessor
																	.equals("") == false) {
																if (predecessorMap
																		.containsKey(atemp
																				.getAttribute("to")) == true) {
																	// Already has a
																	// predecessor
																	// set
																	predecessorMap
																			.get(
																					atemp
																							.getAttribute("to"))
																			.add(
																					predecessor);

																} else {
																	// No predecessor
																	ArrayList<String> artemp = new ArrayList<String>();
																	artemp
																			.add(predecessor);

																	predecessorMap
																			.put(
																					atemp
																							.getAttribute("to"),
																					artemp);
																}
															}
														}
													}
												} catch (Exception e) {

												}
											}
										}
									}

									else if (type
											.equals("2")) {

										// Yes, it is a producer with resource.

									element_interaction
									.appendChild(createElement(
									result,
									"UID",
									atemp
									.getAttribute("id"),
									null));

									// TaskUID and ResourceUID keep the prefixed IDs exactly as
									// they appear in the source attributes.
									element_interaction
									.appendChild(createElement(
									result,
									"TaskUID",
									atemp
									.getAttribute("to"),
									null));

									// Insert the resource id as uid
									element_interaction
									.appendChild(createElement(
									result,
									"ResourceUID",
									atemp
									.getAttribute("from"),
									null));

									// The duration, given in hr in the XML file
									double duration = 0.0;

									try {
									// A missing or non-numeric duration leaves 0.0, which is
									// written as "PT0H0M0S". A negative value is made positive.
									duration = Math
									.abs(Double
									.parseDouble(atemp
									.getAttribute("duration")));
									} catch (NumberFormatException e) {

									}

									// The workstring of hours, minutes
									// and seconds
									String workstring = "PT"
									+ (Math.round(duration * 60) / 60) + "H"
									+ (Math.round(duration * 60) % 60)
									+ "M" + "0S";

									// Add the work element
									element_interaction
									.appendChild(createElement(
									result,
									"Work",
									workstring,
									null));

									// Append the interaction child just
									// generated
									assignments
									.appendChild(element_interaction);

									}
								}
							} catch (ClassCastException e) {
								logger
										.info("Could not create all resources. "
												+ e.getMessage());
							}

						}

					}
				}

				// Now, get all projects that need to be transformed
				list = sourcedoc.getElementsByTagName("projects");

				// Add all tasks
				if (list.getLength() > 0) {

					// Get the projects node.
					Node flist = list.item(0);

					// Run the conversion
					tasks = addTasks(result, tasks, flist, 0, predecessorMap);
				}

				// Now, append the tasks and all nonempty children
				root.appendChild(tasks);

				// Tasks is always appended, even when empty. Resources and Assignments are
				// appended only when they hold children, and they follow Tasks.
				if (resources.hasChildNodes()) {
					root.appendChild(resources);
				}

				if (assignments.hasChildNodes()) {
					root.appendChild(assignments);
				}

				// And return the generated document
				return writeDocument(result, targetfile);

			} catch (DOMException e) {
				logMessage("Could not transform Document completely! " + e.toString(),
						true);
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return false;

	}

	/**
	 * Adds tasks and ev. subtasks to a task node.
	 * 
	 * @param result
	 *            The new document
	 * @param tasks
	 *            The node where to add the tasks.
	 * @param flist
	 *            The father node of all the tasks.
	 * @param outlineLevel
	 *            The hierarchical level of the outline
	 * @param predecessorMap
	 *            A map of given predecessors to add their links.
	 * @return The tasks, but with further subtasks.
	 */
	private Node addTasks(Document result, Node tasks, Node flist,
			int outlineLevel, HashMap<String, ArrayList<String>> predecessorMap) {

		// Now, add each child as a child
		for (int j = 0; j < flist.getChildNodes().getLength(); j++) {

			// The task that corresponds to the node
			Node task = flist.getChildNodes().item(j);

			// Check if a subsystem
			if (task.getNodeName().equals("subsystem")) {

				// It is a subsystem
				Node element_task = createElement(result, "Task", null, null);

				// This cast is not inside a try, so a ClassCastException here propagates to the
				// caller's catch and aborts the export.
				Element atask = (Element) task;

				// Add the UID
				element_task.appendChild(createElement(result, "UID", atask
						.getAttribute("id"), null));

				// Add the name
				element_task.appendChild(createElement(result, "Name", atask
						.getAttribute("name"), null));

				// Add the outline depth
				element_task.appendChild(createElement(result, "OutlineLevel",
						String.valueOf(outlineLevel), null));

				// Add summary ( always true for subsystems)
				element_task.appendChild(createElement(result, "Summary", "1",
						null));

				// Add accrual method
				element_task.appendChild(createElement(result,
						"FixedCostAccrual", "3", null));

				// Now, add predecessors to this node

				// If this element has a predecessor...
				if (predecessorMap.containsKey(atask.getAttribute("id")) == true) {

					// Each predecessor becomes a PredecessorLink with Type 1. The order follows
					// the order in which the interactions were scanned.
					ArrayList<String> list = predecessorMap.get(atask
							.getAttribute("id"));

					// Add each relation here
					for (int i = 0; i < list.size(); i++) {
						// Get the element
						Node templink = element_task.appendChild(createElement(result,
								"PredecessorLink", null, null));

						// Get the uid
						templink.appendChild(createElement(result,
								"PredecessorUID", list.get(i),
								null));

						// Get the type
						templink
								.appendChild(createElement(result, "Type",
										"1", null));
					}

				}

				// Only append not empty nodes
				if (element_task.hasChildNodes() == true) {

					// Add this task to the list
					tasks.appendChild(element_task);
				}

				// Call this method for the subnodes
				addTasks(result, tasks, task, outlineLevel + 1,
						predecessorMap);

			} // if subsystem
			else if (task.getNodeName().equals(
					"producer") == true) {

				// Insert the task where a producer was
				try {
					// Yes, this is a producer. Get the producer ID
					Node element_task = createElement(result, "Task",
							null, null);

					Element atask = (Element) task;

					// Add the UID
					element_task.appendChild(createElement(result, "UID",
							atask.getAttribute("id"), null));

					// Add the name
					element_task.appendChild(createElement(result, "Name",
							atask.getAttribute("name"), null));

					// Add the outline depth
					element_task.appendChild(createElement(result,
							"OutlineLevel", String.valueOf(outlineLevel),
							null));

					// Add start and end date
					if (atask.getAttribute("startTime").equals("") == false) {
						// Start, and ConstraintDate below, are written only when startTime is
						// non-empty. Finish is written likewise only when endtime is present.
						element_task.appendChild(createElement(result,
								"Start", atask.getAttribute("startTime"),
								null));
					}
					if (atask.getAttribute("endtime").equals("") == false) {
						element_task.appendChild(createElement(result,
								"Finish", atask.getAttribute("endtime"),
								null));
					}

					// Summary, always false
					element_task.appendChild(createElement(result,
							"Summary", "0", null));

					// Add accrual method
					element_task.appendChild(createElement(result,
							"FixedCostAccrual", "3", null));

					// Add the constraint date
					if (atask.getAttribute("startTime").equals("") == false) {
						element_task.appendChild(createElement(result,
								"ConstraintDate", atask
										.getAttribute("startTime"), null));
					}

					// Add the notes node
					if (atask.getAttribute("description")
							.equals("") == false) {
						// The description is written as Notes only when it is non-empty.
						element_task.appendChild(createElement(result,
								"Notes", atask
										.getAttribute("description"), null));
					}
					// Now, add predecessors to this node

					// If this element has a predecessor...
					if (predecessorMap.containsKey(atask.getAttribute("id")) == true) {

						ArrayList<String> list = predecessorMap.get(atask
								.getAttribute("id"));

						// Add each relation here
						for (int i = 0; i < list.size(); i++) {
							// Get the element
							Node templink = element_task.appendChild(createElement(result,
									"PredecessorLink", null, null));

							// Get the uid
							templink.appendChild(createElement(result,
									"PredecessorUID", list.get(i),
									null));

							// Get the type
							templink.appendChild(createElement(result,
									"Type", "1", null));
						}

					}

					// Only append not empty nodes
					if (element_task.hasChildNodes() == true) {

						// Add this task to the list
						tasks.appendChild(element_task);
					}

				} catch (ClassCastException e) {
					logger.info("Could not create all producers. "
							+ e.getMessage());
				}
			} // If a producer
		} //For each child node

		// Now, everything is done. return.
		return tasks;
	}

}
