/*
 * Gives the role under which a component is registered and configured.
 */
package de.fenmedor;

public interface Identifiable {

	public String getRole();
}
