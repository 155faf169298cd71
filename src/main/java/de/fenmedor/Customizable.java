package de.fenmedor;

/**
 * Marker-Interface.
 */
public interface Customizable {

}
