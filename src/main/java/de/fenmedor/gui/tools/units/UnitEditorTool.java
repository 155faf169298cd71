/*
 * Turns a unit equation typed into the unit editor into a unit, registers it, and sets it on the
 * edited Factor. The open action builds a single sheet around a UnitEditorControl and shows it in
 * a properties dialog that runs the save action on confirm. The same save action is registered
 * under "UnitEditor.save", so the control's Enter handler and the unit menus can also run it.
 * Saving reads the symbol and equation fields. It parses the equation by walking it from right to
 * left, with the hasExponent flag carried between parseEquation and multiplyUnit.
 */
package de.fenmedor.gui.tools.units;

import com.dautelle.units.Unit;
import com.dautelle.units.UnitFormat;

import de.fenmedor.actions.AbstractDecisiveAction;
import de.fenmedor.actions.IActionRegistry;
import de.fenmedor.actions.IDecisiveAction;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.tools.AbstractTool;
import de.fenmedor.gui.tools.ISheet;
import de.fenmedor.gui.tools.SheetAdapter;
import de.fenmedor.methods.unit.UnitException;
import de.fenmedor.methods.unit.UnitCollection;
import de.fenmedor.methods.unit.UnitExpressionParser;
import de.fenmedor.model.ContextManager2;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.util.LogConfigurator;

import java.awt.event.ActionEvent;
import java.text.ParseException;

import javax.swing.Action;

/**
 * Consider any calculation with some quantities. A quantity is such as
 * length, seconds etc. Any defined quantity is an aggregate of quantities,
 * called units.
 * Any defined quantity is the result of some equation. 
 *
 */
public class UnitEditorTool extends AbstractTool {
    // ------------------------------------------------------------ Data --------------------------------------------------------------
    //
    private ScreenState2 screenState;

    /**
     * Set when a "**" exponent has been read and not yet applied, and reset by whichever step
     * raises the operand to that power.
     */
    private boolean hasExponent;

    // --------------------------------------------------------- Actions ---------------------------------------------------------------
    /**
     * An action to open the sheet.
     */
    @SuppressWarnings("serial")
	private final IDecisiveAction openAction = new AbstractDecisiveAction("UnitEditor.open") {

        @Override
        public void actionPerformed(ActionEvent ev) {
            // The first argument is the element to edit; when lookup yields null, no sheet or
            // dialog is created.
            Object element = getArgument(0);
            logger.finer("UnitEditor: OPEN_ACTION, arg = " + element); //$NON-NLS-1$
            element = lookup(element);
            if (element == null) {
                return;
            }
            createSheetView(element);
        }
    };
    
    /**
     * An action to save
     */
    @SuppressWarnings("serial")
	private final IDecisiveAction saveAction = new AbstractDecisiveAction("UnitEditor.save") {
        
        @Override
        public void actionPerformed(ActionEvent ev) {
            logger.fine("UnitEditor: Entered SAVE_ACTION, ev=" + ev); //$NON-NLS-1$
            // Needs a sheet built by createSheet first, and getControl assumes that sheet is a
            // SheetAdapter as buildSheet creates it.
            Factor factor = (Factor) currentSheet.getAbstraction();
            UnitEditorControl control = getControl();
            
            String symbolText = control.getSymbolText();
            String equationText = control.getEquationText();
            
            UnitCollection unitRegistry = UnitCollection.getInstance();
            // Symbol and equation both given: parse the equation into a unit and register it under
            // the symbol.
            if (symbolText != null && symbolText.length() > 0
                    && equationText != null && equationText.length() > 0) {
                // unit label and containing equation exist
                if (unitRegistry.checkBracketBalance(symbolText) == 0) {
                    // When checkBracketBalance returns 0, the symbol is wrapped, so a symbol mph
                    // is registered and set as [mph].
                    symbolText = "[" + symbolText + "]";
                }
                // Any exception from parsing or registering falls back to saving the bare symbol
                // through saveUnitString.
                try {
                    Unit newUnit = parseEquation(equationText, symbolText);
                    unitRegistry.addUnit(symbolText, newUnit);
                    logger.fine("setting unit = " + symbolText);
                    factor.setUnit(symbolText);
                } catch( Exception e) {
                    logger.fine("Error in equation, try to create new unit without the formula");
                    saveUnitString(unitRegistry, symbolText);
                }
            } else if (symbolText != null && symbolText.length() > 0
                    && (equationText == null || equationText.length() == 0)) {
                // Symbol without an equation: the symbol, bracketed the same way, is saved as a
                // unit string on its own.
                if (unitRegistry.checkBracketBalance(symbolText) == 0) {
                    symbolText = "[" + symbolText + "]";
                }
                saveUnitString(unitRegistry, symbolText);
            } else {
                // No symbol: uses the unit last stored under "unit" by a menu pick, and saves it
                // only when it differs from the factor's current unit.
                String unitString = (String) getValue("unit");
                logger.finer("unitString = " + unitString);
                if (unitString != null && !unitString.equals(factor.getUnit())) {
                    saveUnitString(unitRegistry, unitString);
                }
            }
        }

        // Normalizes the unit string through the registry and sets the result on the sheet's
        // Factor.
        private void saveUnitString(UnitCollection unitRegistry, String unitString) {
            String stringUnit = "";
            try {
                stringUnit = unitRegistry.normalizeUnit(unitString);
            } catch (UnitException e1) {
                LogConfigurator.getErrorHandler().userError("UnitEditorTool.Couldnt_create_unit_{0}", (Object)unitString);
            } 
            // If normalizing failed, the user error has been reported and stringUnit is still the
            // empty string, which is what gets set.
            logger.fine("setting unit = " + stringUnit);
            ((Factor) currentSheet.getAbstraction()).setUnit(stringUnit);
        }
    };

