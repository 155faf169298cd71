package de.fenmedor.model.xml;

import de.fenmedor.ModelerSettings;
import de.fenmedor.ResourceLoader;
import de.fenmedor.i18n.I18N;
import de.fenmedor.model.InvalidXmlException;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.Imagebox;
import de.fenmedor.model.elems.ImageboxGroup;
import de.fenmedor.model.elems.Project;
import de.fenmedor.model.util.ColorCodec;
import de.fenmedor.model.util.ModelUtilities;
import de.fenmedor.undo.UndoStorage;
import de.fenmedor.util.LogConfigurator;

import java.awt.Color;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 
 * XML parser Handler for the native XML file format.
 * 
 *
 */
public class ModelElementHandler extends DefaultHandler {

    private Logger logger = Logger.getLogger(getClass().getPackage().getName());

    /**
     * Maps XML tag names to element class names; ModelElementWriter reads the same bundle in
     * reverse.
     */
    private static final ResourceBundle classNames = ResourceBundle
            .getBundle("de.fenmedor.resources.dtd.classnames");

    private final InvalidXmlException errors = new InvalidXmlException();

    private static final Class[] STRING_PARAM_TYPES = new Class[] {String.class};

    private final StringBuffer text = new StringBuffer();

    /**
     * Maps each XML id value to the element created for it, feeding both immediate lookups and
     * resolveIdRefs at the end.
     */
    private final HashMap ids = new HashMap();

    /**
     * A flat list of triples: element, property key, idref string. resolveIdRefs steps through it
     * by 3, so entries must always be added in threes.
     */
    private final List idRefs = new ArrayList();

    private final List elementStack = new ArrayList();

    private final List missingImageboxes = new ArrayList();

    private final List imageboxGroups = new ArrayList();

    private int illegalTextCount;

    private Element2 rootElement;

    private UndoStorage storage;

    /**
     * Create a handler that creates and fills the model elements. The root element is given the
     * storage object passed here, or the project's storage when none is passed.
     * 
     * @param handlingProject the project being loaded; may be null.
     * @param storage the storage assigned to the root element
     */
    public ModelElementHandler(Project handlingProject, UndoStorage storage) {
        this.storage = storage;
        // With a null storage, the project's storage is used for the root element instead.
        if (storage == null) {
            if (handlingProject != null)
                this.storage = handlingProject.getStorage();
        }
    }

    /**
     * @see org.xml.sax.ContentHandler#startDocument()
     */
    @Override
    public void startDocument() throws SAXException {
        logger.fine("ModelElementHandler: entering startDocument()");
        super.startDocument();

        // The ids and idRefs maps are not cleared here, so a handler instance is meant to parse a
        // single document.
        illegalTextCount = 0;
        missingImageboxes.clear();
        imageboxGroups.clear();
        errors.clear();
    }

    /**
     * @see org.xml.sax.ContentHandler#endDocument()
     */
    @Override
    public void endDocument() throws SAXException {
        super.endDocument();

        if (illegalTextCount > 0) {
            logger
                    .config(I18N
                            .get("Errors")
                            .getString(
                                    "XERXES_KNOWN_BUG_illegal_text_content_for_{0}_elements !",
                                    Integer.toString(illegalTextCount)));
        }
        // Runs after the whole document is read, so references to elements that appear later in
        // the file can be resolved.
        resolveIdRefs();
        // Must follow resolveIdRefs, which records which groups referenced missing imageboxes.
        destroyEmptyImageboxGroups();

        logger.fine("ModelElementHandler: exiting endDocument()");
    }

