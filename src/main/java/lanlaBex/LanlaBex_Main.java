/*
 * Reads a FreeMind mind map and turns it into Fenmedor factor, subsystem and interaction elements
 * inside the model document that convert() built; export only logs a notice. transformData parses
 * the map, and when it finds an empty ID it rewrites the raw text so node tags get generated IDs,
 * then parses again. convertNodes walks the node tree recursively, making a factor (or a subsystem
 * for folded nodes) per node plus an interaction to its parent. Arrowlinks are added last as
 * further interactions. All steps report through the base class's shared message log.
 */
package lanlaBex;

import fenmedor.FenmedorConverter;
import fenmedor.FenmedorCtrl;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Imports FreeMind mind maps as Fenmedor factors and interactions. Export only writes a notice
 * file.
 */
public class LanlaBex_Main extends FenmedorConverter {

	private static Logger logger = Logger
			.getLogger((LanlaBex_Main.class.getClass().getName()));

	/**
	 * @param args: ([0]=source, [1]*=destination, [2]="export")
	 */
	public static void main(String[] args) {
		logger.log(Level.INFO, "Converting...");
		LanlaBex_Main converter = new LanlaBex_Main();
		// convert returns false on every failure path, and the whole accumulated message log is
		// then reported at SEVERE.
		if (!converter.convert(args)) {
			logger
					.log(Level.SEVERE, converter.getMessages());
		}
	}
	
	/* (non-Javadoc)
	 * @see fenmedor.FenmedorConverter#exportTo(org.w3c.dom.Document, java.lang.String)
	 */
	@Override
	public final boolean exportTo(Document source, String target) {
		// Both notices are logged as errors, so hasErrors is set and getMessages() at the next
		// step includes them along with the progress lines convert already logged.
		logMessage(
				"Ein Export der Fenmedor-Daten ist noch nicht vorgesehen.",
				true);
		logMessage("An Export of Fenmedor-Data not planned yet.", true);
		// convert has already appended ".xml" to target unless it ended in "xml" or "XML".
		return writeFile(getMessages(), target);
	}

