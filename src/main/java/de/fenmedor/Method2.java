package de.fenmedor;

/**
 * A method component of the program, known to its container by its role.
 */
public interface Method2 extends Identifiable {
}
