/*
 * Turns a unit expression string into a Unit with a character-level state machine whose state
 * lives in fields, so parseUnit resets it first and is synchronized on the single shared instance.
 * Each character goes through advance, which dispatches to startToken, scanName, scanBracket or
 * scanExponent, or skips HTML tags and entities. A finished token is folded into the product by
 * multiplyToken, which resolves its name and then applies exponent, root and division in
 * applyExponent. Names the format does not know are created as base units and registered with SI
 * prefixes, and each parse records its source string and a bracket flag for the resulting unit.
 */
package de.fenmedor.methods.unit;

import com.dautelle.units.BaseUnit;
import com.dautelle.units.SI;
import com.dautelle.units.Unit;
import com.dautelle.units.UnitFormat;

import java.text.FieldPosition;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Singleton unit format that parses unit expressions.
 */
public class UnitExpressionFormat extends UnitFormat {


    private static UnitExpressionFormat instance;

    private Logger logger = Logger.getLogger(this.getClass().getPackage().getName());

    /**
     * For each parsed unit, whether any factor was resolved through a bracketed base-unit name;
     * overwritten when an equal unit is parsed again.
     */
    private final Map unitBaseFlags;

    /**
     * For each parsed unit, the input string it was parsed from, with the last parse winning.
     */
    private final Map unitSources;

    /**
     * Names that were wrapped in brackets because they were undefined, in the order met; reset
     * does not clear it, so entries accumulate across parses.
     */
    private final List bracketedNames;

    //tokenizer variables in class scope since we implement a finite state machine
    private int tokenStart;
    private int bracketDepth;
    private int state;
    private CharSequence name;
    private boolean divide;
    private boolean tokenComplete;
    private boolean usesBracketedName;
    /**
     * Becomes true after a '/' and stays true on each further '/', so later factors are divided,
     * not just the next one.
     */
    private boolean inverted;
    private CharSequence exponent;
    private CharSequence rootExponent;

    public synchronized static UnitExpressionFormat getInstance() {
        if (instance == null) {
            instance = new UnitExpressionFormat();
        }
        return instance;
    }

    private UnitExpressionFormat() {
        unitBaseFlags = new HashMap();
        unitSources = new HashMap();
        bracketedNames = new ArrayList();
    }


    /**
     * Parses a unit expression character by character with a finite state
     * machine; the position after the last character is processed as well.
     */
    public synchronized Unit parseUnit(CharSequence csq) throws ParseException {
        // The cast requires the input to be a String; any other CharSequence fails here.
        String sourceUnit = (String) csq;

        //reset parser variables to initial values
        reset();

        Unit result = Unit.ONE;
        int i = 0;
        // The bound is inclusive, so one extra step at the end position closes the last token and
        // triggers its multiplication.
        while (i <= csq.length()) {
            advance(csq, i);

            //at the end of the input, capture the pending token
            captureToken(csq, i);

            this.logger.log(Level.FINE, "parseUnit: name = {0}", this.name);

            // A token is multiplied only when the next token starts or the input ends, so the name
            // and exponent stored for it are still intact at this point.
            if (tokenComplete) {
                result = multiplyToken(sourceUnit, result, i);
            }

            i++;
        }

        //side effect:  make unit -> sourceUnit association
        unitSources.put(result, sourceUnit);

        unitBaseFlags.put(result, new Boolean(this.usesBracketedName));

        return result;
    }

    private void advance(CharSequence csq, int i) throws InternalError {
        final char currentChar;
        if (i < csq.length()) {
            currentChar = csq.charAt(i);
        } else {
            // Past the end the machine is fed a space so that the running state can end its token.
            currentChar = ' ';
        }

        switch (state) {

            case 0: //initial
                state = startToken(i, currentChar);
                break;
            case 1: //bracketedExpression
                state = scanBracket(csq, i, currentChar);
                break;
            case 2: //identifierPart
                state = scanName(csq, i, currentChar);
                break;
            case 3: //exponent/root (1st part)
                state = scanExponent(csq, i, currentChar);
                break;
            case 4: //HTML-tag
                // Everything inside an HTML tag up to '>' is skipped, so markup adds nothing to
                // the unit and a '/' inside a closing tag does not count as division.
                if (currentChar == '>') {
                    state = 0;
                }
                break;
            case 5: //HTML-Special
                if (currentChar == ';') {
                    state = 0;
                }
                break;
            default:
                throw new InternalError(new StringBuilder("state ").
                        append(state).
                        append(" unknown").toString());
        }

        //side effect:  compute divide variable
        if (currentChar == '/' && state == 0) {
            divide = true;
        }
    }

