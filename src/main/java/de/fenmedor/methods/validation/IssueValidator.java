package de.fenmedor.methods.validation;

/**
 * A validator whose results are issues of a scenario.
 */
public interface IssueValidator extends Validator2 {
}
