/*
 * Prints a snapshot of a Swing container under a header band showing a title text, taking the
 * container, header and print attributes as action arguments. actionPerformed fills in defaults
 * and then picks one of two paths by platform. printWithPreview lets the user choose a print
 * service, shows a confirmation dialog with a preview of the page, and then submits the job.
 * printDirectly hands the same page drawing to a PrinterJob, which shows its own dialog. Both
 * paths build a one-page Printable that draws the header label scaled to the band and the
 * container scaled to fit below it.
 */
package de.fenmedor;

import de.fenmedor.actions.ArgumentAction;
import de.fenmedor.gui.swing.DecisiveLabel;
import de.fenmedor.util.LogConfigurator;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.Calendar;

import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.SimpleDoc;
import javax.print.attribute.HashDocAttributeSet;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.swing.JComponent;
import javax.swing.JOptionPane;

/**
 * Prints the current Values of the Tool.
 */
class FileDialoguePrintAction extends ArgumentAction {

        /**
         * Supplies the frame, dialog handler and context manager used for defaults and for
         * choosing the print service.
         */
        final FileDialogue outer;

    FileDialoguePrintAction(FileDialogue dialogue, String name) {
      super(name);
      outer=dialogue;
    }

        @Override
        public void actionPerformed(ActionEvent ae) {
            // The arguments are positional: container, header text, request attributes. Any of
            // them may be null, and an argument of another type fails at its cast.
            Container c = (Container) getArgument(0);
            String s = (String) getArgument(1);
            PrintRequestAttributeSet att = (PrintRequestAttributeSet) getArgument(2);
            // Without a container, the whole content pane of the application frame is printed.
            if (c == null)
                c = outer.screenState.getApplicationFrame().getFrame().getContentPane();
            String filename = outer.contextManager.getTitle();
            String editionname = outer.contextManager.getCurrentWorkstep()
                    .getDescription();
            // The default header is an HTML heading with the context title, the current workstep
            // description, the system user name (or "unknown") and the current time.
            if (s == null) {
                s = "<html><h1>" + filename + "<br>" + editionname + "</h1>"
                        + "<h2>by " + System.getProperty("user.name", "unknown")
                        + " at " + Calendar.getInstance().getTime().toString()
                        + "</h2></html>";
            }
            // On Mac the platform print dialog of PrinterJob is used. The preview and the
            // attribute argument apply only on other systems.
            if (MainUtilities.isMac())
                printDirectly(s, c);
            else
                printWithPreview(s, c, att);
        }

