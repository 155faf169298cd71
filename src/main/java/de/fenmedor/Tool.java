package de.fenmedor;

/**
 * A component that is a tool of the program's window.
 */
public interface Tool extends IComponent {
}
