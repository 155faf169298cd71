package de.fenmedor.model.xml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Version 2.0 stored the interaction labels in the attributes label and
 * userLabel of the arrow elements. These attributes are copied to the
 * referenced interaction element.
 *
 * The label/userLabel attributes will then be completely removed from the arrow
 * tag.
 *
 */
public class VersionIncrementer_2_0
	extends AbstractVersionIncrementer {

	public VersionIncrementer_2_0() {
		super();
	}

	public String getTargetVersion() {
		return "2.1";
	}

	public boolean upgrade(Document doc) {
		return applyVersion(doc, getTargetVersion()) &&
			moveArrowLabelAttributes(doc);
	}

	private boolean moveArrowLabelAttributes(Document doc) {
		Element systemElement = doc.getDocumentElement();
		NodeList arrows = systemElement.getElementsByTagName("arrow");
		final int size = arrows.getLength();
		for (int i=0; i < size; i++) {
			Element arrowElement = (Element) arrows.item(i);
			String label = arrowElement.getAttribute("label");
			String userLabel = arrowElement.getAttribute("userLabel");
			String interactionRef = arrowElement.getAttribute("ref");
			//Interaktion mit choreographischer Bedeutung finden
			NodeList interactions = systemElement.getElementsByTagName("interaction");
			final int isize = interactions.getLength();
			for (int j = 0; j < isize; j++) {
				Element interactionElement = (Element) interactions.item(j);
				String id = interactionElement.getAttribute("id");
				// Only the first interaction with a matching id receives the labels.
				if (interactionRef.equals(id)) {
					interactionElement.setAttribute("label",label);
					interactionElement.setAttribute("userLabel",userLabel);
					break;
				}
			}
			// The labels are removed even when no interaction matched, so an unmatched arrow loses
			// its labels.
			arrowElement.removeAttribute("label");
			arrowElement.removeAttribute("userLabel");
		}
		return true;
	}
}
