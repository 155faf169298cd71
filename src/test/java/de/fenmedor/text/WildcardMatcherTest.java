/*
 * Region 2 to 4 of xxab holds only ab, which is shorter than abc*, so it must not match.
 */
package de.fenmedor.text;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class WildcardMatcherTest {

	@Test
	public void innerRegionShorterThanThePatternDoesNotMatch() {
		assertFalse(new WildcardMatcher("abc*", false, false).matchesRegion("xxab", 2, 4));
	}
}
