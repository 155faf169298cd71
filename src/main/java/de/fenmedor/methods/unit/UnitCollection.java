package de.fenmedor.methods.unit;

import com.dautelle.units.Unit;
import com.dautelle.units.UnitFormat;

import de.fenmedor.i18n.I18N;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A collection of units. The collection holds a map of units indexed by name,
 *  and another indexed by the unit's string form.
 */

public class UnitCollection {

  private static UnitCollection instance;

  private Map unitsByName;

  private Map aliases;

  private Map unitsByLabel;

  private Logger logger = Logger.getLogger(this.getClass().getPackage().getName());
  
  private List listeners;

  public static final String dimensionlessLabel = I18N.get("Glossary").getString(
      "dimensionless");

  public static Unit dimensionless;

  public static synchronized UnitCollection getInstance() {
    if (instance == null) {
      instance = new UnitCollection();
    }
    return instance;
  }

  private UnitCollection() {
    logger.fine("An instance of class UnitCollection was created!");
    initialize();
  }

  private void initialize() {
    listeners = new ArrayList();
    unitsByName = new HashMap();
    unitsByLabel = new HashMap();
    aliases = new HashMap();
    // The static dimensionless unit is set when the singleton is first built; it stays null until
    // then.
    dimensionless = UnitFormat.label(Unit.ONE, dimensionlessLabel);
    addUnit(dimensionlessLabel, dimensionless);
    initAliases();
  }

  private void initAliases() {
    aliases.put("nounit", "nounit");
    aliases.put("seconds", "s");
    // "minutes" maps to "m", the same symbol as metre.
    aliases.put("minutes", "m");
    aliases.put("hours", "h");
    aliases.put("days", "d");
    aliases.put("weeks", "week");
    aliases.put("months", "month");
    aliases.put("years", "year");

  }

  /**
   * UnitCollection - add a unit identified by label, unless the label or the
   * unit is already present. Listeners are notified in any case.
   */
  public void addUnit(String label, Unit unit) {
    // A unit is stored only when both its label and the unit itself are new, so an equal unit
    // under a second label is not recorded. Listeners are notified either way.
    if ((!(unitsByName.containsValue(unit))) && (!(unitsByName.containsKey(label)))) {
      if (logger.isLoggable(Level.FINE)) {
	logger.log(Level.FINE, "adding unit, key={0}, unit={1}", new Object[]{label, unit});
      }

      unitsByName.put(label, unit);
      unitsByLabel.put(unit.toString(), unit);
    }
    fireUnitChanged(label); 
  }

  public Map getUnitsByLabel() {
    return unitsByLabel;
  }

  /**
   * UnitCollection.normalizeUnit call the UnitExpressionParser to compose the unit
   * name and add the new unit to UnitCollection. A check for duplicated names takes
   * place in the addUnit method.
   * 
   * @param label
   * @return the label of normalized unit, i.e. 'N*m/s'
   * @throws UnitException
   */
  public String normalizeUnit(String label) throws UnitException {
    label = label.trim();
    UnitExpressionParser parser = UnitExpressionParser.getInstance();
    Unit unit = null;

    try {
      unit = parser.parseUnit(label);

      // A label the parser already recorded for this unit replaces the input, so equal units keep
      // their first spelling.
      String unitLabel = (String) parser.getUnitLabels().get(unit);
      if (unitLabel != null) {
	label = unitLabel;
      }

      if (logger.isLoggable(Level.FINER)) {
	logger.log(Level.FINER, "unit={0} , unit.getClass().getName() = {1}", new Object[]{label, unit.getClass().getName()});
      }

      String bracketItem = (String) parser.extractBracketedName(label);

      // Flags come from the parser's shared map, keyed by unit.
      if (bracketItem.equals(label) || (!((Boolean) parser.getBaseUnitFlags().get(unit)).booleanValue())) {
	addUnit(label, unit);
      }
      else {
	// User defined base unit: the bracketed base unit is added first, then
	// the label is parsed again and added under its bracketed form.
	logger.log(Level.FINER, "found new user defined base unit {0}", bracketItem);

	// The bracketed base unit must be registered before the full label is parsed again, so that
	// the second parse resolves it by name.
	addUnit(bracketItem, parser.parseUnit(bracketItem));
	unit = parser.parseUnit(label);
	if (!(label.equals(dimensionlessLabel))) {
	  addUnit("[" + label + "]", unit);
	}
      }

    } catch (Exception ex) {
      logger.log(Level.FINE, "This unit is not supported: {0}", label);
      // Any failure, including a ClassCastException or NullPointerException, becomes a
      // UnitException carrying the trimmed label.
      throw new UnitException(label);
    }

    return unit.toString();
  }

  /**
   * UnitCollection - get unit from label. First use the unitsByName map, if fails use the unitsByLabel.
   * If both fail, return the dimensionless Unit.
   */
  public Unit getUnit(String label) {
    Unit unit = (Unit) unitsByName.get(label);
    if (unit == null) {
      unit = (Unit) unitsByLabel.get(label);
    }
    if (unit == null) {
      // Unknown labels quietly resolve to dimensionless instead of failing.
      return dimensionless;
    }
    return unit;
  }

  // Counts '[' and ']' in the label: 0 if there are none, 1 if there is at
  // most one of each, 2 if either occurs more than once.
  public int checkBracketBalance(CharSequence label) {
    int opening = 0;
    for (int i = 0; i < label.length(); i++) {
      // Each one-character slice is cast to String; this holds for String input but throws for
      // other CharSequence types.
      if (((String) label.subSequence(i, i + 1)).equals("[")) {
        opening++;
      }
    }
    int closing = 0;
    for (int i = 0; i < label.length(); i++) {
      if (((String) label.subSequence(i, i + 1)).equals("]")) {
        closing++;
      }
    }
    if (opening <= 1 && closing <= 1) {
      if (opening != 1 && closing != 1) {
        return 0;
      }
      return 1;
    }
    // For example, "[a]" gives 1, "a" gives 0 and "[[a]]" gives 2; a lone "[" also gives 1.
    return 2;
  }

  private void fireUnitChanged(String label) {
    for (Iterator i = listeners.iterator(); i.hasNext();) {
      PropertyChangeListener listener = (PropertyChangeListener) i.next();
      // The event's new value carries the label and the old value is null.
      listener.propertyChange(new PropertyChangeEvent(this, "unit", null, label));
    }
  }

  public void addUnitChangeListener(PropertyChangeListener listener) {
    listeners.add(listener);
  }

}
