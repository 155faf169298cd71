/*
 * Declares no members of its own beyond those inherited from Identifiable.
 */
package de.fenmedor.methods.olap;

import de.fenmedor.Identifiable;

public interface OlapAware extends Identifiable
{
}
