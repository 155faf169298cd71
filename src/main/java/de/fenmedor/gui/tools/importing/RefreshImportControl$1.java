/*
 * Defines an empty package-private class with no fields or methods, visible only within this
 * package.
 */
package de.fenmedor.gui.tools.importing;

class RefreshImportControl$1
{
}
