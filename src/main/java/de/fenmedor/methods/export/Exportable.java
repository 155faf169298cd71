package de.fenmedor.methods.export;

/**
 * Defines the interface for all Components that implement Exporting-Methods.
 */
public interface Exportable {
}
