/*
 * Declares an empty package-private class in the diagrams package, with no fields or methods.
 */
package de.fenmedor.gui.tools.diagrams;

class DiagramGraph$1 {}
