package de.fenmedor;

import java.awt.Graphics;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;

import de.fenmedor.util.ErrorReporter;

import javax.swing.JComponent;

/**
 * Swing component that draws page 0 of a Printable as its own painted content, using a landscape
 * page format. A PrinterException is reported through ErrorReporter instead of being thrown out of
 * painting.
 */
class PrintableComponent extends JComponent {
	private final Printable printable;
	/*-package*/PrintableComponent(Printable printer) {
		this.printable = printer;
	}
	protected void paintComponent(Graphics g) {
		PageFormat pf = new PageFormat();
		pf.setOrientation(PageFormat.LANDSCAPE);
		Paper p = new Paper();
		p.setSize(600, 400);
		try {
			printable.print(g, pf, 0);
		}
		catch(PrinterException pe) {
			ErrorReporter.getInstance().reportError("Printing.Error", "", pe);
		}
	}
}
