/*
 * Reads and writes W3C DOM documents from local files or SMB shares, and offers small helpers to
 * find, create, replace and read elements. Loading goes through loadDocument, which dispatches on
 * the source type, and both file loaders parse with the factory from createParserFactory. Most
 * failures are logged through the package logger and turned into null or false instead of
 * exceptions, so callers must check return values. The typed getters read the first element with a
 * given tag name anywhere in the document and fall back to fixed defaults when it is missing.
 */
package de.fenmedor.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

import org.apache.commons.io.FileUtils;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;

/**
 * Dies ist eine Utility-Klasse für XML-Dokumente
 *
 *
 */
public class XmlUtil {

	/**
	 * Logger is named after the package, so it is shared with the other classes in
	 * de.fenmedor.util.
	 */
	private static Logger logger = Logger.getLogger(XmlUtil.class.getPackage().getName());

	/**
	 * Allgemeiner Loader
	 * 
	 * @param source
	 * @return XML-Dokument
	 */
	public static Document loadDocument(Object source) {
		// A null source yields null. An SmbFile goes to the SMB loader, and every other object is
		// cast to File, so passing any other type throws ClassCastException here.
		if (source != null) {
			if (source instanceof SmbFile) {
				return loadDocumentFromSmb((SmbFile) source);
			} else {
				return loadDocumentFromFile((File) source);
			}
		} else {
			return null;
		}
	}

