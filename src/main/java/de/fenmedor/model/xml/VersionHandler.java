/*
 * Reads the version attribute from the first "project" element of an XML document during a SAX
 * parse, then stops the parse at once by throwing a SAXException. If the end of the document is
 * reached without finding the attribute, an error is recorded in the shared InvalidXmlException,
 * and getVersion throws that exception instead of returning a value.
 */
package de.fenmedor.model.xml;

import de.fenmedor.model.InvalidXmlException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class VersionHandler extends DefaultHandler {
	private final InvalidXmlException parseErrors = new InvalidXmlException();
	private String version;
	private boolean searching;
	
	/**
     * Default constructor
     */
    public VersionHandler() {
        super();
        // getVersion returns this placeholder only if no version attribute was read and no error
        // was recorded.
        version = "??.??.??";
        searching = true;
    }
    
    
	public void startDocument() throws SAXException {
		// Clears errors left from an earlier parse with the same handler.
		parseErrors.clear();
		super.startDocument();
	}
    
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
    	if (searching && "project".equals(qName) && atts != null) {
    		//get Project Version
            for (int i = 0; i < atts.getLength(); i++) {
                String key = atts.getQName(i);
            	if ("version".equals(key)) {
                    // get attribute value
                    version = atts.getValue(i);
                    searching = false;
                    // Throwing here ends parsing on the first match, so the caller gets a
                    // SAXException with this message even when the version was found.
                    throw new SAXException("Version Found");
            	}
            }
    	}
    }
    
    public void endDocument() throws SAXException {
		if (searching) {
			SAXParseException ex = new SAXParseException(
				"Could not find version attribute.", null);
			parseErrors.addError(ex);
		}
    }

	public String getVersion() throws InvalidXmlException {
		if (parseErrors.hasProblems()) {
        	throw parseErrors;
		}
		return version;
	}
}
