package de.fenmedor.methods.olap;

import org.palo.api.OlapObject;

/**
 * Resolves the OLAP object an encoded key names.
 */
public interface DimensionOrder {
	/**
	 * The interface fixes neither the key format nor the result for an unknown key.
	 */
	OlapObject resolveObject(String key);
}
