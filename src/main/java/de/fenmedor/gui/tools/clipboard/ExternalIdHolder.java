/*
 * Contract for objects that carry a settable external id string.
 */
package de.fenmedor.gui.tools.clipboard;

public interface ExternalIdHolder {

	public abstract String getExternalId();

	public abstract void setExternalId(String externalId);

}
