/*
 * Writes an Element2 tree as SAX events to the ContentHandler set on it, acting as an XMLReader
 * whose parse walks the tree instead of reading input. parse sends startDocument and then visits
 * the root. For each element, the visitor's leaveElement callback emits the start tag with its
 * attributes, then its text, then its children depth first, then the end tag. Elements get ids
 * "r1", "r2", ... on first use through an identity map, whether they are written as elements or as
 * references, so a reference can carry an id before its target is written. setContentHandler must
 * be called before parse.
 */
package de.fenmedor.model.xml;

import de.fenmedor.i18n.I18N;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.util.ColorCodec;
import de.fenmedor.model.util.ModelUtilities;
import de.fenmedor.model.visitors.ElementVisitor2;
import de.fenmedor.util.LogConfigurator;

import java.awt.Color;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

/**
 * <p>
 * Description: Saving the model as a native XML file. It implements the XMLReader interface
 * terminally (this breaks proper decoupling from SAX, but it seems sensible to not really care
 * about a "reader" here; we only write)
 * </p>
 */

public class ModelElementWriter extends ElementVisitor2 implements XMLReader {

    /**
     * Receives every event. parse and leaveElement call it without a null check, so it must be set
     * through setContentHandler before parse.
     */
    protected ContentHandler contentHandler;

    // needed for "Element -> Xml Element name" translation:
    protected ResourceBundle classNames = ResourceBundle
            .getBundle("de.fenmedor.resources.dtd.classnames");

    /**
     * Inverse of classNames, mapping a fully qualified class name to its tag. If two tags name the
     * same class, the key enumerated last wins.
     */
    protected HashMap tagNames = new HashMap();

    // needed for Element -> Xml ID translation
    protected IdentityHashMap ids = new IdentityHashMap();

    /**
     * Next number to hand out. resetIds starts it at 1, so the first id is "r1".
     */
    protected long idCounter = 0;

    /**
     * Holds the "r" prefix at index 0. nextId cuts the buffer back to that one character before
     * appending the counter.
     */
    protected StringBuffer idBuffer = new StringBuffer("r");

    /**
     * Set by attributesOf when the element has a "text" property, which is written as character
     * content instead of an attribute. leaveElement reads it right after attributesOf.
     */
    protected boolean textPending;

    protected Element2 rootElement;

    protected Logger logger = Logger.getLogger(getClass().getPackage().getName());

    public ModelElementWriter(Element2 root) {
        super();
        rootElement = root;
        resetIds();

        // class name -> XML tag name
        String key;
        // Each bundle entry maps a tag to a class name; the pair is stored here the other way
        // round for writing.
        for (Enumeration e = classNames.getKeys(); e.hasMoreElements();) {
            key = (String) e.nextElement();
            tagNames.put(classNames.getString(key), key);
            if (logger.isLoggable(Level.FINEST))
                logger.log(Level.FINEST, "Adding to elementnames : ({0},{1})",
                        new Object[] {classNames.getString(key), key});
        }
    }

    /**
     * The source argument is ignored and the root passed to the constructor is written. ids are
     * not reset here, so a second call on the same writer keeps the earlier numbering.
     */
    public void parse(InputSource source) throws IOException, SAXException {
        contentHandler.startDocument();
        try {
            rootElement.accept(this);
        } catch (RuntimeException e) {
            // leaveElement wraps a SAXException in a RuntimeException because the visitor callback
            // cannot throw it. It is unwrapped here so callers see the original exception.
            if (e.getCause() instanceof SAXException)
                throw (SAXException) e.getCause();
            throw e;
        }
        contentHandler.endDocument();
    }

