package de.fenmedor.gui.tools.simcockpit.manipulation;

import de.fenmedor.actions.IDecisiveAction;
import de.fenmedor.actions.AbstractDecisiveAction;
import de.fenmedor.gui.controls.TableControl;
import de.fenmedor.gui.GuiUtilities;
import de.fenmedor.gui.layout.Icons;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.swing.DecisiveMenuItem;
import de.fenmedor.gui.swing.HeaderTooltipTable;
import de.fenmedor.gui.swing.StyledButton;
import de.fenmedor.gui.tools.AbstractMultiSheetTool;
import de.fenmedor.gui.tools.AbstractSheet;
import de.fenmedor.gui.tools.SheetTool;
import de.fenmedor.gui.tools.chart.data.ChartData;
import de.fenmedor.gui.tools.chart.data.ValueTableModel;
import de.fenmedor.gui.tools.diagrams.DiagramUtilities;
import de.fenmedor.gui.tools.simcockpit.Cockpit;
import de.fenmedor.gui.tools.simcockpit.PopupMenuProvider;
import de.fenmedor.gui.tools.simcockpit.SimCockpitUtil;
import de.fenmedor.gui.util.MouseUtilities;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.ComponentLookup;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.Box;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.InputManip;
import de.fenmedor.model.elems.Model;
import de.fenmedor.model.elems.Scenario;
import de.fenmedor.model.elems.SimCockpit;
import de.fenmedor.undo.UndoTransaction;
import de.fenmedor.undo.UndoStorage;
import de.fenmedor.util.LogConfigurator;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class InputManipTableControl extends AbstractSheet implements ChangeListener, Cockpit {
  /** Suffix for GUI representation of input formula type*/
  private static final String inputSuffix = " (" + I18N.get("Glossary").getString("Input") + ")";
  /** Action identifier to insert rows. */
  private final String insertRowsKey = "RBPControl.insertRows";
  /** Action identifier to remove rows. */
  private final String removeRowsKey = "RBPControl.removeRows";
  /**Logging for this class.*/
  protected Logger logger = Logger.getLogger(getClass().getPackage().getName());
  InputManip inputManip;
  private final ManipulatorPopupMenu contextMenu;
  private ScreenState2 application;
  private ComponentLookup toolRegistry;
  private Box box;
  /** The reference Factor to be edited.*/
  private Factor factor;
  private final PropertyChangeListener inputManipListener = new PropertyChangeListener() {

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
      if (evt.getSource() instanceof Factor) {
        setTitleText(factor);
      } else if (evt.getSource() instanceof InputManip) {
        if ("color".equals(evt.getPropertyName()) || "fontcolor".equals(evt.getPropertyName())) {
          setColors();
          presentation.revalidate();
          presentation.repaint();
        }
        setTooltipText();
      }
    }
  };
  private final PropertyChangeListener modelListener = new PropertyChangeListener() {

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
      if (evt.getSource() instanceof Model) {
        //try to refresh editor and graphs
        series.fireTableStructureChanged();
        tableControl.setAbstraction(series);
        refresh(null);
      }
    }
  };
  /**Mouse handler for the table control.*/
  private final MouseAdapter mouseHandler = new MouseAdapter() {

    @Override
    public void mouseClicked(MouseEvent e) {
      // A double click adds the Box that refers to the factor; box stays null when setAbstraction
      // found no such Box.
      if (e.getClickCount() > 1) {
        application.addModelElement(box);
      } else {
        mousePressed(e);
      }
    }

    @Override
    public void mousePressed(MouseEvent e) {
      // Every press reorders the manipulator inside its cockpit, a change stored in its own undo
      // transaction, and this happens before popup handling.
      setTableToFront(inputManip);
      //now for specific behaviour:
      if (MouseUtilities.isPopupOrRightClick(e)) {
        contextMenu.setManipulator(inputManip);
        //shows the popup menu
        // The event is consumed before the menu is shown, so no other listener acts on the same
        // right click.
        e.consume();
        contextMenu.show(InputManipTableControl.this.getPresentation(), e.getX(), e.getY());
      } else { //determine what to do
        if (hitsResizeBounds(e.getPoint())) {
          resizable = true;
        }
        dragOrigin.x = e.getX();
        dragOrigin.y = e.getY();
      }
    }

    @Override
    public void mouseReleased(MouseEvent e) {
      // Releasing ends a resize. The parent container's preferred size is then recomputed from the
      // cockpit, so a table moved or grown past the old edge can still be scrolled into view.
      refresh(null);
      /*adjusts the size of the container to the cockpit*/
      setResizable(false);
      // Casts the parent to SimCockpit and the presentation's parent to JPanel; a release before
      // the control is placed in a cockpit panel fails here.
      SimCockpit cockpit = (SimCockpit) inputManip.getParentElement();
      JPanel container = (JPanel) presentation.getParent();
      container.setPreferredSize(SimCockpitUtil.computeCockpitDimension(cockpit));
    }
  };
  /**Mouse motion handler watches dragging and resizing.*/
  private final MouseMotionAdapter mouseMotionHandler = new MouseMotionAdapter() {

    @Override
    public void mouseDragged(MouseEvent e) {
      super.mouseDragged(e);
      setDragged(true);
      if (isResizable()) {
        /*resize the table */
        /* get new dimensions*/
        int newWidth = e.getX();
        int newHeight = e.getY();
        /*check minimum size*/
        if (newWidth < 100) {
          newWidth = 100;
        }
        if (newHeight < 100) {
          newHeight = 100;
        }
        /*undo transaction as storage scope*/
        UndoTransaction transaction = inputManip.getStorage().createEdit("UndoableEdit.resizeTableManipulator", false);
        try {
          /*change size of the model*/
          inputManip.setWidth(newWidth);
          inputManip.setHeight(newHeight);
        } catch (Throwable transThrowable) {
          transaction.rollback(transThrowable, "InputManipTableControl.resizeTableManipulator");
        } finally {
          // Clearing the drag flag here means the move block below is skipped on a resize event,
          // so one drag either resizes or moves, never both.
          setDragged(false);
          transaction.end();
        }
      }
      // Moves the control by the pointer's offset from dragOrigin, which mousePressed records.
      // Example: origin (10,10), pointer (25,40), position (200,100) gives (215,130).
      if (!MouseUtilities.isPopupOrRightClick(e) && isDragged()) {
        int newX = (int) (inputManip.getXpos() + e.getX() - dragOrigin.getX());
        int newY = (int) (inputManip.getYpos() + e.getY() - dragOrigin.getY());
        //undo transaction as storage scope
        UndoTransaction transaction = inputManip.getStorage().createEdit(I18N.get("Undo").getString("UndoableEdit.changeManipulatorPosition"), true);
        try {
          // The component bounds are set before the model position so the panel follows the
          // pointer at once; both use the same newX and newY.
          presentation.setBounds(newX, newY, inputManip.getWidth(), inputManip.getHeight());
          inputManip.setXpos(newX);
          inputManip.setYpos(newY);
        } catch (Throwable transThrowable) {
          transaction.rollback(transThrowable, "InputManipSliderControl.changeSliderPosition");
        } finally {
          transaction.end();
        }
      }
    }

    @Override
    public void mouseMoved(MouseEvent e) {
      super.mouseMoved(e);
      if (hitsResizeBounds(e.getPoint())) {
        /*sets the cursor to resizing*/
        JComponent presentationPanel = InputManipTableControl.this.getPresentation();
        presentationPanel.setCursor(GuiUtilities.getCursor(Cursor.SE_RESIZE_CURSOR));
      } else {
        /*sets the cursor to default*/
        JComponent presentationPanel = InputManipTableControl.this.getPresentation();
        // Whichever branch runs, the cursor is set on the whole presentation panel, so the resize
        // cursor covers the 30-pixel SE square, matching hitsResizeBounds, and the default cursor
        // everywhere else.
        presentationPanel.setCursor(GuiUtilities.getCursor(Cursor.DEFAULT_CURSOR));
      }
    }
  };
  /**The whole panel including the title label, the table and the buttons.*/
  private JComponent presentation;
  /** An empty JPanel for the top of the presentation. */
  JPanel topSpacer;
  /** An empty JPanel for the bottom of the presentation. */
  JPanel bottomSpacer;
  /**A panel at the bottom of the table containing the buttons.*/
  JPanel buttonPanel;
  /**A panel at the east side.*/
  JPanel eastPanel;
  /**A panel at the west side.*/
  JPanel westPanel;
  /**The title in the top of the table.*/
  JLabel titleLabel;
  private ColorPopupMenu popupMenu;
  private final JButton openButton;
  /** The ValueTableModel for the value table to edit.*/
  private ValueTableModel series;
  /**Shows and edits the value table of the manipulator.*/
  final TableControl tableControl;
  private HeaderTooltipTable table;
  /**Key listener inserting a row on the return key.*/
  private final KeyListener keyHandler = new KeyAdapter() {

    @Override
    public void keyPressed(KeyEvent e) {
      logger.finest("key in table: " + e);
      /*return key inserts a row and edits it. */
      if (e.getKeyCode() == KeyEvent.VK_ENTER && !table.isEditing()) {
        series.insertValueAt(table.getSelectedRow());
        table.setEditingRow(table.getSelectedRow());
      }
    }
  };
  /**Indicates the table is being dragged.*/
  private boolean dragged = false;
  /**Indicates the table is in a resize state.*/
  private boolean resizable = false;
  /**The mouse position where dragging started.*/
  private Point dragOrigin = new Point(0, 0);

  public InputManipTableControl(SheetTool parent_tool, ScreenState2 app) {
    super(parent_tool);
    this.application = app;
    this.toolRegistry = app.getMethods();
    //init composite parts
    popupMenu = new ColorPopupMenu();
    tableControl = createTableControl();
    contextMenu = new ManipulatorPopupMenu(app, this, false);
    openButton = createButton();
    openButton.setText(app.getActionRegistry().getAction("TransformationEditTool.open").getName());
    createPresentation();
    table = configureTable();
  }

  /**
   * Creates the button opening the transformation editor.
   */
  private JButton createButton() {
    return new StyledButton();
  }

  private void createPresentation() {
    presentation = new JPanel(new BorderLayout());
    /** The table panel.*/
    JComponent tablePanel;
    JPanel panel;
    JButton butt;
    JButton butt1;
    /**The top panel contains the title label and two spacers.*/
    panel = new JPanel(new BorderLayout());
    titleLabel = new JLabel("", SwingConstants.CENTER);
    titleLabel.setFont(GuiUtilities.getDefaultFont());
    panel.add(titleLabel);
    /**add spaces in top and bottom of the panel for get the color through.*/
    topSpacer = new JPanel();
    panel.add(topSpacer, BorderLayout.NORTH);
    bottomSpacer = new JPanel();
    panel.add(bottomSpacer, BorderLayout.SOUTH);
    presentation.add(panel, BorderLayout.NORTH);
    /**Add the table*/
    tablePanel = tableControl.getPresentation();
    presentation.add(tablePanel, BorderLayout.CENTER);
    buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    butt = (JButton) createInsertRowAction().asButton();
    butt1 = (JButton) createRemoveRowsAction(false).asButton();
    buttonPanel.add(butt);
    buttonPanel.add(butt1);
    buttonPanel.add(openButton);
    buttonPanel.add(new JLabel(Icons.spacer));//small free space at panel bottom.
    presentation.setBorder(new JTextField().getBorder());

    presentation.add(buttonPanel, BorderLayout.SOUTH);
    /**adds the highlighting panel to east and west. The panel can be colored
     * so that it looks like a rand.*/
    eastPanel = new JPanel();
    presentation.add(eastPanel, BorderLayout.EAST);
    westPanel = new JPanel();
    presentation.add(westPanel, BorderLayout.WEST);
    presentation.addMouseListener(mouseHandler);
    presentation.addMouseMotionListener(mouseMotionHandler);
  }

  private TableControl createTableControl() {
    return new TableControl(application, true, this);
  }

  private HeaderTooltipTable configureTable() {
    HeaderTooltipTable result = tableControl.getTable();
    result.addKeyListener(keyHandler);
    return result;
  }

  @Override
  public Object getAbstraction() {
    return inputManip;
  }

  @Override
  public void setAbstraction(Object abstraction) {
    //remove listeners from the old manipulator
    if (inputManip != null) {
      inputManip.removePropertyChangeListener(inputManipListener);
      // The cast and getModel run on the old manipulator's Scenario ancestor with no null check; a
      // manipulator no longer under a Scenario fails here.
      Model model = ((Scenario) inputManip.getAncestorByClass(Scenario.class)).getModel();
      if (model != null) {
        model.removePropertyChangeListener(modelListener);
      }
    }
    // Only an InputManip with a Scenario ancestor is taken. Any other argument keeps the old
    // state, while its listeners are already removed; refresh still runs at the end.
    if (abstraction instanceof InputManip && ((InputManip) abstraction).getAncestorByClass(Scenario.class) != null) {
      //set ivar
      inputManip = (InputManip) abstraction;
      inputManip.addPropertyChangeListener(inputManipListener);
      //init composite parts
      /**The new reference factor to edit.*/
      factor = (Factor) ((InputManip) abstraction).getRef();
      // The same listener also watches the referenced Factor, so a rename or unit change refreshes
      // the title.
      factor.addPropertyChangeListener(inputManipListener);
      //special handling according new reference time series
      Scenario scenario = (Scenario) inputManip.getAncestorByClass(Scenario.class);
      /*listen to changes of the model*/
      Model model = scenario.getModel();
      if (model != null) {
        model.addPropertyChangeListener(modelListener);
      }
      if (tableControl == null) {
        createPresentation();
      }
      // This subclass reports edits to the SimCockpitTool only when the new value differs from the
      // old one, and still stores the value in every case. getValueAt must not return null.
      series = new ValueTableModel(factor.generateXYSeriesByType("input")) {

        /** Sets the value at (row, column) and notifies the cockpit tool if the value has changed.
         @param value the new value for the tuple
         @param row the index of the row
         @param column the index of the column
         */
        @Override
        public void setValueAt(Object value, int row, int column) {
          if (!getValueAt(row, column).equals(value) && inputManip != null) {
            //iff value has really changed
            /* find parent cockpit and trigger update mechanism in tool*/
            SimCockpit cp = (SimCockpit) inputManip.getParentElement();
            AbstractMultiSheetTool mstool = (AbstractMultiSheetTool) application.getMethods().findTool("SimCockpitTool");
            if (mstool != null) {
              mstool.elementChanged(cp);
            }
          }
          super.setValueAt(value, row, column);
        }
      };
      table.setModel(series);
      tableControl.setAbstraction(series);
      /*Set the manipulator to be the owner*/
      tableControl.setOwner((InputManip) abstraction);
      setTooltipText();
      setTitleText(factor);
      // The first Box that refers to the factor becomes the target for double-click; with no match
      // the earlier box stays.
      List<Box> boxes = scenario.findElementsByRef(factor, Box.class);
      if (boxes != null && boxes.size() > 0) {
        box = boxes.get(0);
      }
      // The editor action receives a freshly generated input series, not the series shown in the
      // table.
      openButton.setAction(application.getActionRegistry().getAction("TransformationEditTool.open").withArguments(new Object[]{factor.generateXYSeriesByType("input")}));
      //set color
      setColors();
    }
    refresh(null);
  }

  private void setTitleText(Factor factor) {
    titleLabel.setText(factor.getNameForDisplay() + " [" + factor.getUnit() + "] " + inputSuffix);
  }

  /* table actions ***********for insert and delete rows
   */
  private IDecisiveAction createInsertRowAction() {
    return new AbstractDecisiveAction(insertRowsKey) {

      public void actionPerformed(ActionEvent e) {
        //undo transaction as storage scope
        UndoTransaction transaction = inputManip.getStorage().createEdit(I18N.get("Undo").getString("UndoableEdit.insertRows"), true);
        SimCockpit cp = (SimCockpit) inputManip.getParentElement();
        if (cp != null) {
          /*notify the cockpit tool*/
          AbstractMultiSheetTool cockpitTool = (AbstractMultiSheetTool) toolRegistry.findTool("SimCockpitTool");
          cockpitTool.elementChanged(cp);
        }
        try {
          // A row is added at the selected index, which is -1 with no selection. The new row then
          // gets the edit state.
          series.insertValueAt(table.getSelectedRow());
          table.setEditingRow(table.getSelectedRow());
        } catch (Throwable transThrowable) {
          transaction.rollback(transThrowable, insertRowsKey);
        } finally {
          transaction.end();
        }
      }
    };
  }

  private IDecisiveAction createRemoveRowsAction(final boolean select_all) {
    return new AbstractDecisiveAction(removeRowsKey) {

      public void actionPerformed(ActionEvent e) {
        //undo transaction as storage scope
        UndoTransaction transaction = inputManip.getStorage().createEdit(I18N.get("Undo").getString("UndoableEdit.removeRows"), true);
        SimCockpit cp = (SimCockpit) inputManip.getParentElement();
        if (cp != null) {
          /*notify the cockpit tool*/
          AbstractMultiSheetTool cockpitTool = (AbstractMultiSheetTool) toolRegistry.findTool("SimCockpitTool");
          cockpitTool.elementChanged(cp);
        }
        try {
          // select_all is false for the only button created in this class.
          if (select_all) {
            series.clear();
            // After clearing, initSeries restores a minimal series using getAbstraction, which is
            // the InputManip, cast to ChartData.
            initSeries((ChartData) InputManipTableControl.this.getAbstraction());
          } else { // the cell editor is canceled before each row is removed
            // The selected indices are copied and sorted, and rows are deleted from the highest
            // index down, so earlier deletions do not shift rows still pending. The cell editor is
            // cancelled before each deletion so it never writes into a removed row.
            int selectedCount = table.getSelectedRowCount();
            int[] selectedRows = new int[selectedCount];
            System.arraycopy(table.getSelectedRows(), 0, selectedRows, 0, selectedCount);
            Arrays.sort(selectedRows);
            logger.fine("Removing selected rows #=" + selectedCount);
            for (int row = selectedCount - 1; row >= 0; row--) {
              table.editingCanceled(new ChangeEvent(this));
              series.removeValueAt(selectedRows[row]);
            }
          }
        } catch (Throwable transThrowable) {
          transaction.rollback(transThrowable, removeRowsKey);
          LogConfigurator.getErrorHandler()
                  .errorWithCause("RBPControl.rollback_REMOVE_ROWS", transThrowable);
        } finally {
          transaction.end();
        }
      }
    };
  }

  /**
   * Initializes a series of chartData. If it has fewer than two entries, values
   * at the beginning and end of the simulation period are added.
   */
  private void initSeries(ChartData series) {
    // With fewer than two points, two points are added at model start and end, both holding the
    // factor formula parsed as a number or 0. Example: formula "5", period 0 to 10 gives (0,5) and
    // (10,5).
    int size = series.getLength(); //the size of the series
    Model model = application.getModel().getScenario().getModel();
    double startTime = model.getStartTime();
    double endTime = model.getEndTime();
    double defaultValue = 0.d;
    Factor ref = (Factor) ((Element2) series).getParentElement();
    if (ref != null) {
      try {
        defaultValue = Double.parseDouble(ref.getFormulaText());
      } catch (NumberFormatException e) {
        logger.log(Level.FINEST, "formula text = {0} " + ref.getFormulaText());
        //the default value stays zero
      }
    }
    //add start and end values if size < 2
    if (size < 2) {
      series.addValue(startTime, defaultValue);
      series.addValue(endTime, defaultValue);
    }
  }

  /**Returns the presentation component.*/
  public JComponent getPresentation() {
    return presentation;
  }

  /**Post handling.*/
  public void dispose() {
    if (table != null) {
      table.removeKeyListener(keyHandler);
    }
    if (inputManip != null) {
      inputManip.removePropertyChangeListener(inputManipListener);
      Scenario scenario = (Scenario) inputManip.getAncestorByClass(Scenario.class);
      Model model = scenario != null ? scenario.getModel() : null;
      if (model != null) {
        model.removePropertyChangeListener(modelListener);
      }
    }
    if (factor != null) {
      factor.removePropertyChangeListener(inputManipListener);
    }
    tableControl.dispose();
  }

  public void refresh(Object src) {
    // The open button is enabled only when the active model's time unit is exactly "days".
    final boolean isTimeDaily = "days".equals(application.getModel().getScenario().getModel().getTimeUnit());
    //the open button is only enabled if time unit is days
    openButton.setEnabled(isTimeDaily);
    tableControl.refresh(src);
    presentation.revalidate();
    presentation.repaint();
  }

  /* Sets the table to the front of the SimCockpit.
   */
  private void setTableToFront(Element2 manipulator) {
    SimCockpit cp = (SimCockpit) manipulator.getParentElement();
    if (cp == null) {
      return;//no cockpit
    }
    //storage
    UndoStorage undo_storage = cp.getStorage();
    if (undo_storage == null) {
      return;
    }
    String undo_name = "setSliderToFront";
    UndoTransaction transaction = undo_storage.createEdit(undo_name, false);
    try {
      // The index is read before removal. If the manipulator sits before or at that index,
      // removing it shifts later positions by one.
      int pos = cp.getFirstPositionOfClass(InputManip.class); //gets the first position of the manipulators
      //move to front of manipulator list
      cp.removeElement(manipulator);
      cp.addElement(pos, manipulator);
    } catch (Exception e) {
      transaction.rollback(e, undo_name);
      e.printStackTrace();
    } finally {
      transaction.end();
    }
  }

  /**Determines if the mouse cursor hits the SE corner of the component for resizing.
   * @param test the current position of the mouse point.
   * @return true iff this position lies within 30 pixels of the SE corner
   * inside the component. */
  private boolean hitsResizeBounds(Point test) {
    // The hit area is open on all four sides: a 29 by 29 pixel square inside the SE corner, taken
    // from the model width and height.
    return test.x < inputManip.getWidth() && test.x > inputManip.getWidth() - 30 && test.y < inputManip.getHeight() && test.y > inputManip.getHeight() - 30;
  }

  /**Whether the table is being dragged.*/
  public boolean isDragged() {
    return dragged;
  }

  public void setDragged(boolean isDragged) {
    this.dragged = isDragged;
  }

  public boolean isResizable() {
    return resizable;
  }

  public void setResizable(boolean isResizable) {
    this.resizable = isResizable;
  }

  /**
   * This control has no children, so selection and change notifications are unsupported and throw.
   */
  @Override
  public void stateChanged(ChangeEvent e) {
    //this is a leaf by definition
    throw new UnsupportedOperationException("Not available: " + this.getClass().getName() + " is a leaf");
  }

  @Override
  public void setSelection(Object selection) {
    //this is a leaf by definition
    throw new UnsupportedOperationException("Not available: " + this.getClass().getName() + " is a leaf");
  }

  @Override
  public Object getSelection() {
    //this is a leaf by definition
    throw new UnsupportedOperationException("Not available: " + this.getClass().getName() + " is a leaf");
  }

  private void setTooltipText() {
    String text = inputManip.getDescription();
    StringBuffer tooltip = new StringBuffer("<html>");
    // Line breaks in the description become HTML breaks so multi-line tooltips render. A null
    // description fails here.
    tooltip.append(text.replace("\n", "<br>"));
    tooltip.append("</html>");
    String tooltipText = tooltip.toString();
    table.setToolTipText(tooltipText);
    presentation.setToolTipText(tooltipText);
  }

  @Override
  public PopupMenuProvider getPopupMenu() {
    return popupMenu;
  }

  protected class ColorPopupMenu extends JPopupMenu implements PopupMenuProvider {
    final InputManipTableControl control = InputManipTableControl.this;

    String title;
    Component activeComponent;

    public ColorPopupMenu() {
      this.title = I18N.get("GUI").getString("SimCockpitTextControl.colorChooserTitle");
      buildMenu();
    }

    private void buildMenu() {
      add(createBackgroundItem());
      add(createForegroundItem());
    }

    public JMenuItem createBackgroundItem() {
      return new DecisiveMenuItem(new TableBackgroundColorAction(this, "SimCockpitTextControl.backgroundItem"));
    }

    public JMenuItem createForegroundItem() {
      return new DecisiveMenuItem(new TableFontColorAction(this, "SimCockpitTextControl.foregroundItem"));
    }
  }

  /*set color to the table control members.
   the label, spacers, table and side panels get the background color;
   a black color makes them transparent.
   */
  private void setColors() {
    // Black means transparent: the parts become non-opaque and keep their old background. Any
    // other colour is applied to every part, which is then made opaque.
    if (DiagramUtilities.black.equals(inputManip.getColor())) {
      titleLabel.setOpaque(false);
      topSpacer.setOpaque(false);
      bottomSpacer.setOpaque(false);
      //set the tablecontrol transparent
      tableControl.getPresentation().setOpaque(false);
      buttonPanel.setOpaque(false);
      eastPanel.setOpaque(false);
      westPanel.setOpaque(false);
    } else {
      titleLabel.setBackground(inputManip.getColor());
      topSpacer.setBackground(inputManip.getColor());
      bottomSpacer.setBackground(inputManip.getColor());
      tableControl.getPresentation().setBackground(inputManip.getColor());
      buttonPanel.setBackground(inputManip.getColor());
      eastPanel.setBackground(inputManip.getColor());
      westPanel.setBackground(inputManip.getColor());
      titleLabel.setOpaque(true);
      topSpacer.setOpaque(true);
      bottomSpacer.setOpaque(true);
      //set the tablecontrol opaque
      tableControl.getPresentation().setOpaque(true);
      buttonPanel.setOpaque(true);
      eastPanel.setOpaque(true);
      westPanel.setOpaque(true);
    }
    titleLabel.setForeground(inputManip.getFontcolor());
  }
}
