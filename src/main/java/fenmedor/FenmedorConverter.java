package fenmedor;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Base for format converters: convert() drives the run, and subclasses supply transformData() for
 * import and exportTo() for export.
 */
public abstract class FenmedorConverter {
	
	private static Logger logger = Logger
			.getLogger((FenmedorConverter.class.getClass().getName()));
	private static String[] attributeNames = { "id", "name", "producer",
			"resource", "value", "externalId", "from", "to", "description",
			"label", "startTime", "stopTime", "duration", "need", "type",
			"initialvalue", "begin", "end", "year", "month", "week", "day",
			"available", "background_color", "color", "createdByUser",
			"startValue", "stopValue", "formulaText" };
	/**
	 * Every logMessage() call appends to this. It is written into the output as an "error" element
	 * when the run fails or has errors.
	 */
	private String messages = "";
	/**
	 * Set by any logMessage() call flagged as an error, and never reset for the life of the
	 * instance.
	 */
	private boolean hasErrors = false;
	private boolean exportMode = false;
	
	/**
	 * Solely converts data.
	 * First element in args is data source, second one is destination, a third one equal to "export" switches to export mode. 
	 * @param args source, destination and optional mode
	 * @return success
	 */
	public final boolean convert(String[] args) {
		String src = null;
		String dest = null;
		String[] attCreate = FenmedorCtrl.ID.newAttributes("model");
		Document doc = null;

		if (args != null) {
			// Check for custom source
			switch (args.length) {
			// The cases deliberately fall through: three arguments set the mode, then the
			// destination, then the source, so each shorter argument list picks up only the later
			// cases.
			case 3:
				if (args[2] != null) {
					if (args[2].equalsIgnoreCase("export")) {
						exportMode = true;
					} else {
						logMessage("Too many arguments, assuming import...",
								true);
					}
				}
			case 2:
				if (args[1] != null) {
					// "#+#" stands for a space, so a path containing spaces can be passed as a
					// single argument.
					dest = args[1].replace("#+#", " ");
				}
			case 1:
				if (args[0] != null) {
					src = args[0].replace("#+#", " ");
					File file = new File(src);
					if (!file.exists()) {
						// A missing source file leaves src null, which leads to the bail-out path
						// below.
						src = null;
						logMessage("Source not found at given location!", true);
					}
				}
				break;
			default:
				logger.log(Level.INFO, "Wrong number of arguments");
				logMessage("Wrong number of arguments", true);
			}

			if (src != null) {
				try {
					// Uses the file name without its extension as the model name, e.g.
					// "/data/plan.mm" becomes "plan" with a "/" separator. If there is no dot,
					// lastIndexOf returns -1 and substring throws, so the whole path is used
					// instead.
					attCreate[FenmedorCtrl.NAME.index()] = src.substring(
							src.lastIndexOf(File.separator) + 1,
							src.lastIndexOf("."));
				} catch (Exception e) {
					attCreate[FenmedorCtrl.NAME.index()] = src;
				}
				doc = createDocument("model", attCreate);
				if (!exportMode) {
					logger.info("\tSource: " + src + "\nINFO:"
							+ "\tDestination: " + dest + "\nINFO:"
							+ "\tImporting...");
					if (dest == null) {
						// Default output sits next to the source, e.g. "plan.mm" becomes
						// "plan.mm.Fenmedor.xml".
						dest = src + ".Fenmedor.xml";
					}

					logMessage("Source: " + src + "\nDestination: " + dest
							+ "\nCreating document...", false);

					logMessage("Will import file and transform data:", false);
					doc = transformData(src, doc);

					logMessage("Document complete!", false);
					logMessage("Writing data...", false);

					// Errors logged during transformation still produce an output file, with the
					// collected messages attached.
					if (hasErrors) {
						doc.getDocumentElement().appendChild(
								createElement(doc, "error", messages, null));
					}

					boolean success = FenmedorConverter.writeDocument(doc, dest);
					logger.info("Done");
					return success;
				} else if (exportMode && dest != null) {
					// Export mode
					logger.info("\tSource: " + src + "\nINFO:"
							+ "\tDestination: " + dest + "\nINFO:"
							+ "\tExporting...");

					logMessage("Source: " + src + "\nDestination: " + dest
							+ "\nCreating document...", false);

					// Only the lowercase "xml" and uppercase "XML" endings are recognised; any
					// other ending gets ".xml" appended.
					if (!(dest.endsWith("xml") || dest.endsWith("XML"))) {
						dest += ".xml";
					}

					logMessage("Importing file...", false);
					Document source = parseFile(src);

					logMessage("Transforming data...", false);

					boolean success = exportTo(source, dest);

					logger.info("Done");
					return success;
				}

			} else {
				// An empty model document is still built here so the error element below has a
				// root to attach to.
				doc = createDocument("model", attCreate);
			}

			// Something went wrong - bailing out!
			logger.info("No source defined - bailing out!");
			// Also reached in export mode when no destination was given, even though a source
			// exists.
			logMessage("No source defined - bailing out!", true);
			doc.getDocumentElement().appendChild(
					createElement(doc, "error", messages, null));
			// The error report is written only when a non-empty destination was given; otherwise
			// the messages are available only through getMessages().
			if (dest != null && (!dest.equals(""))) {
				// Store error log if path to was set!
				writeDocument(doc, dest);
			}
			return false;
		} else {
			logger.info("No arguments defined - bailing out!");
			logMessage("No arguments defined - bailing out!", true);
		}
		return false;
	}

