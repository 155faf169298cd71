package de.fenmedor.gui.tools.timeline;

import com.jgoodies.forms.builder.ButtonBarBuilder;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import de.fenmedor.actions.AbstractDecisiveAction;
import de.fenmedor.actions.IDecisiveAction;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.controls.ComboBoxControl;
import de.fenmedor.gui.controls.TableControl;
import de.fenmedor.gui.swing.DecisiveCheckBox;
import de.fenmedor.gui.swing.DecisiveLabel;
import de.fenmedor.gui.swing.HeaderTooltipTable;
import de.fenmedor.gui.tools.AbstractMultiSheetTool;
import de.fenmedor.gui.tools.AbstractSheet;
import de.fenmedor.gui.tools.SheetTool;
import de.fenmedor.gui.tools.chart.data.ChartData;
import de.fenmedor.gui.tools.chart.data.ValueTableModel;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.importer.SeriesImportLauncher;
import de.fenmedor.methods.sysdyn.ISimulation;
import de.fenmedor.model.elems.Chart;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.Scenario;
import de.fenmedor.model.elems.SimCockpit;
import de.fenmedor.model.elems.Timeline;
import de.fenmedor.model.util.DateUtilities;
import de.fenmedor.undo.UndoTransaction;
import de.fenmedor.util.LogConfigurator;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;

import org.jfree.data.Range;

/**
 * This is the control for editing the values
 */
public class TimelineControl extends AbstractSheet
{
  private final String className = "TimelineControl";
  /** key for the action 'insert rows'         */
  private final String insertRowsKey = className + ".insertRows";
  /** key for the action 'remove rows'         */
  private final String removeRowsKey = className + ".removeRows";
  /** logger of this package */
  protected Logger logger = Logger.getLogger(getClass().getPackage().getName());
  /** The user interface        */
  private JComponent presentation;
  /** Array of checkboxes for calendar days excluded from the timeline. Size is fixed to 7 calendar days.   */
  private JCheckBox[] dayCheckBoxes = new DecisiveCheckBox[7];
  /** shows the table with the series elements */
  private HeaderTooltipTable table;
  /** associated table controller */
  private TableControl tableControl;
  /**If checked, a timeline entry is used for the chart.       */
  private JCheckBox useTimelineBox;
  /** binds the time unit combo to the bean    */
  private ComboBoxControl intervalUnitBean;
  /** the panel containing the set excluded days checkboxes.     */
  private JPanel daySelectionPanel;
  /** our context */
  private ScreenState2 context;
  /** button 'remove rows'    */
  private JButton removeRowsButton;
  /** button 'insert row'       */
  private JButton insertRowButton;
  /** the Timeline entity we are looking at           */
  private Timeline timeline;
  /** the chart we are looking at - useful for inquiring the default domain */
  private Chart chart;
  /** the values of the timeline         */
  private ChartData timelineValues;
  /** our valuemodel  */
  private ValueTableModel valueModel;
  /** the current interval unit */
  private String intervalUnit = "days";
  /** maps unit labels to timeUnitNames */
  private Map unitLabels;
  /** listens to changes in the useTimeline property of the chart */
  private PropertyChangeListener chartListener = new PropertyChangeListener()
  {
    public void propertyChange(final PropertyChangeEvent evt)
    {
      if ("useTimeline".equals(evt.getPropertyName()))
      {
        refresh();
      }
    }
  };
  /** listens on changes submitted to the timeline    */
  private PropertyChangeListener timelineListener = new PropertyChangeListener()
  {
    public void propertyChange(final PropertyChangeEvent evt)
    {
    }
  };
  /**
   * is attached to the day checkboxes. As soon as
   * a day becomes selected or deselected, the
   * excluded days of the timeline are synchronized
   */
  private ActionListener excludedDaysListener = new ActionListener()
  {
    public void actionPerformed(final ActionEvent e)
    {
      synchronizeExcludedDays();
    }
  };
  /**
   * listens on the box responsible for the acceptance
   * of timeline values for a chart
   */
  private ActionListener useTimelineListener = new ActionListener()
  {
    public void actionPerformed(final ActionEvent e)
    {
      // The chart is updated only on a real change, so a click that does not change the state
      // fires no property change.
      boolean currentValue = chart.getUseTimeline();
      boolean newValue = useTimelineBox.isSelected();
      // ok - we've a new value:-)
      if (currentValue != newValue)
      {
        chart.setUseTimeline(newValue);
        refresh();
      }
    }
  };
  /**
   * the action which imports value pairs from a text file
   */
  private IDecisiveAction csvImportAction = new AbstractDecisiveAction()
  {
    @Override
    public void actionPerformed(final ActionEvent e)
    {
      importValues("csv", e);
    }
  };
  /**
   * the action which imports value pairs from a MS Excel file
   */
  private IDecisiveAction xlsImportAction = new AbstractDecisiveAction()
  {
    @Override
    public void actionPerformed(final ActionEvent e)
    {
      importValues("xls", e);
    }
  };

