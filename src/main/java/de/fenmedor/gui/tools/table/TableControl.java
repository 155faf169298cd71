/*
 * Shows a simulation table element as a movable, resizable panel in a cockpit, with a title label,
 * a description label and a JTable whose cells SimulationTableModel computes from the simulation's
 * series when they are read, then caches. setAbstraction binds the control to one Table element,
 * loads its stored column string (key;width pairs) into widthCoordsArray and adds listeners to the
 * element, its first curve group and its project, which refresh the cache, colours, titles and
 * rendering modes. Moving or resizing a column writes the string back. Drags, resizes, title and
 * description edits and the colour actions each change the element inside an undo transaction from
 * its storage. The column model, getValueAt, getColumnName and the listeners all share cache,
 * columnNames, the cachedRow/cachedColumn markers and columnKeys.
 */
package de.fenmedor.gui.tools.table;

import de.fenmedor.gui.GuiUtilities;
import de.fenmedor.gui.layout.Icons;
import de.fenmedor.gui.ScreenState;
import de.fenmedor.gui.swing.DecisiveMenuItem;
import de.fenmedor.gui.swing.FormattedTable;
import de.fenmedor.gui.swing.InlineEditableLabel;
import de.fenmedor.gui.tools.AbstractSimulationSheet;
import de.fenmedor.gui.tools.diagrams.DiagramUtilities;
import de.fenmedor.gui.tools.SheetTool;
import de.fenmedor.gui.tools.simcockpit.Cockpit;
import de.fenmedor.i18n.I18N;
import de.fenmedor.i18n.IMessageBundle;
import de.fenmedor.methods.sysdyn.ISimulation;
import de.fenmedor.model.elems.Curve;
import de.fenmedor.model.elems.CurveGroup;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Group;
import de.fenmedor.model.elems.Model;
import de.fenmedor.model.elems.Project;
import de.fenmedor.model.elems.SimCockpit;
import de.fenmedor.model.elems.SimSeries;
import de.fenmedor.model.elems.Simulation;
import de.fenmedor.model.elems.Table;
import de.fenmedor.model.elems.XYSeries;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.util.AggregateUtilities;
import de.fenmedor.AppSettings;
import de.fenmedor.undo.UndoTransaction;
import de.fenmedor.undo.UndoStorage;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * The presentation is built once, in the constructor. setAbstraction can be called again to switch
 * elements, and it must run before data is shown, because the model's cell and column code reads
 * tableElement, simulation, factors and widthCoordsArray.
 */
