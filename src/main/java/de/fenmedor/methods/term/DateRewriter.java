/*
 * Rewrites every "date(...)" in formula text before parsing. A date outside bracket pairs is
 * parsed with DateUtilities.parseDate and replaced by its getTime() value. A date inside a
 * bracketed argument, such as "{IF[A][date(2005-1-2)][B]}", is copied as written. rewriteDatesFrom
 * consumes one date per recursive call, appends the rewritten text to a shared buffer, and returns
 * the text after the last date it handled; rewriteDates then appends that tail.
 */
package de.fenmedor.methods.term;

import de.fenmedor.model.util.DateUtilities;

import java.text.ParseException;

class DateRewriter {

    public String rewriteDates(String formula) {
        // Formulas with no "date(" are returned as the same string without building a buffer.
        if (formula.indexOf("date(") < 0) {
            return formula;
        }
        StringBuffer buf = new StringBuffer();
        String rest = rewriteDatesFrom(formula, buf);
        // The tail is appended only when it holds no further "date(", which happens once every
        // date has been consumed.
        if (rest.indexOf("date(") < 0) {
            buf.append(rest);
        }
        return buf.toString();
    }

    /**
     * <pre>
     * {var[a]
     * ^date   |      ^date
     *         v      v
     *          a + date(2005-1-2) + b
     *             |						      v
     *             v						      }
     *              var[b]}
     *                <-----i----->after last ]
     * </pre>
     */
    private int indexOfChar(String s, char a, int i, boolean forward) {
        int index = -1; // return position of the ']' or '['
        // Forward search runs from i to the end and backward search from i down to 0; both test
        // position i itself and give -1 when the character is absent.
        if (forward) {
            for (int j = i; j < s.length(); j++) {
                if (a == s.charAt(j)) {
                    return j;
                }
            }
            return -1;
        } else {
            for (int j = i; j >= 0; j--) {
                if (a == s.charAt(j)) {
                    index = j;
                    break;
                }
            }
            return index;
        }
    }

    private String rewriteDatesFrom(String formula, StringBuffer buf) {
        int left = 0;
        int right = 0;
        if (formula.indexOf("date(") >= 0) {
            int i = formula.indexOf("date(");
            // left stays 0, so this appends everything before the first "date(" of the current
            // remainder.
            buf.append(formula.substring(left, i));
            int j = formula.indexOf(")", i);
            // The closing ")" must leave at least one character after "date(", so "date()" is not
            // rewritten.
            if (j > i + 5) {
                int leftOfM = indexOfChar(formula, '[', i, false);
                int rightOfM = indexOfChar(formula, ']', i, false);
                int leftOfP = indexOfChar(formula, '[', j, true);
                int rightOfP = indexOfChar(formula, ']', j, true);
                String date = formula.substring(i + 5, j);
                boolean inside = false;
                // The nearest '[' before is later than the nearest ']' before, and the nearest ']'
                // after comes before the next '[', so the date sits inside an open bracket. With
                // no brackets both sides are -1 and the test fails.
                if ((leftOfM > rightOfM) && (rightOfP < leftOfP)) {
                    // 2 vercollderte Klammerpaare so -> [ [ ] ] as
                    // in {IF[A][date(2005-1-2)][B]}
                    inside = true;
                }
                // This covers a single pair such as "[date(x)]": a '[' before and a ']' after,
                // with no ']' before and no '[' after.
                if ((leftOfM < rightOfP) && (rightOfM == -1) && (leftOfP == -1)) {
                    // kein ] davor und kein [ danach --> innerhalb der Klammern
                    inside = true;
                }

                try {
                    buf.append("date(");
                    if (!inside) {
                        buf.append(DateUtilities.parseDate(date).getTime());
                    } else {
                        buf.append(date);
                    }
                    buf.append(")");
                } catch (ParseException ex) {
                }
                // The remainder starts just after ")", so the recursion handles the next date and
                // returns the final tail.
                formula = formula.substring(j + 1, formula.length());
                if (formula.indexOf("date(") >= 0) {
                    formula = rewriteDatesFrom(formula, buf);
                }
            }
        }
        return formula;
    }
}