  /**
   * constructor
   * @param t the sheet tool
   * @param c the context
   */
  public TimelineControl(final SheetTool t, final ScreenState2 c)
  {
    super(t);
    context = c;
    tableControl = new TableControl(context, false);
    table = tableControl.getTable();
    intervalUnitBean = createIntervalUnitBean();
    intervalUnitBean.getComboBox().addItemListener(new ItemListener()
    {
      public void itemStateChanged(final ItemEvent e)
      {
        if (ItemEvent.SELECTED == e.getStateChange())
        {

          String name = (String) e.getItem();
          // unitLabels maps each translated label back to its internal unit name; a label that is
          // not in the map gives null.
          String newTimeUnit = (String) unitLabels.get(name);
          timeline.setIntervalUnit(newTimeUnit);
          intervalUnit = newTimeUnit;
          tableControl.setTimeUnit(intervalUnit);
          // handle day selection
          boolean activate = name.equals(I18N.get("Glossary")
              .getString("days"));
          for (int i = 0; i < dayCheckBoxes.length; i++)
          {
            dayCheckBoxes[i].setEnabled(activate);
          }
        }
      }
    });
    presentation = createPresentation();
  }

  /**
   * creates the combobox control for the interval unit
   * @return the control
   */
  private ComboBoxControl createIntervalUnitBean()
  {
    // the names of the valid timeUnits
    String[] availableUnits = new String[ISimulation.timeUnitNames.length - 1];
    // their translations
    String[] translatedNames = new String[availableUnits.length];
    // map for translation
    unitLabels = new HashMap();
    // the first of the available time units is skipped
    for (int i = 0; i < availableUnits.length; i++)
    {
      availableUnits[i] = ISimulation.timeUnitNames[i + 1];
    }
    // now prepare the translation for the available unitNames
    for (int i = 0; i < translatedNames.length; i++)
    {
      translatedNames[i] = I18N.get("Glossary").getString(availableUnits[i]);
      // The reverse map depends on every translation being distinct; two units with the same label
      // would overwrite each other.
      unitLabels.put(translatedNames[i], availableUnits[i]);
    }
    // now create the the combobox
    return new ComboBoxControl(
                               null, // parent entity's control
                               context, // context
                               "intervalUnit", // propertyname
                               availableUnits, // unit names
                               translatedNames); // translations for units
  }

  /**
   * creates the user interface
   * @return the panel
   */
  private JComponent createPresentation()
  {
    // layout: one column, 3 rows of preferred size
    FormLayout layout = new FormLayout("p", "p, p, p");
    CellConstraints cc = new CellConstraints();
    PanelBuilder pb = new PanelBuilder(layout);
    pb.setDefaultDialogBorder();
    // create checkbox for timeline usage    
    useTimelineBox = new DecisiveCheckBox();
    useTimelineBox.addActionListener(useTimelineListener);
    useTimelineBox
        .setText(I18N.get("GUI").getString("TimelineControl.useTimeline"));
    pb.add(useTimelineBox, cc.xy(1, 1));
    // add panel containing the set of excepted calendar days
    this.daySelectionPanel = createDaySelectionPanel();
    pb.add(daySelectionPanel, cc.xy(1, 2));
    pb.add(createExceptionsPanel(), cc.xy(1, 3));
    return pb.getPanel();
  }

