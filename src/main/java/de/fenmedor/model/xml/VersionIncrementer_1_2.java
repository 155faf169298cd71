package de.fenmedor.model.xml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Transfers the labels from the arrows of interaction diagrams to the
 * staticImpact attribute of the referenced interactions.
 */

public class VersionIncrementer_1_2
	extends AbstractVersionIncrementer {

	public VersionIncrementer_1_2() {
		super();
	}

	public String getTargetVersion() {
		return "2.0";
	}

	/**
	 * The arrow labels are copied before upgrade returns, so a 1.2 document ends at version 2.0.
	 */
	public boolean upgrade(Document doc) {
		return applyVersion(doc, getTargetVersion()) &&
			copyArrowLabelsToInteractions(doc);
	}
	/**
	 * Diese Methode uebertraegt die Labels der Pfeile in Interaktionsdiagrammen
	 * auf die Attribute der Interaktionen.
	 *
	 * @param doc Document
	 * @return boolean
	 */
	private boolean copyArrowLabelsToInteractions(Document doc) {
		Element systemElement = doc.getDocumentElement();
		NodeList arrows = systemElement.getElementsByTagName("arrow");
		final int la = arrows.getLength();
		for (int i = 0; i < la; i++) {
			Element arrow = (Element) arrows.item(i);
			String staticImpact = arrow.getAttribute("label");
			String arrowInt = arrow.getAttribute("ref");
			//Interaktion mit choreographischer Bedeutung finden
			NodeList acts = systemElement.getElementsByTagName("interaction");
			final int lb = acts.getLength();
			for (int j = 0; j < lb; j++) {
				Element act = (Element) acts.item(j);
				String id = act.getAttribute("id");
				// An arrow whose ref matches no interaction id leaves every interaction unchanged.
				if (arrowInt.equals(id)) {
					// An empty label still overwrites staticImpact, because getAttribute returns
					// "" for a missing attribute.
					act.setAttribute("staticImpact", staticImpact);
					break;
				}
			}
		}
		return true;
	}

}
