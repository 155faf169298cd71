package de.fenmedor.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class wraps a little bit the W3C-API and supports some handy convenience
 * functions.
 */
public class XmlSettings {

	/**
	 * The logger is named after the package, not the class.
	 */
	private static Logger LOGGER = Logger.getLogger(XmlSettings.class
			.getPackage().getName());

	/**
	 * Removes a child element from the parent element, does not throw exceptions, but
	 * writes log message, if something fails.
	 * @param parentElement
	 *            The parent of the element to remove.
	 * @param elementToBeRemoved
	 *            The child to remove; nothing happens if it is null.
	 * @return the parent element.
	 * */
	public static Node removeChild(Element parentElement, Element elementToBeRemoved) {
        if (elementToBeRemoved != null) {
            try {
                // Throws NOT_FOUND_ERR, which is logged here, when the element is not a child of
                // parentElement.
                parentElement.removeChild(elementToBeRemoved);
            } catch (DOMException e) {
                LOGGER.log(Level.INFO, "Could not remove from XML-Document! "
                        + e.toString());
            }
        }
		return parentElement;
	}

	
	
	/**
	 * Replace the child of parent if it is existing. If it is not existing, append the replacement to parent.
	 * If replacement is null remove the existing element.
	 * @param parent
	 * @param existing
	 * @param replacement
	 * @return the changed parent element.
	 */
	public static Element replaceChild(Element parent,
			Element existing, Element replacement) {
		if (replacement != null) {
			try {
				// Examples: existing null and replacement set appends, both set replaces, and
				// replacement null removes existing. If both are null, nothing changes.
				if (existing == null) {
					parent.appendChild(replacement);
				} else {
					parent.replaceChild(replacement, existing);
				}
			}
			catch (DOMException e) {
				// NOT_FOUND_ERR means existing is not a child of parent. This happens when
				// setValue finds a same-named element elsewhere in the document, so the
				// replacement is appended instead.
				if (e.code == DOMException.NOT_FOUND_ERR)
	                try {
	                    parent.appendChild(replacement);
	                } catch (DOMException e2) {
	                    LOGGER.log(Level.INFO, "Could not append in XML-Document! "
	                            + e2.toString());
	                }
				else
					LOGGER.log(Level.INFO, "Could not replaceNappend in XML-Document! "
						+ e.toString());
			}
		} else {
			removeChild(parent, existing);
		}
		return parent;
	}
	
	
	/**
	 * Find the first occurance of a node with given tagname. The method uses
	 * getElementsByTagName() and hence does not take care of namespaces.
	 * @param doc 
	 *            The document to search in.
	 * @param tagname
	 *            The tag name of the element.
	 * @return the first Element with tag name 'tagname', retrieved from the Document doc node,
	 *         or null if there is none.
	 */
	public static Element findElement(Document doc, String tagname) {
		NodeList nodes = getElementsByTag(doc, tagname);
		if (nodes.getLength() > 0) {
			// Takes the first match in document order, anywhere in the document.
			return (Element) nodes.item(0);
		}
		return null;
	}
	
	/**
	 * This method is just a wrapper around the {@link Document#getElementsByTagName(String)}
	 * @param doc
	 * @param tagname
	 * @return a NodeList with all nodes with given tagname
	 */
	public static NodeList getElementsByTag(Document doc,String tagname) {
		return doc.getElementsByTagName(tagname);
	}
	
	/**
	 * This method creates new base Element with Text and Attributes, 
	 * e.g. <code><tag name="attr">content</tag></code>
	 * @param doc the parent document, which is not modified
	 * @param tagname the tagname text of the new element
	 * @param text some textcontet for the new element
	 * @param attr some name-value pairs, which becomes attributes of the new element.
	 * @return the newly constructed and not attached element, for attaching see {@link #replaceChild(Element, Element, Element)},
	 * {@link #removeChild(Element, Element)}
	 */
	public static Element createElement(Document doc, String tagname, String text, HashMap attr) {
		Element e;
		try {
			// A null tag name returns null without logging.
			if (tagname == null) {
				e = null;
			}
			else { e = doc.createElement(tagname); 
				// Empty text is not set, so the element gets no text node.
				if (text != null && !text.equals("")) e.setTextContent(text);
				if (attr != null) {
					Set pairs = attr.entrySet();
					for (Iterator iter = pairs.iterator(); iter.hasNext();) {
						Map.Entry elem = (Map.Entry) iter.next();
						// Attributes with an empty key or value are skipped. A null key or value,
						// or a key or value that is not a String, throws here. That exception is
						// caught below and the method returns null.
						if (! elem.getKey().equals("") && ! elem.getValue().equals(""))
							e.setAttribute((String)elem.getKey(), (String)elem.getValue());
					}
				}
			}
		}
		catch (Exception e2) {
			e = null;
			LOGGER.log(Level.INFO, "Could not create element! "
					+ e2.toString());
		}
		return e;
	}
	
	
	
	
	/**
	 * save a Document doc. The parent directories of the file w are automatically created.
	 * @param w
	 * @param doc
	 * @return true if all went fine, false on errors or if doc is null.
	 */
	public static boolean save(File w,Document doc) {
		// A bare file name has no parent, so no directories are made. The directories are created
		// even when doc is null.
		if (w.getParentFile() != null) {
			File dir = w.getParentFile();
			if (!dir.exists()) {
				dir.mkdirs();
			}
		}
		if (doc != null) {
			// The old file is deleted before writing, so if the transform fails the previous
			// content is gone.
			w.delete();
			try {
				TransformerFactory tfactory = TransformerFactory.newInstance();
				Transformer xformer = tfactory.newTransformer();
				Source source = new DOMSource(doc);
				// try-with-resources closes the stream even when the transform throws.
				try (FileOutputStream fs = new FileOutputStream(w)) {
					Result result = new StreamResult(fs);
					xformer.setOutputProperty( OutputKeys.INDENT, "yes" );
					xformer.transform(source, result);
				}
				return true;
			} catch (TransformerConfigurationException e) {
	            LOGGER.log(Level.INFO, "\n** Transformer Factory error");
	            LOGGER.log(Level.INFO, "   " + e.getMessage() );

	            //Use the contained exception, if any
	            Throwable x = e;
	            if (e.getException() != null)
	                x = e.getException();
	            x.printStackTrace();
				LOGGER.log(Level.SEVERE, "Could not create file!"+ e.toString());
				return false;
			} catch (TransformerException e) {
	            LOGGER.log(Level.INFO, "\n** Transformation error");
	            LOGGER.log(Level.INFO, "   " + e.getMessage() );

	            //Use the contained exception, if any
	            Throwable x = e;
	            if (e.getException() != null)
	                x = e.getException();
				LOGGER.log(Level.SEVERE, "Could not create file!"+ e.toString());
				x.printStackTrace();
				return false;
			} catch (IOException e) {
				e.printStackTrace();
				LOGGER.log(Level.SEVERE, "Could not create file!"+ e.toString());
				return false;
			} catch (Exception e) {
				e.printStackTrace();
				LOGGER.log(Level.SEVERE, "Could not create file!"+ e.toString());
				return false;
			}
		}
		return false;

	}
	
