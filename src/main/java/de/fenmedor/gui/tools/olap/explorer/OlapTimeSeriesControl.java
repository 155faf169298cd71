/*
 * Edits one OLAP-backed XYSeries, with a chart of the series and its table side by side. Beneath
 * the chart are a transformation button and the interpolator choice. Beneath the table are a
 * button that reads the data, a time-map check box and a three-way element/time mode box.
 * setAbstraction binds all parts to a series and builds the one XYSeriesTableModel they share.
 * After a data read, a transformation or a mode change, the same steps follow: notify the model,
 * hand it to the table control so its renderers match the mode, and rebuild the chart where
 * needed.
 */
package de.fenmedor.gui.tools.olap.explorer;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import de.fenmedor.actions.IDecisiveAction;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.WaitDialogThread;
import de.fenmedor.gui.controls.AbstractControl;
import de.fenmedor.gui.controls.Control;
import de.fenmedor.gui.controls.InterpolatorControl;
import de.fenmedor.gui.swing.DecisiveCheckBox;
import de.fenmedor.gui.swing.DecisiveLabel;
import de.fenmedor.gui.swing.HeaderTooltipTable;
import de.fenmedor.gui.swing.StyledButton;
import de.fenmedor.gui.swing.StyledComboBox;
import de.fenmedor.gui.tools.chart.ChartUtilities;
import de.fenmedor.gui.tools.chart.data.ChartData;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.olap.Olap;
import de.fenmedor.methods.olap.OlapUtils;
import de.fenmedor.model.elems.Chart;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.XYSeries;
import de.fenmedor.model.elems.Element2;

import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

/**
 * Control for input of a one-dimensional data series from an Olap database.
 */
public class OlapTimeSeriesControl extends AbstractControl {
  private final ChartPanelHolder chartHolder;
  private final Control interpolatorControl;
  private final OlapTableControl tableControl;

  private final JComponent presentation;

  /**
   * Looked up once by name among the context's method components, and used for readFactor and for
   * applying transformations.
   */
  private final Olap olap;
  private final DecisiveCheckBox timeMapBox;
  private final ScreenState2 context;
  private final JButton getDataButton;
  /**
   * This is the same table instance as the table control's, so setting its model here and in the
   * table control reaches one table.
   */
  private final HeaderTooltipTable table; //for the contextMenu (set model only)
  private final StyledComboBox elementTimeBox;
  /**
   * A new instance replaces it on every setAbstraction. The handlers use it only when series is
   * set, and both are set together.
   */
  private XYSeriesTableModel model; //the tableModel wrapping the series (read table, set to table)
  private XYSeries series;
  private StyledButton transformButton;
  /**
   * Prepared for the current series in setAbstraction. It is null before that, so the transform
   * button does nothing until then.
   */
  private IDecisiveAction transformationAction;