    // ----------------------------------------------------- Other Methods -----------------------------------------------------------

    @Override
    @SuppressWarnings("unchecked")
	public void initialize() {
        // The screen state must be fetched before any sheet is built, because buildSheet passes it
        // to each new control.
        super.initialize();
        screenState = (ScreenState2) children.get("Screenstate");
        registerActions();
    }

    @SuppressWarnings("unchecked")
	private void registerActions() {
        // Each action is stored in both the local action map and the shared registry under the
        // same command key, so code elsewhere can look it up by name.
        IActionRegistry actionRegistry = (IActionRegistry) (children.get("ActionRegistry"));
        openAction.putValue(Action.ACTION_COMMAND_KEY, "UnitEditor.open");
        saveAction.putValue(Action.ACTION_COMMAND_KEY, "UnitEditor.save");
        actionMap.put("UnitEditor.open", openAction);
        actionMap.put("UnitEditor.save", saveAction);
        actionRegistry.registerAction(openAction);
        actionRegistry.registerAction(saveAction);
    }

    /**
     * Only a Factor gets a sheet; for any other argument this returns null, and createSheetView
     * then shows no dialog.
     */
    protected ISheet buildSheet(Object abstraction) {
        if (abstraction instanceof Factor) {
            Factor factor = (Factor) abstraction;
            UnitEditorControl control = new UnitEditorControl(screenState,
                    factor);
            ISheet sheet = new SheetAdapter(this, control);
            sheet.setAbstraction(factor);
            return sheet;
        } else {
            return null;
        }
    }

    /**
     * Holds at most one sheet, the one from the last createSheet call.
     */
    @Override
    public final ISheet[] getSheets() {
        if (currentSheet != null) {
            return new ISheet[] { currentSheet };
        } else {
            return new ISheet[] { };
        }
    }
    
    @Override
    public final ISheet createSheet(Object element) {
        // Replaces any earlier sheet without disposing it.
        currentSheet = buildSheet(element);
        return currentSheet;
    }
    
    @Override
    public final ISheet createSheetView(Object element) {
        ISheet newSheet = createSheet(element);
        Object entityKey = null;
        Element2 elem;
        // When the argument is not an Element2, the current selection of the screen state is used
        // as the dialog's element.
        if (element instanceof Element2) {
            elem = (Element2) element;
        } else {
        	elem = (Element2) ((ScreenState2) children.get("Screenstate")).getSelection();
        }
        if(newSheet!=null) {
        screenState.getDialogHandler().showChangePropertiesDialog( //
                newSheet.getPresentation(),//
                getTitle(),//
                elem, //
                saveAction, //
                null,//
                true, //
                true, //
                false, //
                true);
        }
        return newSheet;
    }

    @Override
    public final void setAbstraction(Object abstraction) {
        // Disposes and drops the current sheet; the passed abstraction itself is not kept.
        if (currentSheet != null) {
            currentSheet.dispose();
        }
        currentSheet = null;
    }

