package de.fenmedor.methods.unit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dautelle.units.Unit;

import org.junit.Test;

/**
 * Units as the unit editor enters them: UnitCollection reads a unit text, gives its normal form
 * and keeps the unit under it.
 */
public class UnitCollectionTest {

  private final UnitCollection units = UnitCollection.getInstance();

  /** Job: a unit typed in the unit editor is stored in its normal form and found again. */
  @Test
  public void enteredUnitIsNormalizedAndRegistered() throws Exception {
    assertEquals("N", units.normalizeUnit(" kg*m/s^2 "));
    assertTrue(units.getUnit("N").isCompatible(units.getUnit(units.normalizeUnit("J/m"))));
    assertFalse(units.getUnit("N").isCompatible(units.getUnit(units.normalizeUnit("m/s"))));
  }

  @Test
  public void prefixesExponentsAndRoots() throws Exception {
    assertEquals("km", units.normalizeUnit("km"));
    assertEquals("m^2", units.normalizeUnit("m2"));
    assertEquals("Hz", units.normalizeUnit("s^-1"));
    assertEquals("m", units.normalizeUnit("m^2:2"));
    try {
      units.normalizeUnit("m^1:2");
      fail("the square root of m is no unit");
    } catch (UnitException e) {
      assertEquals("m^1:2", e.getMessage());
    }
  }

  @Test
  public void unknownNamesBecomeUserBaseUnits() throws Exception {
    String normal = units.normalizeUnit("apples/s");
    assertEquals("[apples]/s", normal);
    assertTrue(units.getUnit(normal).isCompatible(units.getUnit(units.normalizeUnit("[apples]/h"))));
    assertFalse(units.getUnit(normal).isCompatible(units.getUnit(units.normalizeUnit("[pears]/s"))));
    // a unit made of labelled units reads as written; one with a time unit fits a level times seconds
    assertEquals("[people]", units.normalizeUnit("people"));
    assertEquals("km/year", units.normalizeUnit("km/year"));
    assertTrue(units.getUnit("km/year").multiply(com.dautelle.units.SI.SECOND).isCompatible(units.getUnit("m")));
    // a label that was never entered is dimensionless
    assertSame(UnitCollection.dimensionless, units.getUnit("pears"));
  }

  /** Job: a prefixed unit of the user's own, as the program writes 1000 of it, reads back as 1000 of it. */
  @Test
  public void prefixedUserUnitKeepsItsFactor() throws Exception {
    // read before its base unit is known
    Unit kiloBoxes = UnitExpressionParser.getInstance().parseUnit("k[box]");
    assertEquals(UnitExpressionParser.getInstance().parseUnit("[box]").multiply(1000), kiloBoxes);
    assertEquals("k[crate]", units.normalizeUnit("1000*[crate]"));
    assertEquals("k[crate]", units.normalizeUnit("k[crate]"));
  }

  @Test
  public void bracketBalance() {
    assertEquals(0, units.checkBracketBalance("m/s"));
    assertEquals(1, units.checkBracketBalance("[apples]"));
    assertEquals(2, units.checkBracketBalance("[[apples]]"));
  }
}