	/* (non-Javadoc)
	 * Detailed description: 
	 * - Because of lack of local IDs in freemind Nodes, nodes with missing or empty IDs get generated IDs.
	 * - The file content is read a second time and parsed again with these IDs.
	 *  
	 * @see fenmedor.FenmedorConverter#transformData(java.lang.String, org.w3c.dom.Document)
	 */
	@Override
	public final Document transformData(String content, Document doc) {
		logMessage("Importing freemind file...", false);
		// parseFile returns null after logging an error; the model document then goes back
		// unchanged, and convert appends its error element because hasErrors is set.
		Document freemindDoc = parseFile(content);
		if (freemindDoc == null) {
			return doc;
		}
		logMessage("Transforming content...", false);
		// The model element receives factors and interactions only at the end, and only when they
		// are non-empty.
		Node rootElement = doc.getDocumentElement();

		// Create subdocument: Factors
		Node factors = createElement(doc, "factors", null, FenmedorCtrl.ID
				.newAttributes("f"));

		// Create subdocument: Interactions
		Node interactions = createElement(doc, "interactions", null,
				FenmedorCtrl.ID.newAttributes("i"));

		NodeList mapEl = freemindDoc.getElementsByTagName("map");
		NodeList nodes = freemindDoc.getElementsByTagName("node");
		// Stays null unless an empty ID is found; readFileContent joins lines without separators,
		// so s holds the whole file as one line.
		String s = null;
		for (int i = 0; i < nodes.getLength(); i++) {
			Element node = (Element) mapEl.item(i);
			if (node.getAttribute("ID").equals("")) {
				s = readFileContent(content).toString();
				break;
			}
		}

		// Parse the file content a second time with generated IDs
		if (s != null) {
			// Removes every literal ID="" (5 characters), e.g. <node ID="" TEXT="a"> becomes <node
			// TEXT="a">, so the tag can receive a generated ID.
			int n = s.indexOf("ID=\"\"");
			while (n > -1) {
				s = s.substring(0, n) + s.substring(n + 5);
				n = s.indexOf("ID=\"\"");
			}

			// Marks every opening node tag; closing tags "</node" do not match, and "<node" holds
			// no regex metacharacters.
			s = s.replaceAll("<node", "<N#D");
			n = s.indexOf("N#D", 0);
			while (n < s.length() && n > -1) {
				// i is the next ID=" after this marker and j the next marker; when no ID=" lies
				// before j, the tag has no ID and gets ID="auto_<n>", its character offset.
				int i = s.indexOf("ID=\"", n);
				int j = s.indexOf("N#D", n + 3);
				if ((i >= j && j != -1) || i <= -1) {
					// replaceFirst hits the marker at n because all earlier markers are already
					// replaced. For <N#D TEXT="a"><N#D ID="x"> at offset 1, the first tag becomes
					// <node ID="auto_1" TEXT="a">.
					s = s.replaceFirst("N#D", "node ID=\"auto_" + n + "\"");
				} else {
					s = s.replaceFirst("N#D", "node");
				}
				// Offsets strictly increase, since the marker at n now reads "node", so each auto
				// ID is distinct.
				n = s.indexOf("N#D", n);
			}
			DocumentBuilderFactory freemindDocBuilderFactory;
			DocumentBuilder freemindDocBuilder;
			try {
				freemindDocBuilderFactory = DocumentBuilderFactory
						.newInstance();
				// Do not resolve external entities or DTDs
				freemindDocBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				freemindDocBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				freemindDocBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				freemindDocBuilder = freemindDocBuilderFactory
						.newDocumentBuilder();
				// On failure freemindDoc keeps the first parse, without generated IDs.
				InputSource is = new InputSource(new StringReader(s));
				freemindDoc = freemindDocBuilder.parse(is);
			} catch (Exception e) {
				logMessage("Could not create IDs! " + e.getMessage(), true);
			}
		}

		// Re-queried because freemindDoc may now be the re-parsed document with generated IDs.
		mapEl = freemindDoc.getElementsByTagName("map");

		// Exactly one map element is required; convertNodes starts at its first child and follows
		// siblings. If convertNodes returns false, arrowlinks are skipped.
		if (mapEl.getLength() == 1
				&& convertNodes(doc, mapEl.item(0).getFirstChild(), factors,
						interactions)) {
			// arrowlinks last - so ID/Name is easier to get on recursive class
			NodeList arrowlinks = freemindDoc.getElementsByTagName("arrowlink");
			ArrayList usedInteractions = new ArrayList(arrowlinks.getLength());
			for (int i = 0; i < arrowlinks.getLength(); i++) {
				Element al = (Element) arrowlinks.item(i);

				String id = "i_" + al.getAttribute("ID");

				String[] atCreate = FenmedorCtrl.ID.newAttributes(id);

				atCreate[FenmedorCtrl.NAME.index()] = al.getAttribute("ID");

				if (!al.getAttribute("COLOR").equals("")) {
					atCreate[FenmedorCtrl.BACKGROUND_COLOR.index()] = al
							.getAttribute("COLOR");
				}
				// FROM is the node holding the arrowlink and TO its DESTINATION, both with the
				// "f_" prefix used for factor IDs.
				atCreate[FenmedorCtrl.FROM.index()] = "f_" + ((Element) al.getParentNode()).getAttribute("ID");
				atCreate[FenmedorCtrl.TO.index()] = "f_" + al.getAttribute("DESTINATION");
				// Type 3 matches the parent-child interactions built in convertNodes.
				atCreate[FenmedorCtrl.TYPE.index()] = "" + 3;

				// The key, e.g. "f_aALf_b", drops a second arrowlink between the same two nodes in
				// the same direction.
				if (!usedInteractions.contains(atCreate[FenmedorCtrl.FROM.index()]
						+ "AL" + atCreate[FenmedorCtrl.TO.index()])) {
					usedInteractions.add(atCreate[FenmedorCtrl.FROM.index()] + "AL"
							+ atCreate[FenmedorCtrl.TO.index()]);
					interactions.appendChild(this.createElement(doc, "interaction",
							null, atCreate));
				}
			}
		}

		// Finished converting
		doc.getDocumentElement().normalize();

		logMessage("Document complete!", false);
		if (factors.hasChildNodes()) {
			rootElement.appendChild(factors);
		}
		if (interactions.hasChildNodes()) {
			rootElement.appendChild(interactions);
		}

		// An empty model counts as an error, so convert will also append the error element.
		if (!rootElement.hasChildNodes()) {
			logMessage("Document is empty!", true);
		}
		return doc;
	}