  /**
   * creates the panel with the table showing the
   * exceptional intervals etc. etc.
   * @return the panel
   */
  private JPanel createExceptionsPanel()
  {
    FormLayout layout = new FormLayout("p", // column specification
                                       // row specification
                                       "p, 2dlu, p, 2dlu, min(p;100dlu), 2dlu, p");
    CellConstraints cc = new CellConstraints();
    PanelBuilder pb = new PanelBuilder(layout);
    pb.add(createIntervalPanel(), cc.xy(1, 1));
    // Add an descriptional text
    String exceptionalIntervals = I18N.get("GUI").getString(
        "TimelineControl.intervals");
    pb.add(new DecisiveLabel(exceptionalIntervals, SwingConstants.LEFT), cc.xy(1,
                                                                           3));
    pb.add(tableControl.getPresentation(), cc.xy(1, 5));
    pb.add(createButtonPanel(), cc.xy(1, 7));
    return pb.getPanel();
  }

  /**
   * builds the panel with the buttons insert and
   * remove
   * @return the panel
   */
  private JPanel createButtonPanel()
  {
    FormLayout layout = new FormLayout("p, 5dlu, p", "p");
    CellConstraints cc = new CellConstraints();
    PanelBuilder pb = new PanelBuilder(layout);
    ButtonBarBuilder bb = new ButtonBarBuilder();
    removeRowsButton = (JButton) createRemoveRowsAction(false).asButton();
    insertRowButton = (JButton) createInsertRowAction().asButton();
    bb.addFixed(new DecisiveLabel("  "));
    bb.addGriddedButtons(new JButton[] { insertRowButton, removeRowsButton });
    pb.add(bb.getPanel(), cc.xy(1, 1));
    return pb.getPanel();
  }

  /**
   * creates the panel with the checkboxes for the days of the week
   * @return the panel
   */
  private JPanel createDaySelectionPanel()
  {
    FormLayout layout = new FormLayout(
                                       // columns:label - separator -
                                       // entries
                                       "40dlu, 2dlu, p, 2dlu, "
                                       + "p, 2dlu, p, 2dlu, p",
                                       "p, p");
    CellConstraints cc = new CellConstraints();
    PanelBuilder pb = new PanelBuilder(layout);
    // add small text label
    pb.add(new DecisiveLabel(I18N.get("GUI").getString("TimelineControl.dayofweek"),
        SwingConstants.LEFT), cc.xy(1, 1));
    pb.add(createCheckBox(I18N.get("Glossary").getString("Monday"),
                          0), cc.xy(3, 1));
    pb.add(createCheckBox(I18N.get("Glossary").getString("Tuesday"),
                          1), cc.xy(3, 2));
    pb.add(createCheckBox(I18N.get("Glossary").getString("Wednesday"),
                          2), cc.xy(5, 1));
    pb.add(createCheckBox(I18N.get("Glossary").getString("Thursday"),
                          3), cc.xy(5, 2));
    pb.add(createCheckBox(I18N.get("Glossary").getString("Friday"),
                          4), cc.xy(7, 1));
    pb.add(createCheckBox(I18N.get("Glossary").getString("Saturday"),
                          5), cc.xy(9, 1));
    pb.add(createCheckBox(I18N.get("Glossary").getString("Sunday"),
                          6), cc.xy(9, 2));
    return pb.getPanel();
  }

  /**
   * creates a checkbox for a day of the week by setting the text,
   * attaching the listener and storing it for later use
   * @param name            the localized name for it
   * @param pos             its position in the array
   * @return the checkbox
   */
  private JCheckBox createCheckBox(final String name, final int pos)
  {
    JCheckBox result = new DecisiveCheckBox(name);
    result.addActionListener(this.excludedDaysListener);
    dayCheckBoxes[pos] = result;
    return result;
  }

  /**
   * creates the panel for the time interval selection
   * @return the panel
   */
  private JPanel createIntervalPanel()
  {
    // rows with prefered size
    FormLayout layout = new FormLayout("40dlu, 2dlu, p", "p");
    CellConstraints cc = new CellConstraints();
    PanelBuilder pb = new PanelBuilder(layout);
    pb.add(new DecisiveLabel(I18N.get("GUI").getString(
        "TimelineControl.intervalUnit"), SwingConstants.LEFT), cc.xy(1, 1));
    pb.add(intervalUnitBean.getPresentation(), cc.xy(3, 1));
    return pb.getPanel();
  }

  /** 
   * selection is not supported
   * @param selection
   */
  public void setSelection(final Object selection)
  {
  }

  /**
   * selection is not supported
   * @return <code>null</code>
   */
  public Object getSelection()
  {
    return null;
  }

