package de.fenmedor.gui.print;

import de.fenmedor.ResourceLoader;
import de.fenmedor.gui.swing.DecisiveCheckBox;
import de.fenmedor.gui.swing.DecisiveLabel;
import de.fenmedor.gui.swing.FontRadioButton;
import de.fenmedor.gui.swing.StyledButton;
import de.fenmedor.gui.swing.StyledComboBox;
import de.fenmedor.i18n.I18N;
import de.fenmedor.i18n.IMessageBundle;
import de.fenmedor.util.LogConfigurator;

import java.awt.AWTError;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.print.PrintService;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.util.WindowUtils;
import org.jgraph.JGraph;

/**
 * Print dialog for a JGraph offering printer selection, page setup,
 * scaling options and a page preview.
 * 
 * @see java.awt.print.Pageable
 * @see java.awt.print.Printable
 */
public class PrintDialog extends JDialog
{
  private StyledComboBox printerCombo; // A list of printers.

  private StyledButton editButton; // Opens printer dialog window.

  private MarginPreview preview; // Displays a thumb page preview.

  private PageGrid pageInfo; // Shows detailed page information.

  private DecisiveCheckBox markerBox; // True if the numbered page marker should show.

  private StyledButton printButton; // Prints the current page.

  private StyledButton nextButton; // Moves to the next page.

  private StyledButton previousButton; // Moves to the previous page.

  private StyledButton printAllButton; // Prints all pages.

  private StyledButton closeButton; // Closes the dialog.

  private StyledButton setupButton; // Invokes the setup dialog.

  private PrinterJob printerJob; // The current printer.

  private PrintJobController printablePages; // Allows use of Printable data.

  private PageFormat pageFormat;

  private IMessageBundle messages; // Needs to store the locale-dependent messages.

  private FontRadioButton actualSizeRadio; // Scale graph to 100%.

  private FontRadioButton fitPageRadio; // Scale graph to current paper size.

  private FontRadioButton scaleRadio; // Scale graph by user selected scale factor.

  private JSpinner scaleSpinner; // User selected scale factor.

  JGraph graph; // JGraph to be printed.

  private Object[] selectedCells;

  /* Listens for changes to the scaling options and repaints this dialog's
   * pages, since any change affects how they are printed.
   */
  private ActionListener refreshListener = new ActionListener() {
    public void actionPerformed(ActionEvent ae) {
      scaleSpinner.setEnabled(scaleRadio.isSelected());
      // Going back to the first page is needed because a scale change can shrink the page grid and
      // leave the old page index past the end.
      setPage(0, 0);
      // The page array must be rebuilt before the repaint, or the preview and page info would
      // still show the old grid.
      printablePages.createBook(); // Reconfigures the page array.
      refreshView();
    }
  };

  /* Instantiates a new PrintDialog with the given dialog owner for the
   * given graph.
   */
  public PrintDialog(Frame owner, JGraph jgraph) {
    // The title is looked up directly because super must be the first statement, so the messages
    // field cannot be used yet.
    super(owner, I18N.get("GUI").getString("GraphicsPrintDialog.Print"), true);

    messages = I18N.get("GUI");
    graph = jgraph;
    // This is created before createControls because the preview and page info panel are built from
    // it.
    printablePages = new PrintJobController(this); // Calculates and stores the actual pages.
    // If no printer job can be created, the error is only logged and printerJob stays null, so
    // later print actions would fail.
    try {
      printerJob = PrinterJob.getPrinterJob();
      printerJob.setJobName("FENMEDOR MODELER Printing");
    }
    catch (AWTError err) {
      LogConfigurator.getErrorHandler().errorMessage(err.toString());
    }

    configureWindow();
    createControls();
    layoutComponents();
    addListeners();
    // This must run last, since page computation may call back into computeScale and read the
    // radio buttons created above.
    printablePages.createBook();
  }

  /* Sets this dialog's size and location based on the current screen size,
   * and specifies the dialog's close operation.
   */
  private void configureWindow() {
    // Closing is routed through windowClosing to closeDialog, so the graph selection is restored
    // and the dialog is only hidden.
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    final Dimension ss = Toolkit.getDefaultToolkit().getScreenSize();
    // For example, a 1920x1080 screen gives a 1280x720 dialog; the centering point depends on this
    // size, so the size is set first.
    setSize(ss.width * 2 / 3, ss.height * 2 / 3);
    setLocation(WindowUtils.getPointForCentering(this));
  }

