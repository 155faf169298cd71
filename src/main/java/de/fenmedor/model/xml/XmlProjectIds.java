package de.fenmedor.model.xml;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * DOM helpers for the version upgrades of project files: reading and writing the document and
 * finding an id prefix under which new elements get ids no element of the file has.
 */
class XmlProjectIds {

	private XmlProjectIds() {
	}

	static Document parse(InputStream is) throws IOException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// External entities and external DTDs are turned off, so parsing reads only the given
			// stream. A parser without one of these features fails here with a
			// ParserConfigurationException.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setXIncludeAware(false);
			return factory.newDocumentBuilder().parse(is);
		} catch (ParserConfigurationException e) {
			// Callers handle all parse failures as a single IOException.
			throw new IOException(e.getMessage(), e);
		} catch (SAXException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	static byte[] serialize(Document document) throws IOException {
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			// UTF-8 is used for the bytes and named in the XML declaration.
			t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			t.transform(new DOMSource(document), new StreamResult(out));
			return out.toByteArray();
		} catch (TransformerException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	/**
	 * The prefix "u&lt;n&gt;_" with the smallest n that starts no id in the document; null for a
	 * document without a root element.
	 */
	static String getIdPrefix(Document doc) {
		Element root = doc.getDocumentElement();
		if (root == null) {
			return null;
		}
		Set ids = new HashSet();
		// getElementsByTagName("*") returns only the descendants, so the root's own id is added
		// here.
		if (root.hasAttribute("id")) {
			ids.add(root.getAttribute("id"));
		}
		NodeList all = root.getElementsByTagName("*");
		for (int i = 0; i < all.getLength(); i++) {
			Element e = (Element) all.item(i);
			if (e.hasAttribute("id")) {
				ids.add(e.getAttribute("id"));
			}
		}
		// An id can start with at most one "u<n>_" prefix, since "u1_" and "u10_" differ at the
		// third character. The loop therefore ends by n = ids.size(). For example, ids "u0_a" and
		// "u1_b" give "u2_".
		for (int n = 0;; n++) {
			String prefix = "u" + n + "_";
			boolean used = false;
			for (java.util.Iterator it = ids.iterator(); it.hasNext() && !used;) {
				used = ((String) it.next()).startsWith(prefix);
			}
			if (!used) {
				return prefix;
			}
		}
	}
}
