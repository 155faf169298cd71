/*
 * Marker interface: it adds nothing to DiagramProvider and only tags OLAP extensions.
 */
package de.fenmedor.methods.olap;

import de.fenmedor.DiagramProvider;

public interface OlapExtension extends DiagramProvider {
}