public class TableControl extends AbstractSimulationSheet implements Cockpit {
   protected JComponent presentation;
   protected Table tableElement;
   protected Simulation simulation;
   protected de.fenmedor.gui.swing.FormattedTable table;
   protected JPanel headerPanel;
   protected JPanel legendContainer;
   protected JPanel headerTopPanel;
   protected JPanel headerBottomPanel;
   protected JPanel southPanel;
   protected JPanel eastPanel;
   protected JPanel legendPanel;
   protected JPanel westPanel;
   protected JPanel scrollContainer;
   protected de.fenmedor.gui.tools.simcockpit.PopupMenuProvider popupMenu;
   protected InlineEditableLabel titleField;
   protected InlineEditableLabel descriptionField;
   /**
    * One model instance serves every element this control shows. setTable swaps the element
    * underneath it and fires both data and structure events.
    */
   protected final SimulationTableModel tableModel;
   /**
    * Set by any drag on the outer panel. The move branch of that panel's drag handler runs only
    * while it is true, and a resize step clears it.
    */
   protected boolean dragged;
   /**
    * Set when a press lands in the resize corner and cleared on release, so a drag that starts
    * elsewhere only moves the element.
    */
   protected boolean resizable;
   /**
    * Press point in the outer panel's coordinates. A move is the element's stored position plus
    * the pointer's distance from this point.
    */
   protected Point dragOrigin = new Point();
   protected TableContextMenu contextMenu;
   protected ScreenState context;
   /**
    * Current scroll bar values, kept up to date by the adjustment listeners and subtracted from
    * the context menu position.
    */
   protected int scrollX = 0;
   protected int scrollY = 0;
   /**
    * Parent element of a table that sits under a project. setWidthCoords falls back to this
    * group's undo storage when the element has none.
    */
   protected Group group = null;
   // Entries alternate between column key and column width
   private String[] widthCoordsArray;
   /**
    * Computed cell values indexed [row][column]. A null entry has not been computed yet. The array
    * is reallocated empty when a column is added or removed and when the project listener sees a
    * model, simulation or project event.
    */
   Object[][] cache;
   /**
    * Header texts by model column, filled in the same lazy way as cache and reallocated together
    * with it.
    */
   String[] columnNames;
   /**
    * Lazy-fill markers shared by getValueAt and getColumnName. resetRendering puts both back to
    * zero.
    */
   private int cachedRow = 0;
   private int cachedColumn = 0;
   /**
    * Factors of the project's first model, used to resolve the names stored in the column string
    * into factors.
    */
   List factors;
   private Logger logger = Logger.getLogger(this.getClass().getPackage().getName());
   /**
    * Maps each shown header text to the key stored in the column string, such as "Pop [persons]"
    * to "Pop". setWidthCoords writes the key and not the header.
    */
   private final Map columnKeys = new HashMap();
   /**
    * Per factor, true when getFactorForDisplayName matched it only by a name in another language,
    * false when the shown name matched.
    */
   private final Map factorFlags = new HashMap();
   // the listeners registered by the last call of setAbstraction
   private PropertyChangeListener oldTableListener;
   private PropertyChangeListener oldGroupListener;
   private PropertyChangeListener oldProjectListener;
   /**
    * Writes an edited title back into the element as one undoable edit. A "text" event from the
    * label is taken as an edit, and the new name is read from the label itself, not from the
    * event.
    */
   protected final PropertyChangeListener titleListener = new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent evt) {
         if (TableControl.this.tableElement != null && "text".equals(evt.getPropertyName())) {
            UndoStorage se = TableControl.this.tableElement.getStorage();
            // Without undo storage the edit is dropped, and the element keeps its old name while
            // the label shows the new text.
            if (se == null) {
               return;
            }

            UndoTransaction ueChartTitle = se.createEditWithFlags(I18N.get("Undo").getString("UndoableEdit.setChartTitle"), true, true);

            try {
               TableControl.this.tableElement.setName(TableControl.this.titleField.getText());
            } catch (Exception e) {
               ueChartTitle.rollback(e, "UndoableEdit.setTitle");
            } finally {
               ueChartTitle.end();
            }
         }

      }
   };
   /**
    * Works like titleListener, but stores the description label's text as the element's
    * description.
    */
   protected final PropertyChangeListener descriptionListener = new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent evt) {
         if (TableControl.this.tableElement != null && "text".equals(evt.getPropertyName())) {
            UndoStorage se = TableControl.this.tableElement.getStorage();
            if (se == null) {
               return;
            }

            UndoTransaction ueDescription = se.createEditWithFlags(I18N.get("Undo").getString("UndoableEdit.simcockpitDescription"), true, true);

            try {
               TableControl.this.tableElement.setDescription(TableControl.this.descriptionField.getText());
            } catch (Exception e) {
               ueDescription.rollback(e, "UndoableEdit.simcockpitDescription");
            } finally {
               ueDescription.end();
            }
         }

      }
   };
   /**
    * One handler instance is attached to the title, the description and the header, so a drag on
    * any of them moves the whole element.
    */
   protected final DragHandler dragHandler = new DragHandler();
   /**
    * True while setTitle is writing the labels, which keeps the method from running again while it
    * is still active.
    */
   private boolean updatingTitle = false;

   /**
    * Order matters: contextMenu and tableModel must exist before createPresentation, because the
    * presentation's listeners use contextMenu and the JTable is given tableModel while it is
    * built.
    */
   public TableControl(SheetTool tool, ScreenState context) {
      super(tool, context);
      this.context = context;
      this.popupMenu = new ColorPopupMenu();
      this.columnKeys.clear();
      this.contextMenu = new TableContextMenu(this, context);
      this.tableModel = new SimulationTableModel();
      this.presentation = this.createPresentation();
   }

   public de.fenmedor.gui.tools.simcockpit.PopupMenuProvider getPopupMenu() {
      return this.popupMenu;
   }

   public DefaultTableModel getTableModel() {
      return this.tableModel;
   }

   /**
    * Builds a BorderLayout panel with the header (title label between two empty panels) in the
    * north, the description plus scroll pane in the centre, plain panels in the east and west, and
    * a container with a resize grip at the south. It also attaches the popup, drag, resize and
    * column listeners.
    */
   private JComponent createPresentation() {
      JPanel chartPanel = new JPanel(new BorderLayout());
      this.titleField = new InlineEditableLabel(true);
      this.titleField.setBackground(GuiUtilities.getPanelBackground());
      this.titleField.setHorizontalAlignment(SwingConstants.CENTER);
      this.titleField.setFont(GuiUtilities.deriveFontStyle(Font.BOLD, 16.0F));
      this.titleField.addMouseListener(this.dragHandler);
      this.titleField.addMouseMotionListener(this.dragHandler);
      this.titleField.addPropertyChangeListener(this.titleListener);
      this.headerPanel = new JPanel(new BorderLayout());
      this.headerPanel.add(this.titleField);
      this.headerTopPanel = new JPanel();
      this.headerPanel.add(this.headerTopPanel, "North");
      this.headerBottomPanel = new JPanel();
      this.headerPanel.add(this.headerBottomPanel, "South");
      // Opens the table context menu on a popup or right click from the title, header,
      // description, outer panel, JTable or scroll pane. Presses are passed to the same check.
      MouseAdapter listener = new MouseAdapter() {
         public void mouseClicked(MouseEvent e) {
            if (de.fenmedor.gui.util.MouseUtilities.isPopupOrRightClick(e)) {
               // The lead selection index is -1 when no row has been selected; the menu receives
               // it unchanged.
               int row = TableControl.this.table.getSelectionModel().getLeadSelectionIndex();
               TableControl.this.contextMenu.updateSelection(TableControl.this.tableElement, e, row);
               int x = e.getX();
               // The scroll offset is subtracted only when the click lies beyond it, so the popup
               // never gets a negative coordinate.
               if (x > TableControl.this.scrollX) {
                  x -= TableControl.this.scrollX;
               }

               int y = e.getY();
               if (y > TableControl.this.scrollY) {
                  y -= TableControl.this.scrollY;
               }

               TableControl.this.contextMenu.show(TableControl.this.presentation, x, y);
            }

         }

         public void mousePressed(MouseEvent e) {
            this.mouseClicked(e);
         }
      };
      this.titleField.addMouseListener(listener);
      this.headerPanel.addMouseListener(listener);
      this.headerPanel.addMouseListener(this.dragHandler);
      this.headerPanel.addMouseMotionListener(this.dragHandler);
      chartPanel.add(this.headerPanel, "North");
      this.table = new de.fenmedor.gui.swing.FormattedTable();
      this.table.setAutoCreateColumnsFromModel(true);
      this.table.setModel(this.tableModel);
      // The column model sizes new columns from the stored column string and keeps the cache and
      // the rendering mode in step with the column set.
      DefaultTableColumnModel cm = new DefaultTableColumnModel() {
         private final int defaultWidth = 70;

         public void addColumn(TableColumn aColumn) {
            if (aColumn != null && aColumn.getHeaderValue() != null) {
               // Default width is 7 pixels for each header character, at least 70, so a 15
               // character header gets 105.
               int width = aColumn.getHeaderValue().toString().length() * 7;
               if (width <= defaultWidth) {
                  width = defaultWidth;
               }

               // Stored widths replace the default; the column's position before it is added picks
               // the entry, so with 2 columns already present the width is read from index 5.
               int numberColumns = this.getColumnCount();
               if (TableControl.this.widthCoordsArray.length > numberColumns * 2 + 1
                     && TableControl.this.widthCoordsArray[numberColumns * 2 + 1] != null) {
                  String widthString = TableControl.this.widthCoordsArray[numberColumns * 2 + 1];
                  width = Integer.parseInt(widthString);
               }

               aColumn.setPreferredWidth(width);
               super.addColumn(aColumn);
               // Any column change makes the cached cells and names refer to a different layout,
               // so both are reallocated empty.
               TableControl.this.cache = new Object[TableControl.this.tableModel.getRowCount()][TableControl.this.tableModel.getColumnCount()];
               TableControl.this.columnNames = new String[TableControl.this.tableModel.getColumnCount()];
               // Mode 1 with per-column hints is used only when the table's own renderer class
               // from FormattedTable paints cell (0,0). Any other renderer gets mode 0 and an
               // empty hint array.
               if (TableControl.this.table.getCellRenderer(0, 0).getClass().getEnclosingClass() == FormattedTable.class) {
                  TableControl.this.table.setMode(1, TableControl.this.getRenderingInfo());
               } else {
                  TableControl.this.table.setMode(0, new int[0]);
               }

            }
         }

         // Indexes past the end return a new detached column and are not passed to the superclass,
         // which would throw.
         public TableColumn getColumn(int columnIndex) {
            if (columnIndex >= this.getColumnCount()) {
               TableControl.this.logger.log(Level.FINE, "Avoided exception, set index 0");
               return new TableColumn();
            } else {
               return super.getColumn(columnIndex);
            }
         }

         // Removing a column reallocates the cache and header names and resets the rendering mode
         // in the same way as adding one.
         public void removeColumn(TableColumn column) {
            super.removeColumn(column);
            TableControl.this.cache = new Object[TableControl.this.tableModel.getRowCount()][TableControl.this.tableModel.getColumnCount()];
            TableControl.this.columnNames = new String[TableControl.this.tableModel.getColumnCount()];
            if (TableControl.this.table.getCellRenderer(0, 0).getClass().getEnclosingClass() == FormattedTable.class) {
               TableControl.this.table.setMode(1, TableControl.this.getRenderingInfo());
            } else {
               TableControl.this.table.setMode(0, new int[0]);
            }

         }
      };
      // Only moves and margin (width) changes act. Additions, removals and selection changes are
      // ignored here.
      cm.addColumnModelListener(new TableColumnModelListener() {
         public void columnAdded(TableColumnModelEvent e) {
         }

         public void columnRemoved(TableColumnModelEvent e) {
         }

         // Moving or resizing a column rewrites the stored width coordinates, so the order and
         // widths are kept in the table element.
         public void columnMoved(TableColumnModelEvent e) {
            TableControl.this.setWidthCoords();
            if (TableControl.this.table.getCellRenderer(0, 0).getClass().getEnclosingClass() == FormattedTable.class) {
               TableControl.this.table.setMode(1, TableControl.this.getRenderingInfo());
            } else {
               TableControl.this.table.setMode(0, new int[0]);
            }

         }

         // Resizing a column raises this event repeatedly during the drag. setWidthCoords(String)
         // skips values that equal the stored string, so only real changes become undo edits.
         public void columnMarginChanged(ChangeEvent e) {
            TableControl.this.setWidthCoords();
         }

         public void columnSelectionChanged(ListSelectionEvent e) {
         }
      });
      // Replacing the column model leaves the model-created columns to the new model, so all
      // column additions go through the overrides above.
      this.table.setColumnModel(cm);
      this.table.setEnabled(true);
      Class<?> dateClass = Date.class;
      DateCellRenderer dateTimestampRenderer = new DateCellRenderer(this.context);
      this.table.setDefaultRenderer(dateClass, dateTimestampRenderer);
      // With automatic resizing off, columns keep their stored or computed widths and the
      // always-shown horizontal scroll bar absorbs any overflow.
      this.table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
      JScrollPane scrollPane = new JScrollPane(this.table, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
      JScrollBar scrollBarVert = scrollPane.getVerticalScrollBar();
      JScrollBar scrollBarHoriz = scrollPane.getHorizontalScrollBar();
      scrollBarVert.addAdjustmentListener(new AdjustmentListener() {
         public void adjustmentValueChanged(AdjustmentEvent e) {
            TableControl.this.scrollY = e.getAdjustable().getValue();
         }
      });
      scrollBarHoriz.addAdjustmentListener(new AdjustmentListener() {
         public void adjustmentValueChanged(AdjustmentEvent e) {
            TableControl.this.scrollX = e.getAdjustable().getValue();
         }
      });
      // A throwaway text field supplies its border so the panel is framed like a text field.
      JTextField fieldTmp = new JTextField();
      chartPanel.setBorder(fieldTmp.getBorder());
      this.scrollContainer = new JPanel(new BorderLayout());
      this.scrollContainer.add(scrollPane, "Center");
      // The description label sits above the scroll pane inside scrollContainer and takes the same
      // drag, popup and property listeners as the title.
      this.descriptionField = new InlineEditableLabel(false);
      this.descriptionField.setBackground(GuiUtilities.getPanelBackground());
      this.descriptionField.setHorizontalAlignment(SwingConstants.CENTER);
      this.descriptionField.setFont(GuiUtilities.deriveFontStyle(Font.BOLD, InlineEditableLabel.defaultFontSize));
      this.descriptionField.addMouseListener(this.dragHandler);
      this.descriptionField.addMouseMotionListener(this.dragHandler);
      this.descriptionField.addMouseListener(listener);
      this.descriptionField.addPropertyChangeListener(this.descriptionListener);
      this.scrollContainer.add(this.descriptionField, "North");
      chartPanel.add(this.scrollContainer, "Center");
      this.eastPanel = new JPanel();
      chartPanel.add("East", this.eastPanel);
      this.southPanel = new JPanel();
      chartPanel.add("South", this.southPanel);
      this.westPanel = new JPanel();
      chartPanel.add("West", this.westPanel);
      // Dragging on the outer panel either resizes the element, when the press armed resizing, or
      // moves it. Each drag event is its own undo transaction.
      chartPanel.addMouseMotionListener(new MouseMotionAdapter() {
         public void mouseDragged(MouseEvent evt) {
            super.mouseDragged(evt);
            TableControl.this.setDragged(true);
            // Pointer coordinates are relative to the panel's top-left corner, so the pointer
            // position becomes the new size. Dragging to (80, 250) stores 100 by 250.
            if (TableControl.this.isResizable()) {
               int myWidth = evt.getX();
               int myHeight = evt.getY();
               // The size is held at a minimum of 100 by 100 pixels.
               if (myWidth < 100) {
                  myWidth = 100;
               }

               if (myHeight < 100) {
                  myHeight = 100;
               }

               String ueTitle = "UndoableEdit.resizeChart";
               UndoTransaction ueResizeChart = TableControl.this.tableElement.getStorage().createEdit(ueTitle, false);

               try {
                  TableControl.this.tableElement.setWidth(myWidth);
                  TableControl.this.tableElement.setHeight(myHeight);
               } catch (Throwable e) {
                  ueResizeChart.rollback(e, "ChartControl.resizeChart");
               } finally {
                  // Clearing dragged here means the move branch below does not also run for this
                  // event after a resize step.
                  TableControl.this.setDragged(false);
                  ueResizeChart.end();
               }
            }

            // Moves the element by the drag distance from the press point and stores the new
            // position as one undoable edit.
            if (!de.fenmedor.gui.util.MouseUtilities.isPopupOrRightClick(evt) && TableControl.this.isDragged()) {
               // For example, an element at x 200, pressed at x 10 and dragged to x 40, gets x
               // 230.
               int xTmp = (int)(TableControl.this.tableElement.getXpos() + evt.getX() - TableControl.this.dragOrigin.getX());
               int yTmp = (int)(TableControl.this.tableElement.getYpos() + evt.getY() - TableControl.this.dragOrigin.getY());
               String ueTitle = "UndoableEdit.changeChartPosition";
               UndoTransaction ueChangeChartPosition = TableControl.this.tableElement.getStorage().createEdit(I18N.get("Undo").getString(ueTitle), true);

               try {
                  // The on-screen bounds change first and the model position after, both inside
                  // the same transaction.
                  TableControl.this.presentation.setBounds(xTmp, yTmp, TableControl.this.tableElement.getWidth(), TableControl.this.tableElement.getHeight());
                  TableControl.this.tableElement.setXpos(xTmp);
                  TableControl.this.tableElement.setYpos(yTmp);
               } catch (Throwable e) {
                  ueChangeChartPosition.rollback(e, "ChartControl.changeChartPosition");
               } finally {
                  ueChangeChartPosition.end();
               }
            }

         }

         // The cursor turns into a south-east resize arrow over the corner area, so the user can
         // see where a resize drag starts.
         public void mouseMoved(MouseEvent evt) {
            super.mouseMoved(evt);
            if (TableControl.this.hitsResizeBounds(evt.getPoint())) {
               TableControl.this.presentation.setCursor(GuiUtilities.getCursor(Cursor.SE_RESIZE_CURSOR));
            } else {
               TableControl.this.presentation.setCursor(GuiUtilities.getCursor(Cursor.DEFAULT_CURSOR));
            }

         }
      });
      // A click is handled as a press. A press brings the element to the front among the cockpit's
      // tables, arms resizing when it lands in the corner and records the drag origin.
      chartPanel.addMouseListener(new MouseAdapter() {
         public void mouseClicked(MouseEvent e) {
            this.mousePressed(e);
         }

         public void mousePressed(MouseEvent evt) {
            TableControl.this.setTableToFront(TableControl.this.tableElement);
            if (TableControl.this.hitsResizeBounds(evt.getPoint())) {
               TableControl.this.resizable = true;
            }

            TableControl.this.dragOrigin.x = evt.getX();
            TableControl.this.dragOrigin.y = evt.getY();
         }

         // Releasing ends a resize and recomputes the preferred size of the cockpit panel that
         // holds this presentation, so a scroll pane around it can follow the new extent. The
         // parent element is expected to be a SimCockpit.
         public void mouseReleased(MouseEvent evt) {
            TableControl.this.setResizable(false);
            SimCockpit sc = (SimCockpit)TableControl.this.tableElement.getParentElement();
            ((JPanel)TableControl.this.presentation.getParent()).setPreferredSize(de.fenmedor.gui.tools.simcockpit.SimCockpitUtil.computeCockpitDimension(sc));
         }
      });
      // The same popup handler is added to the outer panel, the JTable and the scroll pane, on top
      // of the title, header and description registrations above.
      chartPanel.addMouseListener(listener);
      this.table.addMouseListener(listener);
      scrollPane.addMouseListener(listener);
      // The legend area holds only the resize grip icon, aligned to the east edge of its
      // container.
      this.legendPanel = new JPanel();
      JLabel lblLegend = new JLabel(Icons.RESIZE_GRIP);
      this.legendPanel.add(lblLegend);
      this.legendContainer = new JPanel(new BorderLayout());
      this.legendContainer.add(this.legendPanel, "East");
      chartPanel.add(this.legendContainer, "South");
      return chartPanel;
   }

   /**
    * No selection is held by this control, so setSelection ignores its argument and getSelection
    * always returns null.
    */
   public void setSelection(Object selection) {
   }

   public Object getSelection() {
      return null;
   }

   public Object getAbstraction() {
      return this.tableElement;
   }

   /**
    * New listeners are created on each call; the removals below use the ones kept from the earlier
    * call.
    */
   public void setAbstraction(Object abstraction) {
      // Reacts only to events from a Table while an element is bound. Colour events repaint the
      // panels, every event refreshes the tooltip, and "tableStructure" reloads the stored column
      // string.
      PropertyChangeListener tableListener = new PropertyChangeListener() {
         public void propertyChange(PropertyChangeEvent evt) {
            Object source = evt.getSource();
            if (!(source instanceof Table)) {
               return;
            }

            Table table = (Table)source;
            if (TableControl.this.tableElement == null) {
               return;
            }

            if ("color".equals(evt.getPropertyName()) || "fontcolor".equals(evt.getPropertyName())) {
               TableControl.this.setColors();
               TableControl.this.presentation.revalidate();
               TableControl.this.presentation.repaint();
            }

            TableControl.this.setTooltipText();
            if ("tableStructure".equals(evt.getPropertyName())) {
               String newString = table.getWidthCoords();
               // Coordinates that contain the text "null" hold an unresolved column key and are
               // not loaded.
               if (TableControl.this.tableElement == table && newString.indexOf("null") < 0) {
                  // The array is reloaded before the structure event, because rebuilding the
                  // columns reads the widths from it.
                  TableControl.this.fillWidthCoordsArray();
                  if (TableControl.this.tableModel != null) {
                     TableControl.this.tableModel.fireTableStructureChanged();
                  }
               }
            }

         }
      };
      // Reacts to a curve group that sits under a project. It reloads the stored column string,
      // shows the title editor only when the group has curves, and rebuilds columns and data. The
      // title is rewritten on every event, whatever its source.
      PropertyChangeListener groupListener = new PropertyChangeListener() {
         public void propertyChange(PropertyChangeEvent evt) {
            if (this.isProjectCurveGroup(evt.getSource()) && TableControl.this.tableElement != null) {
               CurveGroup group = (CurveGroup)evt.getSource();
               if (TableControl.this.tableElement.getWidthCoords() != null) {
                  TableControl.this.fillWidthCoordsArray();
               }

               if (group != null) {
                  List refs = group.getRefs();
                  if (refs != null && refs.size() != 0) {
                     TableControl.this.titleField.getEditor().setVisible(true);
                  } else {
                     TableControl.this.titleField.getEditor().setVisible(false);
                  }
               }

               // refresh(group) fires both data and structure events, and refresh(null) fires one
               // more data event after the columns are rebuilt.
               TableControl.this.refresh(group);
               TableControl.this.refresh((Object)null);
            }

            TableControl.this.setTitle();
         }

         private boolean isProjectCurveGroup(Object source) {
            if (!(source instanceof CurveGroup)) {
               return false;
            } else {
               CurveGroup group = (CurveGroup)source;
               return group.getAncestorByClass(Project.class) != null;
            }
         }
      };
      // Reacts to changes under the project. A group event reloads the factor list, a model,
      // simulation or project event resizes the cache, and "timeUnit", "useBeginning" and "state"
      // events switch date display, rendering mode or redraw the table.
      PropertyChangeListener projectListener = new PropertyChangeListener() {
         public void propertyChange(PropertyChangeEvent evt) {
            String propertyName = evt.getPropertyName();
            Object source = evt.getSource();
            if (source instanceof Group && ((Group)source).getAncestorByClass(Project.class) != null) {
               Project pro = (Project)((Group)source).getAncestorByClass(Project.class);
               // Names are always resolved against the first model that the project lists.
               Model model = (Model)de.fenmedor.model.util.ProjectQueries.listModels(pro).get(0);
               TableControl.this.factors = model.findElementsByClass(Factor.class);
            }

            if (source instanceof Model || source instanceof Simulation || source instanceof Project) {
               Object sim = null;
               if (source instanceof Model) {
                  sim = ((Model)source).getSimulation();
               } else if (source instanceof Project) {
                  // The first simulation of the project is used, and the cache is resized to the
                  // row count from the simulation length.
                  sim = (ISimulation)de.fenmedor.model.util.ProjectQueries.listSimulations((Project)source).get(0);
               } else {
                  sim = (ISimulation)source;
               }

               // The row count matches getRowCount: without the beginning one extra row is kept,
               // so a length of 10 gives 11 rows.
               int simulationLength;
               if (((ISimulation)sim).getUseBeginning()) {
                  simulationLength = ((ISimulation)sim).getSimulationLength();
               } else {
                  simulationLength = ((ISimulation)sim).getSimulationLength() + 1;
               }

               // A negative length leaves the cache and the later checks untouched.
               if (simulationLength < 0) {
                  return;
               }

               // Reallocating drops every computed value, so all cells are computed again from the
               // simulation. The lazy-fill markers are not reset here.
               TableControl.this.cache = new Object[simulationLength][TableControl.this.tableModel.getColumnCount()];
            }

            // Dates are shown for any time unit other than "nounit".
            if ("timeUnit".equals(propertyName)) {
               TableControl.this.table.setShowDates(!"nounit".equals(evt.getNewValue()));
            }

            // Mode 1 with hints applies only when the beginning is not used and the table is not a
            // selected values table. Everything else gets mode 0.
            if ("useBeginning".equals(propertyName)) {
               if (!(Boolean)evt.getNewValue() && (TableControl.this.tableElement == null || !"selectedValuesType".equals(TableControl.this.tableElement.getType()))) {
                  TableControl.this.table.setMode(1, TableControl.this.getRenderingInfo());
               } else {
                  TableControl.this.table.setMode(0, new int[0]);
               }
            }

            // State 3 rebuilds the table from the start: rendering markers are reset unless the
            // table is frozen, and all data is marked changed.
            if ("state".equals(propertyName) && 3 == (Integer)evt.getNewValue()) {
               if (TableControl.this.tableElement != null && !TableControl.this.tableElement.getFreezed()) {
                  TableControl.this.resetRendering();
               }

               TableControl.this.tableModel.fireTableDataChanged();
               TableControl.this.refresh();
            }

            TableControl.this.setTitle();
         }
      };
      // Listeners are removed while tableElement still names the previous element, because
      // removeListeners looks up that element's curve group and project.
      if (this.tableElement != null) {
         this.removeListeners();
      }

      // Stored widths are cleared before the new element is set, so a table with no width
      // coordinates falls back to default widths.
      this.widthCoordsArray = new String[0];
      this.columnKeys.clear();
      // A null abstraction is accepted and leaves the control empty; any other object must be a
      // Table.
      this.tableElement = (Table)abstraction;
      // Group, factors, colours and the frozen grey background are set only for elements that
      // belong to a project. Other elements keep the earlier values of these fields.
      if (this.tableElement != null && this.tableElement.getAncestorByClass(Project.class) != null) {
         this.group = (Group)((Table)abstraction).getParentElement();
         this.factors = ((Model)de.fenmedor.model.util.ProjectQueries.listModels((Project)this.tableElement.getAncestorByClass(Project.class)).get(0)).findElementsByClass(Factor.class);
         this.setColors();
         if (this.tableElement.getFreezed()) {
            this.table.setBackground(GuiUtilities.DEFAULT_GRAY);
         }
      }

      // The element is read here only when it is set.
      if (this.tableElement != null && this.tableElement.getWidthCoords() != null) {
         this.fillWidthCoordsArray();
      }

      // setTable fires a structure event that recreates the columns, so the width string must
      // already be loaded above for the new columns to get their stored widths.
      this.tableModel.setTable(this.tableElement);
      this.table.setModel(this.tableModel);
      this.setTooltipText();
      if (this.tableElement != null) {
         this.contextMenu.setTable(this.tableElement);
         // The listeners are kept so a later setAbstraction or dispose can remove exactly these
         // instances.
         this.oldTableListener = tableListener;
         this.oldGroupListener = groupListener;
         this.oldProjectListener = projectListener;
         this.tableElement.addPropertyChangeListener(tableListener);
         // Only the first curve group of the element is observed; removeListeners detaches from
         // the same one.
         List curveGroups = this.tableElement.getElementsByClass(CurveGroup.class);
         if (!curveGroups.isEmpty()) {
            ((CurveGroup)curveGroups.get(0)).addPropertyChangeListener(groupListener);
         }

         if (this.tableElement.getAncestorByClass(Project.class) != null) {
            Project project = (Project)this.tableElement.getAncestorByClass(Project.class);
            project.addPropertyChangeListener(projectListener);
            // The project's first simulation decides date display and rendering mode here, and it
            // supplies the Monte Carlo index and the beginning flag used by the model and by
            // setWidthCoords.
            this.simulation = (Simulation)de.fenmedor.model.util.ProjectQueries.listSimulations(project).get(0);
            if (!"nounit".equals(this.simulation.getTimeUnit())) {
               this.table.setShowDates(true);
            }

            // Without the beginning, columns get rendering hints from getRenderingInfo.
            if (!this.simulation.getUseBeginning() && !"selectedValuesType".equals(this.tableElement.getType())) {
               this.table.setMode(1, this.getRenderingInfo());
            }
         }
      }

      this.setTitle();
      this.refresh();
   }

   /**
    * Black is treated as no colour: all frame panels become transparent. Any other colour is
    * painted on all nine panels. Both labels always take the font colour. An element must be
    * bound.
    */
   protected void setColors() {
      if (DiagramUtilities.black.equals(this.tableElement.getColor())) {
         this.headerPanel.setOpaque(false);
         this.headerTopPanel.setOpaque(false);
         this.headerBottomPanel.setOpaque(false);
         this.eastPanel.setOpaque(false);
         this.southPanel.setOpaque(false);
         this.westPanel.setOpaque(false);
         this.legendContainer.setOpaque(false);
         this.legendPanel.setOpaque(false);
         this.scrollContainer.setOpaque(false);
      } else {
         this.headerPanel.setBackground(this.tableElement.getColor());
         this.headerTopPanel.setBackground(this.tableElement.getColor());
         this.headerBottomPanel.setBackground(this.tableElement.getColor());
         this.westPanel.setBackground(this.tableElement.getColor());
         this.southPanel.setBackground(this.tableElement.getColor());
         this.eastPanel.setBackground(this.tableElement.getColor());
         this.legendContainer.setBackground(this.tableElement.getColor());
         this.legendPanel.setBackground(this.tableElement.getColor());
         this.scrollContainer.setBackground(this.tableElement.getColor());
         this.headerPanel.setOpaque(true);
         this.headerTopPanel.setOpaque(true);
         this.headerBottomPanel.setOpaque(true);
         this.eastPanel.setOpaque(true);
         this.southPanel.setOpaque(true);
         this.westPanel.setOpaque(true);
         this.legendContainer.setOpaque(true);
         this.legendPanel.setOpaque(true);
         this.scrollContainer.setOpaque(true);
      }

      this.titleField.setForeground(this.tableElement.getFontcolor());
      this.descriptionField.setForeground(this.tableElement.getFontcolor());
   }

   /**
    * Line breaks in the description become HTML breaks, so "a\nb" gives the tooltip
    * "<html>a<br>b</html>".
    */
   protected void setTooltipText() {
      if (this.tableElement == null) {
         return;
      }

      String description = this.tableElement.getDescription();
      StringBuffer tooltipText = new StringBuffer("<html>");
      tooltipText.append(description.replace("\n", "<br>"));
      tooltipText.append("</html>");
      this.table.setToolTipText(tooltipText.toString());
   }

   /**
    * Holds two entries per curve plus two for the time column, as key then width; extra tokens are
    * dropped, and missing ones stay null.
    */
   protected void fillWidthCoordsArray() {
      // The array size follows the current curve count, not the stored string. With 2 curves the
      // array has 6 slots, and "[time];70;Pop;90;Births;80;Old;60" fills all 6 and drops the last
      // two tokens.
      CurveGroup cg = this.tableElement.getCurveGroup();
      int numberColumns = cg.getRefs().size();
      int numberEntries = numberColumns * 2 + 2;
      this.widthCoordsArray = new String[numberEntries];
      String widthCoordsString = this.tableElement.getWidthCoords();
      if (widthCoordsString != null) {
         StringTokenizer st = new StringTokenizer(widthCoordsString, ";");
         int i = 0;

         while(st.hasMoreTokens() && i < numberEntries) {
            String widthCoordsEntry = st.nextToken();
            this.widthCoordsArray[i] = widthCoordsEntry;
            ++i;
         }

      }
   }

   /**
    * Gives one hint per column: 0 for the time column, 2 for a level factor that is not desired or
    * expected, 1 for any other factor; a name with no factor keeps the default 0.
    */
   public int[] getRenderingInfo() {
      // Works on the stored column string. Three key and width pairs give three hints, read from
      // the keys at even indexes.
      if (this.widthCoordsArray == null) {
         this.fillWidthCoordsArray();
      }

      int[] renderingHints = new int[this.widthCoordsArray.length / 2];
      // Starts at -1 because it is increased before each key is read, so the first key maps to
      // column 0.
      int column = -1;

      for(int i = 0; i < this.widthCoordsArray.length; ++i) {
         if (i % 2 == 0) {
            ++column;
            String displayName = this.widthCoordsArray[i];
            if ("[time]".equals(displayName)) {
               this.logger.log(Level.FINER, "TableControl, time at column " + column);
               renderingHints[column] = 0;
            } else {
               String displayNameTmp = displayName;
               if (displayName != null) {
                  int displayNameLenth = displayNameTmp.length();
                  boolean cutCurveType = false;
                  if (displayNameTmp.endsWith("[expected]")) {
                     // Removes the suffix and the space before it, so "Stock [expected]" is looked
                     // up as "Stock".
                     displayNameTmp = displayNameTmp.substring(0, displayNameLenth - ("[expected]".length() + 1));
                     cutCurveType = true;
                  } else if (displayNameTmp.endsWith("[desired]")) {
                     displayNameTmp = displayNameTmp.substring(0, displayNameLenth - ("[desired]".length() + 1));
                     cutCurveType = true;
                  }

                  // The hint is 2 for a level factor shown with its own values. A desired or
                  // expected series of a level factor is given 1, like any other factor.
                  Factor fac = this.getFactorForDisplayName(displayNameTmp);
                  if (fac != null) {
                     if ("level".equals(fac.getType()) && !cutCurveType) {
                        renderingHints[column] = 2;
                     } else {
                        renderingHints[column] = 1;
                     }
                  } else if (!(this instanceof TimeStampTableControl)) {
                     this.logger.log(Level.WARNING, I18N.get("Errors").getString("TableControl.getRenderingInfo_no_factor_found_for_{0}", displayNameTmp));
                  }
               }
            }
         }
      }

      return renderingHints;
   }

   public JComponent getPresentation() {
      return this.presentation;
   }

   /**
    * Undoes the registrations from setAbstraction on the element, its first curve group and its
    * project, using the listener instances stored there.
    */
   private void removeListeners() {
      this.tableElement.removePropertyChangeListener(this.oldTableListener);
      List curveGroups = this.tableElement.getElementsByClass(CurveGroup.class);
      if (!curveGroups.isEmpty()) {
         ((CurveGroup)curveGroups.get(0)).removePropertyChangeListener(this.oldGroupListener);
      }

      if (this.tableElement.getAncestorByClass(Project.class) != null) {
         ((Project)this.tableElement.getAncestorByClass(Project.class)).removePropertyChangeListener(this.oldProjectListener);
      }
   }

   /**
    * After dispose the model is empty and the presentation is gone. The control should not be
    * shown again without a new setAbstraction and presentation.
    */
   public void dispose() {
      if (this.tableElement != null) {
         this.removeListeners();
      }
      this.tableElement = null;
      if (this.tableModel != null) {
         this.tableModel.setTable((Table)null);
      }

      if (this.titleField != null) {
         this.titleField.removePropertyChangeListener(this.titleListener);
      }

      if (this.descriptionField != null) {
         this.descriptionField.removePropertyChangeListener(this.descriptionListener);
      }

      this.presentation = null;
   }

   /**
    * Any non-null container also makes the table rebuild its columns.
    */
   public void refresh(Object container) {
      // A null container only repaints values. Any other container also rebuilds columns, which
      // reallocates the cache and header names through the column model.
      if (this.tableModel != null) {
         this.tableModel.fireTableDataChanged();
         if (container != null) {
            this.tableModel.fireTableStructureChanged();
         }
      }

   }

   private boolean hitsResizeBounds(Point loc) {
      // The resize area is the 30 pixel square inside the bottom-right corner of the element.
      int offset = 30;
      // The bounds are strict. For a 300 by 200 element, x must lie in 271 to 299 and y in 171 to
      // 199.
      return loc.x < this.tableElement.getWidth() && loc.x > this.tableElement.getWidth() - offset && loc.y < this.tableElement.getHeight() && loc.y > this.tableElement.getHeight() - offset;
   }

   /**
    * Moves the element to the first position taken by a table in its cockpit, as one undoable
    * edit.
    */
   private void setTableToFront(Table tableElementTmp) {
      // Without a parent cockpit or undo storage nothing moves.
      SimCockpit sc = (SimCockpit)tableElementTmp.getParentElement();
      if (sc == null) {
         return;
      }

      UndoStorage se = sc.getStorage();
      if (se == null) {
         return;
      }

      String ueTitle = "setChartToFront";
      UndoTransaction undoableEdit = se.createEdit(ueTitle, false);

      try {
         // The index is read before removal, so the element is put back at the first slot that any
         // table held, which puts it ahead of the cockpit's other tables in element order.
         int index = sc.getFirstPositionOfClass(Table.class);
         sc.removeElement(tableElementTmp);
         sc.addElement(index, tableElementTmp);
      } catch (Exception e) {
         e.printStackTrace();
         undoableEdit.rollback(e, ueTitle);
      } finally {
         undoableEdit.end();
      }

   }

   /**
    * Only the markers go back to zero. Cached values stay, and getValueAt recomputes each cell
    * again as it is read in order.
    */
   private void resetRendering() {
      this.cachedRow = 0;
      this.cachedColumn = 0;
   }

   /**
    * Writes each column as key;width;, using "[time]" for the time column and the key from
    * columnKeys for others, in the current view order.
    */
   private void setWidthCoords() {
      TableColumnModel tcm = this.table.getColumnModel();
      if (this.tableElement != null) {
         int index = 0;
         Enumeration e = tcm.getColumns();

         StringBuffer widthCoordsTmp;
         for(widthCoordsTmp = new StringBuffer(); e.hasMoreElements(); ++index) {
            TableColumn tc = (TableColumn)e.nextElement();
            String headerValue = (String)tc.getHeaderValue();
            int value = tc.getWidth();
            // The time column is found by comparing the header with the localized "Time" text, and
            // its view index becomes the date column.
            if (I18N.get("Glossary").getString("Time").equals(headerValue) && !"selectedValuesType".equals(this.tableElement.getType())) {
               this.table.setDateColumn(index);
               widthCoordsTmp.append("[time]");
            } else {
               widthCoordsTmp.append((String)this.columnKeys.get(headerValue));
            }

            widthCoordsTmp.append(";");
            widthCoordsTmp.append(value);
            widthCoordsTmp.append(";");
         }

         final String widthCoordsString = widthCoordsTmp.toString();
         if (widthCoordsString.length() >= 1) {
            this.setWidthCoords(widthCoordsString);
            // Rendering hints follow the new column order when the table uses mode 1 rules.
            if (!this.simulation.getUseBeginning() && this.tableElement != null && !"selectedValuesType".equals(this.tableElement.getType())) {
               this.table.setMode(1, this.getRenderingInfo());
               this.table.revalidate();
               this.table.repaint();
            }

         }
      }
   }

   /**
    * Drops the trailing separator and stores only a changed value; without storage on the element,
    * the parent group's storage is used and the element is first added to that group.
    */
   private void setWidthCoords(final String widthCoordsTmp) {
      // Cuts the trailing ";" before the comparison, so "[time];70;Pop;90;" is stored as
      // "[time];70;Pop;90".
      final String widthCoordsNew = widthCoordsTmp.substring(0, widthCoordsTmp.length() - 1);
      if (!widthCoordsNew.equals(this.tableElement.getWidthCoords())) {
         boolean isAlreadyInModel = false;
         String ueName = "setWidthCoords";
         UndoStorage se = this.tableElement.getStorage();
         // When the element has no storage, the group's storage records the edit and the element
         // is added to that group inside the same transaction.
         if (se == null && this.group != null) {
            isAlreadyInModel = true;
            se = this.group.getStorage();
         }

         if (se != null) {
            UndoTransaction undoableEdit = se.createEdit(ueName, true);

            try {
               if (isAlreadyInModel) {
                  this.group.addElement(this.tableElement);
               }

               // The array is reloaded right away so later header and cell reads use the new key
               // order.
               this.tableElement.setWidthCoords(widthCoordsNew);
               this.fillWidthCoordsArray();
            } catch (Exception e) {
               undoableEdit.rollback(e, ueName);
            } finally {
               undoableEdit.end();
            }

         }
      }
   }

   public boolean isDragged() {
      return this.dragged;
   }

   public void setDragged(boolean dragged) {
      this.dragged = dragged;
   }

   public boolean isResizable() {
      return this.resizable;
   }

   public void setResizable(boolean resizable) {
      this.resizable = resizable;
   }

   protected void setTitle() {
      // The flag stops the text fields from calling back into this method while it sets their
      // text.
      if (this.tableElement != null && this.titleField != null && this.descriptionField != null && !this.updatingTitle) {
         // The name and description are copied from the element into the two labels.
         this.updatingTitle = true;
         String title = this.tableElement.getName();
         this.titleField.setText(title);
         String description = this.tableElement.getDescription();
         this.descriptionField.setText(description);
         this.updatingTitle = false;
      }
   }

   /**
    * Appends key and estimated width for each curve the tool reports; the width counts 7 pixels
    * per character of "name [unit]".
    */
   private void rebuildWidthCoords() {
      StringBuffer widthCoordsTmp = new StringBuffer();
      widthCoordsTmp.append(this.tableElement.getWidthCoords());
      // The tool must be a TableTool. Its list of removed curves supplies the entries to append.
      ArrayList data = ((TableTool)this.tool).getRemovedCurves();

      for(int i = 0; i < data.size(); ++i) {
         Curve curve = (Curve)data.get(i);
         Factor fac = (Factor)curve.getRef().getParentElement();
         de.fenmedor.gui.tools.chart.data.ChartData curveRef = (de.fenmedor.gui.tools.chart.data.ChartData)curve.getRef();
         String curveName = curveRef.getNameForDisplay();
         widthCoordsTmp.append(";");
         widthCoordsTmp.append(curveName);
         widthCoordsTmp.append(";");
         // For a curve "Pop" with unit "persons", the label "Pop [persons]" has 13 characters, so
         // ";Pop;91" is appended.
         String axisLabel = curveName + " [" + fac.getUnit() + "]";
         widthCoordsTmp.append(String.valueOf(axisLabel.length() * 7));
      }

      // The extended string is stored directly on the element, outside any undo transaction, and
      // the array is reloaded from it.
      this.tableElement.setWidthCoords(widthCoordsTmp.toString());
      this.fillWidthCoordsArray();
   }

   public InlineEditableLabel getTitleLabel() {
      return this.titleField;
   }

   /**
    * Matches the shown name first and then names in the other languages; the flag records which
    * match was used, for fillColumnName.
    */
   private Factor getFactorForDisplayName(String displayName) {
      // Returns null when no factor list is loaded. A match on the current display name records
      // false in factorFlags.
      Factor factor = null;
      if (this.factors == null) {
         return factor;
      } else {
         Iterator iterator = this.factors.iterator();

         while(iterator.hasNext()) {
            Factor factorTmp = (Factor)iterator.next();
            if (displayName.equals(factorTmp.getNameForDisplay())) {
               factor = factorTmp;
               this.factorFlags.put(factor, false);
               break;
            }
         }

         // Fall back to the display names in the other languages
         if (factor == null) {
            // Each language other than the user's is searched in turn, and a match records true in
            // factorFlags.
            String[] languages = IMessageBundle.LANGUAGES;
            languageLoop:
            for(int i = 0; i < languages.length; ++i) {
               String lang = languages[i];
               // The current language is skipped because it was already checked; a later language
               // can replace an earlier match.
               if (!lang.equals(AppSettings.getUserLanguage())) {
                  iterator = this.factors.iterator();

                  Factor factorTmp;
                  do {
                     if (!iterator.hasNext()) {
                        continue languageLoop;
                     }

                     factorTmp = (Factor)iterator.next();
                  } while(!displayName.equals(AggregateUtilities.getFactorDisplayName(factorTmp, lang)));

                  factor = factorTmp;
                  this.factorFlags.put(factor, true);
               }
            }
         }

         return factor;
      }
   }

   /**
    * Values, row count, column count and names all come from the bound Table and its simulation.
    * The DefaultTableModel row data is not used, and no cell is editable.
    */
   protected final class SimulationTableModel extends DefaultTableModel {
      private Table table;

      /**
       * A selected values table gets date column -1, and data and structure are then both marked
       * changed.
       */
      public void setTable(Table table) {
         this.table = table;
         if (table != null && "selectedValuesType".equals(table.getType())) {
            // -1 tells the JTable that no column holds dates, since a selected values table has no
            // time column.
            TableControl.this.table.setDateColumn(-1);
         }

         this.fireTableDataChanged();
         this.fireTableStructureChanged();
      }

      /**
       * With coordinates, only the "[time]" column is a Date, and only when the model has a time
       * unit; without them, column 0 is.
       */
      public Class getColumnClass(int index) {
         // For example, with the string "[time];70;Pop;90" and a time unit, column 0 is Date and
         // column 1 is Double.
         if (TableControl.this.widthCoordsArray.length > 0) {
            for(int i = 0; i < this.getColumnCount(); ++i) {
               // The time unit comes from the context's scenario model, not from the simulation
               // the table refers to.
               if ("[time]".equals(TableControl.this.widthCoordsArray[i * 2]) && !"nounit".equals(TableControl.this.context.getModel().getScenario().getModel().getTimeUnit()) && i == index) {
                  return Date.class;
               }
            }

            return Double.class;
         } else if (index == 0 && !"nounit".equals(TableControl.this.context.getModel().getScenario().getModel().getTimeUnit())) {
            return Date.class;
         } else {
            return Double.class;
         }
      }

      // Computes the value of one cell and stores it in the cache
      private void fillCell(int row, int column) {
         if (this.table == null) {
            TableControl.this.cache[row][column] = Double.NaN;
         } else {
            // The table's ref is taken as the simulation. Its start, step, unit and beginning flag
            // decide which time each row stands for.
            Simulation simulation = (Simulation)this.table.getRef();
            boolean useBeginning = simulation.getUseBeginning();
            double simBeg = simulation.getStartTime();
            double simDt = simulation.getStepSize();
            String unit = simulation.getTimeUnit();
            double secSinceBeg;
            if ("nounit".equals(unit)) {
               // Without a time unit the row time is linear, for example start 0, step 0.25 and
               // row 4 give 1.0.
               secSinceBeg = simBeg + (double)row * simDt;
            } else {
               secSinceBeg = de.fenmedor.model.util.DateUtilities.addUnits(simBeg, unit, row).getTime();
            }

            // With a stored column string each column is resolved by its key. Without one, column
            // 0 is time and column n is curve n - 1 of the first curve group.
            if (TableControl.this.widthCoordsArray.length > 0) {
               String displayNameTmp = TableControl.this.widthCoordsArray[column * 2];
               if ("[time]".equals(displayNameTmp)) {
                  double time = secSinceBeg;
                  // When the simulation does not use the beginning, there is one extra row, so the
                  // shown time and values come from the previous step and row 0 has no time.
                  if (!useBeginning) {
                     time = this.timeOrNaN(row, simBeg, simDt, unit, secSinceBeg);
                  }

                  TableControl.this.cache[row][column] = new Double(time);
               } else {
                  String displayNameOriginal = displayNameTmp;
                  if (displayNameTmp.endsWith("[desired]")) {
                     // The suffix is cut together with the space before it, so "Name [desired]"
                     // becomes "Name".
                     displayNameTmp = displayNameTmp.substring(0, displayNameTmp.indexOf("[desired]") - 1);
                  } else if (displayNameTmp.endsWith("[expected]")) {
                     displayNameTmp = displayNameTmp.substring(0, displayNameTmp.indexOf("[expected]") - 1);
                  }

                  Element2 series = null;
                  Factor fac = TableControl.this.getFactorForDisplayName(displayNameTmp);
                  if (fac != null) {
                     // The factor's first SimSeries stands in until a matching curve is found. A
                     // frozen table swaps it for the copy stored under the table.
                     series = (SimSeries)fac.getElementsByClass(SimSeries.class).get(0);
                     if (this.table.getFreezed()) {
                        series = this.findModelSeries(series);
                     }
                  }

                  if (series == null) {
                     // A name that resolves to no factor gives an empty string cell.
                     TableControl.this.cache[row][column] = "";
                  } else {
                     List ss = this.table.getElementsByClass(CurveGroup.class);
                     if (ss.size() > 0) {
                        CurveGroup cg = (CurveGroup)ss.get(0);
                        List curves = cg.getRefs();
                        boolean isTypedSeries = false;
                        int i = 0;

                        while(i < curves.size()) {
                           Curve cur = (Curve)curves.get(i);
                           Element2 presentedSeries = (Element2)cur.getRefAsIXYSeries();
                           // Only a curve whose series or whose trace belongs to this factor
                           // supplies the value; other curves are skipped.
                           if (fac != presentedSeries.getParentElement() && (presentedSeries.getTrace() == null || fac != presentedSeries.getTrace().getParentElement())) {
                              ++i;
                              continue;
                           }

                           // A desired or expected key switches to the factor's series of that
                           // type, and its frozen copy where needed, so the cell shows that curve
                           // and not the plain simulation values.
                           if (displayNameOriginal.endsWith("[desired]")) {
                              presentedSeries = fac.getXYSeriesWithType("desired");
                              if (this.table.getFreezed()) {
                                 presentedSeries = this.findModelSeries(presentedSeries);
                              }

                              isTypedSeries = true;
                           } else if (displayNameOriginal.endsWith("[expected]")) {
                              presentedSeries = fac.getXYSeriesWithType("expected");
                              if (this.table.getFreezed()) {
                                 presentedSeries = this.findModelSeries(presentedSeries);
                              }

                              isTypedSeries = true;
                           }

                           // Index 0 is used when no simulation is bound to the control.
                           int mcIndex = TableControl.this.simulation == null ? 0 : TableControl.this.simulation.getMonteCarloIndex();
                           double val = ((de.fenmedor.gui.tools.chart.data.ChartData)presentedSeries).getValue(secSinceBeg, mcIndex);
                           // Without the beginning, the value from one step earlier replaces the
                           // value just read, so rows line up with the shifted time column.
                           if (!useBeginning) {
                              val = this.interpolatedValue(row, simBeg, simDt, unit, secSinceBeg, presentedSeries, fac, isTypedSeries);
                           }

                           if (Double.isNaN(val)) {
                              TableControl.this.cache[row][column] = new Double(Double.NaN);
                           } else {
                              TableControl.this.cache[row][column] = val;
                           }

                           // Stops after the first matching curve; if none matches, the cell stays
                           // null and is filled again on the next read.
                           return;
                        }
                     }
                  }
               }
            } else if (column == 0) {
               TableControl.this.cache[row][column] = new Double(secSinceBeg);
            } else {
               // Without coordinates, column 2 reads curve index 1 of the first curve group.
               List ss = this.table.getElementsByClass(CurveGroup.class);
               if (ss.size() > 0) {
                  CurveGroup cg = (CurveGroup)ss.get(0);
                  List curves = cg.getRefs();
                  Curve curve = (Curve)curves.get(column - 1);
                  int mcIndex = TableControl.this.simulation == null ? 0 : TableControl.this.simulation.getMonteCarloIndex();
                  double val = curve.getRefAsIXYSeries().getValue(secSinceBeg, mcIndex);
                  if (Double.isNaN(val)) {
                     TableControl.this.cache[row][column] = new Double(Double.NaN);
                  } else {
                     TableControl.this.cache[row][column] = val;
                  }

                  return;
               }
            }

         }
      }

      /**
       * Reads the value one step earlier, at time minus the step size or at row - 1 in calendar
       * units; at row 0 a level factor that is not a desired or expected series instead reads its
       * value at the start time.
       */
      private double interpolatedValue(int row, double simBeg, double simDt, String unit, double secSinceBeg, Element2 presentedSeries, Factor fac, boolean isTypedSeries) {
         double interpolatedVal = Double.NaN;
         // Only a level factor shown with its own values gets the start-value rule at row 0.
         boolean modifySeries = "level".equals(fac.getType()) && !isTypedSeries;
         int mcIndex;
         double secSinceBegInterpolated;
         if ("nounit".equals(unit)) {
            mcIndex = TableControl.this.simulation == null ? 0 : TableControl.this.simulation.getMonteCarloIndex();
            // For example, time 1.0 with step 0.25 reads the series at 0.75.
            secSinceBegInterpolated = secSinceBeg - simDt;
            interpolatedVal = ((de.fenmedor.gui.tools.chart.data.ChartData)presentedSeries).getValue(secSinceBegInterpolated, mcIndex);
            // Row 0 has no earlier step, so a level factor shows its value at the start time
            // instead.
            if (modifySeries && row == 0) {
               interpolatedVal = ((de.fenmedor.gui.tools.chart.data.ChartData)presentedSeries).getValue(simBeg, mcIndex);
            }
         } else {
            mcIndex = TableControl.this.simulation == null ? 0 : TableControl.this.simulation.getMonteCarloIndex();
            secSinceBegInterpolated = de.fenmedor.model.util.DateUtilities.addUnits(simBeg, unit, row - 1).getTime();
            interpolatedVal = ((de.fenmedor.gui.tools.chart.data.ChartData)presentedSeries).getValue(secSinceBegInterpolated, mcIndex);
            if (modifySeries && row == 0) {
               interpolatedVal = ((de.fenmedor.gui.tools.chart.data.ChartData)presentedSeries).getValue(simBeg, mcIndex);
            }
         }

         return interpolatedVal;
      }

      /**
       * Of the series related to the given one, picks the one stored under this table, which holds
       * the frozen values; otherwise returns the given series.
       */
      private Element2 findModelSeries(Element2 seriesTmp) {
         Element2 series = seriesTmp;
         // The related series come from the trace lookup. The first one whose parent is this table
         // wins.
         List xyList = de.fenmedor.model.util.ModelUtilities.findTraceElements(seriesTmp, XYSeries.class);

         for(int i = 0; i < xyList.size(); ++i) {
            Element2 xySeries = (Element2)xyList.get(i);
            if (xySeries != null && this.table == xySeries.getParentElement()) {
               series = xySeries;
               break;
            }
         }

         return series;
      }

      /**
       * Row 0 has no earlier step, so it gives NaN; every other row gives the time of the row
       * before it.
       */
      private double timeOrNaN(int row, double simBeg, double simDt, String unit, double secSinceBeg) {
         double time = Double.NaN;
         if ("nounit".equals(unit)) {
            if (row != 0) {
               // For example, row 4 at time 1.0 with step 0.25 gives 0.75, the time of row 3.
               time = secSinceBeg - simDt;
            } else {
               time = Double.NaN;
            }
         } else {
            if (row != 0) {
               time = de.fenmedor.model.util.DateUtilities.addUnits(simBeg, unit, row - 1).getTime();
            } else {
               time = Double.NaN;
            }

            if (row == 0) {
               time = Double.NaN;
            }
         }

         return time;
      }

      /**
       * Fills cells lazily while the requested cell is at or beyond the last filled row and
       * column, so a top-left to bottom-right paint computes each cell once; reaching the last
       * cell sets both markers past the end, after which only null cache entries are recomputed.
       */
      public Object getValueAt(int row, int column) {
         // Both the row and the column must be at or beyond the markers, so a cell to the lower
         // left of the last filled one skips this block and is filled by the null check below
         // instead.
         if (row >= TableControl.this.cachedRow && column >= TableControl.this.cachedColumn) {
            TableControl.this.cachedRow = row;
            TableControl.this.cachedColumn = column;
            // Counts are read every call, so the bottom-right test uses the current column and row
            // sizes.
            int numRows = this.getRowCount();
            int numColumns = this.getColumnCount();
            if (TableControl.this.cache == null) {
               TableControl.this.cache = new Object[numRows][numColumns];
            }

            this.fillCell(row, column);
            // Once the bottom-right cell is filled the markers move past the table, for example to
            // 11 rows and 4 columns in a 11 x 4 table, and this branch never runs again until
            // resetRendering sets them back to zero.
            if (row == numRows - 1 && column == numColumns - 1) {
               TableControl.this.cachedRow = numRows;
               TableControl.this.cachedColumn = numColumns;
            }
         }

         // The cache is expected to cover this row and column. Reallocation from getRowCount and
         // getColumnCount keeps it that size.
         Object o = TableControl.this.cache[row][column];
         TableControl.this.logger.log(Level.FINE, "TableControl.getValueAt():" + o + ", " + row + ", " + column);
         // A null entry means the cell was never computed, for example after the cache was
         // reallocated when a column was added or removed.
         if (o == null) {
            this.fillCell(row, column);
            o = TableControl.this.cache[row][column];
            TableControl.this.logger.log(Level.FINE, "val after = " + o);
         }

         return o;
      }

      /**
       * Without the beginning, the table shows one row more than the simulation length, for
       * example 10 steps give 11 rows.
       */
      public int getRowCount() {
         if (this.table == null) {
            return 0;
         } else {
            Simulation simulation = (Simulation)this.table.getRef();
            // A table without a simulation ref has no rows.
            if (simulation == null) {
               return 0;
            } else {
               return simulation.getUseBeginning() ? simulation.getSimulationLength() : simulation.getSimulationLength() + 1;
            }
         }
      }

      /**
       * One column for time plus one for each curve in the first curve group.
       */
      public int getColumnCount() {
         if (this.table == null) {
            return 0;
         } else {
            List ss = this.table.getElementsByClass(CurveGroup.class);
            if (ss.size() > 0) {
               CurveGroup cg = (CurveGroup)ss.get(0);
               List curves = cg.getRefs();
               return curves.size() + 1;
            } else {
               // With no curve group the table still has the time column.
               return 1;
            }
         }
      }

      /**
       * Names are cached the same way as cells, with the column marker shared with getValueAt, so
       * each call can move the marker that the other reads.
       */
      public String getColumnName(int index) {
         if (index >= TableControl.this.cachedColumn) {
            TableControl.this.cachedColumn = index;
            int numColumns = this.getColumnCount();
            if (TableControl.this.columnNames == null) {
               TableControl.this.columnNames = new String[numColumns];
            }

            this.fillColumnName(index);
            if (index == numColumns - 1) {
               TableControl.this.cachedColumn = numColumns;
            }
         }

         // For example, with 3 columns, reading index 2 fills it and moves the marker to 3. After
         // that only null names are filled again.
         String val = TableControl.this.columnNames[index];
         if (val == null) {
            this.fillColumnName(index);
            val = TableControl.this.columnNames[index];
         }

         return val;
      }

      private void fillColumnName(int index) {
         if (this.table == null) {
            return;
         }

         // A column beyond the stored coordinates means curves were added, so entries with
         // estimated widths are appended first.
         if (TableControl.this.widthCoordsArray.length > 0 && index * 2 >= TableControl.this.widthCoordsArray.length) {
            TableControl.this.rebuildWidthCoords();
         }

         if (TableControl.this.widthCoordsArray.length > 0) {
            // A null key leaves the header null, so it is tried again on the next read.
            String displayNameTmp = TableControl.this.widthCoordsArray[index * 2];
            if (displayNameTmp == null) {
               return;
            }

            // The time column is named with the localized "Time" text and becomes the date column,
            // except in selected values tables.
            if ("[time]".equals(displayNameTmp) && !"selectedValuesType".equals(this.table.getType())) {
               TableControl.this.table.setDateColumn(index);
               TableControl.this.columnNames[index] = I18N.get("Glossary").getString("Time");
            } else {
               String displayNameOriginal = displayNameTmp;
               if (displayNameTmp.endsWith("[desired]")) {
                  displayNameTmp = displayNameTmp.substring(0, displayNameTmp.indexOf("[desired]") - 1);
               } else if (displayNameTmp.endsWith("[expected]")) {
                  displayNameTmp = displayNameTmp.substring(0, displayNameTmp.indexOf("[expected]") - 1);
               }

               Element2 series = null;
               Factor fac = TableControl.this.getFactorForDisplayName(displayNameTmp);
               if (fac != null) {
                  // A factor without a series, or a name without a factor, leaves the header null.
                  series = (SimSeries)fac.getElementsByClass(SimSeries.class).get(0);
               }

               if (series == null) {
                  return;
               }

               Factor parent = (Factor)series.getParentElement();
               String axisLabel = "";
               if (displayNameOriginal.endsWith("[desired]")) {
                  // Typed curves take a localized "desired" or "expected" name with the factor
                  // name filled in, followed by the parent factor's unit in brackets.
                  String curveName = I18N.get("Model").getString("Curve.name_desired__1", displayNameTmp);
                  axisLabel = curveName + " [" + parent.getUnit() + "]";
               } else if (displayNameOriginal.endsWith("[expected]")) {
                  String curveName = I18N.get("Model").getString("Curve.name_expected__1", displayNameTmp);
                  axisLabel = curveName + " [" + parent.getUnit() + "]";
               } else {
                  // The flag is set by getFactorForDisplayName and is true when the factor was
                  // matched only by a name in another language; the name is then shown through c.a
                  // with no language.
                  if ((Boolean)TableControl.this.factorFlags.get(fac)) {
                     displayNameTmp = AggregateUtilities.getFactorDisplayName(fac, (String)null);
                  }

                  axisLabel = displayNameTmp + " [" + parent.getUnit() + "]";
               }

               // Maps the shown header back to the stored key, so setWidthCoords can write the key
               // and not the translated label.
               TableControl.this.columnKeys.put(axisLabel, displayNameOriginal);
               TableControl.this.columnNames[index] = axisLabel;
            }
         } else {
            // Without stored coordinates the headers come directly from the curves in the first
            // curve group: column 0 is time, column n is curve n - 1.
            if (index == 0) {
               TableControl.this.columnNames[index] = I18N.get("Glossary").getString("Time");
               return;
            }

            List ss = this.table.getElementsByClass(CurveGroup.class);
            String axisLabel;
            if (ss.size() > 0) {
               CurveGroup cg = (CurveGroup)ss.get(0);
               List curves = cg.getRefs();
               Curve curve = (Curve)curves.get(index - 1);
               // a frozen table's curves show its own series; the related element is still the factor
               Factor fac = (Factor)((de.fenmedor.gui.tools.chart.data.ChartData)curve.getRef()).getRelatedElement();
               String displayName = fac.getNameForDisplay();
               String unit = fac.getUnit();
               de.fenmedor.gui.tools.chart.data.ChartData curveRef = (de.fenmedor.gui.tools.chart.data.ChartData)curve.getRef();
               axisLabel = displayName;
               String nameType = displayName;
               // Only XYSeries refs can carry a desired or expected type. Other refs are shown as
               // name and unit.
               if (curveRef instanceof XYSeries) {
                  String curveType = curveRef.getType();
                  String curveName;
                  if ("desired".equals(curveType)) {
                     curveName = I18N.get("Model").getString("Curve.name_desired__1", displayName);
                     axisLabel = curveName + " [" + unit + "]";
                     // The key carries the curve type after a space, so getRenderingInfo and
                     // fillCell can cut it off again.
                     nameType = displayName + " " + "[desired]";
                  } else if ("expected".equals(curveType)) {
                     curveName = I18N.get("Model").getString("Curve.name_expected__1", displayName);
                     axisLabel = curveName + " [" + unit + "]";
                     nameType = displayName + " " + "[expected]";
                  }
               } else {
                  axisLabel = displayName + " [" + unit + "]";
               }

               // The key is recorded so setWidthCoords can later save this column by key.
               TableControl.this.columnKeys.put(axisLabel, nameType);
               TableControl.this.columnNames[index] = axisLabel;
            }
         }
      }

      public boolean isCellEditable(int row, int column) {
         return false;
      }
   }

   /**
    * Moves the element by dragging on the title, the description or the header, one undoable edit
    * per drag event.
    */
   protected final class DragHandler extends MouseAdapter implements MouseMotionListener {
      /**
       * Set on press and cleared on release. Only a drag between the two moves the element.
       */
      private boolean pressed = false;
      private Point pressPoint;

      public void mouseDragged(MouseEvent evt) {
         if (this.pressed && !de.fenmedor.gui.util.MouseUtilities.isPopupOrRightClick(evt)) {
            // Same arithmetic as the outer panel: stored position plus pointer distance from the
            // press point. Press at x 10, drag to x 40 and x 200 becomes 230.
            int xTmp = (int)(TableControl.this.tableElement.getXpos() + evt.getX() - this.pressPoint.getX());
            int yTmp = (int)(TableControl.this.tableElement.getYpos() + evt.getY() - this.pressPoint.getY());
            String ueTitle = "UndoableEdit.changeChartPosition";
            UndoTransaction ueChangeChartPosition = TableControl.this.tableElement.getStorage().createEdit(I18N.get("Undo").getString(ueTitle), true);

            try {
               TableControl.this.presentation.setBounds(xTmp, yTmp, TableControl.this.tableElement.getWidth(), TableControl.this.tableElement.getHeight());
               TableControl.this.tableElement.setXpos(xTmp);
               TableControl.this.tableElement.setYpos(yTmp);
            } catch (Throwable e) {
               ueChangeChartPosition.rollback(e, "ChartControl.changeChartPosition");
            } finally {
               ueChangeChartPosition.end();
            }
         }

      }

      public void mouseMoved(MouseEvent evt) {
      }

      public void mousePressed(MouseEvent evt) {
         this.pressed = true;
         // The press point is in the coordinates of the component that was pressed, which the drag
         // events use too.
         this.pressPoint = evt.getPoint();
      }

      /**
       * On release the cockpit panel's preferred size is recomputed for the element's new place.
       */
      public void mouseReleased(MouseEvent evt) {
         this.pressed = false;
         SimCockpit sc = (SimCockpit)TableControl.this.tableElement.getParentElement();
         ((JPanel)TableControl.this.presentation.getParent()).setPreferredSize(de.fenmedor.gui.tools.simcockpit.SimCockpitUtil.computeCockpitDimension(sc));
      }
   }

   /**
    * Holds the colour chooser title and the dialog parent component that BackgroundColorAction and
    * FontColorAction read, and it gives them access to this control's panels through tableControl.
    */
   protected class ColorPopupMenu extends JPopupMenu implements de.fenmedor.gui.tools.simcockpit.PopupMenuProvider {
      final TableControl tableControl = TableControl.this;
      String title;
      Component component;

      public ColorPopupMenu() {
         this.title = I18N.get("GUI").getString("SimCockpitTextControl.colorChooserTitle");
         // The menu holds two items, background first and font colour second.
         this.addItems();
      }

      private void addItems() {
         this.add(this.createBackgroundItem());
         this.add(this.createForegroundItem());
      }

      public JMenuItem createBackgroundItem() {
         BackgroundColorAction backgroundItem = new BackgroundColorAction(this, "SimCockpitTextControl.backgroundItem");
         return new DecisiveMenuItem(backgroundItem);
      }

      public JMenuItem createForegroundItem() {
         FontColorAction foregroundItem = new FontColorAction(this, "SimCockpitTextControl.foregroundItem");
         return new DecisiveMenuItem(foregroundItem);
      }
   }
}