  /* Creates the dialog's controls, including the combo box listing the
   * printers available to the system.
   */
  private void createControls() {
    printerCombo = createPrinterCombo();
    editButton = new StyledButton("", ResourceLoader.loadIcon("print_edit.gif"));
    setupButton = new StyledButton("", ResourceLoader.loadIcon("pagesetup.gif"));
    preview = new MarginPreview(printablePages);
    ButtonGroup group = new ButtonGroup();
    actualSizeRadio = new FontRadioButton(messages.getString("GraphicsPrintDialog.ActualSize"));
    fitPageRadio = new FontRadioButton(messages.getString("GraphicsPrintDialog.fitOnOnePage"));
    scaleRadio = new FontRadioButton(messages.getString("GraphicsPrintDialog.scaleFactor"));
    group.add(actualSizeRadio);
    group.add(fitPageRadio);
    group.add(scaleRadio);
    actualSizeRadio.setSelected(true); // Actual size by default.
    scaleSpinner = new JSpinner(new SpinnerNumberModel(1.0, 0.01, 100.0, 0.1));
    scaleSpinner.setEnabled(false); // Until the scale radio is selected.
    pageInfo = new PageGrid(printablePages, preview, PrintDialog.this);
    markerBox = new DecisiveCheckBox(messages.getString("GraphicsPrintDialog.showMarker"));
    printButton = new StyledButton(messages.getString("GraphicsPrintDialog.printPage"));
    nextButton = new StyledButton(messages.getString("GraphicsPrintDialog.nextPage"));
    previousButton = new StyledButton(messages.getString("GraphicsPrintDialog.previousPage"));
    // Sets up the buttons to match page index 0, the same as setPage(0, 0) does.
    previousButton.setEnabled(false); // Disabled on ctor because current page is first.
    printAllButton = new StyledButton(messages.getString("GraphicsPrintDialog.printAllPages"));
    closeButton = new StyledButton(messages.getString("FindDialog.close"));

    // With no print services at all, printing is disabled, but the edit and setup buttons stay
    // active.
    if (printerCombo.getItemCount() == 0) {
      printButton.setEnabled(false);
      printAllButton.setEnabled(false);
    }
  }

  private void layoutComponents() {
    final MigLayout l;

    l = new MigLayout("insets dialog,wrap", "[]para[grow 200]");
    setLayout(l);
    add(createLabel(messages.getString("GraphicsPrintDialog.printer")));
    add(createLabel(messages.getString("GraphicsPrintDialog.pagePreview")));
    add(printerCombo, "split 3,wmin 150");
    add(editButton);
    add(setupButton);
    // The preview spans seven rows so it stays beside the whole left column of controls.
    add(wrapInPanel(preview), "grow, spany 7");
    add(createLabel(messages.getString("GraphicsPrintDialog.format")), "gaptop 10");
    add(actualSizeRadio, "gapleft 10");
    add(fitPageRadio, "gapleft 10");
    add(scaleRadio, "gapleft 10, split 2");
    add(scaleSpinner);
    add(createLabel(messages.getString("GraphicsPrintDialog.pageOverview")));
    add(wrapInPanel(pageInfo), "grow,push,spany 2");
    add(markerBox, "split 4,gapright push");
    add(previousButton);
    add(nextButton);
    add(printButton);
    add(createButtonPanel(), "gaptop 20,span 2,grow");
  }

  private JPanel wrapInPanel(final JComponent c) {
    final JPanel p;

    p = new JPanel();
    p.setBorder(new EtchedBorder());
    p.setLayout(new BorderLayout());
    p.add(c);

    return p;
  }

  private JPanel createButtonPanel() {
    final MigLayout l;
    final JPanel p;

    // The tags let MigLayout place the OK and Cancel buttons in the order the platform expects.
    l = new MigLayout("insets 0, nogrid, fillx, aligny 100%, gapy unrel");
    p = new JPanel();
    p.setLayout(l);
    p.add(printAllButton, "tag ok");
    p.add(closeButton, "tag cancel");

    return p;
  }

  /* Returns a combo box containing the names of the printers available to
   * the system, with the default printer selected.
   */
  private StyledComboBox createPrinterCombo() {
    /* Looks up all installed (and available) printers.
     * Adds printer names to combo box.
     * Selects the default printer in the combo box.
     */
    StyledComboBox pCombo = new StyledComboBox();

    final PrintService[] services = PrinterJob.lookupPrintServices();
    // This uses a fresh printer job only to find the default service, not the dialog's own job.
    final PrintService defaultService = PrinterJob.getPrinterJob().getPrintService();

    int default_index = -1;
    for (int i = 0; i < services.length; i++) {
      final PrintService ps = services[i];
      // If no service matches the default, nothing is selected explicitly and the combo keeps its
      // usual first item.
      if (ps.equals(defaultService)) default_index = i;
      pCombo.addItem(ps.getName());
    }

    if (default_index >= 0) pCombo.setSelectedIndex(default_index);

    return pCombo;
  }

