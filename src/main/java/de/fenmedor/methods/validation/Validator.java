package de.fenmedor.methods.validation;

/**
 * Marker type for the services that take part in validating a model.
 */
public interface Validator {
}