	/**
	 * Factory zum Parsen, ohne Auflösung externer Entities.
	 * 
	 * @return Factory
	 */
	private static DocumentBuilderFactory createParserFactory() {
		// The three features are set inside one try block, so if the parser rejects one, the later
		// ones in that block are not attempted. XInclude and entity expansion below are still
		// switched off either way.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException e) {
			// Parser unterstützt diese Features nicht
		}
		factory.setXIncludeAware(false);
		factory.setExpandEntityReferences(false);
		return factory;
	}

	/**
	 * Dokument laden.
	 * 
	 * @param sourceFile
	 * @return Dokument
	 */
	public static Document loadDocumentFromFile(File sourceFile) {
		Document document = null;

		// The exists check sits outside the try, so a null sourceFile throws NullPointerException
		// instead of returning null. A missing file is logged and yields null.
		if (sourceFile.exists()) {
			try {
				DocumentBuilderFactory factory = createParserFactory();
				DocumentBuilder builder = factory.newDocumentBuilder();
				// Any parse or I/O failure, including malformed XML, is caught below and reported
				// as null, so callers cannot tell it apart from a missing file.
				document = builder.parse(sourceFile);
			} catch (Exception e) {
				logger.log(Level.INFO, "Could not import XML! " + e.toString());
				return null;
			}
		} else {
			logger.log(Level.INFO, "No source defined!");
			return null;
		}

		return document;
	}

	/**
	 * Dokument aus SMB-Datei laden. <br>
	 * (smbjar)
	 * 
	 * @param sourceFile
	 * @return Dokument
	 */
	public static Document loadDocumentFromSmb(SmbFile sourceFile) {
		Document document = null;
		InputSource sourceFileInputSource = null;

		try {
			// If opening the stream fails, the catches only report it and the input source stays
			// null, which the check below turns into a null result.
			sourceFileInputSource = new InputSource(sourceFile.getInputStream());
		} catch(SmbException sme) {
			// SMB errors print the NT status code to standard output rather than to the logger.
			System.out.println("ntstat: ");
			System.out.println("ImportXMLDoc smb " + sme.getNtStatus());
		} catch (java.io.IOException io) {
			logger.log(Level.SEVERE, "ImportXMLDoc smb " + io.getMessage());
		} catch (java.lang.Exception ex) {
			System.out.println("ImportXMLDoc smb " + ex.getMessage());
		}

		if (sourceFileInputSource != null) {
			try {
				DocumentBuilderFactory factory = createParserFactory();
				DocumentBuilder builder = factory.newDocumentBuilder();
				document = builder.parse(sourceFileInputSource);
			} catch (Exception e) {
				logger.log(Level.INFO, "Could not import XML! " + e.toString() + " ImportXMLDoc smb");
				return null;
			}
		} else {
			logger.log(Level.INFO, "No source defined!");
			return null;
		}

		return document;
	}

	/**
	 * Dokument erzeugen
	 * 
	 * @return neues Dokument
	 */
	public static Document createDocument() {
		DocumentBuilder builder = null;
		Document anotherDocument = null;
		try {
			// Nothing is parsed here, so the plain factory is used instead of createParserFactory.
			// On a configuration failure the method returns null.
			builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			anotherDocument = builder.newDocument();
		} catch (ParserConfigurationException e) {
			logger.log(Level.INFO, "Could not create XML-Document! " + e.toString());
		}
		return anotherDocument;
	}

	/**
	 * Tag löschen
	 * 
	 * @param doc
	 * @param elem
	 * @return Elternelement
	 */
	public static Node removeElement(Element doc, Element elem) {
		// removeChild needs elem to be a direct child of doc. Otherwise the DOMException
		// (NOT_FOUND_ERR) is only logged and doc is returned unchanged; a null elem is ignored.
		try {
			if (elem != null) {
				doc.removeChild(elem);
			}
		} catch (DOMException e) {
			logger.log(Level.INFO, "Could not remove from XML-Document! " + e.toString());
		}
		return doc;

	}

	/**
	 * Tag ersetzen oder hinzufügen
	 * 
	 * @param doc
	 * @param oldElem
	 * @param newElem
	 */
	public static Element replaceElement(Element doc, Element oldElem, Element newElem) {
		try {
			// There are three cases: a null newElem removes oldElem, a null oldElem appends
			// newElem at the end, and otherwise newElem takes oldElem's position.
			if (newElem != null) {
				if (oldElem == null) {
					doc.appendChild(newElem);
				} else {
					doc.replaceChild(newElem, oldElem);
				}
			} else {
				removeElement(doc, oldElem);
			}
		} catch (DOMException e) {
			// NOT_FOUND_ERR means oldElem is not a direct child of doc, so newElem is appended
			// instead, which makes the method replace-or-append. Errors from the removal branch
			// never get here, because removeElement catches them itself.
			if (e.code == DOMException.NOT_FOUND_ERR) {
				try {
					doc.appendChild(newElem);
				} catch (DOMException f) {
					logger.log(Level.INFO, "Could not append in XML-Document! " + f.toString());
				}
			} else {
				logger.log(Level.INFO, "Could not replaceNappend in XML-Document! " + e.toString());
			}
		}
		return doc;

	}

	/**
	 * Tag holen
	 * 
	 * @param doc
	 * @param name
	 */
	public static Element getElement(Document doc, String name) {
		// getElementsByTagName searches all descendants in document order, so this returns the
		// first match anywhere in the document, not only a top-level one.
		NodeList nodelist = getElementList(doc, name);
		if (nodelist.getLength() > 0) {
			return (Element) nodelist.item(0);
		} else {
			return null;
		}
	}

	/**
	 * Liste aller TAgs holen
	 * 
	 * @param doc
	 * @param name
	 * @return Liste
	 */
	public static NodeList getElementList(Document doc, String name) {
		return doc.getElementsByTagName(name);
	}

	/**
	 * Tag mit Attributen erzeugen
	 * 
	 * @param doc
	 * @param name
	 * @param value
	 * @param attributes
	 * @return Element erzeugt
	 */
	public static Element createElementWithAttributes(Document doc, String name, String value, HashMap attributes) {
		Element child = null;
		try {
			// A null name yields null. An empty or null value leaves the element without text
			// content.
			if (name == null) {
				return null;
			}
			child = doc.createElement(name);
			if (value != null && !value.equals("")) {
				child.setTextContent(value);
			}
			if (attributes != null) {
				for (Iterator it = attributes.entrySet().iterator(); it.hasNext();) {
					Map.Entry entry = (Map.Entry) it.next();
					// Entries with an empty key or value are skipped. A null key or value, or a
					// non-String one, throws inside the try, so the whole element is discarded and
					// null is returned.
					if (!entry.getKey().equals("") && !entry.getValue().equals("")) {
						child.setAttribute((String) entry.getKey(), (String) entry.getValue());
					}
				}
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Could not create element! " + e.toString());
			return null;
		}
		return child;
	}

	/**
	 * Tag mit Attributen erzeugen
	 * 
	 * @param doc
	 * @param name
	 * @param value
	 * @param attributeNames
	 * @param attributeValues
	 * @return Element erzeugt
	 */
	public static Element createElementWithAttributeArrays(Document doc, String name, String value, String[] attributeNames, String[] attributeValues) {
		Element child = null;
		try {
			if (name == null) {
				return null;
			}
			child = doc.createElement(name);
			if (value != null && !value.equals("")) {
				child.setTextContent(value);
			}
			// Both arrays must be given for any attribute to be set. The loop runs over
			// attributeNames, so extra values are ignored, while a shorter attributeValues array
			// throws ArrayIndexOutOfBoundsException, which is caught below and makes the whole
			// call return null.
			if (attributeValues != null && attributeNames != null) {
				for (int i = 0; i < attributeNames.length; i++) {
					if (attributeValues[i] != null && attributeNames[i] != null) {
						if (!attributeValues[i].equals("") && !attributeNames[i].equals("")) {
							child.setAttribute(attributeNames[i], attributeValues[i]);
						}
					}
				}
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Could not create element! " + e.toString());
			return null;
		}
		return child;
	}

	/**
	 * In einem Dom-Dokument alls Text für Einrückungsaufgaben löschen
	 * 
	 * @param element
	 */
	public static void removeWhitespace(Element element) {
		NodeList children = element.getChildNodes();
		// The child list is live, so each removal shifts later indices; walking backwards keeps
		// every index not yet visited valid. Only Text nodes whose data trims to nothing are
		// removed, which includes CDATA sections since they extend Text, while comments and
		// processing instructions stay.
		for (int i = children.getLength() - 1; i >= 0; i--) {
			Node child = children.item(i);
			if (child instanceof Element) {
				removeWhitespace((Element) child);
			} else if (child instanceof Text) {
				if (((Text) child).getData().trim().length() == 0) {
					element.removeChild(child);
				}
			}
		}
	}

	/**
	 * Speicherung eines XML-Dokuments in einer Datei für ein lokales Dokument.
	 * 
	 * @param destinationFile
	 * @param document
	 * @return true, falls erfolgreich
	 */
	public static boolean saveDocument(File destinationFile, Document document) {
		File destinationDir = destinationFile.getParentFile();
		// Missing parent directories are created even when document is null and nothing is
		// written.
		if (destinationDir != null && !destinationDir.exists()) {
			destinationDir.mkdirs();
		}

		if (document != null) {
			// The backup sits beside the target with _BAK appended, so data/config.xml becomes
			// data/config.xml_BAK, and it is kept after a successful save.
			File backupDestinationFile = new File(destinationFile.getPath() + "_BAK");
			// zuerst das alte sichern und löschen
			try {
				// A failure while copying or deleting is only logged, and writing still proceeds.
				if (destinationFile.exists()) {
					FileUtils.copyFile(destinationFile, backupDestinationFile);
					FileUtils.forceDelete(destinationFile);
				}
			} catch (IOException e) {
				logger.log(Level.SEVERE, "Could not delete or backup file! " + e.toString());
			}
			try {
				Transformer transformer = TransformerFactory.newInstance().newTransformer();
				DOMSource source = new DOMSource(document);
				// FileOutputStream creates the target again, since it was deleted above.
				FileOutputStream fop = new FileOutputStream(destinationFile);
				StreamResult result = new StreamResult(fop);
				transformer.setOutputProperty(OutputKeys.INDENT, "yes");
				transformer.transform(source, result);
				fop.flush();
				fop.close();

			} catch (TransformerConfigurationException tce) {
				logger.log(Level.INFO, "\n** Transformer Factory error");
				logger.log(Level.INFO, "   " + tce.getMessage());
				logger.log(Level.SEVERE, "Could not create file!" + tce.toString());
				try {
					// Each failure branch copies the backup back over the partly written target.
					// If the target did not exist before this call, no backup was made here, so
					// the copy fails with an IOException unless a _BAK file remains from an
					// earlier save.
					FileUtils.copyFile(backupDestinationFile, destinationFile);
				} catch (IOException e) {
					logger.log(Level.SEVERE, "Could not restore file!" + e.toString());
				}
				return false;

			} catch (TransformerException tfe) {
				logger.log(Level.INFO, "\n** Transformation error");
				logger.log(Level.INFO, "   " + tfe.getMessage());
				logger.log(Level.SEVERE, "Could not create file!" + tfe.toString());
				try {
					FileUtils.copyFile(backupDestinationFile, destinationFile);
				} catch (IOException e) {
					logger.log(Level.SEVERE, "Could not restore file!" + e.toString());
				}
				return false;

			} catch (IOException ioe) {
				logger.log(Level.SEVERE, "Could not create file! 1" + ioe.toString());
				try {
					FileUtils.copyFile(backupDestinationFile, destinationFile);
				} catch (IOException e) {
					logger.log(Level.SEVERE, "Could not restore file! 1" + e.toString());
				}
				return false;

			} catch (Exception e) {
				logger.log(Level.SEVERE, "Could not create file! 2" + e.toString());
				try {
					FileUtils.copyFile(backupDestinationFile, destinationFile);
				} catch (IOException e1) {
					logger.log(Level.SEVERE, "Could not restore file! 2" + e1.toString());
				}
				return false;
			}
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Speicherung eines XML-Dokuments in einer Datei für ein SMB-Dokument.
	 * 
	 * @param destinationFile
	 * @param document
	 * @return true, falls erfolgreich
	 */
	public static boolean saveDocumentToSmb(SmbFile destinationFile, Document document) {

		if (document != null) {
			try {
				// Unlike saveDocument, no backup is made: the old file is deleted first, so a
				// failed write afterwards leaves no file at that path. A delete error is only
				// logged and writing still proceeds.
				destinationFile.delete();
			} catch (SmbException e) {
				logger.log(Level.SEVERE, "Could not delete file! " + e.toString());
			}
			try {
				Transformer transformer = TransformerFactory.newInstance().newTransformer();
				DOMSource source = new DOMSource(document);
				OutputStream fop = destinationFile.getOutputStream();
				StreamResult result = new StreamResult(fop);
				transformer.setOutputProperty(OutputKeys.INDENT, "yes");
				transformer.transform(source, result);
				fop.flush();
				fop.close();

			} catch (TransformerConfigurationException tce) {
				logger.log(Level.INFO, "\n** Transformer Factory error");
				logger.log(Level.INFO, "   " + tce.getMessage());
				logger.log(Level.SEVERE, "Could not create file!" + tce.toString());
				return false;

			} catch (TransformerException tfe) {
				logger.log(Level.INFO, "\n** Transformation error");
				logger.log(Level.INFO, "   " + tfe.getMessage());
				logger.log(Level.SEVERE, "Could not create file!" + tfe.toString());
				return false;

			} catch (IOException ioe) {
				logger.log(Level.SEVERE, "Could not create file!" + ioe.toString());
				return false;

			} catch (Exception e) {
				logger.log(Level.SEVERE, "Could not create file!" + e.toString());
				return false;
			}
		} else {
			return false;
		}
		return true;
	}

	// ab hier allgemeine Ladefunktionen

	/**
	 * Vorhandensein des Elements.
	 * 
	 * @param document
	 * @param elementName
	 * @return true, falls vorhanden
	 */
	public static boolean hasElement(Document document, String elementName) {
		// True if any element with this tag name exists anywhere in the document, found by the
		// same search as getElement.
		if (getElement(document, elementName) != null)
			return true;
		else
			return false;
	}

	/**
	 * Integer.valueOf does not trim, so whitespace around the number throws NumberFormatException.
	 * A missing element yields Integer.MIN_VALUE.
	 */
	public static int getInt(Document document, String elementName) {
		Element tmp = getElement(document, elementName);
		if (tmp != null)
			return Integer.valueOf(tmp.getTextContent());
		else
			return Integer.MIN_VALUE;
	}

	/**
	 * A missing element yields Double.MIN_VALUE, the smallest positive double and not a negative
	 * number, so callers must compare against that constant. Double.valueOf trims whitespace but
	 * throws NumberFormatException on other non-numeric text.
	 */
	public static double getDouble(Document document, String elementName) {
		Element tmp = getElement(document, elementName);
		if (tmp != null)
			return Double.valueOf(tmp.getTextContent());
		else
			return Double.MIN_VALUE;
	}

	/**
	 * Boolean.valueOf returns true only for the text true in any letter case, so both a missing
	 * element and any other text give false.
	 */
	public static boolean getBoolean(Document document, String elementName) {
		Element tmp = getElement(document, elementName);
		if (tmp != null)
			return Boolean.valueOf(tmp.getTextContent());
		else
			return false;
	}

	/**
	 * getTextContent joins the text of all descendants. A missing element yields an empty string
	 * rather than null.
	 */
	public static String getString(Document document, String elementName) {
		Element tmp = getElement(document, elementName);
		if (tmp != null)
			return tmp.getTextContent();
		else
			return "";
	}

	/**
	 *
	 * für Elemente mit Text-Inhalt
	 * 
	 * @param document
	 * @param parentElem
	 * @param childName
	 * @param childValue
	 */
	public static Element setChildElement(Document document, Element parentElem, String childName, String childValue) {
		// The old child is the first direct child of parentElem with that tag name. If there is
		// none, the new element is appended to parentElem.
		return replaceElement(parentElem, getChildElement(parentElem, childName), createElementWithAttributes(document, childName, childValue, null));
	}

	/**
	 * Unlike getElement, this checks only direct children of parent, so setChildElement never
	 * replaces a same-named element deeper in the tree. It returns null when no direct child
	 * matches.
	 */
	private static Element getChildElement(Element parent, String name) {
		NodeList children = parent.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child instanceof Element && ((Element) child).getTagName().equals(name)) {
				return (Element) child;
			}
		}
		return null;
	}

}
