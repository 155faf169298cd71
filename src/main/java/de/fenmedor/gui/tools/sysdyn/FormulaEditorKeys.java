package de.fenmedor.gui.tools.sysdyn;

import de.fenmedor.gui.tools.SheetTool;

/**
 * Button keys of the formula editor.
 */
public interface FormulaEditorKeys extends SheetTool {

  /**
   * Keys of the formula editor buttons. The first three are resource keys of
   * special keys, all others are the tokens themselves.
   */
  public final static String[] keys = { "IFormulaEditorTool.leftKey",
      "IFormulaEditorTool.rightKey", "IFormulaEditorTool.deleteKey", "exp()",
      "<>", "^", "%", "/", "*", ">", "7", "8", "9", "-", ">=", "4", "5", "6",
      "+", "==", "1", "2", "3", "(", "<=", "0", ".", ",", ")", "<" };

}
