/*
 * Declares a single cleanup call; the shown implementer returns how many elements it destroyed.
 */
package de.fenmedor.methods.graph;

public interface Purger {
	public int purge();
}
