/*
 * Shows a histogram of one curve's values across all Monte Carlo runs of a simulation at a single
 * time stamp, picked with a spinner, plus a text field for the bin count. setAbstraction binds a
 * Chart, registers listeners on it and on its Project, and builds the spinner model from the
 * simulation through handleSimulationChange. createCurvePlot then reads the spinner value, builds
 * a relative-frequency HistogramDataset from the first curve of the chart's curve group, and swaps
 * a new JFreeChart into the presentation panel. A spinner change is written to the chart under an
 * undo edit and comes back through chartListener, which moves the spinner and rebuilds the plot.
 * The spinner model must exist before a plot is built, because createDataset reads its value.
 */
package de.fenmedor.gui.tools.chart;

import de.fenmedor.gui.GuiUtilities;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.layout.Icons;
import de.fenmedor.gui.swing.DecisiveSpinner;
import de.fenmedor.gui.swing.DecisiveLabel;
import de.fenmedor.gui.swing.InlineEditableLabel;
import de.fenmedor.gui.tools.SheetTool;
import de.fenmedor.gui.tools.chart.data.ChartData;
import de.fenmedor.gui.tools.chart.renderer.TooltipBarRenderer;
import de.fenmedor.gui.tools.diagrams.DiagramUtilities;
import de.fenmedor.gui.util.MouseUtilities;
import de.fenmedor.i18n.I18N;
import de.fenmedor.model.elems.Chart;
import de.fenmedor.model.elems.Curve;
import de.fenmedor.model.elems.CurveGroup;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Model;
import de.fenmedor.model.elems.Project;
import de.fenmedor.model.elems.Simulation;
import de.fenmedor.model.util.ColorCodec;
import de.fenmedor.model.util.DateUtilities;
import de.fenmedor.undo.UndoTransaction;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;

import javax.swing.AbstractSpinnerModel;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.event.AxisChangeEvent;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.Range;
import org.jfree.data.statistics.HistogramDataset;
import org.jfree.data.statistics.HistogramType;
import org.jfree.data.xy.IntervalXYDataset;
import org.jfree.ui.RefineryUtilities;

/**
 * Most panels and flags written here, such as presentation, titlePanel, scrollModel and
 * axisSyncing, are not declared in this class and come from ChartControl.
 */
public class HistogramChartControl extends ChartControl
{
    /**
     * Null until the first createCurvePlot, which replaces it on every rebuild, so the chart
     * binding and popupListener are attached again each time.
     */
    private ChartTooltipPanel freeChartPanel;
    /**
     * Placeholder built on an empty dataset in createPresentation; createCurvePlot removes it when
     * it adds a real plot.
     */
    private JPanel emptyChartPanel;

    private JPanel spinnerPanel;
    private JPanel binsPanel;
    private JTextField binsField;
    /**
     * Bin count, where 0 or less means none chosen, so ruleOfSturges picks one. It is loaded from
     * the chart in setAbstraction and capped at 1000 when typed.
     */
    private int bins = 0;
        
    /**
     * Holds a SpinnerNumberModel with a Double value or a HistogramSpinnerDateModel with a Date
     * value, chosen by the simulation's time unit; every reader and writer checks which kind it
     * is.
     */
    private AbstractSpinnerModel spinnerModel;
    private final DecisiveSpinner timeStampSpinner;
    /**
     * First curve of the chart's curve group, set while the dataset and chart are built and passed
     * to the plot menu.
     */
    private Curve curve;
            
    /**
     * Marks the tool dirty only while the press is handled. On a popup or right click, the click
     * point is first clamped into the scaled data area and the menu is then set up for the curve.
     */
    private MouseAdapter popupListener = new MouseAdapter()
    {

        @Override
        public void mousePressed(MouseEvent e)
        {
            toolContext.setDirty(true);
            setChartToFront(chart);
            if (MouseUtilities.isPopupOrRightClick(e))
            {
                plotPanel.setClickPoint(RefineryUtilities.getPointInRectangle(e.getX(),
                    e.getY(), freeChartPanel.getScaledDataArea()));
                plotPanel.updateForCurve(curve, freeChart.getXYPlot(), 0);
                // Consumed before the menu is shown, so later listeners see the press as handled.
                e.consume();
                plotPanel.show(freeChartPanel, e.getX(), e.getY());
            }
            toolContext.setDirty(false);
       }
    };

