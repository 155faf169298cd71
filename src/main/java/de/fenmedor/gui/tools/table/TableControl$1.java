/*
 * Declares an empty package-private class with no members or behavior.
 */
package de.fenmedor.gui.tools.table;

class TableControl$1 {
}
