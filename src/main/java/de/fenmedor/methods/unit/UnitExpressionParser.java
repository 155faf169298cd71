package de.fenmedor.methods.unit;

import com.dautelle.units.BaseUnit;
import com.dautelle.units.SI;
import com.dautelle.units.Unit;
import com.dautelle.units.UnitFormat;

import java.text.FieldPosition;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This is a class capable of parsing unit names consisting of ordinary
 * characters, with or without exponent. Unit prefixes are defined in SI, but
 * may be defined by the user since also user defined base units are supported.
 * <p>
 * UnitExpressionParser.parseUnit returns a Unit object.
 */

public class UnitExpressionParser extends UnitFormat {

  private static UnitExpressionParser instance;

  private Logger logger = Logger.getLogger(this.getClass().getPackage().getName());

  /* user defined units, base units are flagged as 'true' */
  private final Map baseUnitFlags = new HashMap();

  /* reverse map to get the labels */
  private final Map unitLabels = new HashMap();

  /* list of bracketed names */
  private final List bracketedNames = new ArrayList();

  private int start;
  private int bracketDepth;
  private int state;
  private CharSequence name;
  private boolean invert;
  private boolean tokenComplete;
  private boolean userDefinedBase;
  private boolean inverse;
  private CharSequence exponent;
  private CharSequence rootExponent;

  public static synchronized UnitExpressionParser getInstance() {
    if (instance == null) {
      instance = new UnitExpressionParser();
    }
    return instance;
  }

  private UnitExpressionParser() {
  }

  /**
   * parses a unit name consisting of a mathematical expression of unit
   * characters without parentheses.
   * <p>
   * Examples: m/s, m^2/s^2, m*kg/s^3, ohm*Ah, J*m/s
   * 
   * @param unitName -
   *          the String to parse
   * @return - unit object represented by unit_name
   * @throws ParseException -
   *           thrown when parsing of some component of the unit expression
   *           failed.
   */

  public synchronized Unit parseUnit(CharSequence unitName) throws ParseException {

    // The cast needs a String argument; any other CharSequence throws ClassCastException.
    String label = (String) unitName;
    reset();
    // A number is a factor, e.g. "1609" in the unit equation "1609*m".
    Unit unit = label.matches("\\d*\\.?\\d+(\\*.*)?") ? Unit.ONE.multiply(Double.parseDouble(label.split("\\*")[0])) : Unit.ONE;
    // The loop runs one step past the last character so that updateState sees a trailing blank and
    // captureTail can close the final token.
    for (int current = 0; current <= unitName.length(); current++) {

      updateState(unitName, current);
      captureTail(unitName, current);

      logger.log(Level.FINE, "parseUnit: name = {0}", name);

      if (tokenComplete) {
        unit = completeToken(label, unit, current);
      }
    }

    /** store label and base flag */
    unitLabels.put(unit, label);
    // The unit-to-label and unit-to-flag maps persist across calls on the shared instance; parsing
    // a unit again overwrites its entries.
    baseUnitFlags.put(unit, new Boolean(userDefinedBase));

    return unit;
  }

  private void updateState(CharSequence unitName, int current) throws InternalError {
    // Past the end a blank is fed in, which ends a name or exponent the same way a separator
    // would.
    char c = current < unitName.length() ? unitName.charAt(current) : ' ';
    switch (state) {

      case 0 :
        state = stepStart(current, c);
        break;
      case 1 :
        state = stepBracket(unitName, current, c);
        break;
      case 2 :
        state = stepName(unitName, current, c);
        break;
      case 3 :
        state = stepExponent(unitName, current, c);
        break;
      // State 4 skips everything up to '>' and state 5 everything up to ';', so text inside those
      // delimiters adds nothing to the unit.
      case 4 :
        if (c == '>') {
          state = 0;
        }
        break;
      case 5 :
        if (c == ';') {
          state = 0;
        }
        break;
      default :
        throw new InternalError("state " + state + " unknown");
    }
    // A '/' seen between tokens marks the next token for inversion; completeToken folds it into
    // the running "inverse" flag.
    if (c == '/' && state == 0) {
      invert = true;
    }
  }

