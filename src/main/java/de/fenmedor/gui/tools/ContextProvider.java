package de.fenmedor.gui.tools;

/**
 * Marks a frame that provides the editing context to the tools it hosts.
 */
public interface ContextProvider {
}
