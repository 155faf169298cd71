/*
 * Holds the ordered labels for the formula editor's keys: index 0 is null, the next three are
 * dotted key names for left, right and delete, and the rest are literal operator, digit and
 * bracket text.
 */
package de.fenmedor.gui.tools.sysdyn;

import de.fenmedor.gui.tools.GuiTool;

public interface FormulaKeys extends GuiTool {
  public final String[] KEYS = {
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
      "7",
      "8",
      "9",
      "-",
      ">=",
      "4",
      "5",
      "6",
      "+",
      "==",
      "1",
      "2",
      "3",
      "(",
      "<=",
      "0",
      ".",
      ",",
      ")",
      "<"};
}