	/**
	 * Search within document doc for element named <code>elementName</code>.
	 * 
	 * @param doc
	 *            Document to search in
	 * @param elementName
	 *            tag name of the element, case-sensitive.
	 * @return true if <tt>elementName</tt> exists in the document, false otherwise.
	 */
	public static boolean hasValue(Document doc, String elementName) {
		if (findElement(doc, elementName) != null) {
			return true;
		}
		return false;
	}

	/**
	 * Search within document doc for element named <code>elementName</code> and
	 * retrieve its text content as an integer.
	 * 
	 * @param doc
	 *            Document to search in
	 * @param elementName
	 *            tag name of the element, case-sensitive.
	 * @return Integer.MIN_VALUE if the element is missing. Otherwise the
	 *         text content of the element, which should be an integer like 1234.
	 */
	public static int getInt(Document doc, String elementName) {
		Element el = findElement(doc, elementName);
		if (el != null) {
			// Text that is not an integer throws NumberFormatException, and surrounding whitespace
			// is not trimmed.
			return Integer.valueOf(el.getTextContent()).intValue();
		}
		return Integer.MIN_VALUE;
	}


	/**
	 * Search within document doc for element named <code>elementName</code> and
	 * retrieve its text content as a double.
	 * 
	 * @param doc
	 *            Document to search in
	 * @param elementName
	 *            tag name of the element, case-sensitive.
	 * @return Double.MIN_VALUE if element is missing. Otherwise the text content
	 *         of the element, which should be a double like 12.234.
	 */
	public static double getDouble(Document doc, String elementName) {
		Element el = findElement(doc, elementName);
		if (el != null) {
			return Double.valueOf(el.getTextContent()).doubleValue();
		}
		// Double.MIN_VALUE is the smallest positive double, not a negative number. Callers must
		// test for that exact value.
		return Double.MIN_VALUE;
	}

	/**
	 * Search within document doc for element named <code>elementName</code> and
	 * retrieve its text content as a boolean.
	 * 
	 * @param doc
	 *            Document to search in
	 * @param elementName
	 *            tag name of the element, case-sensitive.
	 * @return false if element is missing. Otherwise the text content of the
	 *         element, which should be a boolean like "true" or "false".
	 */
	public static boolean getBoolean(Document doc, String elementName) {
		Element el = findElement(doc, elementName);
		if (el != null) {
			// Only "true", in any case, gives true. Any other text gives false, the same as a
			// missing element.
			return Boolean.valueOf(el.getTextContent()).booleanValue();
		}
		return false;
	}

	
	/**
	 * @param doc
	 *            Document to search in
	 * @param elementPath
	 *            tag name of the element, case-sensitive.
	 * @return "" if element is missing. Otherwise the text content of the element.
	 */
	public static String getValue(Document doc, String elementPath) {
		Element el = findElement(doc, elementPath);
		if (el != null) {
			return el.getTextContent();
		}
		return "";
	}

	
	/**
	 * Convenience Method for changing existing child or adding a non-existing child to the given parent.
	 * @param doc the document used to find the existing child and to create the new one
	 * @param parent
	 * @param tagName the tagname of the child.
	 * @param text the content of the child node
	 * @return the modified parent.
	 */
	public static Element setValue(Document doc, Element parent, String tagName, String text) {
		Element replacement = createElement(doc, tagName, text, null);
		// Searches the whole document, not only parent, so existing can belong to another parent.
		Element existing = findElement(doc, tagName);
		return replaceChild(parent, existing, replacement);
	}


	

}
