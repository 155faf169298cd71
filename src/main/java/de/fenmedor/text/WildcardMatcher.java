package de.fenmedor.text;

import java.util.Vector;

/**
 * Matches strings against a wildcard pattern.
 * <p>'?' matches exactly one character, '*' matches any number of characters,
 * '\' quotes a following wildcard or backslash.</p>
 */
public class WildcardMatcher  {
	/**
	 * Immutable after construction; segments and literalLength are derived from it once, so
	 * changing the pattern needs a new matcher.
	 */
	private String pattern;
	private int patternLength;
	private boolean exact;
	private boolean ignoreCase;

	// *, leading and trailing star
	private boolean leadingStar;
	private boolean trailingStar;
	/**
	 * Literal pieces between stars, with '?' stored as '\0'; for "a*b?c" this is ["a", "b\0c"] and
	 * literalLength 4.
	 */
	private String segments[];
	private int literalLength = 0;

	/**
	 * Creates a wildcard string matcher that matches a given pattern.
	 * <p>Used wildcards: '*', '?' and '\', envolope wildcards with backslash to match them literally.
	 * @param ignoreCase defines if the pattern chars have to match the string chars absolutely.
	 * @param exact if true, the pattern is compared literally, without interpreting wildcards.
	 * @param pattern the matching pattern.
	 */
	public WildcardMatcher( String pattern, boolean ignoreCase, boolean exact) {
		if (pattern == null)
			throw new IllegalArgumentException();

		this.ignoreCase = ignoreCase;
		this.exact = exact;
		this.pattern = pattern;
		this.patternLength = pattern.length();

		if( this.exact)
			initExact();
		else
			parsePattern();
	}


	/**
	 *  Matches the pattern to the whole given string, from the first to the last char.
 	 */
    public boolean matches( String s) {
        if (s == null)
            return false;
		else
			return matchesRegion( s, 0, s.length());
    }
    /**
     * Matches the pattern to the string region, 
     * starting with the first region character 
     * and up to and excluding the last region character.
     *
     */
    public boolean matchesRegion( String s, int start, int end) {
        if (s == null)
            throw new IllegalArgumentException();
        // An inverted region never matches, even for a pattern of only stars.
        if (start > end)
			return false;
		if (exact) {
			if (end-start == patternLength && pattern.regionMatches( ignoreCase, 0, s, start, patternLength))
				return true;
			else 
				return false;
		}
    	
		//empty
        int nsegs = segments.length;
        // A pattern of only stars has no segments and matches any region, including an empty one.
        if (nsegs == 0 && (leadingStar || trailingStar))
            return true;		         
		if( start == end) {
			if( patternLength == 0) return true;
			else return false;
        }

        // > 0 length
        if (patternLength == 0)
            return start == end;
		// Out-of-range bounds are clamped to the string instead of throwing.
		if( start < 0) start = 0;
		int n = s.length();
		if( end > n) end = n;
        int p = start;

        // minimum # of chars required
		if( (end-start-literalLength) < 0) return false;

        int i = 0, j;
        String seg = segments[i];
        int len = seg.length();

        // match first segment
        if (!leadingStar) {
            // Without a leading star the first segment is anchored at the region start.
            if (!segmentMatches( s, start, seg, 0, len))
                return false;
            i++;
			p += len;
        }      

        if (segments.length == 1 && !leadingStar && !trailingStar) {
            return p == end;
        }

        // match remaining segments
        for (; i < nsegs; i++) {
            seg = segments[i];
            // Segments holding a '?' marker cannot use plain indexOf and need the
            // character-by-character scan.
            if (seg.indexOf('\0') < 0) {

				j = indexOfSegment( s, p, end, seg);
                if (j < 0)
                    return false;
			} else {
				j = findSegmentWithWildcard( s, p, end, seg);
                if (j < 0)
                    return false;
			}
            // Searching resumes after the matched segment, so segments never overlap; earliest
            // placement is greedy.
            p = j + seg.length();			
        }

        // match last segment at the end of the region
        if( !trailingStar && p != end) {
            len = seg.length();
            return segmentMatches( s, end-len, seg, 0, len);
        } else 
			return i == nsegs;
    }