  private void reset() {
    start = 0;
    bracketDepth = 0;
    invert = false;
    userDefinedBase = false;
    tokenComplete = false;
    inverse = false;

    name = null;
    exponent = null;
    rootExponent = null;
    state = 0;
  }

  private Unit completeToken(String label, Unit unit, int current) throws ParseException {
    if (name != null) {
      Unit name_unit = findUnit(label);
      logger.log(Level.FINEST, "parseUnit:**after*** Unit = {0}", name_unit);
      unit = applyUnit(unit, current, name_unit);
    }

    /** reset all values */
    inverse = invert || inverse;
    tokenComplete = false;
    name = null;
    exponent = null;
    rootExponent = null;
    invert = false;
    return unit;
  }

  private Unit findUnit(String label) {
    UnitCollection collection = UnitCollection.getInstance();

    Unit unit = unitFor(name);
    if (logger.isLoggable(Level.FINEST)) {
      logger.log(Level.FINEST, "parseUnit:name = {0}, parseUnit:***before*** Unit = {1}", new Object[]{
          name, unit});
    }
    if (unit == null) {
      // A name with no brackets gets wrapped as "[name]" and is looked up again; the case falls
      // through to break on purpose.
      switch (collection.checkBracketBalance(name)) {

        case 0 :
          String newName = "[" + name + "]";
          label.replaceFirst((String) name, newName);
          name = newName;
          bracketedNames.add(name);
        default :
          break;
      }
      unit = unitFor(name);
    }
    return unit;
  }

  private Unit applyUnit(Unit unit, int current, Unit name_unit) throws ParseException {
    Unit newUnit;
    UnitCollection collection = UnitCollection.getInstance();
    int exp = parseExponent(exponent);
    int rootExp = parseExponent(rootExponent);
    // Exponents come from parseExponent in UnitFormat; inversion negates the power, so "m/s^2"
    // gives s to the power -2.
    exp = inverse ? -exp : exp;
    if (name_unit != null) {
      newUnit = unit.multiply(name_unit.pow(exp).root(rootExp));
    }
    else {
      try {
        CharSequence fullName = name;
        switch (collection.checkBracketBalance(name)) {
          case 1 :
            // With one bracket pair, the text from '[' onward names the base unit, and the result
            // is flagged as user-defined; case 1 falls through on purpose.
            name = extractBracketedName(name);
            userDefinedBase = true;
          case 0 :
          default :
            break;
        }
        Unit u = BaseUnit.getInstance((String) name);
        // Each new base unit also gets SI-prefixed labels, for example "k" plus the unit's name,
        // registered in UnitFormat; a prefixed name such as "k[foo]" reads as that prefixed unit.
        addPrefixedUnits(u);
        u = name.equals(fullName) ? u : unitFor(fullName);
        newUnit = unit.multiply(u.pow(exp).root(rootExp));
      } catch (Exception e) {
        throw new ParseException("Label: " + name + " not recognized", current);
      }
    }
    return newUnit;
  }

  private void captureTail(CharSequence unitName, int current) {
    if (current == unitName.length()) {
      if (state == 2) {
        name = unitName.subSequence(start, unitName.length());
      }
      else if (state == 3) {
        if (exponent == null) {
          exponent = unitName.subSequence(start, unitName.length());
        }
        else {
          rootExponent = unitName.subSequence(start, unitName.length());
        }
      }
      tokenComplete = true;
    }
  }