  /**
   * @return the timeline
   */
  public Object getAbstraction()
  {
    return timeline;
  }

  /**
   * sets the timeline to be edited; no check for type
   * @param abstraction
   */
  public void setAbstraction(final Object abstraction)
  {
    // Listeners are detached from the old timeline and chart before the new one is taken, so
    // events from an element no longer shown cannot call refresh.
    if (timeline != null)
    {
      timeline.removePropertyChangeListener(timelineListener);
      // The unit falls back to days while no timeline is set; a new timeline overwrites it further
      // down.
      intervalUnit = "days";
    }
    if (chart != null)
    {
      chart.removePropertyChangeListener(chartListener);
    }
    timeline = (Timeline) abstraction;
    if (timeline != null)
    {
      timeline.addPropertyChangeListener(timelineListener);
      timelineValues = timeline.getTimelineValues();
      // The chart may be null when the timeline has no Chart ancestor; refresh, setStartAndEndTime
      // and the actions all depend on it.
      chart = (Chart) timeline.getAncestorByClass(Chart.class);
      intervalUnit = timeline.getIntervalUnit();
      // The model is rebuilt for every timeline so that insertValueAt reads the intervalUnit that is
      // current when it runs.
      valueModel = new ValueTableModel(timelineValues)
      {
        /**
         * empty entries can be added in front of another value,
         * at the end and so on. We try to determine
         * the step size in terms of time depending on the selected
         * time unit
         * @param n                   the number of the row in front of which an empty line
         *                           shall be inserted
         */
        @Override
        public void insertValueAt(final int n)
        {
          // New rows always get the y value -1.0 as a placeholder for the user to overwrite.
          double yValue = -1.0;
          double step = 0;
          int length = series.getLength();
          // special case: the series is empty
          if (length == 0)
          {
            // use current time for our time series
            long t = DateUtilities.addUnits(DateUtilities.calendar.getTime().getTime(),
                                         intervalUnit, 0).getTime();
            logger.log(Level.FINE, "we add " + new Date(t));
            series.addValue(t, yValue);
            return;
          }
          // determine i, the position of the next item
          // to be added
          int i = n;
          // the element should be inserted in front or behind 
          // an existing value
          if (n < 0 || n > length)
          {
            // append at the end
            i = length;
          }
          double[] xValues = series.getXValues();

          // insert at front    
          if (i == 0)
          {
            // Inserting before the first value moves back by one interval unit on the calendar
            // before it is snapped to the unit.
            step = DateUtilities.addUnits((long) xValues[0], intervalUnit, -1).getTime()
                - xValues[0];
          }
          // insert in the middle of the timeline
          else if (i < length)
          {
            // Inserting between two values lands halfway between them; with neighbours 100 and 300
            // the step from 300 is -100, giving 200.
            step = -(xValues[i] - xValues[i - 1]) / 2;
          }
          // insert at end
          else if (i > 1)
          {
            // step from the last value, using the last distance
            i--;
            // Appending to a series of two or more repeats the last gap; with 100, 300 the new raw
            // x is 300 + 200 = 500.
            step = xValues[i] - xValues[i - 1];
          }
          // special case 2: insert at end of a series with a single value
          else
          {
            // former value had still index 0
            i = 0;
            // determine stepSize
            int stepSize = DateUtilities.toCalendarField(intervalUnit);
            // big long X value
            long longX = (long) xValues[i];
            DateUtilities.calendar.setTime(new Date(longX));
            DateUtilities.calendar.setTime(DateUtilities.addUnits(new Date(longX),
                                                    intervalUnit, 1));
            // With a single value there is no gap to copy, so the step is one interval unit
            // measured on the calendar, which follows the real length of months and leap days.
            step = DateUtilities.calendar.getTimeInMillis() - longX;
          }
          // our next step: adjust x-value to timeunit
          double theX = (double) DateUtilities.addUnits((long) (xValues[i] +
                                                             step),
                                                     intervalUnit, 0).getTime();
          logger.fine("inserting i=" + i + ", step=" + step + ", x=" + theX + ", y=" +
                     yValue);
          // add the values          
          logger.log(Level.FINE, "we add " + new Date((long) theX));
          series.addValue(theX, yValue);
        }

        /**
         * @return the number of columns, always 1
         */
        @Override
        public int getColumnCount()
        {
          return 1;
        }
      };
      tableControl.setAbstraction(valueModel);
      intervalUnitBean.setAbstraction(timeline);
      // The combo holds translated labels, so the stored unit name is translated before it is
      // selected; this also fires the item listener, which writes the unit back to the timeline.
      this.intervalUnitBean.getComboBox().getModel().setSelectedItem(
          I18N.get("Glossary").getString(intervalUnit));
      if (this.chart != null)
      {
        this.useTimelineBox.setSelected(this.chart.getUseTimeline());
        this.chart.addPropertyChangeListener(this.chartListener);
      }
      boolean[] excludedDays = timeline.getExcludedDays();
      // Assumes getExcludedDays returns at most seven entries, one for each checkbox from Monday
      // at index 0 to Sunday at index 6.
      for (int i = 0; i < excludedDays.length; i++)
      {
        this.dayCheckBoxes[i].setSelected(excludedDays[i]);
      }
    }
    // Always runs, even with a null timeline, so the controls take on the enabled state that
    // matches.
    refresh();
  }

