package de.fenmedor;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Link and anchor tags stripped from a text.
 */
public class MainUtilitiesTest {

	@Test
	public void anchorAfterAnotherQuotedTagKeepsItsTarget() {
		// The anchor becomes its href with the link text dropped, while the other tag keeps its
		// quoted attribute.
		assertEquals("<b class=\"x\">bold</b> l.html end",
				MainUtilities.stripLinkTags("<b class=\"x\">bold</b> <a href=\"l.html\">L</a> end"));
	}
}
