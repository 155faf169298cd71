package de.fenmedor.model.xml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Upgrades a 1.0 document to 1.1; steps run in order and the first one returning false stops the
 * rest.
 */
public class VersionIncrementer_1_0
	extends AbstractVersionIncrementer {

	public VersionIncrementer_1_0() {
		super();
	}

	public String getTargetVersion() {
		return "1.1";
	}

	public boolean upgrade(Document doc) {
		return applyVersion(doc, getTargetVersion()) &&
			   removeWastingAttributes(doc) &&
			   buildFormulaTexts(doc) &&
			   setProducerStopAbsolute(doc);
	}

	/**
	 * Entfernt alle Attribute "allowWasting" an allen ressource-Elementen.
	 *
	 * @param doc XML-Dokument
	 */
	private boolean removeWastingAttributes(Document doc) {
		NodeList resources = doc.getDocumentElement().getElementsByTagName("resource");
		final int la = resources.getLength();
		for (int i = 0; i < la; ++i) {
			Element e = (Element) resources.item(i);
			e.removeAttribute("allowWasting");
		}
		return true;
	}

	/**
	 * Fuegt allen producer-Elementen das Attribut stopAbsolute mit dem Wert
	 * "false" hinzu.
	 *
	 * @param doc XML-Dokument
	 */
	private boolean setProducerStopAbsolute(Document doc) {
		NodeList producers =
			doc.getDocumentElement().getElementsByTagName("producer");
		for (int i = 0; i < producers.getLength(); ++i) {
			Element producer = (Element) producers.item(i);
			producer.setAttribute("stopAbsolute", "false");
		}
		return true;
	}

	/**
	 * Bildet aus den StärkenProcAll-Interactions die Formel für die
	 * Berechnung der Stärken.
	 *
	 * @param doc XML-Dokument
	 */
	private boolean buildFormulaTexts(Document doc) {
		Element systemElement = doc.getDocumentElement();
		NodeList ista = systemElement.getElementsByTagName("interaction");

		List allStuffNames = new ArrayList();
		for (int i = 0; i < ista.getLength(); ++i) {
			Element actn = (Element) ista.item(i);
			String actname = actn.getAttribute("name");
			//wir suchen nur nach den gesamt-Prozentsatzinteractions
			if ((actname.indexOf("Lev") > 0) &&
				(actname.indexOf("ProcAll") > 0)) {
				allStuffNames.add(actname);
			}
		}

		Map stabi = new HashMap();
		NodeList stabis = systemElement.getElementsByTagName("producer");
		for (int i = 0; i < stabis.getLength(); ++i) {
			Element staElement = (Element) stabis.item(i);
			// Every producer gets an entry, so producers without a matching interaction still end
			// up with an empty formulaText.
			stabi.put(staElement.getAttribute("name"), new ArrayList());
		}

		for (int i = 0; i < allStuffNames.size(); ++i) {
			String actionName = (String) allStuffNames.get(i);
			StringTokenizer st15 = new StringTokenizer(actionName, ">");
			List allStuffTokens = new ArrayList();
			while (st15.hasMoreTokens()) {
				allStuffTokens.add( (st15.nextToken()).trim());
			}
			// Tokens are split on ">"; the last token names the producer and all earlier tokens
			// are its inputs. For "ALev > BLev > XProcAll" the producer is "X" and the inputs are
			// "ALev" and "BLev".
			String lastToken = (String) allStuffTokens.get(allStuffTokens.size() -
				1);
			lastToken = lastToken.trim();
			String name = lastToken.substring(0, lastToken.indexOf("ProcAll"));
			Iterator staNames = stabi.keySet().iterator();
			while (staNames.hasNext()) {
				String staName = (String) staNames.next();
				// Interactions whose producer name matches no producer are silently ignored.
				if (staName.equals(name)) {
					List anl = (List) stabi.get(name);
					for (int j = 0; j < allStuffTokens.size() - 1; j++) {
						anl.add( (String) allStuffTokens.get(j));
					}
					break;
				}
			}
		}

		Iterator ns = stabi.keySet().iterator();
		while (ns.hasNext()) {
			StringBuffer sb = new StringBuffer();
			String factorName = (String) ns.next();
			List scens = (List) stabi.get(factorName);
			for (int i = 0; i < scens.size(); ++i) {
				String sze = (String) scens.get(i);
				StringTokenizer st2 = new StringTokenizer(sze, "-");
				String nam = st2.nextToken().trim();
				// Each input token is cut at "-" and then before "Lev"; a token without "Lev"
				// makes substring throw.
				nam = nam.substring(0, nam.indexOf("Lev"));
				// The first input stays bare and every later one is wrapped, so two inputs A and B
				// give "[A]and([B])".
				if (i != 0) {
					sb.append("and(");
				}
				sb.append("[");
				sb.append(nam);
				sb.append("]");
				if (i != 0) {
					sb.append(")");
				}
			}

			for (int i = 0; i < stabis.getLength(); ++i) {
				Element staElement = (Element) stabis.item(i);
				if (factorName.equals(staElement.getAttribute("name"))) {
					staElement.setAttribute("formulaText", sb.toString());
					break;
				}
			}

		}
		return true;
	}
}