  public OlapTimeSeriesControl(ScreenState2 context) {
    this.context = context;
    olap = (Olap) context.getMethods().findComponent("Olap");
    chartHolder = new ChartPanelHolder(context);
    // Only the presentation is changed: a label and the combo box in a single row, with the combo
    // stored in the inherited interpolatorBox field.
    interpolatorControl = new InterpolatorControl() {
      protected JPanel createPresentation() {
        FormLayout layout = new FormLayout("42dlu, 4dlu, 72dlu", "15dlu");
        PanelBuilder builder = new PanelBuilder(layout);
        CellConstraints cc = new CellConstraints();
        builder.add(new DecisiveLabel(I18N.get("Glossary").getString("Interpolator: ")), cc.xy(1, 1));
        interpolatorBox = createInterpolatorBox();
        builder.add(interpolatorBox, cc.xy(3, 1));
        return builder.getPanel();
      }
    };
    getDataButton = createGetDataButton();
    tableControl = new OlapTableControl(context);
    timeMapBox = new DecisiveCheckBox(I18N.get("GUI").getString("OlapTimeSeriesControl.timeMap"));
    timeMapBox.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent event) {
        if (series != null) {
          // Only the flag on the series changes; the table and chart are not updated here.
          series.setOlapTimeMap(timeMapBox.isSelected());
        }
      }
    });
    elementTimeBox = createElementTimeComboBox();

    presentation = createPresentation();
    table = tableControl.getTable();
  }

  private StyledComboBox createElementTimeComboBox() {
    final StyledComboBox result = new StyledComboBox();
    // The item order defines the mode numbers the series stores: 0 is time only, 1 is element
    // only, and 2 is element and time.
    result.addItem(I18N.get("GUI").getString("OlapTimeSeriesControl.timeOnly"));
    result.addItem(I18N.get("GUI").getString("OlapTimeSeriesControl.elementOnly"));
    result.addItem(I18N.get("GUI").getString("OlapTimeSeriesControl.elementAndTime"));
    result.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        if (series == null) {
          return;
        }
        // When setAbstraction syncs the box to the series, JComboBox fires an action on
        // setSelectedIndex. This check turns that event into a no-op because the index is
        // unchanged.
        if (!(series.getOlapElementTime() == result.getSelectedIndex())) {
          series.setOlapElementTime(result.getSelectedIndex());
          model.seriesChanged(null);
          tableControl.setAbstraction(model);
        }
      }
    });
    return result;
  }

  private JButton createGetDataButton() {
    StyledButton result = new StyledButton(I18N.get("GUI").getString("Olap.GetData"));
    result.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent event) {
        // With no series, or with a series whose parent is not a Factor, the button does nothing.
        Factor factor = getFactor();
        if (factor == null) {
          return;
        }
        WaitDialogThread dlg = new WaitDialogThread(I18N.get("GUI").getString("Olap.waitReadData"));
        dlg.setOwner(findWindow(presentation));
        dlg.start();
        try {
          // The read runs on the event thread inside the listener. The wait dialog is started
          // first and destroyed in finally, whether the read succeeds, returns false or throws.
          boolean retVal = olap.readFactor(factor);
          // Transformations are applied only after a successful read, but the table and chart are
          // refreshed either way.
          if (retVal) {
            OlapUtils.applyTransformations(olap, factor);
          }
          model.seriesChanged(null);
          tableControl.setAbstraction(model);
          setChartControlAbstraction(series);
        } catch (Throwable th) {
          // Any Throwable, errors included, is reported through OlapUtils instead of escaping the
          // listener.
          OlapUtils.showError(th);
        } finally {
          dlg.destroy();
        }
      }
    });
    return result;
  }

  private Window findWindow(JComponent component) {
    // Walks the parent chain up to the enclosing window, which becomes the owner of the wait
    // dialog.
    Container parent = component.getParent();
    while (!(parent instanceof Window)) {
      parent = parent.getParent();
    }
    return (Window) parent;
  }

  private Factor getFactor() {
    if (series == null) {
      return null;
    }
    Element2 element = series.getParentElement();
    return (element instanceof Factor) ? (Factor) element : null;
  }

  private JComponent createPresentation() {
    // There are five rows: the chart and the table share the 160dlu row 2, and the 25dlu row 4
    // holds the controls.
    String gap = "7dlu";
    // Eleven columns. The chart spans columns 2 to 5, the table columns 7 to 9, and column 6 is
    // the gap between them.
    String column = gap + "," +
            "50dlu," +
            gap + "," +
            "5dlu," +
            " 117dlu," +
            gap + "," +
            "5dlu," +
            " 121dlu," +
            " 60dlu," +
            " 25dlu," +
            gap;
    String row = gap + "," +
            "160dlu," +
            gap + "," +
            "25dlu," +
            gap;
    FormLayout layout = new FormLayout(column, row);
    CellConstraints cc = new CellConstraints();
    PanelBuilder builder = new PanelBuilder(layout);

    // Borrowing a text field's border frames the chart like the input fields.
    chartHolder.getComponent().setBorder(new JTextField().getBorder());
    builder.add(chartHolder.getComponent(), cc.xywh(2, 2, 4, 1));
    builder.add(tableControl.getPresentation(), cc.xywh(7, 2, 3, 1));
    transformButton = new StyledButton();
    transformButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        if (transformationAction != null) {
          // The action was bound to this series with TRUE as second argument. Afterwards the table
          // and chart are refreshed as after a data read.
          transformationAction.actionPerformed(null);
          model.seriesChanged(null);
          tableControl.setAbstraction(model);
          setChartControlAbstraction(series);
        }
      }
    });

    builder.add(transformButton, cc.xy(2, 4));
    builder.add(interpolatorControl.getPresentation(), cc.xy(5, 4));
    //layout button row in MigLayout
    JPanel panel = new JPanel(new MigLayout("insets 0 0 0 0"));
    panel.add(getDataButton);
    panel.add(timeMapBox, "gapleft 2");
    panel.add(elementTimeBox, "gapleft 2");
    builder.add(panel, cc.xywh(7, 4, 3, 1));
    return builder.getPanel();
  }

  public Object getAbstraction() {
    return series;
  }

  public void setAbstraction(Object object) {
    // Anything that is not ChartData is ignored, which leaves the current series in place.
    if (object instanceof ChartData) {
      series = (XYSeries) object;
      // A new transformation action is fetched for each series, so the button label follows it.
      transformationAction = context.getActionRegistry().getAction("TransformationEditTool.open").withArguments(new Object[]{series, Boolean.TRUE});
      transformButton.setText(transformationAction.getName());
      setChartControlAbstraction(series);
      interpolatorControl.setAbstraction(series);
      // Every call builds a fresh table model, shared by the table field and the table control.
      model = new XYSeriesTableModel(series);
      table.setModel(model);
      tableControl.setAbstraction(model);
      // The controls are synced last. setSelected on a check box fires no action, and the mode
      // box's listener ignores an unchanged index.
      timeMapBox.setSelected(series.getOlapTimeMap());
      elementTimeBox.setSelectedIndex(series.getOlapElementTime());
      refresh();
    }
  }

  private void setChartControlAbstraction(ChartData chartData) {
    // Each call destroys the holder's previous chart before creating and installing a new one for
    // the given data.
    Chart oldChart = (Chart) chartHolder.getChart();
    if (oldChart != null) {
      ChartUtilities.destroyChart(oldChart);
    }

    Chart newChart = ChartUtilities.createChartForSeries(chartData, context.getModel().getProject());
    chartHolder.setChart(newChart);
  }

  public JComponent getPresentation() {
    return presentation;
  }

  public void dispose() {
    // Passing null replaces the chart through the same path as any other change.
    setChartControlAbstraction(null);
    interpolatorControl.dispose();
    tableControl.dispose();
  }

  public void refresh(Object object) {
    // Forwards the argument to every child part before relaying out and repainting the whole
    // panel.
    chartHolder.refresh(object);
    interpolatorControl.refresh(object);
    tableControl.refresh(object);
    presentation.revalidate();
    presentation.repaint();
  }
}