        private void printWithPreview(final String h,
                final Container cont, PrintRequestAttributeSet rqa) {
            // An empty set is used when none was passed, and the same set later goes with the job
            // to dj.print.
            if (rqa == null)
                rqa = new HashPrintRequestAttributeSet();
            PrintService ps = outer.screenState.getDialogHandler().choosePrintService(
                    DocFlavor.SERVICE_FORMATTED.PRINTABLE, rqa);
            // When no service is returned, nothing is printed and no preview appears.
            if (ps != null) {
                DocPrintJob dj = ps.createPrintJob();
                HashDocAttributeSet dat = new HashDocAttributeSet();
                Printable p = new Printable() {
                    // Both fields are set once in the initializer block from the captured final
                    // parameters.
                    DecisiveLabel dl;

                    Container c;

                    {
                        dl = new DecisiveLabel(h);
                        // The initial width follows the container, but print resizes the label to
                        // its preferred size on every call.
                        dl.setSize(cont.getWidth(), dl.getHeight());
                        c = cont;
                    }

                    public int print(Graphics g, PageFormat pf, int pgNr)
                            throws PrinterException {
                        // Everything fits on a single page, so any index other than 0 ends the
                        // job.
                        if (pgNr != 0)
                            return Printable.NO_SUCH_PAGE;
                        Rectangle r = g.getClipBounds();
                        // The top tenth of the page is the header band. For example, with a clip
                        // height of 700 the header is 70 and the content gets 628.
                        int l = r.height / 10;
                        // The border and separator are drawn in the incoming color before it is
                        // switched to orange for the band fill.
                        g.drawRect(r.x, r.y, r.width - 1, r.height - 1);
                        g.drawLine(0, l, r.width - 1, l);
                        g.setColor(Color.orange);
                        g.fillRect(r.x + 1, r.y + 1, r.width - 2, l - 1);
                        // Drawing into a copy keeps clip and transform changes away from g, which
                        // is reused for the content part.
                        Graphics2D g2d = (Graphics2D) g.create();
                        g2d.setClip(r.x + 1, r.y + 1, r.width - 2, l - 2);
                        // Indents the header by a 33rd of the width using integer division, so a
                        // width of 660 gives 20.
                        g2d.translate((double) r.x + r.width / 33, r.y);
                        // updateUI reinstalls the label's UI delegate before its preferred size is
                        // read on each call.
                        dl.updateUI();
                        dl.setSize(dl.getPreferredSize());
                        // Scales the label so its height fits the band minus the border. For
                        // example, a band of 70 with a label of 34 px gives a ratio of 2.0.
                        double ratio = (((double) (l - 2)) / dl.getHeight());
                        g2d.scale(ratio, ratio);
                        try {
                            // A NullPointerException while printing the label is swallowed,
                            // leaving the band empty while the rest of the page is still drawn.
                            dl.print(g2d);
                        } catch (java.lang.NullPointerException npe) {
                            // ignored
                        }
                        g2d.scale(1 / ratio, 1 / ratio);
                        g2d.dispose();
                        Graphics2D g2d2 = (Graphics2D) g.create();
                        // The content clip starts just below the band and stays inside the border.
                        g2d2.setClip(r.x + 1, r.y + 1 + l, r.width - 2,
                                r.height - 2 - l);
                        double x = 0;
                        double xRatio = (((double) r.width - 2) / c.getWidth());
                        double yRatio = (((double) r.height - 2 - l) / c
                                .getHeight());
                        // Uniform scale so the whole container fits. When width has room to spare,
                        // x centers it horizontally.
                        double xyRatio = Math.min(xRatio, yRatio);
                        // With a usable width of 500, a content height of 628 and a 200 by 628
                        // container, xRatio is 2.5 and yRatio 1.0, so the scale is 1.0 and x is
                        // (500 - 200) / 2 = 150. When height has room to spare instead, x stays 0
                        // and the content is top-aligned.
                        if (xRatio > yRatio) {
                            x = (r.width - 2 - xyRatio * c.getWidth()) / 2;
                        }
                        g2d2.translate(r.x + x, r.y + l);
                        g2d2.scale(xyRatio, xyRatio);
                        try {
                            // As with the label, a NullPointerException here is dropped and the
                            // page is still reported as existing.
                            c.print(g2d2);
                        } catch (java.lang.NullPointerException npe) {
                            // ignored
                        }
                        g2d2.scale(1 / xyRatio, 1 / xyRatio);
                        g2d2.dispose();
                        return Printable.PAGE_EXISTS;
                    }
                };
                // The preview draws the same Printable that is then sent to the printer.
                JComponent preview = new PrintableComponent(this, p);
                // Fixed size for the preview area inside the confirmation dialog.
                preview.setPreferredSize(new Dimension(600, 400));

                // Only OK submits the job. Cancel or closing the dialog drops it.
                if (JOptionPane.showConfirmDialog(null, preview, "Preview",
                        JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION)
                    try {
                        // The Printable is wrapped with an empty document attribute set, while the
                        // request attributes passed to the service choice go with the job.
                        dj.print(new SimpleDoc(p,
                                DocFlavor.SERVICE_FORMATTED.PRINTABLE, dat),
                                rqa);
                    } catch (PrintException pre) {
                        // Print failures are reported through the shared error handler, as is any
                        // other exception raised while submitting.
                        LogConfigurator.getErrorHandler().errorMessage(
                                pre.getLocalizedMessage());
                    } catch (Exception ex) {
                        LogConfigurator.getErrorHandler().errorMessage(
                                ex.getLocalizedMessage());
                    }
            }
        }

        /**
         * Draws the same page layout as printWithPreview, but without a preview or caller-supplied
         * attributes.
         */
        private void printDirectly(final String h, final Container cont) {
            Printable p = new Printable() {
                DecisiveLabel dl;

                Container c;

                {
                    dl = new DecisiveLabel(h);
                    dl.setSize(cont.getWidth(), dl.getHeight());
                    c = cont;
                }

                public int print(Graphics g, PageFormat pf, int pgNr)
                        throws PrinterException {
                    if (pgNr != 0)
                        return Printable.NO_SUCH_PAGE;
                    Rectangle r = g.getClipBounds();
                    int l = r.height / 10;
                    g.drawRect(r.x, r.y, r.width - 1, r.height - 1);
                    g.drawLine(0, l, r.width - 1, l);
                    g.setColor(Color.orange);
                    g.fillRect(r.x + 1, r.y + 1, r.width - 2, l - 1);
                    Graphics2D g2d = (Graphics2D) g.create();
                    g2d.setClip(r.x + 1, r.y + 1, r.width - 2, l - 2);
                    g2d.translate((double) r.x + r.width / 33, r.y);
                    dl.updateUI();
                    dl.setSize(dl.getPreferredSize());
                    double ratio = (((double) (l - 2)) / dl.getHeight());
                    g2d.scale(ratio, ratio);
                    try {
                        dl.print(g2d);
                    } catch (java.lang.NullPointerException npe) {
                        // ignored
                    }
                    g2d.scale(1 / ratio, 1 / ratio);
                    g2d.dispose();
                    Graphics2D g2d2 = (Graphics2D) g.create();
                    g2d2.setClip(r.x + 1, r.y + 1 + l, r.width - 2, r.height
                            - 2 - l);
                    double x = 0;
                    double xRatio = (((double) r.width - 2) / c.getWidth());
                    double yRatio = (((double) r.height - 2 - l) / c
                            .getHeight());
                    double xyRatio = Math.min(xRatio, yRatio);
                    if (xRatio > yRatio) {
                        x = (r.width - 2 - xyRatio * c.getWidth()) / 2;
                    }
                    g2d2.translate(r.x + x, r.y + l);
                    g2d2.scale(xyRatio, xyRatio);
                    try {
                        c.print(g2d2);
                    } catch (java.lang.NullPointerException npe) {
                        // ignored
                    }
                    g2d2.scale(1 / xyRatio, 1 / xyRatio);
                    g2d2.dispose();
                    return Printable.PAGE_EXISTS;
                }
            };

            PrinterJob pj = PrinterJob.getPrinterJob();
            pj.setPrintable(p);
            // printDialog returns false on cancel, and then nothing is printed. Print errors go
            // only to the standard error stream, not to the user.
            if (pj.printDialog())
                try {
                    pj.print();
                } catch (PrinterException e) {
                    e.printStackTrace();
                }
		}
}