    /**
     * Reacts to changes on the bound Chart: colour changes recolour and repaint, and a timeStamp
     * change moves the spinner to the new value and rebuilds the plot. The title is refreshed on
     * every property.
     */
    private final PropertyChangeListener chartListener = new PropertyChangeListener()
    {

        public void propertyChange(PropertyChangeEvent event)
        {
            String prop = event.getPropertyName();
            if ("color".equals(prop) || "fontcolor".equals(prop))
            {
                setColors();
                presentation.revalidate();
                presentation.repaint();
            }

            // Only rebuilt once a plot exists, since chartWrapper stays null until the first
            // createCurvePlot.
            if ("timeStamp".equals(prop) && chartWrapper != null)
            {
                presentation.remove(chartWrapper);
                String val = (String) event.getNewValue();
                // An empty stamp means the simulation start, given as a number to a number model
                // and as a Date to a date model.
                if ("".equals(val.trim()))
                {
                    Simulation simula = (Simulation) chart.getRef();
                    if (spinnerModel instanceof SpinnerNumberModel)
                    {
                        spinnerModel.setValue(simula.getStartTime());
                    }
                    else
                    {
                        spinnerModel.setValue(simula.getStartDate());
                    }                
                }
                else
                {
                    // A non-empty stamp is milliseconds for a date model, so "86400000.0" becomes
                    // a Date one day after the epoch.
                    double timeStamp = Double.parseDouble(val);
                    if (spinnerModel instanceof SpinnerNumberModel)
                    {
                        spinnerModel.setValue(timeStamp);
                    }
                    else
                    {
                        Date timeStampDate = new Date((long) timeStamp);
                        spinnerModel.setValue(timeStampDate);
                    }
                }
                // The old wrapper was removed above; createCurvePlot only removes the placeholder
                // before it adds the new wrapper.
                createCurvePlot();
            }
            setTitle();
        }
    };

    /**
     * Listens on the Project. A start or end time change, sent by a simulation directly or through
     * its Model, drops an out-of-range stamp and rebuilds the spinner model. A state of 4 or a
     * curve colour change rebuilds the plot.
     */
    private final PropertyChangeListener simulationListener2 = new PropertyChangeListener()
    {
        public void propertyChange(PropertyChangeEvent event)
        {

            String prop = event.getPropertyName();
            Object source = event.getSource();

            if ("startTime".equals(prop) || "endTime".equals(prop))
            {
                Simulation simula = null;
                if (source instanceof Simulation)
                {
                    simula = (Simulation) source;
                }
                else if (source instanceof Model)
                {
                    simula = (Simulation) ((Model) source).getSimulation();
                }

                if (simula != null)
                {
                    // handleSimulationChange checks the range again. After this reset the stored
                    // stamp is empty, so that second check returns false and the start time is
                    // used.
                    resetTimeStamp(simula);
                    handleSimulationChange(simula);
                }
            }
            if ("state".equals(prop))
            {
                int state = ((Integer) event.getNewValue()).intValue();
                // Only the state value 4 rebuilds the plot; other states leave it as it is.
                if (4 == state)
                {
                    updateCurvePlot();
                }
            }

            if (source instanceof Curve && "color".equals(prop))
            {
                updateCurvePlot();
            }
            else if (event.getSource() instanceof Project)
            {
                // For project-level events the Simulation the chart refers to is used; with none
                // in the project, nothing changes.
                List l = ((Project) event.getSource()).findElementsByClass(Simulation.class);
                if (l.size() > 0)
                {
                    Simulation simula = (Simulation) chart.getRef();
                    resetTimeStamp(simula);
                    handleSimulationChange(simula);
                }
            }
        }
    };
    /**
     * Domain bounds of the freshly built plot, rounded outward to int. They are the reference range that
     * axisChanged maps onto the 0 to 1000 scroll model.
     */
    private int domainLowerBound = 0;
    private int domainUpperBound = 1;

    /**
     * The spinner must exist before createPresentation adds it to spinnerPanel. toolContext is set
     * to the screen state, which popupListener marks dirty.
     */
    public HistogramChartControl(SheetTool toolContext, ScreenState2 diagramAreaState)
    {
        super(toolContext, diagramAreaState);
        this.toolContext = diagramAreaState;
        timeStampSpinner = createSpinner();
        scrollBar = createScrollBar(this);
        presentation = createPresentation();
    }

