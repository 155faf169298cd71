/*
 * Shows a MultipleManip on a simulation cockpit as an editable table. setAbstraction moves the
 * property listener to the new manipulator and calls refresh. refresh builds one "input" XYSeries
 * per Factor ref and passes it, together with the scenario's first Simulation, to
 * SeriesTableModel, which works out each row's time from the simulation. A right click on the
 * panel or header opens the ManipulatorPopupMenu, and a left drag moves the panel and stores the
 * position in an undo transaction. An edited cell tells the SimCockpitTool and adds a point to the
 * column's series.
 */
package de.fenmedor.gui.tools.simcockpit.manipulation;

import de.fenmedor.gui.GuiUtilities;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.swing.DecisiveMenuItem;
import de.fenmedor.gui.tools.AbstractMultiSheetTool;
import de.fenmedor.gui.tools.AbstractSheet;
import de.fenmedor.gui.tools.SheetTool;
import de.fenmedor.gui.tools.chart.data.ChartData;
import de.fenmedor.gui.tools.diagrams.DiagramUtilities;
import de.fenmedor.gui.tools.simcockpit.Cockpit;
import de.fenmedor.gui.tools.simcockpit.PopupMenuProvider;
import de.fenmedor.gui.util.MouseUtilities;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.sysdyn.ISimulation;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.MultipleManip;
import de.fenmedor.model.elems.Scenario;
import de.fenmedor.model.elems.SimCockpit;
import de.fenmedor.model.elems.Simulation;
import de.fenmedor.model.elems.XYSeries;
import de.fenmedor.model.util.DateUtilities;
import de.fenmedor.undo.UndoTransaction;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableModel;

/**
 * Shows a multiple manipulator on a cockpit: one table with the time in column 0 and the input
 * series of each referenced factor in the other columns, one row per simulation step. Editing a
 * cell adds a point to that factor's input series.
 */
public class MultipleManipTableControl extends AbstractSheet implements Cockpit {

    /**
     * Null until a MultipleManip is set; refresh and both mouse handlers return early while it is
     * null.
     */
    MultipleManip manipulator;
    final ScreenState2 screenState;

    private final JPanel presentation;
    JPanel headerPanel;
    JLabel titleLabel;
    JPanel contentPanel;
    JPanel topSpacer;
    JPanel bottomSpacer;
    JPanel tablePanel;
    JPanel buttonPanel;
    JPanel eastPanel;
    JPanel westPanel;

    private final JTable table;
    private final SeriesTableModel tableModel;
    private final ColorPopupMenu popupMenu;
    private final ManipulatorPopupMenu contextMenu;

    /**
     * Press position in the panel's own coordinates, reused by each drag event.
     */
    private final Point dragOrigin = new Point(0, 0);

