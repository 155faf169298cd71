/*
 * Declares a package-private class with no members.
 */
package de.fenmedor.gui.tools.diagrams.kits;

class CLDKit$1 {}