    /**
     * Each change writes the value into the chart as a decimal string inside an undo edit. The
     * chart's timeStamp event then reaches chartListener, which rebuilds the plot. Dates are
     * stored as epoch milliseconds, so a value 1.5 s after the epoch becomes "1500.0".
     */
    private DecisiveSpinner createSpinner()
    {
        DecisiveSpinner spinner = new DecisiveSpinner();
        spinner.addChangeListener(new ChangeListener()
        {

            public void stateChanged(ChangeEvent e)
            {
                JSpinner spinner = (JSpinner) e.getSource();
                Object value = spinner.getValue();
                if (value instanceof Date)
                {
                    Calendar calendar = DateUtilities.calendar;
                    calendar.setTime((Date) value);
                    value = Double.parseDouble(String.valueOf(calendar.getTimeInMillis()));
                }
                double doubleVal = (Double) value;
                String undoString = I18N.get("Undo").getString("UndoableEdit.setTimeStamp");
                UndoTransaction transaction = chart.getStorage().createEdit(undoString, false);
                try
                {
                    chart.setTimeStamp(String.valueOf(doubleVal));
                }
                catch (Exception ex)
                {
                    // A failed set is rolled back, and end closes the transaction in every case.
                    transaction.rollback(ex, undoString);
                }
                finally
                {
                    transaction.end();
                }
                spinner.requestFocus();
            }
        });

        return spinner;
    }