	/**
	 * Recursively converts all subnodes of <code>n</code> into xml notation.
	 * Called by transformData(String content, Document doc).
	 * 
	 * @param doc
	 *            Document that creates the new elements
	 * @param n
	 *            Node containing the data
	 * @param factors
	 *            Node to append all factors and containing subsystems.
	 * @param interactions
	 *            Node to append all interactions.
	 * @return <code>true</code> if no error occurred
	 */
	private boolean convertNodes(Document doc, Node n, Node factors,
			Node interactions) {
		// An exception anywhere at this level ends the walk with false; the results of nested
		// calls are not checked.
		try {
			while (n != null) {
				if (n.getNodeName().equals("node")) {
					Element el = (Element) n;
					// The "f_" prefix is what interactions use in FROM and TO to refer to this
					// factor.
					String[] atCreate = FenmedorCtrl.ID.newAttributes("f_" + el.getAttribute("ID"));
					if (el.getAttribute("TEXT").equals("")) {
						// The change is written into the FreeMind DOM, so the interaction and
						// subsystem names read from TEXT later see it too.
						el.setAttribute("TEXT", el.getAttribute("ID") + Math.random());
						if (el.getAttribute("TEXT").equals("")) {
							n = n.getNextSibling();
							continue;
						}
					}
					atCreate[FenmedorCtrl.NAME.index()] = el.getAttribute("TEXT");
					// Some side properties
					if (!el.getAttribute("BACKGROUND_COLOR").equals("")) {
						atCreate[FenmedorCtrl.BACKGROUND_COLOR.index()] = el
								.getAttribute("BACKGROUND_COLOR");
					}
					if (!el.getAttribute("COLOR").equals("")) {
						atCreate[FenmedorCtrl.COLOR.index()] = el
								.getAttribute("COLOR");
					}
					// Scanning stops at the first richcontent, hook or edge child, so only that
					// one supplies a note or an edge color.
					Node descChild = null;
					String newEdgeColor = "";
					if (el.hasChildNodes()) {
						descChild = el.getFirstChild();
						while (descChild != null) {
							if (descChild.getNodeName().equals("richcontent")) {
								if (((Element) descChild).getAttribute("TYPE")
										.equals("NOTE")) {
									atCreate[FenmedorCtrl.DESCRIPTION.index()] = descChild
											.getTextContent();
								}
								break;
							} else if (descChild.getNodeName().equals("hook")) {
								if (((Element) descChild).getAttribute("NAME")
										.equals(
												"accessories/plugins/NodeNote.properties")) {
									atCreate[FenmedorCtrl.DESCRIPTION.index()] = descChild
											.getTextContent();
								}
								break;
							} else if (descChild.getNodeName().equals("edge")) {
								newEdgeColor = ((Element) descChild)
										.getAttribute("COLOR");
								break;
							}
							descChild = descChild.getNextSibling();
						}
					}
					String link = el.getAttribute("LINK");
					if (!link.equals("")) {
						if ((link.indexOf("http://") > -1)
								|| (link.indexOf("https://") > -1)
								|| (link.indexOf("ftp://") > -1)) {
							link = "<link>" + link + "</link>";
						} else if ((link.indexOf("@") > -1)
								&& (link.lastIndexOf(".") > link.indexOf("@"))) {
							link = "<mail>" + link + "</mail>";
						} else {
							link = "< file>" + link + "< /file>";
						}
						if (atCreate[FenmedorCtrl.DESCRIPTION.index()] != null) {
							atCreate[FenmedorCtrl.DESCRIPTION.index()] += " "
									+ link;
						} else {
							atCreate[FenmedorCtrl.DESCRIPTION.index()] = link;
						}
					}

					// Top-level nodes (children of map) get no interaction; every other node gets
					// one pointing from its factor to its parent's factor.
					if (el.getParentNode() != null
							&& !el.getParentNode().getNodeName().equals("map")) {
						String al[] = FenmedorCtrl.ID.newAttributes("i_" + el.getAttribute("ID"));
						al[FenmedorCtrl.NAME.index()] = el.getAttribute("TEXT");
						if (!newEdgeColor.equals("")) {
							al[FenmedorCtrl.BACKGROUND_COLOR.index()] = newEdgeColor;
						}
						al[FenmedorCtrl.TO.index()] = "f_" +
								((Element) el.getParentNode()).getAttribute("ID");
						al[FenmedorCtrl.FROM.index()] = atCreate[FenmedorCtrl.ID.index()];
						al[FenmedorCtrl.TYPE.index()] = "" + 3;

						interactions.appendChild(this.createElement(doc,
								"interaction", null, al));
					}

					// Check if this node is a subtree
					if (el.getAttribute("FOLDED").equals("true")) {
						// Subsystem
						String[] attCreate = FenmedorCtrl.ID.newAttributes("s_" + el.getAttribute("ID"));
						// A folded node becomes a subsystem "s_"+ID that holds its own factor, and
						// its children are converted into that subsystem.
						attCreate[FenmedorCtrl.NAME.index()] = el.getAttribute("TEXT");
						if (!el.getAttribute("BACKGROUND_COLOR").equals("")) {
							attCreate[FenmedorCtrl.BACKGROUND_COLOR.index()] = el
									.getAttribute("BACKGROUND_COLOR");
						}
						if (!el.getAttribute("COLOR").equals("")) {
							attCreate[FenmedorCtrl.COLOR.index()] = el.getAttribute("COLOR");
						}

						Node curSubsystem = factors.appendChild(this
								.createElement(doc, "subsystem", null,
										attCreate));

						// Factors
						curSubsystem.appendChild(this.createElement(doc,
								"factor", null, atCreate));
						convertNodes(doc, n.getFirstChild(), curSubsystem,
								interactions);
					} else {
						// If not subsystem then factor
						if (factors.hasChildNodes()) {
							// Inserting at the front puts sibling factors in reverse document
							// order.
							factors.insertBefore(this.createElement(doc,
									"factor", null, atCreate), factors
									.getFirstChild());
						} else {
							factors.appendChild(this.createElement(doc,
									"factor", null, atCreate));
						}
						convertNodes(doc, n.getFirstChild(), factors,
								interactions);
					}
				}
				// Text nodes and non-node elements are passed over by the name check and just
				// advance to the next sibling.
				n = n.getNextSibling();
			}
			return true;
		} catch (Exception e) {
			logMessage(e.getMessage(), true);
			return false;
		}
	}
}