  /**
   * @return the user interface
   */
  public JComponent getPresentation()
  {
    return presentation;
  }

  /**
   * clean up
   */
  public void dispose()
  {
    // Setting null detaches the timeline and chart listeners before the child controls let go of
    // their models.
    setAbstraction(null);
    tableControl.setAbstraction(null);
    intervalUnitBean.setAbstraction(null);
  }

  /**
   * sets the start and end time of the timeline to the
   * default domain range of the chart
   */
  private void setStartAndEndTime()
  {
    if (this.timeline == null || this.chart == null)
    {
      return;
    }
    // The timeline bounds follow the chart's default domain and are cut to whole milliseconds.
    Range domainRange = (chart).getDefaultDomainRange();
    long start = (long) domainRange.getLowerBound();
    long end = (long) domainRange.getUpperBound();
    // Start and end are written only when they differ, so unchanged values do not fire change
    // events or undo entries.
    if (start != this.timeline.getStartTime())
    {
      this.timeline.setStartTime(start);
    }
    if (end != this.timeline.getEndTime())
    {
      this.timeline.setEndTime(end);
    }
  }

  /**
   * Deactivate: Sets the end and start time.
   */
  @Override
  public void deactivate()
  {
    super.deactivate();
    // The bounds are synced again when the sheet is left, picking up domain changes made while it
    // was open.
    setStartAndEndTime();
  }

  /**
   * @param arg
   */
  public void refresh(final Object arg)
  {
    if (this.chart != null)
    {
      boolean useTimeline = this.chart.getUseTimeline();
      tableControl.setTimeUnit(this.intervalUnit);
      intervalUnitBean.getPresentation().setEnabled(useTimeline);
      tableControl.getPresentation().setEnabled(useTimeline);
      this.insertRowButton.setEnabled(useTimeline);
      removeRowsButton.setEnabled(useTimeline);
      // activate Day selection depending on the interval unit type
      boolean daySelectionActive = 
          "days".equals(this.intervalUnit);
      for (int i = 0; i < this.dayCheckBoxes.length; i++)
      {
        // Day boxes are enabled only when the timeline is in use and the unit is days.
        this.dayCheckBoxes[i].setEnabled(useTimeline && daySelectionActive);
      }
    }
    // the following doesn't hurt in both cases
    setStartAndEndTime();
  }

  /**
   * synchronizes the checkboxes and the
   * excluded days array for our current timeline,
   * to be called on changes of the checkboxes
   */
  private void synchronizeExcludedDays()
  {
    // The array from the timeline is filled from the checkboxes and then passed back through the
    // setter so the change is reported.
    boolean[] excludedDays = this.timeline.getExcludedDays();
    for (int i = 0; i < excludedDays.length; i++)
    {
      excludedDays[i] = dayCheckBoxes[i].isSelected();
    }
    timeline.setExcludedDays(excludedDays);
  }

