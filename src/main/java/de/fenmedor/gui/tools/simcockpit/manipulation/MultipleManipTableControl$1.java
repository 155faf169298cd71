/*
 * Declares an empty package-private class with no fields or methods.
 */
package de.fenmedor.gui.tools.simcockpit.manipulation;

class MultipleManipTableControl$1 {
}
