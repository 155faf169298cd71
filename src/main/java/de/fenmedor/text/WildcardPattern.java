/*
 * Matches text against a wildcard pattern in which '*' stands for any run of characters, '?' for
 * exactly one character, and a backslash makes the next '*', '?' or backslash literal. With simple
 * set, the whole pattern is taken as a literal. The constructor compiles the pattern once into
 * literal segments split at the stars, storing each '?' as char 0, and records whether there are
 * leading or trailing stars and the summed segment length. matchesRegion then walks those segments
 * left to right over the text. It uses segmentMatchesAt to compare characters and findSegment or
 * searchSegment to locate each segment.
 */
package de.fenmedor.text;

import java.util.Vector;

public class WildcardPattern {

    private String pattern;
    private int patternLength;
    /**
     * When true, the pattern is compared as plain text and no wildcard or escape is interpreted.
     */
    private boolean simple;

    private boolean ignoreCase;
    private boolean leadingStar;
    private boolean trailingStar;

    /**
     * Literal pieces found between stars; a '?' is held as char 0, which segmentMatchesAt accepts
     * against any character when simple is false.
     */
    private String[] segments;
    /**
     * Sum of all segment lengths, the fewest characters a matching region can have; for "a*b?c"
     * the segments are "a" and "b?c", so minLength is 4.
     */
    private int minLength = 0;

    /**
     * Rejects a null pattern with IllegalArgumentException and compiles it here, so every field is
     * fixed before the first match.
     */
    public WildcardPattern(String pattern, boolean ignoreCase, boolean simple) {
        if (pattern == null) {
            throw new IllegalArgumentException();
        }

        this.ignoreCase = ignoreCase;
        this.simple = simple;

        this.pattern = pattern;
        this.patternLength = pattern.length();

        if (this.simple) {
            compileLiteral();
        } else {
            compilePattern();
        }

    }

    // ****************************************************************************
    // Public Methods.
    // ****************************************************************************

    // Returns 'true' if the given string matches the pattern.
    public boolean matches(String s) {
      if (s == null) {
          return false;
      }

      // A null string never matches; otherwise the whole string is tested as one region.
      return matchesRegion(s, 0, s.length());
    }

    /**
     * Tests whether text[start, end) matches; null text throws, and start greater than end is
     * simply no match. In simple mode the region must be exactly as long as the pattern and equal
     * to it, ignoring case if requested.
     */
    public boolean matchesRegion(String text, int start, int end) {
        if (null == text) {
            throw new IllegalArgumentException();
        }

        // is the region valid
        if (start > end) {
            return false;
        } else if (simple) {
            return ((end - start) == patternLength
                    && pattern.regionMatches(ignoreCase, 0, text, start,
                            patternLength));
        }
        int segCount = segments.length;

        // "**" == "*" - in effect, because the Kleene star doesn't affect '*'
        if (segCount == 0 && (leadingStar || trailingStar)) {
            return true;
        } // treat "" == "" and "" == "*", as ends only.

        else if (start == end) {
            return (patternLength == 0);
        } else if (patternLength == 0) {
            return (start == end);
        } // clamp the region to the text bounds

        // Bounds outside the text are pulled back to its ends before any character is read.
        int tlen = text.length();

        if (start < 0) {
            start = 0;
        }

        if (end > tlen) {
            end = tlen;
        }

        int tCurr = start;

        // A region too short for all segments fails at once; "a*b?c" against "abc" gives 3 - 4 <
        // 0.
        if ((end - start - minLength) < 0) {
            return false;
        }

        int j = 0;
        String seg = segments[j];
        int slen = seg.length();

        // if no leading Kleene stars then the first segment must match
        // exactly
        if (!leadingStar) {
            // Without a leading star, the first segment is anchored at start; on success it is
            // consumed, so the loop continues with the second segment.
            if (!segmentMatchesAt(text, start, seg, 0, slen)) {
                return false;
            } else {
                j++;
                tCurr += slen;
            }
        }

        // A single segment with no star on either side, such as "a?c", must cover the whole region
        // exactly.
        if ((segments.length == 1) && !leadingStar && !trailingStar) {
            // only segment and doesn't end with a '*' so must match
            // exactly
            return tCurr == end;
        }

        // Each remaining segment is placed at its leftmost occurrence at or after tCurr, and tCurr
        // then moves past it, so segments never overlap and keep their pattern order.
        for (; j < segCount; j++) {
            int matchIndex;
            seg = segments[j];
            slen = seg.length();

            // Char 0 marks a '?'; a segment without one can use plain substring search, while one
            // with it needs the per-position wildcard comparison.
            if (seg.indexOf(0) < 0) {
                // no wildcard '?'s to complicate matters
                matchIndex = searchSegment(text, tCurr, end, seg);

                if (matchIndex < 0) {
                    return false;
                }
            } else {
                matchIndex = findSegment(text, tCurr, end, seg);

                if (matchIndex < 0) {
                    return false;
                }
            }
            tCurr = matchIndex + slen;
        }

        // if no final kleene star then last segment needs to match
        // exactly
        if (!trailingStar && tCurr != end) {
            slen = seg.length();
            return segmentMatchesAt(text, end - slen, seg, 0, slen);
        }
        return j == segCount;
    }

