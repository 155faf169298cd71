package de.fenmedor.gui.controls;

/**
 * The validation result a report list of a panel shows.
 */
public class ValidationDisplay extends CompositeValidationResultModel {
}
