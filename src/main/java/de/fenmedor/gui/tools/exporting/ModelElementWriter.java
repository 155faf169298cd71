/*
 * Writes model elements as XML attributes for export, extending the model's writer so that
 * description text carries real links for HTML or XSL-FO output. attributesOf turns each property
 * matching flag "X" into an attribute, writing element references as ids and list properties as
 * space-separated ids, and it passes description values through addHyperlinks. addHyperlinks finds
 * each tagged span listed in HyperlinkTags and rewrites it as an anchor or a basic-link, escaping
 * both the address and the text with escapeMarkup. visitArrow computes navigation coordinates
 * before the superclass handles an arrow.
 */
package de.fenmedor.gui.tools.exporting;

import de.fenmedor.gui.tools.hyperlink.HyperlinkTags;
import de.fenmedor.model.elems.Arrow;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.util.ModelUtilities;
import de.fenmedor.util.LogConfigurator;
import de.fenmedor.util.math.MathUtil;

import java.util.Iterator;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

public class ModelElementWriter extends
		de.fenmedor.model.xml.ModelElementWriter {

	/**
	 * Set once at construction; true produces HTML anchors, and false produces XSL-FO basic-link
	 * elements.
	 */
	private boolean html;

	public ModelElementWriter(Element2 rootElement, boolean html) {
		super(rootElement);
		this.html = html;

	}

	@Override
	protected Attributes attributesOf(Element2 element) {
		AttributesImpl attributes = new AttributesImpl();
		attributes.addAttribute("", "id", "id", "", idOf(element));
		// Each matching property becomes one attribute named after its key; a failure on one key
		// is reported and the loop moves on to the next key.
		for (String key : (List<String>) ModelUtilities.propertyKeysMatching(
										element, "X")) {
			if ("text".equals(key)) {
				// text property is not written as an attribute
				textPending = true;
			} else {
				String valueAsString = "";
				try {
					Object value;
					if (ModelUtilities.hasPropertyFlag(element,
												key, "L")) {
						// property value is a List and elements should
						// be written
						StringBuffer buffer = new StringBuffer();
						List values =
							(List)ModelUtilities.getProperty(
																						element, key);
							
						if (values.isEmpty() && (ModelUtilities.hasPropertyFlag(element, key, "I"))) {
							// empty list and property flagged to be ignored
							continue;
						}
						
						// Joins the ids of the list members with single spaces, so members with
						// ids e1 and e2 give "e1 e2"; an empty list not flagged "I" gives an empty
						// attribute.
						for (Iterator it = values.iterator(); it.hasNext();) {
							Element2 child = (Element2) it.next();
							buffer.append(idOf(child));
							if (it.hasNext()) {
								buffer.append(" ");
							}
						}
						value = buffer.toString();
					} else {
						// single property value
						value =
							ModelUtilities.getProperty(element, key);
						
						if ("description".equals(key)) {
							// Only description values are converted, and the cast expects a
							// String; a null becomes an empty string here, so the null check below
							// does not see it.
							value = addHyperlinks((String) value);
						}
						// handle null: 
						// set "" or, if flag 'I', do not write at all
						if (value == null) {
							if (ModelUtilities.hasPropertyFlag(
																	element, key, "I")) {
								continue;
							}
							value = "";
						} else if (value instanceof Element2) {
							value = idOf((Element2) value);
						}
					}
					attributes.addAttribute("", key, key, "", value
							.toString());
				} catch (Throwable exc) {
					LogConfigurator
							.getErrorHandler()
							.userError("ModelElementWriter.bad_property"
											+ "_{1}_for_{0}",
											new Object[] {
													element.toString(),
													key });
				}
			}
		}
		// Only the root element carries the schema-instance namespace and the schema location.
		if (element == rootElement) {
			attributes.addAttribute("", "xmlns:xsi", "xmlns:xsi", "",
					"http://www.w3.org/2001/XMLSchema-instance");
			attributes.addAttribute("", "xsi:noNamespaceSchemaLocation",
					"xsi:noNamespaceSchemaLocation", "",
					"file:/de/fenmedor/resources/dtd/project.xsd");
		}
		return attributes;
	}
	
	/**
	 * Handles the tag kinds in HyperlinkTags order and rescans from the start for each kind. The
	 * tagged text is the link name, and the address is that text with the kind's prefix added
	 * unless already present. For example, in HTML mode a mail span holding a@b becomes an anchor
	 * with href mailto:a@b and text a@b.
	 */
	private String addHyperlinks(String source)
	{
		StringBuffer modifiedSource = new StringBuffer();
		if(source != null)
			modifiedSource.append(source);
		int fromIndex = 0;
		int startIndex = 0;
		int tagIndex = 0;
		for(String link : HyperlinkTags.openTags)
		{
			String address = HyperlinkTags.closeTags[tagIndex];
			while((startIndex = modifiedSource.indexOf(link, fromIndex)) != -1)
			{
				int endIndex = modifiedSource.indexOf(address, startIndex);
				String name = modifiedSource.substring(startIndex+link.length(), endIndex);
				String prefixedAddress = new String(name);
				if(!prefixedAddress.startsWith(HyperlinkTags.prefixes[tagIndex]))
				{
					prefixedAddress = HyperlinkTags.prefixes[tagIndex]+prefixedAddress;
				}
				String replacement = null;
				String escapedAddress = escapeMarkup(prefixedAddress);
				String escapedName = escapeMarkup(name);
				if(html)
				{
					replacement = "<a href=\""+escapedAddress+"\">"+escapedName+"</a>";
				}
				else
				{
					replacement = "<fo:basic-link external-destination=\""+escapedAddress+"\">"+escapedName+"</fo:basic-link>";
				}
				// The whole span from the opening tag through the closing tag is replaced, so no
				// tag text remains in the output.
				modifiedSource = modifiedSource.replace(startIndex, endIndex+address.length(), replacement);
				fromIndex = endIndex+address.length();
			}
			fromIndex = 0;
			tagIndex++;
		}
		return modifiedSource.toString();
	}
	
	/**
	 * Replaces the five markup-significant characters with entities so that names and addresses
	 * cannot break the generated attribute or element; for example, a&b becomes a&amp;b.
	 */
	private static String escapeMarkup(String text)
	{
		StringBuilder escaped = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			switch (c)
			{
			case '&': escaped.append("&amp;"); break;
			case '<': escaped.append("&lt;"); break;
			case '>': escaped.append("&gt;"); break;
			case '"': escaped.append("&quot;"); break;
			case '\'': escaped.append("&#39;"); break;
			default: escaped.append(c);
			}
		}
		return escaped.toString();
	}
	
	/**
	 * Navigation coordinates are computed on the arrow first, and the superclass visit then writes
	 * the arrow.
	 */
	@Override
	public void visitArrow(Arrow arrow)
	{
	    // compute navigation elements
	    MathUtil.computeNavigationCoords(arrow);
	    super.visitArrow(arrow);
	}


}