  /**
   * creates the action inserting an empty row
   * @return IDecisiveAction
   */
  private IDecisiveAction createInsertRowAction()
  {
    return new AbstractDecisiveAction(insertRowsKey)
    {
      /**
       * inserts an empty row in front of the selected one
       * @param e ActionEvent
       */
      @Override
      public void actionPerformed(final ActionEvent e)
      {
        // start an undoable transaction
        timeline.getTimelineValues();
        // Every change made in the try block is grouped into one undo step; tx.end in finally
        // always closes it, even after a rollback.
        UndoTransaction tx = timeline.getStorage().createEdit(I18N.get(
            "Undo").getString("UndoableEdit.insertRows"),
                                                                    true);
        try
        {
          // who holds this series... 
          SimCockpit cockpit = (SimCockpit) chart.getAncestorByClass(
              SimCockpit.class);
          // is the cockpit within a scenario?
          if (cockpit != null && cockpit.getAncestorByClass(Scenario.class) !=
              null)
          {
            // fetch the sim cockpit tool
            AbstractMultiSheetTool tool =
                (AbstractMultiSheetTool) context.
                getMethods().findTool("SimCockpitTool");
            // and register the cockpit with it
            tool.elementChanged(cockpit);
          }
          // getSelectedRow returns -1 when nothing is selected, and insertValueAt then appends.
          int pos = table.getSelectedRow();
          valueModel.insertValueAt(pos);
          table.setEditingRow(pos);
        }
        catch (Throwable t)
        {
          tx.rollback(t, insertRowsKey);
        }
        finally
        {
          tx.end();
        }
      }
    };
  }

  /**
   * creates a remover for rows
   * @param all                  <code>true</code> if all rows are to be deleted, <code>false</code> if only
   *                           the selected rows shall be deleted
   * @return IDecisiveAction
   */
  private IDecisiveAction createRemoveRowsAction(final boolean all)
  {
    return new AbstractDecisiveAction(removeRowsKey)
    {
      /**
       * removes all or the selected rows
       * @param e ActionEvent
       */
      @Override
      public void actionPerformed(final ActionEvent e)
      {
        // start an undoable transaction
        timeline.getTimelineValues();
        UndoTransaction tx = timeline.getStorage().createEdit(I18N.get(
            "Undo").getString("UndoableEdit.removeRows"),
                                                                    true);
        try
        {
          // who holds this series... 
          SimCockpit cockpit = (SimCockpit) chart.getAncestorByClass(
              SimCockpit.class);
          // is the cockpit within a scenario?
          if (cockpit != null && cockpit.getAncestorByClass(Scenario.class) !=
              null)
          {
            // fetch the sim cockpit tool
            AbstractMultiSheetTool tool =
                (AbstractMultiSheetTool) context.
                getMethods().findTool("SimCockpitTool");
            // and register the cockpit with it
            tool.elementChanged(cockpit);
          }
          // remove all rows?
          if (all)
          {
            valueModel.clear();
          }
          // or only some selected ones?
          else
          {
            int length = table.getSelectedRowCount();
            int[] pos = new int[length];
            System.arraycopy(table.getSelectedRows(), 0, pos, 0, length);
            // Rows are removed from the highest index down so that the positions still to be
            // removed do not shift.
            Arrays.sort(pos);
            logger.fine("Removing selected rows #=" + length);
            for (int i = length - 1; i >= 0; i--)
            {
              // Editing is cancelled first, so an open cell editor does not write into a row that
              // has been removed.
              table.editingCanceled(new ChangeEvent(this));
              valueModel.removeValueAt(pos[i]);
            }
          }
        }
        catch (Throwable t)
        {
          tx.rollback(t, removeRowsKey);
          LogConfigurator.getErrorHandler().errorWithCause(
              "RBPControl.rollback_REMOVE_ROWS", t);
        }
        finally
        {
          tx.end();
        }
      }
    };
  }

  /**
   * Import entries into timeline, values may be xls, format, etc.
   * @param fileType           type of file the values are contained in
   * "csv" is for csv
   * @param event              the forwarded event
   *
   */
  private void importValues(final String fileType, final ActionEvent event)
  { // start an undoable transaction
    UndoTransaction tx = timeline.getStorage().createEdit(
        "TimelineControl.importValues", true);
    try
    { // import series      
      SeriesImportLauncher.launch(timelineValues, fileType,
                                  context, event);
      // helps UndoableEditing
      ((Element2) this.timelineValues).setParent(timeline);
    }
    catch (Exception e)
    {
      tx.rollback(e, "TimelineControl.importValues");
    }
    finally
    {
      tx.end();
    }
    // Refreshes after the transaction has ended, whether the import worked or was rolled back.
    refresh();
  }
}
