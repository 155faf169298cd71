/*
 * Upgrades a model document to version 1.1 by editing its DOM in place. It stamps the target
 * version, strips allowWasting from resource elements, derives a formulaText for producers from
 * the names of ProcAll interactions, and sets stopAbsolute on every producer. The steps are
 * chained with &&, so a false result from applyVersion skips the rest; the three rewrite steps
 * themselves always return true.
 */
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
		// getElementsByTagName matches resource elements at any depth below the root. Removing an
		// attribute does not change the list, so its length can be read once.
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
			// Overwrites any stopAbsolute value already present.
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
		NodeList interactions = systemElement.getElementsByTagName("interaction");

		// Only names with both Lev and ProcAll at a position after the start are kept; a name
		// beginning with either word is skipped.
		List allStuffNames = new ArrayList();
		for (int i = 0; i < interactions.getLength(); ++i) {
			Element interaction = (Element) interactions.item(i);
			String interactionName = interaction.getAttribute("name");
			//wir suchen nur nach den gesamt-Prozentsatzinteractions
			if ((interactionName.indexOf("Lev") > 0) &&
				(interactionName.indexOf("ProcAll") > 0)) {
				allStuffNames.add(interactionName);
			}
		}

		// Every producer name starts with an empty input list, so a producer without a matching
		// interaction still gets formulaText set to an empty string. Duplicate names share one
		// entry.
		Map inputsByProducer = new HashMap();
		NodeList producers = systemElement.getElementsByTagName("producer");
		for (int i = 0; i < producers.getLength(); ++i) {
			Element producer = (Element) producers.item(i);
			inputsByProducer.put(producer.getAttribute("name"), new ArrayList());
		}

		for (int i = 0; i < allStuffNames.size(); ++i) {
			String interactionName = (String) allStuffNames.get(i);
			// Example: "WaterLev-1 > SoilLev-2 > CropProcAll" splits into three trimmed tokens.
			// The last token yields producer name Crop, and the first two become its inputs.
			// Several interactions for one producer append to the same list.
			StringTokenizer tokenizer = new StringTokenizer(interactionName, ">");
			List allStuffTokens = new ArrayList();
			while (tokenizer.hasMoreTokens()) {
				allStuffTokens.add( (tokenizer.nextToken()).trim());
			}
			String lastToken = (String) allStuffTokens.get(allStuffTokens.size() -
				1);
			lastToken = lastToken.trim();
			String name = lastToken.substring(0, lastToken.indexOf("ProcAll"));
			Iterator producerNames = inputsByProducer.keySet().iterator();
			while (producerNames.hasNext()) {
				String producerName = (String) producerNames.next();
				// Interactions that name no existing producer are dropped.
				if (producerName.equals(name)) {
					List inputs = (List) inputsByProducer.get(name);
					for (int j = 0; j < allStuffTokens.size() - 1; j++) {
						inputs.add( (String) allStuffTokens.get(j));
					}
					break;
				}
			}
		}

		Iterator ns = inputsByProducer.keySet().iterator();
		while (ns.hasNext()) {
			StringBuffer sb = new StringBuffer();
			String factorName = (String) ns.next();
			List inputs = (List) inputsByProducer.get(factorName);
			for (int i = 0; i < inputs.size(); ++i) {
				String input = (String) inputs.get(i);
				StringTokenizer st2 = new StringTokenizer(input, "-");
				// Each input is cut at the first hyphen and then before Lev, so WaterLev-1 becomes
				// Water. Every input after the first is wrapped in and(), giving
				// [Water]and([Soil]) for the example above.
				String nam = st2.nextToken().trim();
				nam = nam.substring(0, nam.indexOf("Lev"));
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

			for (int i = 0; i < producers.getLength(); ++i) {
				Element producer = (Element) producers.item(i);
				// Only the first producer element with this name receives the formula.
				if (factorName.equals(producer.getAttribute("name"))) {
					producer.setAttribute("formulaText", sb.toString());
					break;
				}
			}

		}
		return true;
	}
}