    private void reset() {
        tokenStart = 0;
        bracketDepth = 0;
        divide = false;
        usesBracketedName = false;
        tokenComplete = false;
        inverted = false;
        name = null;
        exponent = null;
        rootExponent = null;
        state = 0;
    }

    private Unit multiplyToken(String sourceUnit, Unit result, int i) throws ParseException {
        Unit currentUnit;
        if (name != null) {
            //resolve name to unit
            currentUnit = resolveName(sourceUnit);

            this.logger.log(Level.FINEST, "parseUnit:**after*** Unit = {0}", currentUnit);

            //apply exponent/rootExponent/divide to result
            result = applyExponent(result, i, currentUnit);
        }
        // Updated after the factor is applied, so a pending slash changes the sign of the next
        // factor, not of the one just multiplied.
        inverted = divide || inverted;

        //reset token variables
        tokenComplete = false;
        // Clearing these prepares for the next token; exponent must be null again so that
        // scanExponent stores the next run as an exponent rather than a root.
        name = null;
        exponent = null;
        rootExponent = null;
        divide = false;

        return result;
    }

    private Unit resolveName(String sourceUnit) {
        Unit result;
        UnitCollection collection = UnitCollection.getInstance();

        // A null result leads to one retry with the bracketed name, and if that is still null,
        // applyExponent creates a base unit for it.
        result = unitFor(name);

        if (this.logger.isLoggable(Level.FINEST)) {
            this.logger.log(Level.FINEST, "parseUnit:name = {0}, parseUnit:***before*** Unit = {1}", new Object[] {name, result});
        }

        //if name is not defined:
        if (result == null) {
            //if name contains no brackets
            if (collection.checkBracketBalance(name) == 0) {
                //bracket unitName
                String temp = "[" + name + "]";
                sourceUnit.replaceFirst((String) name, temp);
                //use bracketed unitName
                name = temp;
                //add to unitName list
                bracketedNames.add(name);
            }

            //try again with possibly modified unitName
            result = unitFor(name);
        }
        
        return result;
    }

    private Unit applyExponent(Unit result, final int i, Unit currentUnit) throws ParseException {
        UnitCollection collection = UnitCollection.getInstance();

        int num = parseExponent(exponent);
        int root = parseExponent(rootExponent);

        //negative exponent after a division
        num = (inverted ? -num : num);

        if (currentUnit != null) {
            // The factor is currentUnit raised to num and then taken to the root-th root, e.g.
            // exponent 3 after a division gives currentUnit to the power -3.
            result = result.multiply(currentUnit.pow(num).root(root));
        } else {

            try {
                // When checkBracketBalance reports 1, only the text from the first '[' onward is
                // used as the base-unit name, e.g. k[x] becomes [x].
                boolean isCompletelyBracketed = collection.checkBracketBalance(name) == 1;
                if (isCompletelyBracketed) {
                    //take the part starting at the opening bracket
                    name = extractBracketed(name);
                    this.usesBracketedName = true;
                }
                Unit unit = BaseUnit.getInstance((String) name);
                result = result.multiply(unit.pow(num).root(root));
                // Labelling every SI-prefixed form of the new base unit lets later expressions use
                // prefixed names of it.
                addPrefixedUnits(unit);
            } catch (Exception e) {
                throw new ParseException(new StringBuilder().append("Label: ").
                        append(name).append(" not recognized").toString(), i);
            }
        }
        return result;
    }

    private void captureToken(CharSequence csq, final int i) {
        // Usually the extra end step has already closed the token; this covers a state that did
        // not change on it by taking the rest of the input as name or exponent, and it marks the
        // end token complete either way.
        if (i == csq.length()) {
            if (state == 2) {
                name = csq.subSequence(tokenStart, csq.length());
            } else if (state == 3) {
                if (exponent == null) {
                    exponent = csq.subSequence(tokenStart, csq.length());
                } else {
                    rootExponent = csq.subSequence(tokenStart, csq.length());
                }
            }
            tokenComplete = true;
        }
    }

