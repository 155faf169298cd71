/*
 * Declares one upgrade step: the version it produces and an in-place document rewrite.
 */
package de.fenmedor.model.xml;

import de.fenmedor.Identifiable;

import org.w3c.dom.Document;

public interface VersionUpgrade
		extends Identifiable
{
	String getTargetVersion();

	boolean upgrade(Document doc);
}
