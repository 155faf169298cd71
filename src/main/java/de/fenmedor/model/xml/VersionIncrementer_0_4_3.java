/*
 * Upgrade step that only rewrites the root version attribute to 0.4.4 through applyVersion, which
 * returns true.
 */
package de.fenmedor.model.xml;

import org.w3c.dom.Document;

public class VersionIncrementer_0_4_3  extends AbstractVersionIncrementer implements VersionUpgrade {

    public String getTargetVersion() {
        return "0.4.4";
    }

    public boolean upgrade(Document doc) {
        return applyVersion(doc, getTargetVersion());
    }
}