    private int scanExponent(CharSequence csq, final int i, final char currentChar) {
        if (!isExponent(currentChar)) {
            if (exponent == null) {
                exponent = csq.subSequence(tokenStart, i);
            } else {
                // A second exponent run in the same token becomes the root. A '/' between the two
                // runs set divide in state 0, and clearing it keeps that slash from dividing the
                // next factor.
                divide = false;
                rootExponent = csq.subSequence(tokenStart, i);
            }

            if (currentChar == '[') {
                tokenStart = i;
                state = 1;
                // Starting a new token here, as in startToken, marks the previous one complete, so
                // the name and the exponent just read are multiplied in this step.
                tokenComplete = true;
            } else if (isUnitIdentifierPart(currentChar)) {
                tokenStart = i;
                state = 2;
                tokenComplete = true;
            } else if (currentChar == '<') {
                state = 4;
            } else if (currentChar == '&') {
                state = 5;
            } else {
                state = 0;
            }
        }
        return state;
    }

    private int scanName(CharSequence csq, final int i, final char currentChar) {
        if (!isUnitIdentifierPart(currentChar)) {
            name = csq.subSequence(tokenStart, i);
            this.logger.log(Level.FINER, "handleCaseName, name = {0}", name);

            if (isExponent(currentChar)) {
                tokenStart = i;
                state = 3;
            } else if (currentChar == '<') {
                state = 4;
            } else if (currentChar == '&') {
                state = 5;
            } else {
                state = 0;
            }
        }
        return state;
    }

     private int scanBracket(CharSequence csq, final int i, final char currentChar) {
        if (currentChar == '[') {
            bracketDepth++;
        } else if (currentChar == ']') {
            if (bracketDepth == 0) {
                // Only a ']' at depth 0 closes the token, and the name runs from the opening '['
                // through this ']', so [a[b]] is taken whole.
                name = csq.subSequence(tokenStart, i + 1);
                state = 0;
            } else {
                bracketDepth--;
            }
        }
        return state;
    }

    private int startToken(int i, final char currentChar) {
        if (currentChar == '[') {
            tokenStart = i;
            state = 1;
            tokenComplete  = true;
        } else if (isUnitIdentifierPart(currentChar)) {
            tokenStart = i;
            state = 2;
            tokenComplete  = true;
        } else if (isExponent(currentChar)) {
            tokenStart = i;
            state = 3;
        } else if (currentChar == '<') {
            state = 4;
        } else if (currentChar == '&') {
            state = 5;
        }
        return state;
    }

    private void addPrefixedUnits(Unit unit) {
        //prepare SI prefixes
        double[] scales = SI.getFactors();
        String[] prefixes = SI.getPrefixes();

        //add prefixed units
        for (int j = 0; j < prefixes.length; ++j) {
            // Scale factors and prefixes are paired by index, so the factors array must be at
            // least as long as the prefix array.
            Unit tempUnit = unit.multiply(scales[j]);

            label(tempUnit, new StringBuilder().append(prefixes[j]).
                    append(unit.toString()).toString());
            this.logger.log(Level.FINER, "addCompatibleUnits, Unit u = {0}", tempUnit);
        }
    }

    public CharSequence extractBracketed(CharSequence input) {
        // The result runs from the first '[' to the end of the input; an input without '[' gives
        // an empty result.
        CharSequence result = "";
        for (int i = 0; i < input.length(); ++i) {
            char currentChar = input.charAt(i);
            if (currentChar == '[') {
                result = input.subSequence(i, input.length());
                break;
            }
        }
        return result;
    }

    public Map getUnitBaseFlags() {
        // Both maps are returned as the live instances that parseUnit keeps updating.
        return unitBaseFlags;
    }

    public Map getUnitSources() {
        return unitSources;
    }

    public StringBuffer format(Object obj, StringBuffer stringBuffer, FieldPosition fieldPosition) {
        return null;
    }
}
