/*
 * Reads a bundled XML resource of unit categories once, into a process-wide singleton, and then
 * lets callers look up, add and remove categories at run time. The private constructor calls
 * loadDocument, which parses the resource with a DOM parser and hands its root element to
 * parseNode. parseNode turns each category element into a UnitCategory filled from its unit
 * children. All later methods work on the same categories list.
 */
package de.fenmedor.methods.unit;

import de.fenmedor.i18n.I18N;
import de.fenmedor.ResourceLoader;
import de.fenmedor.util.LogConfigurator;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Loads the predefined unit categories from the bundled XML resource.
 */

public class PredefinedUnitHandler {

  /**
   * Created by the first getInstance call; because getInstance is synchronized, concurrent first
   * calls build only one instance.
   */
  private static PredefinedUnitHandler instance;

  private final String resourcePath = "de/fenmedor/resources/predefinedUnits.xml";

  private final String categoryTag = "category";

  private final String unitTag = "unit";

  private Logger logger = Logger.getLogger(this.getClass().getPackage().getName());

  /**
   * Shared by every method; getCategories returns this list itself, so callers see and can change
   * the same entries.
   */
  private List categories;

  public static synchronized PredefinedUnitHandler getInstance() {
    if (instance == null) {
      instance = new PredefinedUnitHandler();
    }
    return instance;
  }

  /**
   * Forces the resource to be read now instead of on first use; the returned instance is
   * discarded.
   */
  public static void load() {
    getInstance();
  }

  private PredefinedUnitHandler() {
    super();
    logger.finest("entered constructor of PredefinedUnitHandler");
    try {
      // The list is created before loading, so it exists even when parsing throws a SAXException
      // and only the log records the failure.
      this.categories = new ArrayList();
      loadDocument(resourcePath);
    } catch (SAXException e) {
      logger.log(Level.SEVERE, I18N.get("Errors").getString(
          "PredefinedUnitHandler.couldnt.init"), e);
    }

  }

  /**
   * Load the unit categories from the given resource.
   * 
   * @param filename
   * @throws SAXException
   */
  private void loadDocument(String filename) throws SAXException {
    DocumentBuilder parser = null;

    try {
      parser = DocumentBuilderFactory.newInstance().newDocumentBuilder();
    } catch (ParserConfigurationException pce) {
      logger.log(Level.SEVERE, I18N.get("Errors").getString(
          "PredefinedUnitHandler.couldnt.load"), pce);
    } catch (FactoryConfigurationError fce) {
      logger.log(Level.SEVERE, I18N.get("Errors").getString(
          "PredefinedUnitHandler.couldnt.load"), fce);

    }
    // Looks the resource up through ResourceLoader; when no stream comes back, nothing is parsed.
    InputStream is = ResourceLoader.openResource(filename);

    Document document = null;
    InputSource inputSource = null;

    if (is != null) {
      logger.log(Level.FINE, "Trying to load {0} from resources", filename);
      try {
        inputSource = new InputSource(is);
        // The system id gives the parser a base for resolving relative references and names the
        // resource in parse errors.
        inputSource.setSystemId(filename);
        inputSource.setPublicId("/de/fenmedor/resources");
        document = parser.parse(inputSource);
      } catch (IOException ioe) {
        // An IOException is reported through the shared error handler, with the resource name
        // passed as the message argument.
        LogConfigurator.getErrorHandler().systemError(
            "PredefinedUnitHandler.not_parsable_{0}", filename, ioe);
      }
    }
    Node rootNode = document.getDocumentElement();
    parseNode(rootNode);

  }

  /**
   * parse the given node expected to be a document node. Nodes will be parsed
   * until we find the category tag. Attributes with this tag found will be put
   * into a unit category object since we can assume, that further nodes will be
   * filled with unit tags, at least one...
   * 
   * @param rootNode the document element
   */
  private void parseNode(Node rootNode) {
    logger.log(Level.FINEST, "rootNode: {0}", rootNode.getNodeName());

    if (rootNode.hasChildNodes()) {
      NodeList children = rootNode.getChildNodes();
      // Only direct children of the root are examined, so category elements nested deeper are
      // ignored, and text nodes fail the name test.
      for (int i = 0; i < children.getLength(); i++) {
        Node nd = children.item(i);
        if (nd.getNodeName().equals(categoryTag)) {
          NamedNodeMap attr = nd.getAttributes();
          // The category name is the value of the element's first attribute, whatever that
          // attribute is called.
          Node att = attr.item(0);
          String catName = att.getNodeValue();
          UnitCategory category = new UnitCategory(catName);

          if (nd.hasChildNodes()) {
            NodeList catUnits = nd.getChildNodes();

            for (int i1 = 0; i1 < catUnits.getLength(); i1++) {
              String key = "";
              String value = "";
              Node nd1 = catUnits.item(i1);
              logger.log(Level.FINEST, "next node :{0}", nd1.getNodeName());

              if (nd1.getNodeName().equals(unitTag)) {

                NamedNodeMap attrib = nd1.getAttributes();
                // Attribute 0 gives the unit key and attribute 1 its label, so each unit element
                // needs at least two attributes.
                Node nam_nd = attrib.item(0);
                key = nam_nd.getNodeValue();
                logger.log(Level.FINEST, "next unit: key={0}", key);

                Node label_nd = attrib.item(1);
                value = label_nd.getNodeValue();
                logger.log(Level.FINEST, "next unit: value={0}", value);

                category.addUnit(key, value);
              }

            }

          }

          // The category is added even when it holds no units, and, unlike addCategory, this step
          // does not check for duplicate names.
          this.categories.add(category);
        }
      }
    }

  }

  public List getCategories() {
    return this.categories;
  }

  /**
   * Adds the category only when no existing one has an equal name. For example, with "length"
   * already present, a second "length" is ignored and its units are not merged.
   */
  public void addCategory(UnitCategory category) {
    String name = category.getName();
    boolean addNew = true;

    List collector = this.categories;
    for (Iterator i = collector.iterator(); i.hasNext();) {
      UnitCategory element = (UnitCategory) i.next();
      String catName = element.getName();
      if (name.equals(catName)) {
        addNew = false;
        break;
      }
    }
    if (addNew) {
      this.categories.add(category);
    }
  }

  /**
   * remove existing category
   * 
   * @param category
   *          which has to be removed
   */
  public void removeCategory(UnitCategory category) {
    // Removes the first element equal to the argument under UnitCategory's equals; if none
    // matches, the list is unchanged.
    this.categories.remove(category);

  }

  /**
   * Returns the units of the first category whose name equals catName, or null when none does.
   */
  public Map getCategoryUnits(String catName) {
    List cat_list = getCategories();
    for (Iterator i = cat_list.iterator(); i.hasNext();) {
      UnitCategory category = (UnitCategory) i.next();
      if (category.getName().equals(catName)) {
        return category.getUnits();
      }
    }
    return null;
  }

}