    /**
     * Scans from the end. At each * or / it combines the operand to its right into the running
     * unit; the leftmost operand is added and the symbol label applied when j reaches 0. Example
     * "m**2": the operand "2" sits after "**", so exponent becomes 2 and the scan jumps left; at
     * j=0, "m" is multiplied in as m^2.
     */
    private Unit parseEquation(String unitDynamo, String symbol) throws Exception {
        UnitCollection unitRegistry = UnitCollection.getInstance();
        UnitExpressionParser parser = UnitExpressionParser
                .getInstance();

        int i, j;
        // The running product starts from the unit the parser returns for this fixed name.
        Unit newUnit = UnitExpressionParser.getInstance().parseUnit("help0");
        logger.finest("First: NewUnit = " + newUnit); 

        String hit1 = "*";
        String hit2 = "/";
        // i marks the exclusive right end of the operand still to be consumed.
        i = unitDynamo.length();
        
        int exponent = 0;
        hasExponent = false;
        
        // Walk the equation backwards, combining the operands found between the operators
        for (j = unitDynamo.length() - 1; j >= 0; j--) {
            // Only * and / end an operand; any other character just moves the scan left.
            if (unitDynamo.substring(j, j + 1).equals(hit1)
                    || unitDynamo.substring(j, j + 1).equals(hit2)) {
                // Text between this operator and the previous cut; an empty operand, as for the
                // first * of "**", is skipped.
                String operand = unitDynamo.substring(j + 1, i).trim();
                logger.finest("----> Next Substring = " + operand);
                if (operand.trim().equals(""))
                    continue;
                Unit baseUnit = unitRegistry.getUnit(operand);
                // Registry names come first; when the registry answers with the dimensionless
                // unit, the operand is parsed as an expression instead.
                if (baseUnit == UnitCollection.dimensionless)
                    baseUnit = parser.parseUnit(operand);
                
                logger.finest("!!!!!Next Unit = " + baseUnit);
                // A * just before this operator means "**", so the operand is an exponent and not
                // a unit.
                if (unitDynamo.substring(j - 1, j).equals(hit1)) {
                    logger.finest("pow, nextUnit = " + baseUnit
                                    + ", subs = " + unitDynamo.substring(j + 1, j + 2));
                    // Only the single character after "**" is read, so exponents are one digit.
                    exponent = Integer.parseInt(unitDynamo.substring(j + 1, j + 2));
                    hasExponent = true;
                    // Moves past both stars, so the next operand ends just before "**".
                    j -= 1;
                    i = j;
                    continue;
                } else if (unitDynamo.substring(j, j + 1).equals(hit2)) {
                    if (hasExponent) {
                        baseUnit = baseUnit.pow(exponent);
                        hasExponent = false;
                    }
                    // For "a/b**2" the pending exponent turns b into b^2 before dividing.
                    newUnit = newUnit.divide(baseUnit);
                    logger.finest("DIVIDING, new unit = " + newUnit);
                } else {
                    // A plain * operator: the operand is multiplied in, raised to any pending
                    // exponent.
                    newUnit = multiplyUnit(newUnit, baseUnit, exponent);
                }
                // The next operand to the left ends at this operator.
                i = j;
            }
            // Does nothing until j reaches 0, when the leftmost operand is added.
            newUnit = appendFirstUnit(unitDynamo, symbol, unitRegistry, parser, newUnit, i, j, exponent);

        }
        logger.finest("Finally: " + newUnit);
        return newUnit;
    }

    /**
     * Applies a pending exponent once and clears the flag, so it never carries over to a later
     * operand.
     */
    private Unit multiplyUnit(Unit newUnit, Unit nextUnit, int exponent) {
        if (hasExponent) {
            // The operand is raised to the exponent and multiplied in.
            newUnit = newUnit.multiply(nextUnit.pow(exponent));
            logger.finest("HasExponent!, nextUnit = "
                         + nextUnit);
            hasExponent = false;
        } else {
            newUnit = newUnit.multiply(nextUnit);
            logger.finest("MULTIPLYING, new unit = " + newUnit);
        }
        return newUnit;
    }

    private Unit appendFirstUnit(String unitDynamo, String symbol, UnitCollection unitRegistry,
            UnitExpressionParser parser, Unit newUnit, int i, int j, int exponent)
            throws ParseException {
        // Only at the first character, after every operator to the right has been handled;
        // substring(0, i) is the leftmost operand, e.g. "1609" in "1609*m".
        if (j == 0) {
            String operand = unitDynamo.substring(j, i);
            Unit baseUnit = unitRegistry.getUnit(operand);
            if (baseUnit == UnitCollection.dimensionless)
                baseUnit = parser.parseUnit(operand);
            logger.finest("---> Last Unit = " + baseUnit);

            // The finished unit takes the user's symbol as its label. The intermediate results
            // stay unlabelled, so a unit they equal (m in "1609*m") keeps its name.
            newUnit = UnitFormat.label(multiplyUnit(newUnit, baseUnit, exponent), symbol);
        }
        return newUnit;
    }

    /**
     * Assumes currentSheet was built by buildSheet, which always wraps a UnitEditorControl in a
     * SheetAdapter.
     */
    private UnitEditorControl getControl() {
        return (UnitEditorControl) ((SheetAdapter) currentSheet)
                .getControl();
    }

}