  /**
   * Handles a character while reading an exponent.
   * 
   * @return the next state
   */
  private int stepExponent(CharSequence unitName, int current, char c) {
    if (!isExponent(c)) {
      if (exponent == null) {
        // The first number read is the exponent and a second one is the root exponent; the
        // "invert" flag is cleared before a root exponent.
        exponent = unitName.subSequence(start, current);
      }
      else {
        invert = false;
        rootExponent = unitName.subSequence(start, current);
      }
      if (c == '[') {
        start = current;
        state = 1;
        // The start of a new name or bracket right after an exponent completes the previous token.
        tokenComplete = true;
      }
      else if (isUnitIdentifierPart(c)) {
        start = current;
        state = 2;
        tokenComplete = true;
      }
      else if (c == '<') {
        state = 4;
      }
      else if (c == '&') {
        state = 5;
      }
      else {
        state = 0;
      }
    }
    return state;
  }

  /**
   * Handles a character while reading a unit name.
   * 
   * @return the next state
   */
  private int stepName(CharSequence unitName, int current, char c) {
    if (!(isUnitIdentifierPart(c))) {
      name = unitName.subSequence(start, current);
      logger.log(Level.FINER, "handleCaseName, name = {0}", name);
      if (isExponent(c)) {
        start = current;
        state = 3;
      }
      else if (c == '[' && Arrays.asList(SI.getPrefixes()).contains(name.toString())) {
        // A prefix glued to a bracketed name, for example "k[foo]", stays part of the name; any
        // other name before a bracket, such as "kg" in "kg[foo]", is a unit of its own.
        state = 1;
      }
      else if (c == '<') {
        state = 4;
      }
      else if (c == '&') {
        state = 5;
      }
      else {
        state = 0;
      }
    }
    return state;
  }

  /**
   * Handles a character inside a bracketed name.
   * 
   * @return the next state
   */
  private int stepBracket(CharSequence unitName, int current, char c) {
    if (c == '[') {
      bracketDepth++;
    }
    else if (c == ']' && bracketDepth == 0) {
      // The captured name includes both brackets and any prefix, for example "[foo]" or "k[foo]".
      name = unitName.subSequence(start, current + 1);
      state = 0;
    }
    else if (c == ']') {
      bracketDepth--;
    }
    return state;
  }

  /**
   * Handles a character between tokens.
   * 
   * @return the next state
   */
  private int stepStart(int current, char c) {
    if (c == '[') {
      start = current;
      state = 1;
      tokenComplete = true;
    }
    else if (isUnitIdentifierPart(c)) {
      start = current;
      state = 2;
      tokenComplete = true;
    }
    else if (isExponent(c)) {
      start = current;
      // An exponent that appears between tokens begins without a name, so it only changes the
      // exponent of the next completed token.
      state = 3;
    }
    else if (c == '<') {
      state = 4;
    }
    else if (c == '&') {
      state = 5;
    }
    return state;
  }

  private void addPrefixedUnits(Unit u) {
    double[] factors = SI.getFactors();
    String[] prefixes = SI.getPrefixes();

    for (int i = 0; i < prefixes.length; i++) {
      Unit tmp = u.multiply(factors[i]);
      UnitFormat.label(tmp, prefixes[i] + u.toString());
      logger.log(Level.FINER, "addCompatibleUnits, Unit u = {0}", tmp);
    }
  }

  /**
   * Get the bracketed part of name.
   * 
   * @param name -
   *          the string to search
   * @return the part from the first '[' to the end, or an empty string
   */
  public CharSequence extractBracketedName(CharSequence name) {
    String result = "";

    // Returns the text from the first '[' to the end, for example "k[foo]" gives "[foo]"; an empty
    // string means there is no '['.
    for (int i = 0; i < name.length(); i++) {
      if (name.charAt(i) == '[') {
        return name.subSequence(i, name.length());
      }
    }
    return result;
  }

  /**
   * Flags for user defined base units.
   */
  public Map getBaseUnitFlags() {
    return baseUnitFlags;
  }

  /**
   * Map units by their labels.
   */
  public Map getUnitLabels() {
    return unitLabels;
  }

  /**
   * Formatting is not supported; always returns null.
   */

  public StringBuffer format(Object arg0, StringBuffer arg1, FieldPosition arg2) {
    return null;
  }

}
