/*
 * Draws a Printable directly onto this Swing component's own Graphics, so output meant for a
 * printer can be shown on screen. Each repaint prints page 0 in landscape format, and a
 * PrinterException goes to the shared error handler rather than propagating.
 */
package de.fenmedor;

import java.awt.Graphics;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;

import javax.swing.JComponent;

/**
 * This class extends JComponent. It paints the internal Printable onto the
 * component's graphics-object.
 */
class PrintingComponent extends JComponent {
    
    private final Printable printable;
	final FileDialogue$3 owner;

    PrintingComponent(FileDialogue$3 owner,Printable printable) {
		this.owner = owner;
        this.printable = printable;
}

    @Override
    protected void paintComponent(Graphics g) {
        PageFormat pf = new PageFormat();
        pf.setOrientation(PageFormat.LANDSCAPE);
        Paper paper = new Paper();
        paper.setSize(600, 400);
        try {
		    // Only page index 0 is drawn; any further pages the Printable provides never appear
		    // here.
		    printable.print(g, pf, 0);
	    } catch (PrinterException e) {
            de.fenmedor.util.LogSetup.getErrorHandler().systemError("Printing.Error","",e);
	    }
    }
}
