/*
 * Checks the unit of every Factor in a scenario's model and returns the problems found as warning
 * issues. For each factor, the unit name is looked up in the registry, and then the checks run in
 * a fixed order: missing unit, disallowed characters, and bracket nesting. Factors typed "level"
 * get one more check: each rate feeding the level must have a unit that, multiplied by seconds,
 * equals or is compatible with the level's unit. Each check builds its own list, and validate
 * concatenates those lists. The registry is only set in initialize, so initialize must run before
 * validate.
 */
package de.fenmedor.methods.validation;

import com.dautelle.units.SI;
import com.dautelle.units.Unit;

import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.unit.UnitCollection;
import de.fenmedor.methods.unit.UnitExpressionParser;
import de.fenmedor.model.elems.DefaultIssueElement;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Interaction;
import de.fenmedor.model.elems.IssueElement;
import de.fenmedor.model.elems.Scenario;
import de.fenmedor.model.elems.Subsystem;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class UnitValidator extends AbstractValidator {
	/**
	 * Registry of named units; it stays null until initialize runs.
	 */
	private UnitCollection unitRegistry;
	
	public String getValidatorName() {
		return "units";
	}

	public List validate(Scenario scen, boolean includeChildren) {
	    List res = new ArrayList();
	    
	    List factors = scen.getModel().findElementsByClass(Factor.class);
	    
	    for(int i=0; i<factors.size(); i++) {
	        Factor factor = (Factor) factors.get(i);
	        
	        String unitName = factor.getUnit();
	        // A null unit is reported by checkMissingUnit and is skipped by the character and
	        // bracket checks, but checkLevelUnits still receives it.
	        Unit unit = unitRegistry.getUnit(unitName);
	        
	        res.addAll(checkMissingUnit(factor, unit));
	        res.addAll(checkSenselessCharacters(factor, unit));
	        res.addAll(checkBrackets(factor, unit));	        
	    
	        // The comparison is case-sensitive and is called on the literal, so a factor with a
	        // null type skips the level check instead of failing.
	        if (! "level".equals(factor.getType())) {
	            continue;
	        }
	        // check if level and rate match
	        res.addAll(checkLevelUnits(factor, unit));
	    }

	    return res;
	}


    private List checkMissingUnit(Factor factor, Unit unit) {
        List res = new ArrayList();
        // The unit is null when the registry has no unit for the factor's unit name.
        if (unit == null) {
            String txt = 
                I18N.get("Errors").getString(
                    "UnitValidator.no_value_{0}", 
                    factor.toString());
            if (! containsMessage(txt, res)) {
                res.add(new DefaultIssueElement(txt, factor, contextManager, "warning"));
            }
        }
        return res;
    }
    private List checkBrackets(Factor factor, Unit unit) {
        List res = new ArrayList();
        if (unit != null) {
            String unitStr = unit.toString();

            // The nesting scan runs only when the registry's balance check returns 2; any other
            // result gives no warning here.
            if (unitRegistry.checkBracketBalance(unitStr) == 2) {
                if (hasUnbalancedBrackets(unitStr)) { 
                    String txt = 
                        I18N.get("Errors").getString(
                            "UnitValidator.too_much_brackets_{0}", 
                            factor.toString());
                    
                    if (! containsMessage(txt, res)) {
                        res.add(new DefaultIssueElement(txt, factor, contextManager, "warning"));
                    }
                }
            }
        }
        
        return res;
    }

    /** true if a closing bracket comes first or brackets are nested. */
    private boolean hasUnbalancedBrackets(String unitStr) {
        int level = 0;
        // The depth counter traces the string. For "[m]/[s]" it goes 1, 0, 1, 0, so the result is
        // false. For "[[m]]" it reaches 2, so the result is true. For "]m[" it drops to -1, so the
        // result is true. An unclosed "[m" ends at depth 1 and gives false.
        for(int p=0; p<unitStr.length();p++) {
            String digit = (String)unitStr.subSequence(p,(p+1));
            if(digit.equals("[")) {
               level++;
            } else if (digit.equals("]")) {
                level--;
            }
            
            if (level < 0) {
                return true;
            } else if(level > 1) {
                return true;
            }
        }
        return false;
    }
    
    private List checkSenselessCharacters(Factor factor, Unit unit) {
        List res = new ArrayList();
        
        // check for senseless characters
        final char[] SENSELESS_UNIT_CHARACTERS = {'!','"'};
        
        if (unit != null) {
            for (int q=0; q < SENSELESS_UNIT_CHARACTERS.length; q++) {
                char cx = SENSELESS_UNIT_CHARACTERS[q];
                // Every character of the unit's string form is compared with each listed
                // character. Repeats are dropped by containsMessage, so "m!!" gives one warning
                // for '!'.
                for(int p=0; p<unit.toString().length();p++) {
                    if(unit.toString().charAt(p) == cx ) {
                        String txt = I18N.get(
                            "Errors").getString(
                                "UnitValidator.senselessCharacter_{0}_{1}", 
                                factor.toString(),
                                new Character(cx).toString());
                        if (! containsMessage(txt, res)) {
                            res.add(new DefaultIssueElement(txt, factor, contextManager, "warning"));
                        }
                    }
                }
            }
        }
        return res;
    }
    
    private List checkLevelUnits(Factor level, Unit unit) {
        List res = new ArrayList();
        List deps = level.getDependencies();
        int size = deps.size();
        
        for(int j=0; j < size; j++) {
            Interaction interaction = (Interaction) deps.get(j);
            // Only interactions whose source is a Factor go on; subsystem sources and sources of
            // any other type are skipped.
            if (interaction.getFrom() instanceof Subsystem) {
                continue;
            }
            if (! (interaction.getFrom() instanceof Factor)) {
                continue;
            }

            Factor rate = (Factor) interaction.getFrom();
            // if the source is a rate, the level's unit must be
            // rate*sec or convertible, otherwise it's an error
            if (rate == null) {
                continue;
            }
            // Only sources typed exactly "rate" are checked; flows from other factors never
            // produce a warning.
            if ("rate".equals(rate.getType())) {
                String rateUnit = rate.getUnit();
                // The rate's unit carries the model's time unit (km/year), a name the registry
                // need not hold yet, so it is read by the parser; the level's unit must not be
                // null, or the calls below fail. run() in Validators catches this and logs it.
                Unit uRate = readUnit(rateUnit);
                // The expected unit is the rate's unit times seconds. A rate in m/s gives m·s/s,
                // so a level in m passes, while a level in kg fails both tests and the warning
                // names both units.
                Unit expected = uRate.multiply(SI.SECOND);
                if (!expected.equals(unit)
                    && ! expected.isCompatible(unit)) {
                    
                    String txt = I18N.get(
                        "Errors").getString(
                            "UnitValidator.wrongUnitForLevel_{0}_{1}_{2}_{3}", 
                            level.toString(),
                            unit.toString(),
                            rate.toString(),
                            rate.getUnit()
                            );
                    if (! containsMessage(txt, res)) {
                        res.add(new DefaultIssueElement(txt, level, contextManager, "warning"));
                    }
                }
            }
        }
        return res;
    }

    /** The unit the parser reads from the name; a name it cannot read is looked up in the registry. */
    private Unit readUnit(String name) {
        try {
            // The parser is tried first; the registry is consulted only when parsing throws
            // ParseException.
            return UnitExpressionParser.getInstance().parseUnit(name);
        } catch (ParseException e) {
            return unitRegistry.getUnit(name);
        }
    }

    /** checks if list res contains an issue element with given message. true if found. */
    private boolean containsMessage(String txt, List res) {
        for (Iterator iter = res.iterator(); iter.hasNext();) {
            IssueElement element = (IssueElement) iter.next();
            // The stored issue name is trimmed before comparing, so surrounding spaces do not let
            // a repeated message through.
            if (element.getName().trim().equals(txt)) {
                return true;
            }
        }
        return false;
    }

	@Override
	public void initialize() {
	    // The superclass is initialized first, then the registry is fetched.
	    super.initialize();
	    // The registry is only set here, so validate must not run before initialize.
	    unitRegistry = UnitCollection.getInstance();
	}
	
}
