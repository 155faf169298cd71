package de.fenmedor;

/**
 * A service component of the program, known to its container by its role.
 */
public interface DiagramProvider extends Identifiable {
}
