package de.fenmedor.model.xml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Moves the curve elements that are direct children of a simcockpit to the
 * front of the enclosing scenario. Only the curves of the first simcockpit
 * are kept, the others are removed.
 */
public class VersionIncrementer_2_1
	extends AbstractVersionIncrementer
{

	public VersionIncrementer_2_1() {
	}

	public String getTargetVersion() {
		return "2.2";
	}

	public boolean upgrade(Document doc) {
		return applyVersion(doc,getTargetVersion()) &&
			   relocateCurves(doc);
	}

	private boolean relocateCurves(Document doc) {
		NodeList scenwrappers = doc.getDocumentElement().
								getElementsByTagName("scenario");
		final int szs = scenwrappers.getLength();
		for (int i = 0; i < szs; i++) {
			Element sw = (Element) scenwrappers.item(i);
			NodeList simcockpits = sw.getElementsByTagName("simcockpit");
			final int sck = simcockpits.getLength();
			for (int j = 0; j < sck; j++) {
				Element sck_e = (Element) simcockpits.item(j);
				NodeList cv = sck_e.getElementsByTagName("curve");
				// Iterating backwards keeps the indices of the live NodeList valid while curves
				// are removed.
				for (int k = cv.getLength() - 1; k >= 0; --k) {
					Element cv_e = (Element) cv.item(k);
					String e = cv_e.getParentNode().getNodeName();
					// getElementsByTagName also returns deeper curves, so only the direct children
					// of a simcockpit are moved.
					if ("simcockpit".equals(e)) {
						if (j == 0) {
							Node anch = sw.getFirstChild();
							// A deep clone copies the element, its attributes and its
							// children; it is inserted before the first child of the scenario.
							Node clo = cv_e.cloneNode(true);
							sw.insertBefore(clo, anch);
						}
						// Curves of every simcockpit are removed, but only those of the first one
						// (j == 0) are kept as clones.
						sck_e.removeChild(cv_e);
					}
				}
			}
		}
		return true;
	}
}
