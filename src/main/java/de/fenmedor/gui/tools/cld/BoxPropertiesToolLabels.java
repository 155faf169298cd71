/*
 * Shared label texts for the box-properties sheet tools, each read once from the "GUI" bundle of
 * I18N when the interface is first initialized. Implementing SheetTool lets a tool inherit these
 * constants directly. Because they are static final, later changes to what the bundle returns are
 * not reflected until the class is reloaded.
 */
package de.fenmedor.gui.tools.cld;

import de.fenmedor.gui.tools.SheetTool;
import de.fenmedor.i18n.I18N;

public interface BoxPropertiesToolLabels extends SheetTool {
	public static final String descriptionLabel = I18N.get(
			"GUI").getString("IBoxPropertiesTool.Description.label");

	public static final String quantificationLabel = I18N
			.get("GUI")
			.getString("IBoxPropertiesTool.Quantification.label");

	public static final String rbpExpressionLabel = I18N
			.get("GUI")
			.getString("BoxPropertiesTool.Rbp_Exp");

	public static final String rbpDescriptionLabel = I18N.get(
			"GUI").getString("BoxPropertiesTool.Rbp_Des");

	public static final String chartEditorLabel = I18N.get(
			"GUI").getString("BoxPropertiesTool.Chart_Editor");
	public static final String chartEditorInputLabel = I18N.get(
			"GUI").getString("BoxPropertiesTool.Chart_Editor_input");

	public static final String formulaEditorLabel = I18N.get(
			"GUI").getString("BoxPropertiesTool.Formula_Editor");
}