    /**
     * Checks the Imagebox element's image path and adds it to the missing imageboxes if
     * neccessary.
     * 
     * @param box The element to check
     * @return true if the image was found, false
     *         otherwise
     */
    private boolean checkImagePath(Element2 box) {
        Imagebox toCheck = (Imagebox) box;
        // Tries the stored path first. If that fails, the path is retried with the configured
        // relative directory prepended as a plain string, so the directory setting must end with a
        // separator.
        String fileName = (String) box.getProperty("filename");
        File propTestFile = new File(fileName);
        if (propTestFile.exists()) {
            return true;
        }
        if (ModelerSettings.getRelativeDirectory().equals("")) {

            if (!hasMissingImagebox(toCheck)) {
                LogConfigurator.getErrorHandler().reportWarning("ModelElementHandler.checkPaths_{0}", new Object[] {propTestFile});
                missingImageboxes.add(toCheck);
            }
            return false;
        }

        // try to find the file relative to the configured directory
        File relTestFile = new File(ModelerSettings.getRelativeDirectory() + fileName);

        // A missing file already reported is not reported again, but every box with that
        // filename is discarded and remembered, so group references to it are dropped too.
        if (!relTestFile.exists()) {
            if (!hasMissingImagebox(toCheck)) {
                LogConfigurator.getErrorHandler().reportWarning("ModelElementHandler.checkPaths_{0}", new Object[] {relTestFile});
            }
            missingImageboxes.add(toCheck);
            return false;
        }
        // Records the directory the image was found under.
        box.setProperty("abstractpath", ModelerSettings.getRelativeDirectory());
        return true;
    }

    /**
     * Checks if a given imagebox's filename is already known as an missing imagebox.
     * 
     * @param file The imagebox to check
     * @return true if its filename is in missingImageboxes
     */
    private boolean hasMissingImagebox(Imagebox file) {
        int i = 0;
        boolean found = false;
        while (i < missingImageboxes.size()) {
            if (((Imagebox) missingImageboxes.get(i)).getFilename().equals(file.getFilename())) {
                found = true;
                break;
            }
            i++;
        }
        return found;
    }

    /**
     * @see org.xml.sax.ContentHandler#startElement(String, String, String, Attributes)
     */
    @Override
    public void startElement(String ns, String sName, // simple name
            String qName, // qualified name
            Attributes atts) {
        Element2 newElement = null;
        try {
            // createElement returns null for an unknown class or a failed instantiation, and the
            // code below would then fail on null. Only a tag missing from the bundle is skipped.
            newElement = createElement(qName);
        } catch (MissingResourceException mrex) {
            // unknown tag: skip this element, but continue parsing. A null on the stack stands
            // for it until its end tag.
            elementStack.add(null);
            return;
        }

        // assign root element
        if (rootElement == null) {
            rootElement = newElement;
            rootElement.setStorage(storage);
        }

        parseAttributes(newElement, atts);
        boolean check = true;
        if (newElement instanceof Imagebox)
            check = checkImagePath(newElement);
        // An imagebox that failed the check is destroyed, yet it is still pushed, so its children
        // and the stack stay balanced.
        if (!elementStack.isEmpty()) {
            final Element2 parent = (Element2) elementStack.get(elementStack.size() - 1);

            if (check && parent != null)
                parent.addElement(newElement);
            else
                newElement.destroy();
        }
        elementStack.add(newElement);
        // Text is collected per element; nested tags reset it, so only text after the last child
        // tag reaches setText.
        text.setLength(0);
    }

    /**
     * @see org.xml.sax.ContentHandler#endElement(String, String, String)
     */
    @Override
    public void endElement(String uri, String localName, String tag) throws SAXException {
        Element2 current = null;
        if (!elementStack.isEmpty()) {
            current = (Element2) elementStack.get(elementStack.size() - 1);
        }

        if (current != null && text.length() > 0) {
            Method textSetter;
            String sText = text.toString();

            try {
                // Text is applied through reflection, so any element class with a public
                // setText(String) receives it.
                textSetter = current.getClass().getMethod("setText", STRING_PARAM_TYPES);
                textSetter.invoke(current, sText);
            } catch (Exception e) {
                // probably not a text container - counted and reported at the end of the document
                illegalTextCount++;
            }
        }
        if (!elementStack.isEmpty())
            elementStack.remove(elementStack.size() - 1);
        text.setLength(0);
    }