  /**
   * Printers are matched by display name, so the first entry with an equal name wins; if there is
   * no match, the selection stays the same.
   */
  private void selectPrinter(PrintService ps) {
    String name = ps.getName();
    int count = printerCombo.getItemCount();
    for (int i = 0; i < count; i++) {
      if (printerCombo.getItemAt(i).equals(name)) {
        printerCombo.setSelectedIndex(i);
        return;
      }
    }
  }

  private void closeDialog() {
    // This puts back the selection that setGraph cleared, so the highlighted cells do not show up
    // in the print.
    if (selectedCells != null && selectedCells.length > 0) graph.setSelectionCells(selectedCells);
    setVisible(false);
  }

  /* Registers the listeners of the window and its controls. */
  private void addListeners() {
    /* Closes this dialog window when the window closing event is received. */
    addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent we) {
        closeDialog();
      }

      @Override
      public void windowOpened(WindowEvent we) {
        repaint();
      }
    });

    // Initialize our close button's listener
    closeButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        closeDialog();
      }
    });

    KeyStroke escStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
    ActionListener escActionListener = new ActionListener() {
      public void actionPerformed(ActionEvent actionEvent) {
        closeDialog();
      }
    };

    // Escape closes the dialog from any focused child, the same as the Close button.
    getRootPane().registerKeyboardAction(escActionListener, escStroke, JComponent.WHEN_IN_FOCUSED_WINDOW);

    /*
     * Opens the system print dialog for the current pages. If the user
     * confirms the dialog, the chosen printer is selected in this dialog's
     * printer combo.
     */
    editButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        // The job needs the current pages before its dialog opens so the page ranges offered are
        // correct.
        printerJob.setPageable(printablePages.createBook());
        if (printerJob.printDialog()) selectPrinter(printerJob.getPrintService());
      }
    });

    printerCombo.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        applyPrinter();
      }
    });
    /*
     * When a printer is selected in this dialogs printer combo box, an action
     * event triggers the execution of the applyPrinter action method.
     */

    setupButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        PageFormat defaultFormat = defaultPageFormat();
        PageFormat newFormat = printerJob.pageDialog(defaultFormat);
        // pageDialog returns the same object when it is cancelled, so comparing references shows
        // whether the user accepted a new format.
        if (newFormat != defaultFormat) {
          pageFormat = newFormat;
          setPage(0, 0);
          printablePages.createBook();
          refreshView();
        }
      }
    });

    actualSizeRadio.addActionListener(refreshListener);
    fitPageRadio.addActionListener(refreshListener);
    scaleRadio.addActionListener(refreshListener);
    scaleSpinner.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent ce) {
        setPage(0, 0);
        printablePages.createBook();
        refreshView();
      }
    });

    // Toggles the page markers in the preview
    markerBox.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        printablePages.showMarker = markerBox.isSelected();
        preview.repaint();
      }
    });
    /*
     * Action listener for the next and prev-page buttons. Moves the current
     * page and repaints the preview and the page information.
     */
    ActionListener listener = new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        if (ae.getSource() == nextButton) // Next button clicked.
          movePage(1);
        else
          // Previous button clicked.
          movePage(-1);
        refreshView();
      }
    };

    nextButton.addActionListener(listener);
    previousButton.addActionListener(listener);

    /*
     * Print current page button handler.
     */
    printButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        try {
          printablePages.printPages(printerJob);
        }
        catch (PrinterException pe) {
          LogConfigurator.getErrorHandler().errorMessage(pe.getMessage());
        }
      }
    });

    /*
     * Print all button's listener. Disables the dialog while all pages are
     * printed and closes it when printing succeeded.
     */

    printAllButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        setTitle(messages.getString("GraphicsPrintDialog.waitPrint"));
        // The dialog is disabled while printAll runs on the event thread; finally turns it back on
        // even after a failure.
        setEnabled(false);
        try {
          printablePages.printBook(printerJob);
          // This closes only when printAll returned without an exception.
          closeDialog();
        }
        catch (PrinterException pe) {
          LogConfigurator.getErrorHandler().errorMessage(pe.getMessage());
        }
        finally {
          setTitle(messages.getString("GraphicsPrintDialog.Print"));
          setEnabled(true);
        }
      }
    });
  }

  /**
   * @param direction
   *          -1=previous 1=next
   */
  private void movePage(int direction) {
    final int idx = printablePages.getCurrentPageIndex() + direction;
    // Out-of-range moves are ignored, so extra clicks at the first or last page do nothing.
    if ((idx < 0) || (idx >= printablePages.getNumberOfPages())) return;
    final Point gridSize = printablePages.getPageGridSize();
    // This turns a linear index into grid coordinates using gridSize.y as the row length; for
    // example, with y = 3, index 7 gives (2, 1).
    setPage(idx / gridSize.y, idx % gridSize.y);
  }

  private DecisiveLabel createLabel(String text) {
    return new DecisiveLabel(text);
  }

  /* Invokes repaint on this dialogs preview and page info panel. */
  private void refreshView() {
    pageInfo.repaint();
    preview.repaint();
  }

  /* Sets this dialogs selected printer to the printer selected in this
   * dialogs printer combo, and updates the encapsulated print job to the
   * new printer.
   */
  private void applyPrinter() {
    String name = (String) printerCombo.getSelectedItem();
    PrintService ps = null;
    PrintService[] services = PrinterJob.lookupPrintServices();
    // Services are looked up again by name, because the combo holds only strings.
    for (int i = 0; i < services.length; i++) {
      if (services[i].getName().equals(name)) {
        ps = services[i];
        try {
          printerJob.setPrintService(ps);
        }
        catch (PrinterException pe) {
          LogConfigurator.getErrorHandler().errorWithCause("set print service", pe);
        }
        // Only the first service with a matching name is applied; if none matches, the job keeps
        // its printer.
        break;
      }
    }
  }

  /**
   * @return the page format; if not yet set, a default one is created with
   *         small margins and the orientation that needs fewer pages
   */
  PageFormat defaultPageFormat() {
    // The default is computed once and cached; after that only the setup dialog replaces
    // pageFormat.
    if (pageFormat == null) {
      // if not yet set we set the default;
      pageFormat = printerJob.defaultPage();
      Paper paper = pageFormat.getPaper();
      if (paper != null) {
        double paperHeight = paper.getHeight();
        double paperWidth = paper.getWidth();
        // margin in points, roughly 0.65 cm
        final int margin = (int) Math.round(18.538582677165355);
        final double actualWidth = paperWidth - 2 * margin;
        final double actualHeight = paperHeight - 2 * margin;
        paper.setImageableArea(margin, margin, actualWidth, actualHeight);
        pageFormat.setPaper(paper);
      }
      // try to compute the best orienation
      // we just... in LANDSCAPE, switch to PORTRAIT and
      // see whether the total number of pages is higher
      // if yes, the set back to landscape;
      pageFormat.setOrientation(PageFormat.LANDSCAPE);
      final int prevCount = printablePages.getNumberOfPages();
      pageFormat.setOrientation(PageFormat.PORTRAIT);
      // Landscape wins only when portrait needs strictly more pages; on a tie, portrait is kept.
      if (prevCount < printablePages.getNumberOfPages()) pageFormat.setOrientation(PageFormat.LANDSCAPE);
    }

    return pageFormat;
  }

  /* Determines and returns this dialogs scale factor based on the boolean
   * value of the option radio buttons.
   */
  double computeScale() {
    if (actualSizeRadio.isSelected()) {
      return 1.0;
    }
    else if (scaleRadio.isSelected()) {
      return ((Double) scaleSpinner.getValue()).doubleValue();
    }
    else { // Fit the entire graph on a single page
      // A graph with zero preferred width or height makes this division give infinity.
      final Dimension dim = graph.getPreferredSize();
      final PageFormat pf = defaultPageFormat();
      // The smaller ratio keeps both dimensions within one page; for example, 500/1000 and 700/700
      // give 0.5.
      return Math.min(pf.getImageableWidth() / dim.width, pf.getImageableHeight() / dim.height);
    }
  }

  /* Changes the current page and disables the previous or next move buttons. */
  void setPage(int row, int column) {
    printablePages.row = row;
    printablePages.column = column;
    // The index is computed from the new row and column, so the two fields must be set before
    // this call.
    int page = printablePages.getCurrentPageIndex();
    previousButton.setEnabled(page > 0);
    nextButton.setEnabled(page < printablePages.getNumberOfPages() - 1);
  }

  /* Sets the graph to be printed. Its current selection is remembered and
   * cleared, the dialog title is reset and, if the graph changed, the pages
   * are recalculated.
   */
  public void setGraph(JGraph jgraph) {
    // The selection is saved so closeDialog can restore it later; the title and enabled state are
    // reset in case an earlier printAll left them changed.
    selectedCells = jgraph.getSelectionCells();
    jgraph.clearSelection();
    setTitle(messages.getString("GraphicsPrintDialog.Print"));
    setEnabled(true);
    // Pages are rebuilt only when a different graph is passed; the same graph with edited content
    // keeps its old page array.
    if (graph != jgraph) {
      graph = jgraph;
      printablePages.createBook(); // Reconfigures the page array.
    }
    // the preview opens on the first page, and Next page only where the graph has more
    setPage(0, 0);
  }
}