	//	========================================================================
	//		pattern parsing methods
	
	// set fields for only literal matching.
	private void initExact() {
		segments = new String[1];
		segments[0] = pattern;
		literalLength = patternLength;
	}

	// take a pattern string and parse it into segments and determine
	// whether it has a leading or trailing star and/or has embedded "\" quoting chars.
	private void parsePattern() {
		// isolate leading and trailing stars since they indicate partial
		// matching as opposed to inner stars that represent wildcards
		if (pattern.startsWith("*")) leadingStar = true;
		// A star escaped as "\*" at the end is a literal, so it does not make a trailing star.
		if (pattern.endsWith("*") && patternLength > 1 &&
			pattern.charAt(patternLength-2) != '\\') trailingStar = true;

		char c;
		
		Vector segs = new Vector();
		StringBuffer buf = new StringBuffer();
		for( int p=0; p < patternLength; ) {
				c = pattern.charAt( p++);
				switch( c) {
					case '\\':
						// A trailing lone backslash is kept literally.
						if (p >= patternLength)
                    		buf.append( c);
                		else {                    
							c = pattern.charAt( p++);
							// Only '*', '?' and '\' can be escaped; before other characters the
							// backslash stays in the segment.
							if (((c != '*') && (c != '?') && (c != '\\')))
								buf.append( '\\').append( c);
							else
								buf.append( c);                    
                		}
						break;
					case '?': 
						buf.append( '\0'); // '\0' marks a single-character wildcard
						break;
                	case '*': // segment boundary
						// Consecutive stars produce no empty segments.
						if( buf.length() > 0) {
							segs.addElement( buf.toString());
							literalLength += buf.length();
							buf.setLength( 0);
						}
						break;
					default: 
						buf.append( c);
						break;
				}
		} // end for
		
		if( buf.length() > 0) {
			segs.addElement( buf.toString());
			this.literalLength += buf.length();
		}
		this.segments = new String[segs.size()];
		segs.copyInto( this.segments);
	}


	// if the segment contains single-character wildcards, use this for matching
	protected int findSegmentWithWildcard( String s, int start, int end, String seg) {
			int segLen = seg.length();
			int limit = end - segLen;
            // Tries every start from start to end minus segLen; the region end bounds the match,
            // the string length does not.
            for (int i = start; i <= limit; i++) {
                if (segmentMatches(s, i, seg, 0, segLen)) {
                    return i;
                }
            }
	    
		return -1;
	}

	// Determine whether the target string includes the segment of pattern string.
	protected boolean segmentMatches( String target, int targetStart, String patSeg, int patStart, int len) {
        // The caller must make sure len characters exist at targetStart; otherwise charAt throws.
        for (int i = 0; i < len;) {
            char s = target.charAt( targetStart++);
            char p = patSeg.charAt( patStart++);

            // either single-character wildcard or literal match
            if (((!exact && p == '\0') || p == s)) {
                i++;
                continue;
            }
			if( !ignoreCase)
				return false;				
			// Both case folds are compared, because some characters only match under one of them.
			if((Character.toUpperCase(s) == Character.toUpperCase( p))
				|| (Character.toLowerCase(s) == Character.toLowerCase( p))) {
				i++;
				continue;
			} else
				return false;
        }
        return true;
	}
	
	// Find the index of a segment in a longer string without
	// constructing a substring.
	protected int indexOfSegment( String s, int start, int end, String m) {

		int matchLength = m.length();
		int stopAt = end - matchLength;
		if (!ignoreCase) {
			// The match may begin beyond end; index <= stopAt rejects it, so the whole match lies
			// inside the region.
			int index = s.indexOf( m, start);
			if (index != -1 && index <= stopAt)
				return index;
			return -1;
		}
	      for (int offs = start; offs <= stopAt; offs++) {
	        if (s.regionMatches(true, offs, m, 0, matchLength)) return offs;
			}
        return -1;
	}



}
