/*
 * Strategy picking a cube's default dimensions; a null or empty result lets the factory try the
 * next one.
 */
package de.fenmedor.methods.olap.info;

import org.palo.api.Cube;
import org.palo.api.Dimension;

interface DimensionResolver {
	public Dimension[] resolve(Cube cube);
}
