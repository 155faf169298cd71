/*
 * Upgrades a document to version 4.0 in two passes over its DOM. The first pass copies the style
 * and fontstyle of a factor's box in one diagram onto the boxes for that factor in the other
 * diagrams. The second pass adds one imageboxgroup element to each diagram that contains
 * imageboxes, listing their ids. Both passes run only if applyVersion returns true, and styles are
 * propagated before groups are added.
 */
package de.fenmedor.model.xml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 
 * Ab Version 4 gibt es Imageboxgruppen.
 * Zudem sollen die Styles einer Box auf allen Diagrammen 
 * der Box gelten, ebenso die Schriftart.
 * 
 */
public class VersionIncrementer_3_3
		extends AbstractVersionIncrementer {

	private final String imageboxTag = "imagebox";
	private final String imageboxGroupTag = "imageboxgroup";
	private final String styleAttribute = "style";
	private final String fontstyleAttribute = "fontstyle";

	public VersionIncrementer_3_3 () {
		super();
	}

	public String getTargetVersion() {
		return "4.0";
	}

	public boolean upgrade(Document doc) {
		return applyVersion(doc, getTargetVersion()) &&
		 	   propagateBoxStyles(doc) &&
		 	   groupImageBoxes(doc);
	}

	private boolean propagateBoxStyles(Document doc) {
		Element sys = doc.getDocumentElement();
		NodeList factors = sys.getElementsByTagName("factor");
		int lenf = factors.getLength();
		for (int i = 0; i < lenf; i++) {
			Element factorElem = (Element) factors.item(i);
			String factorId = factorElem.getAttribute("id");
			// The factor's parent element is treated as its diagram definition; diagrams whose ref
			// equals that id show this factor.
			Element diaElem = (Element)factorElem.getParentNode();
			String diaId = diaElem.getAttribute("id");

			String style = null;
			String fontstyle = null;
			Element styleBox = null;

			NodeList diagrams = sys.getElementsByTagName("diagram");
			int lend = diagrams.getLength();
			for (int j = 0; j < lend; j++) {
				Element diagramElem = (Element) diagrams.item(j);
				String diagramRef = diagramElem.getAttribute("ref");
				if (diagramRef.equals(diaId)) {
					// styleBox is set for each ref-matching diagram visited. If no box refers to
					// the factor, it ends as the last such diagram, but style and fontstyle stay
					// null and nothing is copied.
					styleBox = diagramElem; // merken weil das Stil Vorbild
					boolean cont = false;
					NodeList boxes = diagramElem.getElementsByTagName("box");
					int lenb = boxes.getLength();
					for (int k = 0; k < lenb; k++) {
						Element boxElem = (Element) boxes.item(k);
						String boxRef = boxElem.getAttribute("ref");
						if (boxRef.equals(factorId)) {
							// getAttribute returns an empty string for a missing attribute. Once a
							// box is found, both values are therefore non-null, and an absent
							// style is copied as empty.
							fontstyle = boxElem.getAttribute(fontstyleAttribute);
							style = boxElem.getAttribute(styleAttribute);
							cont = true;
							break;
						}
					}
					if (cont) {
						// fuer Box Vorbild gefunden
						// nicht in der Diagramm-Schleife weitermachen
						break;
					}
				}
			}
			// fuer diesen factor in den anderen Diagrammen gleichen 
			// Inhalt setzen, falls vorhanden
			if (style != null || fontstyle != null) {
				for (int j = 0; j < lend; j++) {
					Element diagramElem = (Element) diagrams.item(j);
					// das Vorbild-Diagramm ueberspringen
					if (!diagramElem.equals(styleBox)) {
						NodeList boxes = diagramElem.getElementsByTagName("box");
						int lenb = boxes.getLength();
						for (int k = 0; k < lenb; k++) {
							Element boxElem = (Element) boxes.item(k);
							String boxRef = boxElem.getAttribute("ref");
							if (boxRef.equals(factorId)) {
								if (style != null) {
									boxElem.setAttribute(styleAttribute, style);
								}
								if (fontstyle != null) {
									boxElem.setAttribute(fontstyleAttribute, fontstyle);
								}
							}
						}
					}
				}
			}
		}
		return true;
	}

	private boolean groupImageBoxes(Document doc) {
		Element sys = doc.getDocumentElement();
		// num counts only diagrams with imageboxes, so group ids run igr1, igr2 and so on without
		// gaps.
		int num = 0;
		String idPrefix = "igr";
		NodeList diagrams = sys.getElementsByTagName("diagram");
		int lend = diagrams.getLength();
		for (int i = 0; i < lend; i++) {
			Element diagramElem = (Element) diagrams.item(i);
			NodeList imageboxes = diagramElem.getElementsByTagName(imageboxTag);
			// wenn es Imageboxen im Diagramm gibt, erzeuge eine Imageboxgruppe
			if (imageboxes != null && imageboxes.getLength() > 0) {
				Element importantElem = null;
				StringBuffer sb = new StringBuffer();
				int leni = imageboxes.getLength();
				for (int j = 0; j < leni; j++) {
					Element imageboxElem = (Element) imageboxes.item(j);
					// Ids are joined with single spaces in document order: imageboxes a, b and c
					// give refs "a b c".
					sb.append(imageboxElem.getAttribute("id"));
					if (j < leni - 1) {
						sb.append(" ");
					}
					// After the loop this holds the last imagebox, which is the anchor the group
					// is inserted before.
					importantElem = imageboxElem;
				}
				String refs = sb.toString();
				num += 1;
				String newId = idPrefix + String.valueOf(num);

				Element newElem = doc.createElement(imageboxGroupTag);
				newElem.setAttribute("refs", refs);
				newElem.setAttribute("id", newId);
				diagramElem.insertBefore(newElem, importantElem);
			}
		}
		return true;
	}
}
