/*
 * Defines an empty package-private class that holds no state and has only Java's implicit default
 * constructor.
 */
package de.fenmedor.gui.tools.importing;

class SeriesImportControl$1
{
}
