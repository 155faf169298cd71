/*
 * Upgrade step that sets the root version attribute to 6.0; it is a VersionUpgrade through its
 * base class.
 */
package de.fenmedor.model.xml;

import org.w3c.dom.Document;

public class VersionIncrementer_5_5 extends AbstractVersionIncrementer {

    public String getTargetVersion() {
        return "6.0";
    }

    public boolean upgrade(Document doc) {
        return applyVersion(doc, getTargetVersion());
    }
}
