package de.fenmedor;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Link tags of a description turned into HTML anchors.
 */
public class AppUtilsTest {

	@Test(timeout = 20000)
	public void linkWithoutClosingTagEnds() {
		// The timeout makes an endless loop on the unclosed tag fail instead of hanging the build.
		assertEquals("see http://a", AppUtils.linksToHtml("see <link>http://a"));
	}
}