    /**
     * Any property change of the manipulator rebuilds title, columns and rows.
     */
    private final PropertyChangeListener manipulatorListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent evt) {
            refresh(null);
        }
    };

    private final MouseAdapter mouseHandler = new MouseAdapter() {
        @Override
        public void mousePressed(MouseEvent e) {
            if (manipulator == null) {
                return;
            }
            // The event is consumed and the menu is given the current manipulator each time, since
            // setAbstraction can replace it.
            if (MouseUtilities.isPopupOrRightClick(e)) {
                e.consume();
                contextMenu.setManipulator(manipulator);
                contextMenu.show(presentation, e.getX(), e.getY());
            } else {
                dragOrigin.x = e.getX();
                dragOrigin.y = e.getY();
            }
        }
    };

    private final MouseMotionAdapter mouseMotionHandler = new MouseMotionAdapter() {
        @Override
        public void mouseDragged(MouseEvent e) {
            if (manipulator == null || MouseUtilities.isPopupOrRightClick(e)) {
                return;
            }
            // The drag offset is added to the stored position. For example, from (100, 50) with a
            // press at (10, 10) and a drag to (15, 12), the new position is (105, 52). The panel
            // moves with the mouse, so dragOrigin stays valid for the next event.
            int newX = manipulator.getXpos() + e.getX() - dragOrigin.x;
            int newY = manipulator.getYpos() + e.getY() - dragOrigin.y;
            // Every drag event is its own undo edit; a failure rolls it back, and end runs in all
            // cases.
            UndoTransaction transaction = manipulator.getStorage().createEdit(
                    I18N.get("Undo").getString("UndoableEdit.changeManipulatorPosition"), true);
            try {
                presentation.setBounds(newX, newY, manipulator.getWidth(), manipulator.getHeight());
                manipulator.setXpos(newX);
                manipulator.setYpos(newY);
            } catch (Throwable t) {
                transaction.rollback(t, "MultipleManipTableControl.changePosition");
            } finally {
                transaction.end();
            }
        }
    };

    public MultipleManipTableControl(SheetTool tool, ScreenState2 screenState) {
        super(tool);
        this.screenState = screenState;
        // The model starts with an empty series list and no simulation, so the table has one
        // column (time) and zero rows.
        tableModel = new SeriesTableModel(new ArrayList(), null);
        table = new JTable(tableModel);
        // presentation must be assigned before ColorPopupMenu is built, because that menu copies
        // it into its component field during construction.
        presentation = createPresentation();
        popupMenu = new ColorPopupMenu();
        contextMenu = new ManipulatorPopupMenu(screenState, this, false);
    }

    private JPanel createPresentation() {
        JPanel panel = new JPanel(new BorderLayout());
        headerPanel = new JPanel(new BorderLayout());
        titleLabel = new JLabel("", SwingConstants.CENTER);
        titleLabel.setFont(GuiUtilities.getDefaultFont());
        headerPanel.add(titleLabel);
        topSpacer = new JPanel();
        headerPanel.add(topSpacer, BorderLayout.NORTH);
        bottomSpacer = new JPanel();
        headerPanel.add(bottomSpacer, BorderLayout.SOUTH);
        panel.add(headerPanel, BorderLayout.NORTH);

        contentPanel = new JPanel(new BorderLayout());
        tablePanel = new JPanel(new BorderLayout());
        tablePanel.add(new JScrollPane(table));
        contentPanel.add(tablePanel);
        buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        contentPanel.add(buttonPanel, BorderLayout.SOUTH);
        panel.add(contentPanel, BorderLayout.CENTER);

        eastPanel = new JPanel();
        panel.add(eastPanel, BorderLayout.EAST);
        westPanel = new JPanel();
        panel.add(westPanel, BorderLayout.WEST);
        // The border is taken from a text field so the control looks framed.
        panel.setBorder(new JTextField().getBorder());
        // Only the outer panel and the header listen, so the table keeps its own mouse handling,
        // and dragging starts from the surrounding areas.
        panel.addMouseListener(mouseHandler);
        panel.addMouseMotionListener(mouseMotionHandler);
        headerPanel.addMouseListener(mouseHandler);
        headerPanel.addMouseMotionListener(mouseMotionHandler);
        return panel;
    }

    public Object getAbstraction() {
        return manipulator;
    }

    public void setAbstraction(Object abstraction) {
        // The listener is removed from the previous manipulator before switching, so that
        // manipulator no longer triggers refreshes here.
        if (manipulator != null) {
            manipulator.removePropertyChangeListener(manipulatorListener);
        }
        if (abstraction instanceof MultipleManip) {
            manipulator = (MultipleManip) abstraction;
            manipulator.addPropertyChangeListener(manipulatorListener);
        }
        refresh(null);
    }

    /** Rebuilds the columns from the manipulator's refs and the rows from the simulation. */
    public void refresh(Object parameter) {
        if (manipulator == null) {
            return;
        }
        List series = new ArrayList();
        StringBuffer title = new StringBuffer();
        // Refs that are not Factors add neither a column nor title text; refs A and B give the
        // title "A, B".
        for (Object ref : manipulator.getRefs()) {
            if (ref instanceof Factor) {
                Factor factor = (Factor) ref;
                series.add(factor.generateXYSeriesByType("input"));
                if (title.length() > 0) {
                    title.append(", ");
                }
                title.append(factor.getNameForDisplay());
            }
        }
        titleLabel.setText(title.toString());
        ISimulation simulation = null;
        // The first Simulation of the scenario drives the rows; without a scenario or a simulation
        // the model keeps null and shows no rows.
        Scenario scenario = (Scenario) manipulator.getAncestorByClass(Scenario.class);
        if (scenario != null) {
            List simulations = scenario.getElementsByClass(Simulation.class);
            if (simulations.size() > 0) {
                simulation = (ISimulation) simulations.get(0);
            }
        }
        // The simulation is assigned before setSeries, because the structure change fired there
        // makes the table read rows and values again.
        tableModel.simulation = simulation;
        tableModel.setSeries(series);
        setColors();
        presentation.revalidate();
        presentation.repaint();
    }

    /** Black stands for no background: the parts become transparent. */
    private void setColors() {
        JComponent[] parts = { headerPanel, titleLabel, contentPanel, topSpacer, bottomSpacer,
                tablePanel, buttonPanel, eastPanel, westPanel };
        // A null or black colour makes every part transparent and leaves its background as it was;
        // any other colour is painted.
        boolean transparent = manipulator.getColor() == null
                || DiagramUtilities.black.equals(manipulator.getColor());
        for (int i = 0; i < parts.length; i++) {
            if (!transparent) {
                parts[i].setBackground(manipulator.getColor());
            }
            parts[i].setOpaque(!transparent);
        }
        // The font colour is applied to the title label only.
        if (manipulator.getFontcolor() != null) {
            titleLabel.setForeground(manipulator.getFontcolor());
        }
    }

    public JComponent getPresentation() {
        return presentation;
    }

    public void dispose() {
        if (manipulator != null) {
            manipulator.removePropertyChangeListener(manipulatorListener);
        }
    }

    public void setSelection(Object selection) {
        // This sheet has no selection, so both accessors throw.
        throw new UnsupportedOperationException("Not available: " + getClass().getName() + " is a leaf");
    }

    public Object getSelection() {
        throw new UnsupportedOperationException("Not available: " + getClass().getName() + " is a leaf");
    }

    public PopupMenuProvider getPopupMenu() {
        return popupMenu;
    }

    /** Colour menu of the table; its items are also shown by the manipulator popup. */
    class ColorPopupMenu extends JPopupMenu implements PopupMenuProvider {
        final MultipleManipTableControl control = MultipleManipTableControl.this;
        final String title = I18N.get("GUI").getString("SimCockpitTextControl.colorChooserTitle");
        Component component = presentation;

        ColorPopupMenu() {
            add(createBackgroundItem());
            add(createForegroundItem());
        }

        public JMenuItem createBackgroundItem() {
            return new DecisiveMenuItem(new MultipleTableBackgroundColorAction(this,
                    "SimCockpitTextControl.backgroundItem"));
        }

        public JMenuItem createForegroundItem() {
            return new DecisiveMenuItem(new MultipleTableFontColorAction(this,
                    "SimCockpitTextControl.foregroundItem"));
        }
    }

    class SeriesTableModel extends DefaultTableModel {
        private List series;
        private ISimulation simulation;

        SeriesTableModel(List series, ISimulation simulation) {
            super();
            this.series = series;
            this.simulation = simulation;
        }

        public void setSeries(List series)
        {
          this.series = series;
          fireTableStructureChanged();
        }


        @Override
        public boolean isCellEditable(int rowIndex, int coIndex){
          // Column 0 (time) is read-only; every series column is editable.
          return coIndex == 0 ? false : true;
        }

        @Override
        public Object getValueAt(int row, int col) {
          if (simulation == null) { // first cockpit opening
            return Double.NaN;
          } else {
            if (col > 0) {
              ChartData data = (ChartData) series.get(col - 1);
              double sTime = simulation.getStartTime();
              double stepSize = simulation.getStepSize();
              String tUnit = simulation.getTimeUnit();
              // With "nounit", the time is start + row × stepSize, so start 0, step 0.5 and row 4
              // give 2.0. Otherwise row whole units are added to the start with DateUtilities, and
              // stepSize is not used.
              double x = "nounit".equals(tUnit) ?
                sTime + row * stepSize :
                DateUtilities.addUnits(sTime,tUnit,row).getTime();
              // The cell shows the series value at that row's time.
              return data.getValue(x);
            } else {
              double sTime = simulation.getStartTime();
              double stepSize = simulation.getStepSize();
              String tUnit = simulation.getTimeUnit();
              double time = "nounit".equals(tUnit) ?
                  sTime + row * stepSize :
                    DateUtilities.addUnits(sTime,tUnit,row).getTime();
              // The time column returns the computed time as a Double.
              return new Double(time);
            }
          }
        }

        @Override
        public int getColumnCount() {
          // There is one column per series plus the time column, and none while series is null.
          return series == null ? 0 : series.size() + 1;
        }

        @Override
        public int getRowCount() {
          if (simulation == null) {
            return 0;
          } else {
            // There is one row per simulation step as reported by getSimulationLength.
            return simulation.getSimulationLength();
          }
        }

        @Override
        public void setValueAt(Object value, int row, int col) {
          // Values that are not Doubles are ignored, so only numeric edits reach the series or the
          // controller.
          Object oldValue = getValueAt(row, col);
          if (!(value instanceof Double)) {
            return;
          }

          /*
           * Each SimCockpit table is editable, so take effect on model change !
           */
          if (!oldValue.equals(value) && manipulator != null) {
            // Tell controller about the changed cockpit
            SimCockpit simCockpit = (SimCockpit) manipulator.getParentElement();
            // The tool is looked up by name; when it is absent no change notice is sent, but the
            // value is still stored below.
            AbstractMultiSheetTool controller = (AbstractMultiSheetTool) screenState.getMethods().findTool("SimCockpitTool");
            if (controller != null) {
              controller.elementChanged(simCockpit);
            }
          }


          // Column 0 never gets here through the table, because isCellEditable refuses it.
          if (col > 0) {
            ChartData data = (ChartData) series.get(col - 1);
            double sTime = simulation.getStartTime();
            double stepSize = simulation.getStepSize();
            String tUnit = simulation.getTimeUnit();
            double x = "nounit".equals(tUnit) ?
                sTime + row * stepSize :
                  DateUtilities.addUnits(sTime,tUnit,row).getTime();
            // The new point is added at the row's time in the series built by refresh.
            data.addValue(x, (Double) value);
          }
        }

        @Override
        public String getColumnName(int col) {
          if (col == 0) {
            return I18N.get("Glossary").getString("Time");
          } else if (col > 0 && series.size() >= col) {
            // A column is named after the factor that owns its series, or left blank when the
            // series has no parent.
            Factor f = (Factor) ((XYSeries) series.get(col - 1)).getParentElement();
            return f != null ? f.getNameForDisplay() : "";
          } else {
            return "";
          }
        }

        @Override
        public Class getColumnClass(int col) {
          // Only the time column of a simulation with a real time unit reports Date; before a
          // simulation exists, every column reports Double.
          if (simulation != null && col == 0) {
            if (!"nounit".equals(simulation.getTimeUnit())) {
              return Date.class;
            } else {
              return Double.class;
            }
          } else {
            return Double.class;
          }
        }
      }
}
