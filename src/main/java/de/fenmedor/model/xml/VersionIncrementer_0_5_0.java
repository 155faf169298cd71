/*
 * Upgrade step that only rewrites the root version attribute to 0.5.1 through applyVersion, which
 * returns true.
 */
package de.fenmedor.model.xml;

import org.w3c.dom.Document;

public class VersionIncrementer_0_5_0 extends AbstractVersionIncrementer implements VersionUpgrade {

    public String getTargetVersion() {
        return "0.5.1";
    }

    public boolean upgrade(Document doc) {
        return applyVersion(doc, getTargetVersion());
    }
}
