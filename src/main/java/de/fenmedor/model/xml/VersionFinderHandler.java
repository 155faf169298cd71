/*
 * Finds the version attribute of the first "project" element, then stops the parse by throwing a
 * SAXException, so the caller must expect that exception and afterwards call getVersion. When the
 * document ends without such an attribute, endDocument records an error and getVersion throws it.
 */
package de.fenmedor.model.xml;

import de.fenmedor.model.InvalidXmlException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class VersionFinderHandler extends DefaultHandler {
    private final InvalidXmlException errors = new InvalidXmlException();

    /**
     * Returned by getVersion when no version was found and no error was recorded, such as before
     * any parse.
     */
    private String version = "??.??.??";

    private boolean searching = true;

    @Override
    public void startDocument() throws SAXException {
        errors.clear();
        super.startDocument();
    }

    @Override
    public void startElement(String namespaceUri, String localName, String qualifiedName,
            Attributes attributes) throws SAXException {

        if (!searching || !"project".equals(qualifiedName) || attributes == null)
            return;

        for (int i = 0; i < attributes.getLength(); i++) {
            if ("version".equals(attributes.getQName(i))) {
                version = attributes.getValue(i);
                // Cleared before the throw, so that endDocument records no error if it still runs.
                searching = false;
                // abort parsing once the version is known
                throw new SAXException("Version Found");
            }
        }
    }

    @Override
    public void endDocument() throws SAXException {
        if (searching) {
            SAXParseException exception = new SAXParseException(
                    "Could not find version attribute.", null);
            errors.addError(exception);
        }
    }

    public String getVersion() throws InvalidXmlException {
        if (errors.hasProblems())
            throw errors;

        return version;
    }
}
