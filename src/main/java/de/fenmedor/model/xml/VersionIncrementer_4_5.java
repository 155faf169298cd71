/*
 * Upgrades a document to version 5.0: the target version is applied first, and only if that
 * returns true is the useInteger attribute stripped from every milestone, nonlevelresource and
 * resource element under the root.
 */
package de.fenmedor.model.xml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class VersionIncrementer_4_5 extends AbstractVersionIncrementer{
 
    public String getTargetVersion() {
        return "5.0";
    }
    
    private final String milestoneTag = "milestone";
    private final String nonlevelResourceTag = "nonlevelresource";
    private final String resourceTag = "resource";    
    private final String useIntegerAttr = "useInteger";
    
    public boolean upgrade(Document doc) {
        return applyVersion(doc, getTargetVersion()) && removeUseIntegerAttributes(doc);                   
       
    }
    
    /**
     * Removing an absent attribute has no effect, so elements without useInteger are left
     * unchanged.
     */
    private boolean removeUseIntegerAttributes(Document doc){
        Element root = doc.getDocumentElement();
        // getElementsByTagName returns descendants at any depth; removing an attribute does not
        // change which elements the live list holds, so a forward index walk is fine.
        NodeList nli = root.getElementsByTagName(milestoneTag);
        for(int i = 0; i < nli.getLength(); i++){
            ((Element) nli.item(i)).removeAttribute(useIntegerAttr);
        }
        // The same list variable is reused for each tag in turn.
        nli = root.getElementsByTagName(nonlevelResourceTag);
        for(int i = 0; i < nli.getLength(); i++){
            ((Element) nli.item(i)).removeAttribute(useIntegerAttr);
        }
        nli = root.getElementsByTagName(resourceTag);
        for(int i = 0; i < nli.getLength(); i++){
            ((Element) nli.item(i)).removeAttribute(useIntegerAttr);
        }
        return true;
    }
}