	/**
	 * Does Fenmedor specific editions to the given xml document. These are fenmedor specific elements and
	 * elements like factors and interactions. 
	 * @param content abstract source representation (e.g. filename, way to target directory etc.)
	 * @param doc the document to write to
	 * @return the XML document
	 */
	public abstract Document transformData(String content, Document doc);
	
	/**
	 * Converts Abstract data source to Fenmedor and writes it to the given target
	 * @param source the Fenmedor document read from the source file
	 * @param target the abstract target destination (e.g. directory etc.)
	 * @return success
	 */
	public abstract boolean exportTo(Document source, String target);
	
	/**
	 * Creates the initial document.
	 * 
	 * @return Document an new document
	 */
	protected Document createDocument(String elementName, String[] attCreate) {
		Document document = null;
		try {
			DocumentBuilderFactory fenmedorDocBuilderFactory = DocumentBuilderFactory
					.newInstance();
			DocumentBuilder fenmedorDocBuilder = fenmedorDocBuilderFactory
					.newDocumentBuilder();
			document = fenmedorDocBuilder.newDocument();
			if (attCreate == null) {
				document.appendChild(createElement(document, elementName, null,
						FenmedorCtrl.ID.newAttributes(elementName)));
			} else {
				document.appendChild(createElement(document, elementName, null,
						attCreate));
			}
		} catch (ParserConfigurationException e) {
			logMessage("Could not create XML-Document! " + e.toString(), true);
		}
		return document;
	}

	/**
	 * Create an XML Node by name, content and attributes
	 * 
	 * @param doc document that creates the node
	 * @param elementName name of node
	 * @param content text in node
	 * @param attribute attributes in node
	 * @return the created Element
	 */
	public final Element createElement(Document doc, String elementName,
			String content, String[] attribute) {
		Element elem = null;
		try {
			if (elementName == null) {
				return null;
			}
			elem = doc.createElement(elementName);
			// Null or empty content adds no text node to the element.
			if (content != null && !content.equals("")) {
				elem.setTextContent(content);
			}
			if (attribute != null) {
				// Attribute values are matched to attributeNames by position, so the array must
				// have at least as many entries as attributeNames, in the same order. Null or
				// empty entries are skipped, so the attribute is absent rather than empty.
				for (int i = 0; i < attributeNames.length; i++) {
					if (attribute[i] != null && !attribute[i].equals("")) {
						elem.setAttribute(attributeNames[i], attribute[i]);
					}
				}
			}
		} catch (Exception e) {
			logMessage("Could not create element! " + e.toString(), true);
			return null;
		}
		return elem;
	}

	/**
	 * Read input file content. Read starts at file at specified location.
	 * 
	 * @param source file to read <code>String</code>
	 * @return String content of the file.
	 */
	public final StringBuffer readFileContent(String source) {
		File fileProps = new File(source);
		if (fileProps.exists()) {
			try {
				FileInputStream fis = new FileInputStream(source);
				InputStreamReader isr = new InputStreamReader(fis, "UTF8");
				BufferedReader br = new BufferedReader(isr);
				StringBuffer contents = new StringBuffer();
				String line = null;

				// readLine() drops line terminators, so the lines are joined with no separator
				// between them.
				while ((line = br.readLine()) != null) {
					contents.append(line);
				}
				return contents;
			} catch (Exception e) {
				logMessage("Could not import XML! " + e.toString(), true);
			}
		}
		// Also reached after a read exception, so callers get an empty buffer both for a missing
		// file and for a failed read.
		logMessage("No source defined!", true);
		return new StringBuffer();
	}

