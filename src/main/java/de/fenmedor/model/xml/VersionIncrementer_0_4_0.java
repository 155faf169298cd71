/*
 * Upgrades a project DOM to version 0.4.1 by inserting an empty "exchange" element with a
 * generated id directly before the root's "discussion" element, then stamping the target version.
 * Ids are the project's id prefix followed by this instance's counter, so upgrade reads the prefix
 * before any element is created.
 */
package de.fenmedor.model.xml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class VersionIncrementer_0_4_0 extends AbstractVersionIncrementer implements VersionUpgrade{

	private String idPrefix;

	/**
	 * Starts at 0 and is not reset in this class, so a second upgrade on the same instance
	 * continues the numbering.
	 */
	private int idCounter = 0;
	public String getTargetVersion() {		
		return "0.4.1";
	}

	private String nextId(){
		return idPrefix + idCounter++;		
	}

	public boolean upgrade(Document doc) {
		idPrefix = XmlProjectIds.getIdPrefix(doc);
		// Without a prefix no id can be formed, so the document is left untouched and the version
		// is not changed.
		if(null == idPrefix){
			// warnung - keine korrekte id-vergabe möglich
			return false;
		}
		return insertExchange(doc) && applyVersion(doc,getTargetVersion());
	}
	
	private boolean insertExchange(Document doc) {
		Element proj = doc.getDocumentElement();

		//insert exchange variable before discussion
		NodeList discussionCont = proj.getElementsByTagName("discussion");

		// Zero or several discussion elements make the step fail. The one found must be a direct
		// child of the root, because insertBefore expects its reference node to be a child of
		// proj.
		if(discussionCont.getLength() == 1){
			Node discussion = discussionCont.item(0);

			Element exchVar = createIdElement(doc, "exchange");		
			proj.insertBefore(exchVar, discussion);			
			return true;
		}
		return false;

	}

	private Element createIdElement(Document doc, String tagName){
		Element e = doc.createElement(tagName);
		e.setAttribute("id", nextId());
		return e;

	}
}
