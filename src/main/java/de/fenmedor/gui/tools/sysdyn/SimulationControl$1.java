/*
 * Declares an empty package-private class that has no members or behaviour.
 */
package de.fenmedor.gui.tools.sysdyn;

class SimulationControl$1 {}