    /**
     * Visitor callback for each element, reached through accept. The namespace URI is empty, and
     * the local and qualified names are both the tag.
     */
    @Override
    public void leaveElement(Element2 m) {
        String key = "";
        String className = m.getClass().getName();
        String tag;

        try {
            // HashMap.get does not throw for an unknown class, so a null tag is turned into an
            // exception to reach the catch branch with the class-name fallback.
            tag = (String) tagNames.get(className);
            if (tag == null)
                throw new IllegalArgumentException(className);
            if (logger.isLoggable(Level.FINEST))
                logger.log(Level.FINEST, "Translating {0} --> {1}", new Object[] {
                        className, tag});
        } catch (Exception e) {
            logger.config(I18N.get("Errors").getString(
                    "ModelElementWriter.using_default_tag_{0}", className));
            // The fallback tag is the class name itself. When read back, ModelElementHandler finds
            // no classnames entry for it, skips that element and destroys the children created
            // under it.
            tag = className;
        }
        try {
            // Cleared first because attributesOf only ever sets it to true, so a flag from an
            // earlier element would otherwise carry over.
            textPending = false;

            // Must run before the textPending check, since this call is what sets the flag.
            Attributes attributes = attributesOf(m);
            contentHandler.startElement(key, tag, tag, attributes);

            // Text is sent before the children, so it comes ahead of them in the element content.
            if (textPending) {
                String text = (String) ModelUtilities.getProperty(m, "text");
                if (text != null)
                    contentHandler.characters(text.toCharArray(), 0, text.length());
            }
            writeChildren(m);

            contentHandler.endElement(key, tag, tag);
        } catch (SAXException e) {
            logger.log(Level.SEVERE, I18N.get("Errors").getString("ModelElementWriter.write.error"),
                    e);
            throw new RuntimeException(e);
        }
    }

    private void resetIds() {
        ids.clear();
        idCounter = 1;
    }

    /**
     * Returns the prefix plus the counter, then advances the counter: with idCounter 4 it returns
     * "r4" and leaves 5.
     */
    private String nextId() {
        idBuffer.setLength(1);
        idBuffer.append(idCounter++);
        return idBuffer.toString();
    }

    /**
     * Ids are looked up by object identity, so two distinct but equal elements get separate ids. A
     * null reference becomes the empty string.
     */
    protected String idOf(Element2 m) {
        if (m == null)
            return "";

        String id = (String) ids.get(m);
        if (id == null) {
            id = nextId();
            ids.put(m, id);
        }
        return id;
    }

    /**
     * Builds the attribute set: the id first, then one attribute per property key flagged "X" in
     * the order propertyKeysMatching returns them, and for the root element the schema attributes.
     */
    protected Attributes attributesOf(Element2 m) {
        AttributesImpl attributes = new AttributesImpl();

        attributes.addAttribute("", "id", "id", "", idOf(m));
        String propertyKey = "";
        Object value = propertyKey;
        for (Iterator i = ModelUtilities.propertyKeysMatching(m, "X").iterator(); i.hasNext();) {
            propertyKey = (String) i.next();
            if ("text".equals(propertyKey)) {
                textPending = true; // written as element content
                continue;
            }
            try {
                value = "";
                // A list property becomes the ids of its elements joined by single spaces; for
                // example, elements with ids r3 and r7 give "r3 r7". An empty list whose key is
                // also flagged "I" is left out.
                if (ModelUtilities.hasPropertyFlag(m, propertyKey, "L")) {
                    StringBuffer s = new StringBuffer();
                    List list = (List) ModelUtilities.getProperty(m, propertyKey);
                    if (list.isEmpty() && ModelUtilities.hasPropertyFlag(m, propertyKey, "I"))
                        continue;
                    for (Iterator j = list.iterator(); j.hasNext();) {
                        s.append(idOf((Element2) j.next()));
                        if (j.hasNext()) {
                            s.append(" ");
                        }
                    }
                    value = s.toString();
                } else {
                    // A scalar Element2 value is written as its id, the same form
                    // ModelElementHandler stores in ids and resolves back.
                    value = ModelUtilities.getProperty(m, propertyKey);

                    if (value == null) {
                        // an unset IMPLIED property is left out
                        if (ModelUtilities.hasPropertyFlag(m, propertyKey, "I"))
                            continue;

                        value = "";
                    } else if (value instanceof Element2)
                        value = idOf((Element2) value);

                }
            } catch (Throwable t) {
                // The property is reported and then still written, usually with the empty string
                // assigned before the try.
                LogConfigurator.getErrorHandler().systemError("ModelElementWriter.bad_property_{1}_for_{0}", new Object[] {m.toString(), propertyKey}, null);
            }
            // Colors become text through ColorCodec, which the reader turns back with
            // ColorCodec.parseColor.
            if (value instanceof Color)
                value = ColorCodec.toRgbText((Color) value);
            // Values that are neither Color nor String are written through toString without
            // stripping.
            if (value instanceof String)
                value = ModelUtilities.stripInvalidChars((String) value);

            attributes.addAttribute("", propertyKey, propertyKey, "", value.toString());
        }
        // The schema location points at a file:/de/fenmedor/resources path, which
        // ModelElementHandler.resolveEntity maps onto a bundled resource when reading.
        if (m == rootElement) {
            attributes.addAttribute("", "xmlns:xsi", "xmlns:xsi", "",
                    "http://www.w3.org/2001/XMLSchema-instance");
            attributes.addAttribute("", "xsi:noNamespaceSchemaLocation",
                    "xsi:noNamespaceSchemaLocation", "",
                    "file:/de/fenmedor/resources/dtd/project.xsd");
        }
        return attributes;
    }

