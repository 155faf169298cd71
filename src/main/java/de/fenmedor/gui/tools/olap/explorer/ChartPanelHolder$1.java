/*
 * Declares an empty package-private class with no fields, constructors or methods.
 */
package de.fenmedor.gui.tools.olap.explorer;

class ChartPanelHolder$1
{
}
