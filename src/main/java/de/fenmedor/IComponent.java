package de.fenmedor;

/**
 * A component the container creates from the composition config and starts by its role.
 */
public interface IComponent extends Method2 {
}
