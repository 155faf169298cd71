/*
 * Swing component that shows a Printable on screen by letting it print page 0 straight onto the
 * component's Graphics; a PrinterException goes to the error handler instead of being thrown.
 */
package de.fenmedor;

import de.fenmedor.actions.IDecisiveAction;
import de.fenmedor.util.LogConfigurator;

import java.awt.Graphics;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;

import javax.swing.JComponent;

/**
 * Zeigt den Inhalt eines Printable als Komponente an.
 */
class PrintableComponent extends JComponent {
    final Printable printable;
    final IDecisiveAction owner;

    PrintableComponent(IDecisiveAction owner, Printable printable) {
        this.owner = owner;
        this.printable = printable;

    }

    /**
     * Zeichnet die erste Seite des Printable im Querformat.
     */
    @Override
    protected void paintComponent(Graphics gr) {
        PageFormat pf = new PageFormat();
        // The Printable receives this landscape format, so it lays out page 0 as a landscape page.
        pf.setOrientation(PageFormat.LANDSCAPE);
        Paper p = new Paper();
        p.setSize(600.0, 400.0);
        try {
            printable.print(gr, pf, 0);
        } catch (PrinterException ex) {
            LogConfigurator.getErrorHandler().systemError("Printing.Error", "", ex);
        }
    }
}