	/**
	 * Imports data from the file at specified location
	 * 
	 * @param source <code>String</code> with absolute file path
	 * @return Document containing imported data
	 */
	public final Document parseFile(String source) {
		File fileXML = new File(source);
		if (fileXML.exists()) {
			try {
				DocumentBuilderFactory builderFactory = DocumentBuilderFactory
						.newInstance();
				// Do not resolve external entities or DTDs
				builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				builderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				DocumentBuilder docB = builderFactory.newDocumentBuilder();
				return docB.parse(fileXML);
			} catch (Exception e) {
				logMessage("Could not import XML! " + e.toString(), true);
			}
			return null;
		}
		logMessage("No source defined!", true);
		return null;
	}

	/**
	 * Creates basic file
	 * 
	 * @param content <code>String</code> content of the file
	 * @param fileName <code>String</code> filename and path
	 * @return <code>boolean</code> success
	 */
	public static boolean writeFile(String content, String fileName) {
		try {
			File newFile = new File(fileName);
			// Any existing file is removed first. The result of delete() is ignored, so a failed
			// delete only shows up as a later write failure.
			newFile.delete();
			newFile.createNewFile();
			BufferedWriter bfw = new BufferedWriter(
					new FileWriter(newFile));
			bfw.write(content);
			bfw.flush();
			bfw.close();
			return true;
		} catch (Exception e) {
			logger.log(Level.INFO, "Could not create file!" + e.toString());
			return false;
		}
	}

	/**
	 * Saves an XML Document
	 * 
	 * @param doc <code>Document</code>
	 * @param dest <code>String</code> with absolute file path
	 * @return <code>boolean</code> success
	 */
	protected static boolean writeDocument(Document doc, String dest) {
		if (doc != null) {
			try {
				TransformerFactory tFactory = TransformerFactory.newInstance();
				Transformer transformer = tFactory.newTransformer();

				DOMSource source = new DOMSource(doc);
				FileOutputStream fos = new FileOutputStream(new File(dest));
				StreamResult result = new StreamResult(fos);
				// Pretty-prints the output. Without this the whole document would be written on
				// one line.
				transformer.setOutputProperty("indent", "yes");
				transformer.transform(source, result);
				return true;
			} catch (TransformerConfigurationException tce) {
				System.out.println("\n** Transformer Factory error");
				System.out.println("   " + tce.getMessage());
				// Print the stack trace for the TransformerConfigurationException
				Throwable x = tce;
				if (tce.getException() != null) {
					x = tce.getException();
				}
				x.printStackTrace();
				logger.log(Level.INFO, "Could not create file!" + tce.toString());
				return false;
			} catch (TransformerException te) {
				System.out.println("\n** Transformation error");
				System.out.println("   " + te.getMessage());
				// Print the stack trace for the TransformerException
				Throwable x = te;
				if (te.getException() != null) {
					x = te.getException();
				}
				logger.log(Level.INFO, "Could not create file!" + te.toString());
				x.printStackTrace();
				return false;
			} catch (Exception e) {
				e.printStackTrace();
				logger.log(Level.INFO, "Could not create file!" + e.toString());
			}
		}
		// A null document, or any unexpected exception, yields false.
		return false;
	}

	/**
	 * Getter for all messages
	 * 
	 * @return All Messages logged
	 */
	public final String getMessages() {
		return messages;
	}

	/**
	 * Logs Messages
	 * 
	 * @param message Message to log
	 * @param hasErrors_ should be set to <code>true</code> when message contains error message
	 */
	public final void logMessage(String message, boolean hasErrors_) {
		if (hasErrors_) {
			logger.log(Level.WARNING, message);
		} else {
			logger.log(Level.INFO, message);
		}
		// Each message is placed on its own line, so the collected text starts with a newline.
		messages = messages + "\n" + message;
		if (hasErrors_) {
			hasErrors = true;
		}
	}
}
