package de.fenmedor.gui.controls;

/**
 * The validation result of a property form, merged from its controls.
 */
public class ValidationModel extends CompositeValidationResultModel {
}
