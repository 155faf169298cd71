/*
 * Defines the formula editor's keypad as one constant array of labels, which every class
 * implementing this interface shares.
 */
package de.fenmedor.gui.tools.sysdyn;

import de.fenmedor.gui.tools.SheetTool;

/**
 * Keys of the formula editor's keypad.
 */
public interface FormulaKeys
	extends SheetTool
{
	/**
	 * Entries run row by row: ten in row 1 and five in each later row, 30 in all; entry 0 is null.
	 */
	public final String[] keys = new String[] {
			// row 1
			null,
			"IFormulaEditorTool.leftKey",
			"IFormulaEditorTool.rightKey",
			"IFormulaEditorTool.deleteKey",
			"exp()",
			"^",
			"%",
			"/",
			"*",
			">",

			// row2
			"7",
			"8",
			"9",
			"-",
			">=",

			// row3
			"4",
			"5",
			"6",
			"+",
			"==",

			// row4
			"1",
			"2",
			"3",
			"(",
			"<=",

			// row5
			"0",
			".",
			",",
			")",
			"<",
		};
}
