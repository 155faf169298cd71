package de.fenmedor.gui.tools.simcockpit.manipulation;

import de.fenmedor.gui.tools.AbstractMultiSheetTool;
import de.fenmedor.gui.tools.chart.data.ChartData;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.sysdyn.ISimulation;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.SimCockpit;
import de.fenmedor.model.elems.XYSeries;
import de.fenmedor.model.util.TimeUtil;

import java.util.Date;
import java.util.List;

import javax.swing.table.DefaultTableModel;

/**
 * Table model for a multiple manipulator. Column 0 holds time and column n holds series n-1, with
 * one row per simulation step.
 */
class MultipleManipTableControl$5 extends DefaultTableModel {
    private List series;
    private ISimulation simulation;
    final MultipleManipTableControl outer;

    public MultipleManipTableControl$5(MultipleManipTableControl multipleManipTableControl, List series, ISimulation simulation) {
      super();
      this.outer = multipleManipTableControl;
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
      // The time column is read-only; all series columns can be edited.
      return coIndex == 0 ? false : true;
    }

    @Override
    public Object getValueAt(int row, int col) {
      // Without a simulation every cell is NaN and the row count is zero.
      if (simulation == null) { // first cockpit opening
        return Double.NaN;
      } else {
        if (col > 0) {
          ChartData data = (ChartData) series.get(col - 1);
          double sTime = simulation.getStartTime();
          double stepSize = simulation.getStepSize();
          String tUnit = simulation.getTimeUnit();
          // Row time without a unit is start plus row times step, e.g. start 0, step 0.25, row 4
          // gives 1.0. With a unit it is the getTime() value of the date row steps after the
          // start.
          double x = "nounit".equals(tUnit) ?
            sTime + row * stepSize :
            TimeUtil.dateAt(sTime,tUnit,row).getTime();
          return data.getValue(x);
        } else {
          double sTime = simulation.getStartTime();
          double stepSize = simulation.getStepSize();
          String tUnit = simulation.getTimeUnit();
          double time = "nounit".equals(tUnit) ?
              sTime + row * stepSize :
                TimeUtil.dateAt(sTime,tUnit,row).getTime();
          return new Double(time);
        }
      }
    }

    @Override
    public int getColumnCount() {
      return series == null ? 0 : series.size() + 1;
    }

    @Override
    public int getRowCount() {
      if (simulation == null) {
        return 0;
      } else {
        return simulation.getSimulationLength();
      }
    }

    @Override
    public void setValueAt(Object value, int row, int col) {
      // The old value is read first so the cockpit is notified only for a real change. Values that
      // are not Double are ignored.
      Object oldValue = getValueAt(row, col);
      if (!(value instanceof Double)) {
        return;
      }

      /*
       * Each SimCockpit table is editable, so take effect on model change !
       */
      if (!oldValue.equals(value) && outer.manip != null) {
        // Tell controller about the changed cockpit
        SimCockpit simCockpit = (SimCockpit) outer.manip.getParentElement();
        AbstractMultiSheetTool controller = (AbstractMultiSheetTool) outer.screenState.getMethods().findTool("SimCockpitTool");
        if (controller != null) {
          controller.elementChanged(simCockpit);
        }
      }


      // Edits to the time column are not stored; a series column adds a point at the row's time.
      if (col > 0) {
        ChartData data = (ChartData) series.get(col - 1);
        double sTime = simulation.getStartTime();
        double stepSize = simulation.getStepSize();
        String tUnit = simulation.getTimeUnit();
        double x = "nounit".equals(tUnit) ?
            sTime + row * stepSize :
              TimeUtil.dateAt(sTime,tUnit,row).getTime();
        data.addValue(x, (Double) value);
      }
    }

    @Override
    public String getColumnName(int col) {
      if (col == 0) {
        return I18N.get("Glossary").getString("Time");
      } else if (col > 0 && series.size() >= col) {
        Factor f = (Factor) ((XYSeries) series.get(col - 1)).getParentElement();
        return f != null ? f.getNameForDisplay() : "";
      } else {
        return "";
      }
    }

    @Override
    public Class getColumnClass(int col) {
      // The time column is Date when a time unit is set; every other column is Double.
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