    /**
     * Builds the fixed frame: the title area on top, the spinner, bin field and resize grip at the
     * bottom, and a placeholder chart in the centre that createCurvePlot later replaces. Drag
     * listeners on the title parts let the control be moved from there.
     */
    private JPanel createPresentation()
    {
        presentation = new JPanel(new BorderLayout());
        presentation.setBackground(Color.WHITE);
        presentation.setSize(100, 100);
        // A throwaway text field supplies the border.
        presentation.setBorder(new JTextField().getBorder());
        presentation.addMouseListener(dragHandler);
        presentation.addMouseMotionListener(dragHandler);

        titleLabel = new InlineEditableLabel(true);
        titleLabel.setBackground(GuiUtilities.getPanelBackground());
        titleLabel.setHorizontalAlignment(SwingConstants.CENTER);
        titleLabel.setFont(GuiUtilities.deriveFontStyle(Font.BOLD, 16.0F));
        titleLabel.addMouseListener(dragHandler);
        titleLabel.addMouseMotionListener(dragHandler);
        titleLabel.addPropertyChangeListener(titleListener);

        titlePanel = new JPanel(new BorderLayout());
        titlePanel.add(titleLabel);
        subtitlePanel = new JPanel();
        titlePanel.add(subtitlePanel, BorderLayout.NORTH);
        footerPanel = new JPanel();
        titlePanel.add(footerPanel, BorderLayout.SOUTH);

        titleLabel.addMouseListener(popupListener);
        titlePanel.addMouseListener(popupListener);
        titlePanel.addMouseListener(dragHandler);
        titlePanel.addMouseMotionListener(dragHandler);
        presentation.add(titlePanel, BorderLayout.NORTH);

        resizeGripPanel = new JPanel();
        resizeGripPanel.add(new JLabel(Icons.RESIZE_GRIP));
        resizeGripPanel.setCursor(GuiUtilities.getCursor(Cursor.SE_RESIZE_CURSOR));
        resizeGripPanel.addMouseMotionListener(resizeHandler);
        resizeGripPanel.addMouseListener(resizeHandler);

        spinnerPanel = new JPanel();
        spinnerPanel.add(new DecisiveLabel(I18N.get("GUI").getString("HistogramChartControl.spinner.label")));
        spinnerPanel.add(timeStampSpinner);

        binsPanel = new JPanel();
        binsPanel.add(new DecisiveLabel(I18N.get("GUI").getString("HistogramChartControl.bars_label")));

        binsField = new JTextField("", 3);
        // Enter and focus loss both apply the typed count, so leaving the field without Enter
        // still rebuilds the plot.
        binsField.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                JTextField binsField = (JTextField) e.getSource();
                showNewBins(binsField);
            }

        });
        binsField.addFocusListener(new FocusAdapter() {

            @Override
            public void focusLost(FocusEvent e)
            {
                super.focusLost(e);
                
                JTextField binsField = (JTextField) e.getSource();
                showNewBins(binsField);
            }
        });
        binsPanel.add(binsField);

        bottomPanel = new JPanel(new BorderLayout());
        bottomPanel.add(spinnerPanel, BorderLayout.WEST);
        bottomPanel.add(binsPanel, BorderLayout.CENTER);
        bottomPanel.add(resizeGripPanel, BorderLayout.EAST);
        presentation.add(bottomPanel, BorderLayout.SOUTH);

        // An empty HistogramDataset gives a placeholder chart before any Chart is bound.
        IntervalXYDataset ds = new HistogramDataset();
        emptyChartPanel = createChartPanel(createFreeChart(ds));
        presentation.add(emptyChartPanel, BorderLayout.CENTER);
        return presentation;
    }

    /**
     * No selection is tracked, and setSelection ignores its argument.
     */
    @Override
    public Object getSelection()
    {
        return null;
    }

    @Override
    public void setSelection(Object ref)
    {
    }

    /**
     * Detaches both listeners. The Project listener is removed only while the chart still has a
     * Project ancestor.
     */
    @Override
    public void dispose()
    {
        if (chart != null)
        {
            chart.removePropertyChangeListener(chartListener);
            if (chart.getAncestorByClass(Project.class) != null)
            {
                chart.getAncestorByClass(Project.class).removePropertyChangeListener(simulationListener2);
            }
        }
    }

    @Override
    public Object getAbstraction()
    {
        return chart;
    }

    @Override
    public JComponent getPresentation()
    {
        return presentation;
    }

    @Override
    public void refresh(Object object)
    {
        presentation.revalidate();
        presentation.repaint();
    }

    @Override
    public void setAbstraction(Object model)
    {
        // The old chart's listeners are removed only when it still sits under a Project.
        if (chart != null && chart.getAncestorByClass(Project.class) != null)
        {
            chart.removePropertyChangeListener(chartListener);
            chart.getAncestorByClass(Project.class).removePropertyChangeListener(simulationListener2);
        }

        if (model instanceof Chart)
        {
            chart = (Chart) model;
            chart.addPropertyChangeListener(chartListener);
            // Precondition: the new chart has a Project ancestor.
            chart.getAncestorByClass(Project.class).addPropertyChangeListener(simulationListener2);

            bins = chart.getBins();
            Simulation simula = (Simulation) chart.getRef();
            // Builds the spinner model before the stored stamp is applied to it below.
            handleSimulationChange(simula);
            
            if (freeChartPanel != null)
            {
                freeChartPanel.setChart(chart);
            }

            // Applies the stored stamp in the model's own unit: a Double for a number model, or a
            // Date from the millisecond value otherwise.
            if (!"".equals(chart.getTimeStamp().trim()))
            {                
                double timeStamp = Double.parseDouble(chart.getTimeStamp());
                if (spinnerModel instanceof SpinnerNumberModel)
                {
                    spinnerModel.setValue(timeStamp);
                }
                else
                {
                    Date timeStampDate = new Date((long) timeStamp);
                    spinnerModel.setValue(timeStampDate);
                }

            }

            plotPanel.setChart(chart);
        }
    }
    
    /**
     * Rebuilds the spinner model from the simulation's range. The unit "nounit" gives a number
     * model that steps by the step size; any other unit gives a date model that reads the times as
     * epoch milliseconds. The start value is the stored stamp, or the start time when no stamp is
     * stored or resetTimeStamp clears one. Example: start 0, end 10 and a stored "12.0" clear the
     * stamp, and the spinner starts at 0.
     */
    private void handleSimulationChange(Simulation simula)
    {
        timeStampSpinner.setSimulation(simula);
        double start = simula.getStartTime();
        double end = simula.getEndTime();
        double stepsize = simula.getStepSize();

        double timeStamp;
        if (!chart.getTimeStamp().equals(""))
        {
            timeStamp = Double.parseDouble(chart.getTimeStamp());
        }
        else
        {
            timeStamp = simula.getStartTime();
        }

        // Clearing an out-of-range stamp keeps the value inside start to end. Both model
        // constructors require this and throw IllegalArgumentException otherwise.
        if (resetTimeStamp(simula))
        {
            timeStamp = start;
        }

        String timeUnit = simula.getTimeUnit();
        if (!"nounit".equals(timeUnit))
        {
            Date timeStampDate = new Date((long) timeStamp);
            Date startDate = new Date((long) start);
            Date endDate = new Date((long) end);

            // Every time unit other than "nounit" is turned into its calendar field.
            int calendarField = DateUtilities.toCalendarField(timeUnit);
            spinnerModel = new HistogramSpinnerDateModel(timeStampDate, startDate, endDate, calendarField);
            timeStampSpinner.setModel(spinnerModel);
        }
        else
        {
            spinnerModel = new SpinnerNumberModel(timeStamp, start, end, stepsize);
            timeStampSpinner.setModel(spinnerModel);
            timeStampSpinner.setEditor(new JSpinner.NumberEditor(timeStampSpinner));
        }
    }

    /**
     * Removes the current wrapper only while it is still inside presentation. This also works
     * before the first plot, when chartWrapper is null.
     */
    @Override
    public void updateCurvePlot()
    {
        if (chartWrapper != null && chartWrapper.getParent() == presentation)
        {
            presentation.remove(chartWrapper);
        }
        createCurvePlot();
    }

    /**
     * Builds a new chart from the current spinner value and bin count and swaps it in. The old
     * wrapper must already be out of presentation, since only the placeholder is removed here.
     * Each call registers this control on the new domain axis and records that axis's bounds for
     * axisChanged.
     */
    private void createCurvePlot()
    {
        IntervalXYDataset dataset = createDataset();
        freeChart = createFreeChart(dataset);
        ValueAxis axis = freeChart.getXYPlot().getDomainAxis();
        // Rounded outward, so an axis from 2.3 to 7.6 gives the bounds 2 and 8.
        domainLowerBound = (int) Math.floor(axis.getLowerBound());
        domainUpperBound = (int) Math.ceil(axis.getUpperBound());
        axis.addChangeListener(this);
        freeChartPanel = createChartPanel(freeChart);
        if (chart != null)
        {
            freeChartPanel.setChart(chart);
        }
        freeChartPanel.addMouseListener(popupListener);

        descriptionLabel = new InlineEditableLabel(false);
        descriptionLabel.setBackground(GuiUtilities.getPanelBackground());
        descriptionLabel.setHorizontalAlignment(SwingConstants.CENTER);
        descriptionLabel.setFont(GuiUtilities.deriveFontStyle(Font.BOLD, InlineEditableLabel.defaultFontSize));
        descriptionLabel.addMouseListener(dragHandler);
        descriptionLabel.addMouseMotionListener(dragHandler);
        descriptionLabel.addMouseListener(popupListener);
        descriptionLabel.addPropertyChangeListener(descriptionListener);

        chartWrapper = new JPanel(new BorderLayout());
        chartWrapper.setBackground(chart.getColor());
        chartWrapper.add(descriptionLabel, BorderLayout.NORTH);
        chartWrapper.add(freeChartPanel, BorderLayout.CENTER);
        presentation.remove(emptyChartPanel);
        presentation.add(chartWrapper, BorderLayout.CENTER);
        
        plotPanel.setChartPanel(freeChartPanel);
        setTitle();
        setColors();
    }

    /**
     * With a black chart colour, the spinner panel turns transparent instead of taking that colour
     * as its background; the bins panel takes the chart colour in both cases.
     */
    @Override
    protected void setColors()
    {
        super.setColors();

        if (DiagramUtilities.black.equals(chart.getColor()))
        {
            spinnerPanel.setOpaque(false);
        }
        else
        {
            spinnerPanel.setBackground(chart.getColor());
            spinnerPanel.setOpaque(true);
        }
        binsPanel.setBackground(chart.getColor());
    }

    /**
     * Reports no wrong curves and returns a new empty list on each call.
     */
    @Override
    public ArrayList getWrongCurves()
    {
        return new ArrayList();
    }

    /**
     * Drag-zoom works on both axes, and the second argument of setMouseZoomable turns off filling
     * of the zoom rectangle. Tooltips are on, and the built-in popup menu is removed so it does
     * not appear next to popupListener's menu.
     */
    private ChartTooltipPanel createChartPanel(JFreeChart chart)
    {
        ChartTooltipPanel ret = new ChartTooltipPanel(chart);
        ret.setMouseZoomable(true, false);

        ret.setHorizontalZoom(true);
        ret.setVerticalZoom(true);
        ret.setDisplayToolTips(true);
        ret.setPopupMenu(null);

        return ret;
    }

    /**
     * Takes one value per Monte Carlo run from the first curve at the spinner's time stamp and
     * bins the values as relative frequencies, so the bar heights sum to 1. With no curve group,
     * no curves or zero runs, the dataset has no series.
     */
    private IntervalXYDataset createDataset()
    {
        HistogramDataset dataset = new HistogramDataset();
        dataset.setType(HistogramType.RELATIVE_FREQUENCY);

        CurveGroup curveGroup = chart.getCurveGroup();
        if (curveGroup != null)
        {
            List curveList = curveGroup.getRefs();
            if (curveList.size() > 0)
            {
                curve = (Curve) curveList.get(0);

                ChartData chartData = curve.getRefAsIXYSeries();
                String name = chartData.getNameForDisplay();
                Factor factor = (Factor) ((Element2) chartData).getParentElement();
                // The name "Pressure" and the unit "bar" give the label "Pressure [bar]".
                String label = name + " [" + factor.getUnit() + "]";

                //Simulationsdaten holen
                Simulation simula = (Simulation) chart.getRef();
                if ("nounit".equals(simula.getTimeUnit())) //Sonderfall 
                {
                    timeStampSpinner.setEditor(new JSpinner.NumberEditor(timeStampSpinner));
                }

                // One value per Monte Carlo run. With count 0 there is nothing to bin, so the
                // dataset stays empty.
                int count = simula.getMonteCarloAmount();
                if (count == 0)
                {
                    return dataset;
                }
                double[] list = new double[count];

                //Punktbezogene Daten holen
                Object timeStampValue = spinnerModel.getValue();
                // A Date becomes epoch milliseconds, the same unit the time stamps are stored in.
                if (timeStampValue instanceof Date)
                {
                    Calendar calendar = DateUtilities.calendar;
                    calendar.setTime((Date) timeStampValue);
                    timeStampValue = Double.parseDouble(String.valueOf(calendar.getTimeInMillis()));
                }
                double timeStamp = (Double) timeStampValue;

                for (int i = 0; i < count; i++)
                {
                    double value = chartData.getValue(timeStamp, i);
                    if (Double.isNaN(value))
                    {
                        return null;
                    }
                    list[i] = value;
                }

                // Runs before addSeries so a count is chosen when none is set; the field then
                // shows the count actually used.
                ruleOfSturges();
                binsField.setText(String.valueOf(bins));
                dataset.addSeries(label, list, bins);
            }

        }

        return dataset;
    }

    /**
     * Sets bins only when none is chosen: 1 + 3.3 * log10(k), truncated and at least 1, with k the run count.
     * Example: k = 1000 gives 1 + 3.3 * 3 = 10.9, so 10 bins.
     */
    private void ruleOfSturges()
    {
        double[] values = new double[ ((Simulation) chart.getRef()).getMonteCarloAmount() ];
        int k = values.length ;
        if (bins <= 0)
        {
            // k = 1 gives 1 + 0 = 1 bin. k = 0 gives log10 = -infinity, the cast yields
            // Integer.MIN_VALUE, and max raises it to 1.
            bins = Math.max(1, (int) ( 1 + 3.3 * Math.log10(k)));
            if(chart != null)
            {
                chart.setBins(bins);
            }
        }
    }

    /**
     * Builds a histogram with no title or axis labels, a legend, and the factory's tooltip and URL
     * flags off. The bars are drawn at 75% opacity with a TooltipBarRenderer, and series 0 takes
     * the first curve's colour when the chart has one.
     */
    private JFreeChart createFreeChart(IntervalXYDataset dataset)
    {
        JFreeChart ret = ChartFactory.createHistogram(
            null,
            null,
            null,
            dataset,
            PlotOrientation.VERTICAL,
            true,
            false,
            false);

        ret.getXYPlot().setForegroundAlpha(0.75f);
        ret.getXYPlot().setRenderer(new TooltipBarRenderer());

        if(chart != null)
        {
            CurveGroup curveGroup = chart.getCurveGroup();
            if (curveGroup != null)
            {
                List curveList = curveGroup.getRefs();
                if (curveList.size() > 0)
                {
                    curve = (Curve) curveList.get(0);
                    String colorCode = curve.getColor();
                    Color color = ColorCodec.parseColor(colorCode);
                    ret.getXYPlot().getRenderer(0).setSeriesPaint(0, color);
                }
            }
        }

        return ret;
    }

    /**
     * Wenn der neue Simulationspunkt außerhalb des erlaubten Bereichs ist, setze den Zeitstempel zurück
     * @param simula die Simulation, die verwendet werden soll
     * @return true, wenn der Zeitstempel zurückgesetzt wurde, ansonsten false
     */
    private boolean resetTimeStamp(Simulation simula)
    {
        if (chart != null)
        {
            double start = simula.getStartTime();
            double end = simula.getEndTime();
            String chartTimeStampValue = chart.getTimeStamp();
            if (!"".equals(chartTimeStampValue.trim()))
            {
                double timeStamp = Double.parseDouble(chartTimeStampValue);
                // The bounds are inclusive: with start 0 and end 10, 10.0 is kept and 10.5 is
                // cleared.
                if (timeStamp < start || timeStamp > end)
                {
                    UndoTransaction transaction = chart.getStorage().createEdit("", true);
                    try
                    {
                        chart.setTimeStamp("");
                        // finally runs before the return completes, so the transaction is closed
                        // by the time true reaches the caller.
                        return true;
                    }
                    catch (Exception ex)
                    {
                        transaction.rollback(ex, "");
                    }
                    finally
                    {
                        transaction.end();
                    }
                }
            }
        }
        return false;
    }

    private static double[] gaussianData(int amount, double seed)
    {
        double[] gaussian = new double[amount];
        for (int i = 0; i < gaussian.length; i++)
        {
            gaussian[i] = new Random().nextGaussian() + seed;
        }
        return gaussian;
    }

    /**
     * Maps the visible domain range onto a 0 to 1000 scroll model, relative to the bounds recorded
     * when the plot was built. Example: bounds 0 to 10 and a view of 2 to 4 give extent 200 and
     * value 100 * 3 - 100 = 200, so the thumb covers 200 to 400.
     */
    @Override
    public void axisChanged(AxisChangeEvent event)
    {
        ValueAxis axis = (ValueAxis) event.getAxis();
        Range valueRange = axis.getRange();
        if (!axisSyncing)
        {
            Range dataRange = new Range(domainLowerBound,domainUpperBound);
            //Extent
            int extent = (int) ((valueRange.getLength() / dataRange.getLength()) * 1000);
            //Wert
                int value = (int) ((1000 / dataRange.getLength()) * (valueRange.getCentralValue() - dataRange.getLowerBound()) - (extent / 2));

            scrollSyncing = true;

            // The value is set to 0 first, so the new extent is applied against the full range and
            // is not cut short by the old value before the real value is set.
            scrollModel.setValue(0);
            scrollModel.setExtent(extent);
            scrollModel.setValue(value);

            scrollBar.setBlockIncrement(extent);
            // The unit step is a tenth of the visible extent, for example 20 for an extent of 200.
            scrollBar.setUnitIncrement(extent / 10);

            scrollSyncing = false;
            if (freeChartPanel != null)
            {
                freeChartPanel.revalidate();
                freeChartPanel.repaint();
            }
        }
    }

    /**
     * Null until the first plot is built.
     */
    @Override
    public ChartPanel getFreeChartPanel()
    {
        return freeChartPanel;
    }

    /**
     * Stores the typed count, capped at 1000, in the chart and rebuilds the plot. A count of 0 or
     * less, or text that is not an integer (which sets 0), lets ruleOfSturges choose during the
     * rebuild and write its count into the field. The new axis event then fits the scroll bar to
     * the new axis bounds.
     */
    private void showNewBins(JTextField binsField)
    {
        try
        {
            bins = Integer.parseInt(binsField.getText());
            if (bins > 1000)
            {
                bins = 1000;
            }

            if (chart != null)
            {
                chart.setBins(bins);
            }

            updateCurvePlot();

            //prereq for update for axis change
            axisChanged(new AxisChangeEvent(freeChart.getXYPlot().getDomainAxis())); 

            if (freeChartPanel != null)
            {
                freeChartPanel.repaint();
            }
        }
        catch (NumberFormatException nfe)
        {
            bins = 0;

            if (chart != null)
            {
                chart.setBins(bins);
            }

            updateCurvePlot();

            //prereq for update for axis change
            axisChanged(new AxisChangeEvent(freeChart.getXYPlot().getDomainAxis()));

            if (freeChartPanel != null)
            {
                freeChartPanel.repaint();
            }
        }
    }    
}
