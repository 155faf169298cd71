/*
 * Shared base for upgrade steps: stamps a new version on the document's root element, declares the
 * XML Schema instance namespace if absent, and offers an insert-after helper.
 */
package de.fenmedor.model.xml;

import de.fenmedor.AbstractComponent;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class AbstractVersionIncrementer extends AbstractComponent implements VersionUpgrade {

    protected boolean applyVersion(Document doc,
            String version) {
        Element elRoot = doc.getDocumentElement();
        elRoot.setAttribute("version", version);
        // check for schemainstance block and create one if needed:
        if ((elRoot.getAttributes().getNamedItem("xmlns:xsi")) == null) {
            elRoot.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
        }
        return true;
    }

    protected void insertAfter(Node parent, Node newChild, Node refChild){
        // If refChild is the last child, its next sibling is null and DOM insertBefore then
        // appends, so newChild still lands right after refChild.
        parent.insertBefore(newChild, refChild.getNextSibling());
    }
}
