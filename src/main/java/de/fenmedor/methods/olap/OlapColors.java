/*
 * Shared colors for OLAP displays, taken from DiagramUtilities; the secondary and grid colors are
 * the same green.
 */
package de.fenmedor.methods.olap;

import de.fenmedor.gui.tools.diagrams.DiagramUtilities;

import java.awt.Color;

public interface OlapColors {
	public static final Color primaryColor   = DiagramUtilities.blue;
	
	public static final Color secondaryColor = DiagramUtilities.green;  

	public static final Color gridColor = DiagramUtilities.green;  
}
