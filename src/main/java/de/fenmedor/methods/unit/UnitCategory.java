package de.fenmedor.methods.unit;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A named group of units, e.g. "length", as the unit editor's menus show them. Each unit is kept
 * as key and label.
 */
public class UnitCategory {

  private final String name;

  /**
   * Insertion order is kept, so units appear in the order added; adding an existing key replaces
   * its label but keeps its place.
   */
  private final Map units = new LinkedHashMap();

  public UnitCategory(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public void addUnit(String key, String label) {
    units.put(key, label);
  }

  /**
   * Adds a unit that is its own key, e.g. "dimensionless".
   */
  public void addUnit(String label) {
    units.put(label, label);
  }

  /**
   * Returns the map itself, so changes to it change the category.
   */
  public Map getUnits() {
    return units;
  }
}