    /**
     * @see org.xml.sax.ContentHandler#characters(char[], int, int)
     */
    @Override
    public void characters(char[] iChars, int start, int len) throws SAXException {
        if (logger.isLoggable(Level.FINEST))
            logger.log(Level.FINEST, "chars {0}:", new Object[] {new Integer(len),
                    new String(iChars, start, len)});

        text.append(iChars, start, len);
    }

    /**
     * Creates a new Element2 of class mapping out of the given XML tag name.
     */
    private Element2 createElement(String qName) throws MissingResourceException {
        Element2 retval = null;

        try {
            final String elementName = classNames.getString(qName);
            retval = (Element2) Class.forName(elementName).newInstance();
        } catch (ClassNotFoundException e) {
            logger.log(Level.WARNING, I18N.get("Errors").getString(
                    "couldnt.find.class.for.tag.{0}", qName), e);
        } catch (InstantiationException e) {
            logger.log(Level.WARNING, I18N.get("Errors").getString(
                    "couldnt.find.class.for.tag.{0}", qName), e);
        } catch (IllegalAccessException e) {
            logger.log(Level.WARNING, I18N.get("Errors").getString(
                    "couldnt.find.class.for.tag.{0}", qName), e);
        }

        return retval;
    }

    private void parseAttributes(Element2 element, Attributes attributes) {
        String sValue;
        String sQName;
        List availableKeys = ModelUtilities.propertyKeysMatching(element, "X");
        boolean isList;
        boolean isIdRef;

        for (int i = 0; i < attributes.getLength(); i++) {

            sValue = attributes.getValue(i);
            sQName = attributes.getQName(i);
            isList = ModelUtilities.hasPropertyFlag(element, sQName, "L");
            isIdRef = ModelUtilities.hasPropertyFlag(element, sQName, "I");
            if ("id".equals(sQName)) {
                // Compared with != against the empty literal, so an empty id that is not the same
                // String object is still stored.
                if (sValue != null && sValue != "")
                    ids.put(sValue, element);
            } else if (sQName.length() > 0 && isIdRef && !isList) {
                // References to ids already seen are set right away; forward references are
                // deferred to resolveIdRefs.
                Element2 referencedElement = (Element2) ids.get(sValue);
                if (referencedElement != null)
                    ModelUtilities.setProperty(element, sQName, referencedElement);
                else
                    addIdRef(element, sQName, sValue);
            } else if (sQName.length() > 0 && isList) {
                // List references are always deferred, even when the ids are already known, so
                // missing imagebox entries can be filtered in resolveIdRefs.
                for (StringTokenizer st = new StringTokenizer(sValue); st.hasMoreTokens();) {
                    addIdRef(element, sQName, st.nextToken());
                }
            } else if (availableKeys.contains(sQName)) {
                if (logger.isLoggable(Level.FINEST))
                    logger.log(Level.FINEST, "parseAttributes: executing setProperty({0}, {1})",
                            new Object[] {sQName, sValue});
                if (ModelUtilities.hasPropertyOfType(element, sQName, Color.class))
                    ModelUtilities.setProperty(element, sQName, ColorCodec.parseColor(sValue));
                else if (ModelUtilities.hasPropertyOfType(element, sQName, String.class))
                    ModelUtilities.setProperty(element, sQName, sValue);
                else
                    ModelUtilities.setProperty(element, sQName, sValue);
            }
        }
    }

    private void addIdRef(Element2 element, String propertyKey, String idref) {
        idRefs.add(element);
        idRefs.add(propertyKey);
        idRefs.add(idref);
    }