    // ****************************************************************************
    // Private Methods.
    // ****************************************************************************

    private void compileLiteral() {
        // One segment holding the whole pattern; minLength equals its length.
        segments = new String[1];
        segments[0] = pattern;
        minLength = patternLength;
    }

    private void compilePattern() {

        if (pattern.startsWith("*")) {
            leadingStar = true;
        }

        // A trailing star counts only if the pattern is longer than one character and the star is
        // not escaped; "*" alone sets only leadingStar, and "a\*" ends with a literal star.
        if (pattern.endsWith("*") && (patternLength > 1)
                && (pattern.charAt(patternLength-2) != '\\')) {
            trailingStar = true;
        }

        Vector segs = new Vector();
        char c;
        int i = 0;
        StringBuffer r = new StringBuffer();

        // r gathers the current segment's characters until a star or the end of the pattern closes
        // it.
        while (i < patternLength) {
            c = pattern.charAt(i++);

            switch (c) {
            // Only a non-empty segment is stored, so "a**b" yields "a" and "b" with no empty piece
            // between them.
            case '*':
                /*, Wildcard: probably end of current segment. */
                if (r.length() > 0) {
                    segs.addElement(r.toString());
                    minLength += r.length();
                    r.setLength(0);
                }

                break;
            case '?':
                /* Single-character wildcard. */
                r.append((char) 0);
                break;
            case '\\':
                /* Escape character. */

                if (i >= patternLength) {
                    /*  Normal char. */
                    r.append(c);
                } else {
                    c = pattern.charAt(i++);

                    if (c == '*' || c == '?' || c == '\\') {
                        /*  Normal char. */
                        r.append(c);
                    } else {
                        /*  Normal char. */
                        r.append('\\');
                        r.append(c);
                    }
                }
                break;

            default:
                /*  Normal char. */
                r.append(c);
                break;
            }
        }
        /*  Check last segment. */

        if (r.length() > 0) {
            segs.addElement(r.toString());
            minLength += r.length();
        }
        /* Pack into array. */

        segments = new String[segs.size()];
        segs.copyInto(segments);
    }

    /**
     * Tries every start position from start through end - slen with segmentMatchesAt and returns
     * the first hit, or -1; a segment longer than the region runs no iteration.
     */
    protected int findSegment(String in, int start, int end, String seg) {
        int slen = seg.length();
        int maxlen = end - slen;

        for (int j = start; j <= maxlen; j++) {

            if (segmentMatchesAt(in, j, seg, 0, slen)) {
                return j;
            }
        }

        return -1;
    }

    /**
     * Compares slen characters of text from i with seg from j; the caller must keep i + slen
     * within the text, or charAt throws. If ignoreCase is set, characters that differ are compared
     * again in upper case and then in lower case.
     */
    protected boolean segmentMatchesAt(String text, int i, String seg,
            int j, int slen) {

        while (slen-- > 0) {
            char a = text.charAt(i++);
            char b = seg.charAt(j++);

            if (simple) {
                if (a == b) {
                    continue;
                }

            } else if ((b == 0) || (a == b)) {
                continue;
            }

            // characters differ; try a case-insensitive comparison
            if (ignoreCase) {

                if (Character.toUpperCase(a) == Character.toUpperCase(b)) {
                    continue;
                } else if (Character.toLowerCase(a) == Character
                        .toLowerCase(b)) {
                    continue;
                }
            }

            return false;
        }

        return true;
    }

    /**
     * Finds a segment without '?' in text[start, end) and returns its index or -1. The
     * case-sensitive path uses String.indexOf, while the caseless path scans with regionMatches.
     */
    protected int searchSegment(String text, int start, int end,
            String seg) {

        int slen = seg.length();
        int maxlen = end - slen;

        if (!ignoreCase) {
            // if not caseless, use builtin indexOf
            int loc = text.indexOf(seg, start);

            // indexOf searches to the end of the whole string, so a hit that would run past end is
            // rejected; with end 5 and a two-character segment, a hit at 4 exceeds maxlen 3.
            if (loc != -1 && loc <= maxlen) {
                return loc;
            }

            return -1;
        }
        for (int i = start; i <= maxlen; i++) {

            if (text.regionMatches(true, i, seg, 0, slen)) {
                return i;
            }
        }

        return -1;
    }
}