    private void writeChildren(Element2 m) {
        // accept on each child leads back to leaveElement, so the whole subtree is written depth
        // first, in the order getElementIterator gives.
        for (Iterator i = m.getElementIterator(); i.hasNext();) {
            ((Element2) i.next()).accept(this);
        }
    }

    /* <---- XmlReader methods ----- > */

    public void setContentHandler(ContentHandler ch) {
        logger.finest("Called setContentHandler()"); // $NON-NLS-1$
        contentHandler = ch;
    }

    public ContentHandler getContentHandler() {
        logger.finest("Called getContentHandler()"); // $NON-NLS-1$
        return contentHandler;
    }

    /**
     * No error handler is kept: setErrorHandler only logs, and this always returns null.
     */
    public ErrorHandler getErrorHandler() {
        logger.finest("Called_getErrorHandler()"); // $NON-NLS-1$
        return null;
    }

    public void setErrorHandler(ErrorHandler arg0) {
        logger.finest("Called_setErrorHandler()"); // $NON-NLS-1$
    }

    /**
     * Does nothing; only parse(InputSource) writes the tree.
     */
    public void parse(String arg0) throws IOException, SAXException {
        // not needed
    }

    public DTDHandler getDTDHandler() {
        logger.finest("Called_getDTDHandler()"); // $NON-NLS-1$
        return null;
    }

    public EntityResolver getEntityResolver() {
        logger.finest("Called_getEntityResolver()"); // $NON-NLS-1$
        // A new resolver is created on each call. Returning null from it leaves entity resolution
        // to the parser's default.
        return new EntityResolver() {
            public InputSource resolveEntity(String arg0, String arg1) throws SAXException,
                    IOException {
                return null;
            }
        };
    }

    public boolean getFeature(String arg0) throws SAXNotRecognizedException,
            SAXNotSupportedException {
        if (logger.isLoggable(Level.FINEST))
            logger.log(Level.FINEST, "Called_getFeature({0})", arg0); // $NON-NLS-1$
        // No features are supported; setFeature only logs its argument.
        return false;
    }

    public Object getProperty(String arg0) throws SAXNotRecognizedException,
            SAXNotSupportedException {
        if (logger.isLoggable(Level.FINEST))
            logger.log(Level.FINEST, "Called_getProp({0})", arg0); // $NON-NLS-1$
        return null;
    }

    public void setDTDHandler(DTDHandler arg0) {
        logger.finest("Called_setDTDHandler()"); // $NON-NLS-1$
    }

    public void setEntityResolver(EntityResolver arg0) {
        logger.finest("Called_setEntityResolver()"); // $NON-NLS-1$
    }

    public void setFeature(String arg0, boolean arg1) throws SAXNotRecognizedException,
            SAXNotSupportedException {

        if (logger.isLoggable(Level.FINEST))
            logger.log(Level.FINEST, "Called_setFeature({0})", arg0); // $NON-NLS-1$

    }

    public void setProperty(String arg0, Object arg1) throws SAXNotRecognizedException,
            SAXNotSupportedException {
        if (logger.isLoggable(Level.FINEST))
            logger.log(Level.FINEST, "Called_setProperty({0},{1})", new Object[] {arg0, arg1}); // $NON-NLS-1$
    }

}