    /**
     * Resolves the idrefs gathered during parsing, thus replacing the IDREF strings by Element2.
     */
    private void resolveIdRefs() {
        final int size = idRefs.size();

        Element2 element;
        String propertyKey;
        String idref;
        Element2 referencedElement;

        for (int i = 0; i < size; i += 3) {
            element = (Element2) idRefs.get(i);
            propertyKey = (String) idRefs.get(i + 1);
            idref = (String) idRefs.get(i + 2);

            referencedElement = (Element2) ids.get(idref);

            if (referencedElement != null) {
                if (ModelUtilities.hasPropertyFlag(element, propertyKey, "L")) {
                    // List-ref
                    if (!isMissingImageboxGroupRef(element, referencedElement)) {
                        element.addProperty(propertyKey, referencedElement);
                    }
                } else {
                    // scalar ref
                    ModelUtilities.setProperty(element, propertyKey, referencedElement);
                }
            } else {
                LogConfigurator.getErrorHandler().systemError("ModelElementHandler.unresolved_IDREF_{0}_{1}_of_{2}_in_Project_{3}", new Object[] {idref, propertyKey, element.toString(), element.getProject() + ""}, null);
                logger.log(Level.FINE, "available keys : {0}", ids.keySet());
            }
        }
    }

    /**
     * Checks whether the referenced element is a missing imagebox. If so and the referencing
     * element is an ImageboxGroup, the group is remembered so it can be destroyed later when
     * empty.
     * 
     * @param element Element to check if reference is missing
     * @param referencedElement Referenced Element
     * @return true if missingImageboxes contains referencedElement and false if not.
     */
    private boolean isMissingImageboxGroupRef(Element2 element, Element2 referencedElement) {
        int i = 0;
        boolean found = false;
        while (i < missingImageboxes.size()) {
            if ((Imagebox) missingImageboxes.get(i) == referencedElement) {
                if (element instanceof ImageboxGroup
                        && !imageboxGroups.contains((ImageboxGroup) element))
                    imageboxGroups.add((ImageboxGroup) element);
                found = true;
                break;
            }
            i++;
        }
        return found;
    }

    /**
     * After model parsing, the imageboxGroups will be checked for their referenced objects list. If
     * it's missing or empty, the group is destroyed.
     */
    private void destroyEmptyImageboxGroups() {
        for (int i = 0; i < imageboxGroups.size(); i++) {
            ImageboxGroup current = (ImageboxGroup) imageboxGroups.get(i);

            // Only groups that lost at least one reference are checked.
            if (current.getRefs() == null || current.getRefs().size() == 0) {
                current.destroy();
                logger
                        .log(Level.FINE,
                                "ModelElementHandler, destroyImageboxGroupIfNecessary");
            }
        }
    }

    @Override
    public InputSource resolveEntity(String publicId, String systemId) {

        String protocol = "file:/";
        // Serves the bundled schema written by ModelElementWriter from the application's resources
        // instead of the file system; any other system ID falls back to default resolution.
        if (systemId.startsWith(protocol + "de/fenmedor/resources")) {
            InputStreamReader reader = new InputStreamReader(ResourceLoader.openResource(systemId
                    .substring(protocol.length())));
            InputSource result = new InputSource(reader);
            result.setEncoding("UTF-8");
            return result;
        }

        return null;
    }

    @Override
    public void warning(SAXParseException exception) throws SAXException {
        errors.addWarning(exception);
        super.warning(exception);
    }

    @Override
    public void error(SAXParseException exception) throws SAXException {
        errors.addError(exception);
        super.error(exception);
    }

    @Override
    public void fatalError(SAXParseException exception) throws SAXException {
        errors.addFatalError(exception);
        super.fatalError(exception);
    }

    /**
     * @return the root element.
     * @throws InvalidXmlException if there were parsing problems.
     */
    public Element2 getRootElement() throws InvalidXmlException {
        // Problems are collected during parsing and thrown all together here, so a partially built
        // model is never returned when errors occurred.
        if (errors.hasProblems())
            throw errors;
        else
            return rootElement;
    }

}
