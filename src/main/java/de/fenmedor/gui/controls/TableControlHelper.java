/*
 * Declares a package-private class with no fields, constructors or methods.
 */
package de.fenmedor.gui.controls;

class TableControlHelper {
}
