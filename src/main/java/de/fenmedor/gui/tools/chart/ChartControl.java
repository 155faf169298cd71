/*
 * Shows a model Chart element as a JFreeChart plot inside a Swing panel. In standalone mode the
 * panel adds an editable title and description, a legend, coloured frame panels, dragging, a
 * resize grip and bring-to-front on click; in embedded mode it is just the chart with a horizontal
 * scroll bar below. setAbstraction does the setup: it registers listeners on the chart, its
 * referenced simulation and its project, builds the domain axis and a CurvePlot from the first
 * curve group, wraps them in a JFreeChart and an EditableChartPanel, and adds the result to the
 * presentation panel. axisChanged and stateChanged keep the domain axis and the scroll bar in
 * step, and the scrollSyncing and axisSyncing flags stop each side from echoing back into the
 * other. User edits to title, description, position, size and order run inside undo transactions
 * from the chart's storage.
 */
package de.fenmedor.gui.tools.chart;

import de.fenmedor.gui.GuiUtilities;
import de.fenmedor.gui.layout.Icons;
import de.fenmedor.gui.layout.TextIcon;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.swing.DecisiveMenuItem;
import de.fenmedor.gui.swing.InlineEditableLabel;
import de.fenmedor.gui.tools.AbstractMultiSheetTool;
import de.fenmedor.gui.tools.AbstractSimulationSheet;
import de.fenmedor.gui.tools.EmptyTool;
import de.fenmedor.gui.tools.SheetTool;
import de.fenmedor.gui.tools.chart.axis.AxisTickPanel;
import de.fenmedor.gui.tools.diagrams.DiagramUtilities;
import de.fenmedor.gui.tools.simcockpit.PopupMenuProvider;
import de.fenmedor.gui.tools.simcockpit.Cockpit;
import de.fenmedor.gui.tools.simcockpit.SimCockpitUtil;
import de.fenmedor.gui.util.MouseUtilities;
import de.fenmedor.i18n.I18N;
import de.fenmedor.model.IDataSet;
import de.fenmedor.model.elems.Chart;
import de.fenmedor.model.elems.Curve;
import de.fenmedor.model.elems.CurveGroup;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Model;
import de.fenmedor.model.elems.Project;
import de.fenmedor.model.elems.Scenario;
import de.fenmedor.model.elems.SimCockpit;
import de.fenmedor.model.elems.Simulation;
import de.fenmedor.model.util.ColorCodec;
import de.fenmedor.undo.UndoStorage;
import de.fenmedor.undo.UndoTransaction;

import java.awt.Adjustable;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Point2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.BoundedRangeModel;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.AxisSpace;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.axis.Timeline;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.event.AxisChangeEvent;
import org.jfree.chart.event.AxisChangeListener;
import org.jfree.chart.event.ChartChangeEvent;
import org.jfree.chart.event.ChartChangeListener;
import org.jfree.chart.event.PlotChangeEvent;
import org.jfree.chart.event.PlotChangeListener;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.StandardXYItemRenderer;
import org.jfree.data.Range;
import org.jfree.data.general.DatasetChangeEvent;
import org.jfree.ui.RefineryUtilities;
import org.jfree.ui.Spacer;

public class ChartControl extends AbstractSimulationSheet implements AxisChangeListener, PlotChangeListener,
		ChangeListener, ChartChangeListener, Cockpit, IChartControl {

	/**
	 * The logger is keyed by the package of the runtime class, so a subclass logs under its own
	 * package.
	 */
	protected Logger logger = Logger.getLogger(this.getClass().getPackage().getName());

	/**
	 * Registered on the chart in setAbstraction. Each branch handles one group of property names,
	 * and every event ends in setTitle so the labels follow the model's name and description.
	 */
	private final PropertyChangeListener chartPropertyListener = new PropertyChangeListener() {

		public void propertyChange(PropertyChangeEvent event) {
			String propertyName = event.getPropertyName();
			// A change to a curve group's refs repaints the chart, and plotChanged resets the
			// scroll bar and recomputes it from the stored X bounds.
			if (event.getSource() instanceof CurveGroup && "refs".equals(propertyName)) {
				if (freeChart != null) {
					freeChart.fireChartChanged();
					plotChanged(new PlotChangeEvent(curvePlot));
				}
			}
			// Only standalone mode builds the title, footer, grip and wrapper panels that
			// setColors touches.
			if (standalone && (("color".equals(propertyName)) || ("fontcolor".equals(propertyName)))) {
				setColors();
				presentation.revalidate();
				presentation.repaint();
			}
			// A dataset change event on the curve group makes the plot recompute. updateCurvePlot
			// then shows every curve again, and refresh re-checks the curves.
			if ("rendererType".equals(propertyName) || "zoomX1".equals(propertyName) || "zoomY1".equals(propertyName)) {
				DatasetChangeEvent de = new DatasetChangeEvent(curveGroup, curveGroup);
				curvePlot.datasetChanged(de);
				updateCurvePlot();
				refresh(null);
			}
			// The DateAxis check is required because setTimeline casts the domain axis to
			// DateAxis.
			if (standalone && "useTimeline".equals(propertyName)
					&& curvePlot.getDomainAxis() instanceof DateAxis) {
				setTimeline();
				freeChart.fireChartChanged();
				plotChanged(new PlotChangeEvent(curvePlot));
			}
			// Embedded charts copy the stored domain label onto the axis. domainLabelListener
			// writes that label from the box properties factor's formula text.
			if ((!standalone) && "domainAxisLabel".equals(propertyName)) {
				curvePlot.getDomainAxis().setLabel(chart.getDomainAxisLabel());
			}
			setTitle();
		}
	};

	/**
	 * Registered on the chart's enclosing Project, if it has one. Name changes retitle a
	 * standalone chart, useBeginning changes rebuild the JFreeChart, and time unit changes can
	 * swap the axis type.
	 */
	private final PropertyChangeListener projectPropertyListener = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent event) {
			String propertyName = event.getPropertyName();
			// This if guards only the name check below it. The useBeginning and timeUnit checks
			// run for embedded charts too.
			if (freeChart != null && standalone)
				if ("name".equals(propertyName)) {
					setTitle();
				}
			if ("useBeginning".equals(propertyName)) {
				// When useBeginning turns off, the JFreeChart is rebuilt around the existing
				// curvePlot, and the domain bounds are taken again from the referenced data set.
				if (false == ((Boolean) event.getNewValue()).booleanValue()) {
					freeChart = createFreeChart(chart, curvePlot);
				}
			}

			Simulation theSim = (Simulation) chart.getRef();
			// only once the unit is set: the model changes step size, start and end before it
			if (theSim != null && "timeUnit".equals(propertyName)) {

				String unit = theSim.getTimeUnit();

				// "nounit" belongs with a number axis and any other unit with a date axis. On a
				// mismatch, setAbstraction is called with the same chart: it drops the old
				// listeners and panels and rebuilds the axis, plot and panel.
				if ("nounit".equals(unit) && domainAxis instanceof DateAxis) {
					logger.log(Level.FINE, "The user changed from date to non-date");
					setAbstraction(chart);
				}

				else if (!"nounit".equals(unit) && domainAxis instanceof SimulationNumberAxis) {
					logger.log(Level.FINE, "The user changed from non-date to date");
					setAbstraction(chart);
				}

			}
		}
	};

	/**
	 * Added only in embedded mode, to the box properties factor. It copies new formula text into
	 * the chart's domain axis label, and chartPropertyListener then puts that label on the axis.
	 */
	private final PropertyChangeListener domainLabelListener = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent event) {
			if ("formulaText".equals(event.getPropertyName()) && chart != null) {
				chart.setDomainAxisLabel((String) event.getNewValue());
			}
		}
	};

	/**
	 * Stores the edited title label text as the chart name inside one undo transaction. Any
	 * exception rolls the transaction back, and finally closes it in every case.
	 */
	protected final PropertyChangeListener titleListener = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent event) {

			if (chart == null || !"text".equals(event.getPropertyName()))
				return;

			UndoStorage undoStorage = chart.getStorage();
			if (undoStorage == null)
				return;

			String undoTitle = I18N.get("Undo").getString("UndoableEdit.setChartTitle");

			UndoTransaction transaction = undoStorage.beginTransaction(undoTitle, true, true);
			try {
				// find the Cockpit of the Chart
				SimCockpit cockpit = (SimCockpit) chart.getAncestorByClass(SimCockpit.class);
				if (cockpit != null) {
					Scenario scenario = (Scenario) cockpit.getAncestorByClass(Scenario.class);
					if (scenario != null) {
						// the Ancestor exists only if the chart is inserted in a cockpit in a scenario

						AbstractMultiSheetTool amt = (AbstractMultiSheetTool) toolContext.getMethods().findTool("SimCockpitTool");
						amt.createSheetView(cockpit);
					}
				}
				chart.setName(titleLabel.getText());

			} catch (Exception e) {
				transaction.rollback(e, "UndoableEdit.setTitle");
			} finally {
				transaction.end();
			}

		}
	};

	/**
	 * Same pattern as titleListener, storing the description label text as the chart description
	 * inside one undo transaction.
	 */
	protected final PropertyChangeListener descriptionListener = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent event) {

			if (chart == null || !"text".equals(event.getPropertyName()))
				return;

			UndoStorage undoStorage = chart.getStorage();
			if (undoStorage == null)
				return;

			String undoTitle = I18N.get("Undo").getString("UndoableEdit.simcockpitDescription");

			UndoTransaction transaction = undoStorage.beginTransaction(undoTitle, true, true);
			try {
				chart.setDescription(descriptionLabel.getText());
			} catch (Exception e) {
				transaction.rollback(e, "UndoableEdit.simcockpitDescription");
			} finally {
				transaction.end();
			}

		}
	};

	/**
	 * resizeHandler sits on the resize grip. dragHandler sits on the presentation, the title panel
	 * and label, and the description label.
	 */
	protected ResizeHandler resizeHandler = new ResizeHandler();
	protected DragHandler dragHandler = new DragHandler();

	/**
	 * Handles presses on the title and on the chart panel. The tool context is marked dirty while
	 * the press is handled and reset at the end. A standalone chart is also moved to the front of
	 * its cockpit, and a popup trigger opens the curve menu for the curve under the pointer.
	 */
	private MouseAdapter popupHandler = new MouseAdapter() {

		@Override
		public void mousePressed(MouseEvent e) {

			toolContext.setDirty(true);

			if (standalone) {
				setChartToFront(chart);
			}

			if (MouseUtilities.isPopupOrRightClick(e)) {
				// Event coordinates are unscaled into chart space before the hit test. hitTest
				// returns the hit curve, or null, at index 0 and its series index at index 1.
				int xpos = chartPanel.unscaleX(e.getX());
				int ypos = chartPanel.unscaleY(e.getY());
				Object[] hit = chartPanel.hitTest(xpos, ypos);
				Curve curve = (Curve) hit[0];
				int series = (Integer) hit[1];

				// If no curve was hit, the legend is tried instead. Only standalone charts create
				// a legend, and a legend index inside the group's ref list picks that curve with
				// series 0.
				if (curve == null && legend != null) {
					int idx = legend.indexAt(xpos, ypos);
					if (idx >= 0 && idx < curveGroup.getRefs().size()) {
						curve = (Curve) curveGroup.getRefs().get(idx);
						series = 0;
					}
				}

				selectedPlot = chartPanel.getCurvePlot();
				if (selectedPlot != null) {
					// The click point is clamped into the scaled data area, so menu actions always
					// get a point inside the plot.
					Point2D point = RefineryUtilities.getPointInRectangle(e.getX(), e.getY(), chartPanel
							.getScaledDataArea());
					plotPanel.setClickPoint(point);
				}

				plotPanel.updateForCurve(curve, selectedPlot, series);
				e.consume();
				plotPanel.show(chartPanel, e.getX(), e.getY());
			}

			toolContext.setDirty(false);
		}
	};

	/**
	 * The plot for the first curve group, created in createXYPlot. An embedded chart without a
	 * curve group keeps whatever value was here before.
	 */
	private XYPlot curvePlot;

	/**
	 * The popup menu for curves, shown by popupHandler and given the chart and chart panel in
	 * setAbstraction.
	 */
	protected final CurvePopupMenu plotPanel;

	/**
	 * An identity timeline: every millisecond maps to itself and every value and range is
	 * contained, so a date axis that uses it shows time without gaps. createXYPlot overwrites this
	 * field with a date axis's own timeline.
	 */
	private Timeline timeline = new Timeline() {
		public long toTimelineValue(long millisecond) {
			return millisecond;
		}

		public long toTimelineValue(Date date) {
			return date.getTime();
		}

		public long toMillisecond(long timeline) {
			return timeline;
		}

		public boolean containsDomainValue(long millisecond) {
			return true;
		}

		public boolean containsDomainValue(Date date) {
			return true;
		}

		public boolean containsDomainRange(long fromMillisecond, long toMillisecond) {
			return true;
		}

		public boolean containsDomainRange(Date from, Date to) {
			return true;
		}

	};

	protected JPanel presentation;

	protected JPanel titlePanel;

	protected JPanel subtitlePanel;

	protected JPanel footerPanel;

	protected JPanel bottomPanel;

	protected JPanel resizeGripPanel;

	protected JPanel chartWrapper;

	protected PopupMenuProvider popupMenu;

	protected InlineEditableLabel titleLabel;

	protected InlineEditableLabel descriptionLabel;

	private EditableChartPanel chartPanel;

	protected JFreeChart freeChart;

	protected ChartLegend legend;

	protected JScrollBar scrollBar;

	protected BoundedRangeModel scrollModel;

	/**
	 * Set to the panel's curve plot on every popup press and read back through getSelectedPlot.
	 */
	private CurvePlot selectedPlot;

	/**
	 * True while axisChanged or initScrollBar write to the scroll model, so stateChanged ignores
	 * those changes instead of moving the axis again.
	 */
	protected boolean scrollSyncing = false;

	/**
	 * True while stateChanged sets the axis range, so axisChanged stores the bounds but leaves the
	 * scroll model alone.
	 */
	protected boolean axisSyncing = false;

	private boolean editable = false;

	private boolean frozen = false;

	protected Chart chart;

	private CurveGroup curveGroup;

	/**
	 * True only for the constructor that takes a SheetTool. It selects the full presentation with
	 * title, legend, colours, drag and resize.
	 */
	private final boolean standalone;

	protected ScreenState2 toolContext;

	private ValueAxis domainAxis;

	/**
	 * A single AxisSpace object. createCurvePlot sets both sides to the tick panel width, and
	 * createFreeChart sets 30 and 15 on the same object for embedded charts.
	 */
	private AxisSpace axisSpace = new AxisSpace();

	/**
	 * Rebuilt for each curve plot. createFreeChart reads its width for the standalone legend, so
	 * createCurvePlot must run first.
	 */
	private AxisTickPanel axisHelper;

	/**
	 * Curves flagged by refresh or chartChanged. refresh clears the list at its start, and each
	 * newly flagged curve makes the active SimCockpitTool sheet refresh.
	 */
	private final ArrayList wrongCurves = new ArrayList();

	/**
	 * Standalone constructor. The scroll bar is created but not placed here; axisChanged adds it
	 * to the bottom panel when the view is narrower than the default range. plotPanel comes last
	 * because the menu takes this control.
	 */
	public ChartControl(final SheetTool tool, final ScreenState2 toolContext) {
		super(tool, toolContext);
		standalone = true;
		popupMenu = new ChartPopupMenu();
		this.toolContext = toolContext;
		// Copies the simulation's bounds onto the domain axis when the start or end time changes.
		// The guard ignores inverted ranges, spans shorter than one step and non-positive steps;
		// for example, min 0, max 0.5 and step 1 are ignored.
		simulationListener = new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				String prop = evt.getPropertyName();
				Simulation sim = (Simulation) chart.getRef();
				double minX = sim.getMinX();
				double maxX = sim.getMaxX();
				double stepSize = sim.getStepSize();
				if ((maxX < minX) || (Math.abs(maxX - minX) < stepSize) || (stepSize <= 0.0D)) {
					return;
				}
				if (sim != null && ("startTime".equals(prop) || "endTime".equals(prop))) {
					curvePlot.getDomainAxis().setLowerBound(minX);
					curvePlot.getDomainAxis().setUpperBound(maxX);
					axisChanged(new AxisChangeEvent(curvePlot.getDomainAxis()));
					axisChanged(new AxisChangeEvent(curvePlot.getDomainAxis()));
				}
			}
		};
		scrollBar = createScrollBar(this);
		createPresentation();

		plotPanel = new CurvePopupMenu(this, toolContext, standalone, false, false);
	}

	/**
	 * Builds the standalone frame: title panel to the north and bottom panel with the resize grip
	 * to the south. setAbstraction later adds the chart into the centre. The border is borrowed
	 * from a JTextField.
	 */
	private void createPresentation() {

		presentation = new JPanel(new BorderLayout());
		presentation.setBackground(Color.WHITE);
		// The starting size applies until the cockpit lays out its charts.
		presentation.setSize(100, 100);

		Border border2 = new JTextField().getBorder();

		presentation.setBorder(border2);

		presentation.addMouseListener(dragHandler);
		presentation.addMouseMotionListener(dragHandler);

		titleLabel = new InlineEditableLabel(true);
		titleLabel.setBackground(GuiUtilities.getPanelBackground());
		titleLabel.setHorizontalAlignment(SwingConstants.CENTER);
		titleLabel.setFont(GuiUtilities.deriveFontStyle(Font.BOLD, 16.0F));
		titleLabel.addMouseListener(dragHandler);
		titleLabel.addMouseMotionListener(dragHandler);
		titleLabel.addPropertyChangeListener(titleListener);

		// The title label sits in the centre, with empty subtitle and footer panels above and
		// below it; setColors later colours both.
		titlePanel = new JPanel(new BorderLayout());
		titlePanel.add(titleLabel);
		subtitlePanel = new JPanel();
		titlePanel.add(subtitlePanel, BorderLayout.NORTH);
		footerPanel = new JPanel();
		titlePanel.add(footerPanel, BorderLayout.SOUTH);
		titleLabel.addMouseListener(popupHandler);

		titlePanel.addMouseListener(popupHandler);
		titlePanel.addMouseListener(dragHandler);
		titlePanel.addMouseMotionListener(dragHandler);
		presentation.add(titlePanel, BorderLayout.NORTH);

		resizeGripPanel = new JPanel();
		resizeGripPanel.add(new JLabel(Icons.RESIZE_GRIP));
		resizeGripPanel.setCursor(GuiUtilities.getCursor(Cursor.SE_RESIZE_CURSOR));
		resizeGripPanel.addMouseMotionListener(resizeHandler);
		resizeGripPanel.addMouseListener(resizeHandler);

		bottomPanel = new JPanel(new BorderLayout());
		bottomPanel.add(resizeGripPanel, BorderLayout.EAST);
		presentation.add(bottomPanel, BorderLayout.SOUTH);

	}

	/**
	 * Embedded constructor with a placeholder EmptyTool. The presentation holds only the scroll
	 * bar, so the title and frame fields stay null; setTitle returns early and setColors is
	 * reached only in standalone mode.
	 */
	public ChartControl(final ScreenState2 toolContext, final boolean syncScrolling) {
		super(new EmptyTool("ChartTool", "ChartTool replacement"), toolContext);
		standalone = false;
		popupMenu = new ChartPopupMenu();
		this.toolContext = toolContext;
		simulationListener = new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				String prop = evt.getPropertyName();
				Simulation sim = (Simulation) chart.getRef();
				double minX = sim.getMinX();
				double maxX = sim.getMaxX();
				double stepSize = sim.getStepSize();
				if ((maxX < minX) || (Math.abs(maxX - minX) < stepSize) || (stepSize <= 0.0D)) {
					return;
				}
				if (sim != null && ("startTime".equals(prop) || "endTime".equals(prop))) {
					curvePlot.getDomainAxis().setLowerBound(minX);
					curvePlot.getDomainAxis().setUpperBound(maxX);
					axisChanged(new AxisChangeEvent(curvePlot.getDomainAxis()));
					axisChanged(new AxisChangeEvent(curvePlot.getDomainAxis()));
				}
			}
		};
		scrollBar = createScrollBar(this);

		presentation = new JPanel(new BorderLayout());
		presentation.add(BorderLayout.SOUTH, scrollBar);

		plotPanel = new CurvePopupMenu(this, toolContext, standalone, syncScrolling, false);
	}

	/**
	 * Embedded constructor that takes the popup menu provider from the caller and passes the
	 * frozen flag on to the curve menu.
	 */
	public ChartControl(final ScreenState2 toolContext, final boolean syncScrolling,
			final PopupMenuProvider popupMenuProvider, final boolean frozen) {
		super(new EmptyTool("ChartTool", "ChartTool replacement"), toolContext);
		standalone = false;
		popupMenu = popupMenuProvider;
		this.toolContext = toolContext;
		this.frozen = frozen;
		simulationListener = new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				String prop = evt.getPropertyName();
				Simulation sim = (Simulation) chart.getRef();
				double minX = sim.getMinX();
				double maxX = sim.getMaxX();
				double stepSize = sim.getStepSize();
				if ((maxX < minX) || (Math.abs(maxX - minX) < stepSize) || (stepSize <= 0.0D)) {
					return;
				}
				if (sim != null && ("startTime".equals(prop) || "endTime".equals(prop))) {
					curvePlot.getDomainAxis().setLowerBound(minX);
					curvePlot.getDomainAxis().setUpperBound(maxX);
					axisChanged(new AxisChangeEvent(curvePlot.getDomainAxis()));
					axisChanged(new AxisChangeEvent(curvePlot.getDomainAxis()));
				}
			}
		};
		scrollBar = createScrollBar(this);

		presentation = new JPanel(new BorderLayout());
		presentation.add(BorderLayout.SOUTH, scrollBar);

		plotPanel = new CurvePopupMenu(this, toolContext, standalone, syncScrolling, frozen);
	}

	/**
	 * The scroll model uses a fixed 0..1000 integer scale that stands for the chart's default
	 * domain range, starting with value 0 and extent 1000, which is the whole range. This method
	 * also stores the model in scrollModel.
	 */
	protected JScrollBar createScrollBar(final ChangeListener changeListener) {
		JScrollBar scrollBar2 = new JScrollBar(Adjustable.HORIZONTAL, 0, 1000, 0, 1000);
		scrollModel = scrollBar2.getModel();
		scrollModel.addChangeListener(changeListener);
		scrollModel.setRangeProperties(0, 1000, 0, 1000, false);
		return scrollBar2;
	}

	public JScrollBar getScrollBar() {
		return scrollBar;
	}

	protected CurvePlot getSelectedPlot() {
		return selectedPlot;
	}

	/**
	 * Stores the flag and reapplies the plot attachment of the chart panel.
	 */
	public void setEditable(boolean editable) {
		this.editable = editable;
		refreshEditability();
	}

	public boolean isEditable() {
		return editable;
	}

	/**
	 * Detaches the plot from the chart panel and marks the chart model as frozen.
	 */
	public void setUneditable() {
		if (chartPanel != null) {
			chartPanel.setPlot(null);
		}
		if (chart != null) {
			chart.setFreezed(true);
		}
	}

	/**
	 * Attaches curvePlot to the chart panel, or null if there is no plot, and notifies the
	 * JFreeChart. The final step detaches the plot again in standalone mode, so only embedded
	 * panels keep it.
	 */
	private void refreshEditability() {
		if (curvePlot != null) {
			if (chartPanel != null) {
				chartPanel.setPlot(curvePlot);
			}
		} else {
			if (chartPanel != null) {
				chartPanel.setPlot(null);
			}
		}
		if (chartPanel != null) {
			freeChart.plotChanged(new PlotChangeEvent(curvePlot));
		}
		if (standalone) {
			chartPanel.setPlot(null);
		}
	}

	/**
	 * A standalone chart with its timeline enabled gets the model timeline, with start and end set
	 * from the stored X axis bounds cast to long milliseconds. Every other case gets the identity
	 * timeline field. The domain axis must be a DateAxis.
	 */
	private void setTimeline() {
		DateAxis axis = (DateAxis) curvePlot.getDomainAxis();
		if (standalone && chart.getUseTimeline()) {
			de.fenmedor.model.elems.Timeline current = chart.getTimeline();
			current.setStartTime((long) chart.getMinXAxisValue());
			current.setEndTime((long) chart.getMaxXAxisValue());
			axis.setTimeline(current);
		} else {
			axis.setTimeline(timeline);
		}
	}

	/**
	 * Sets the domain axis bounds from the referenced data set or, without one, from the first
	 * dataset curve's domain range. The fixed auto range equals the span, so auto-ranging keeps
	 * that width; for example, min 10 and max 60 give 50. With neither source, the registered undo
	 * action runs with command "valueExceeds".
	 */
	private JFreeChart createFreeChart(final Chart chart, final XYPlot plot) {
		IDataSet sim = (IDataSet) chart.getRef();
		ValueAxis axis = plot.getDomainAxis();
		if (sim != null) {
			axis.setLabelFont(GuiUtilities.deriveFontSize(10.0F));
			axis.setTickLabelFont(AxisTickPanel.LABEL_FONT);
			double minX = sim.getMinX();
			double maxX = sim.getMaxX();
			axis.setLowerBound(minX);
			axis.setUpperBound(maxX);
			axis.setFixedAutoRange(maxX - minX);
			// axisChanged stores the new bounds on this.chart and updates the scroll bar. In
			// setAbstraction that is the same chart as the parameter.
			axisChanged(new AxisChangeEvent(plot.getDomainAxis()));
		} else {
			Curve curve = (Curve) plot.getDataset();
			if (curve != null) {
				axis.setLabelFont(GuiUtilities.deriveFontSize(10.0F));
				axis.setTickLabelFont(AxisTickPanel.LABEL_FONT);
				Range range = curve.getDomainRange();
				axis.setRange(range);
				axis.setFixedAutoRange(range.getUpperBound() - range.getLowerBound());
				axisChanged(new AxisChangeEvent(plot.getDomainAxis()));
			} else {
				Action undo = toolContext.getActionRegistry().getAction("ContextManager.undo");
				ActionEvent evt = new ActionEvent(this, -1, "valueExceeds");
				undo.actionPerformed(evt);
			}
		}
		// Date axes get their timeline set before the JFreeChart is built.
		if (axis instanceof DateAxis) {
			setTimeline();
		}
		JFreeChart jFreeChart = new JFreeChart(plot);
		// Embedded charts show no legend and use fixed axis space. Standalone charts get a
		// ChartLegend sized from the tick panel's axis width.
		if (!standalone) {
			jFreeChart.setLegend(null);
			axisSpace.setLeft(30);
			axisSpace.setRight(15);
		} else {
			legend = new ChartLegend(chart, axisHelper.getAxisWidth());
			legend.setAnchor(177);
			jFreeChart.setLegend(legend);
			setTitle();
		}
		return jFreeChart;
	}

	/**
	 * Adds each curve of the group, in order, as its own dataset with its own range axis, and
	 * registers the plot as a change listener on the group. The renderer type comes from the
	 * group's parent, which is cast to Chart. The tick panel is built afterwards, and its width
	 * sets the fixed range axis space.
	 */
	private CurvePlot createCurvePlot(final CurveGroup group) {
		CurvePlot newPlot = new CurvePlot(standalone, toolContext, group);
		Iterator it = group.getRefs().iterator();
		group.addChangeListener(newPlot);
		String rendererType = ((Chart) group.getParentElement()).getRendererType();
		while (it.hasNext()) {
			addCurveToCurvePlot((Curve) it.next(), newPlot, rendererType);
		}
		axisHelper = new AxisTickPanel(newPlot, standalone);
		axisSpace.setLeft(axisHelper.getAxisWidth());
		axisSpace.setRight(axisHelper.getAxisWidth());
		newPlot.setFixedRangeAxisSpace(axisSpace);
		newPlot.setAxisOffset(new Spacer(Spacer.ABSOLUTE, 0.0, 0.0, 0.0, 4.0));
		newPlot.initialize();
		return newPlot;
	}

	public ArrayList getWrongCurves() {
		return wrongCurves;
	}

	/**
	 * the box properties factor is the parent of the element referenced by the first curve of the scenario, if that
	 * element is of type "dependent"
	 */
	private Factor findBoxPropertiesFactor(final Chart chart) {
		Factor boxPropertiesFactor = null;

		if (standalone) {
			// standalone case is not relevant here
			return boxPropertiesFactor;
		}

		// we need the cockpit and scenario
		SimCockpit parentCockpit = (SimCockpit) chart.getParentElement();
		Scenario scenario = null;
		if (parentCockpit != null) {
			scenario = (Scenario) parentCockpit.getParentElement();
		} else {
			scenario = toolContext.getModel().getScenario();
		}

		if (parentCockpit != null && scenario != null) {
			// Only the scenario's first Curve, in element order, is checked. Its referenced
			// element's parent becomes the factor only when the element's "type" property is
			// "dependent".
			List currentCurves = scenario.getElementsByClass(Curve.class);
			Element2 elem;
			if (currentCurves.size() > 0) {
				elem = ((Curve) currentCurves.get(0)).getRef();
				if ("dependent".equals(elem.getProperty("type"))) {
					boxPropertiesFactor = (Factor) elem.getParentElement();
				}
			}
		}
		return boxPropertiesFactor;
	}

	/**
	 * Each curve gets a new SimulationNumberAxis with index 1, and this control listens to it.
	 * Stacked area renderers share one range computed over the whole chart so the stacked areas
	 * line up; other renderers use the curve's own range.
	 */
	private void addCurveToCurvePlot(final Curve curve, final CurvePlot plot, final String rendererType) {

		boolean stackedChart = ChartUtilities.isStackedAreaRenderer(rendererType);

		Color color1 = ColorCodec.parseColor(curve.getColor());

		NumberAxis newAxis = null;

		if (newAxis == null) {
			newAxis = new SimulationNumberAxis(1);
			newAxis.addChangeListener(this);
		}

		Range range = null;

		if (stackedChart) {
			range = ChartUtilities.calculateChartRange(chart);
		} else {
			range = ChartUtilities.calculateCurveRange(curve);
		}

		// A curve with no range is skipped entirely: it gets no dataset, axis or renderer, so the
		// remaining indices stay contiguous.
		if (range == null) {
			return;
		}

		newAxis.setRange(range);
		// The span is divided by 4, giving about four ticks. For example, a range of 0..10 gives a
		// tick unit of 2.5.
		double tickUnit = range.getUpperBound() - range.getLowerBound();
		newAxis.setTickUnit(new NumberTickUnit(tickUnit / 4));

		// Standalone charts hide the range axes and give each axis its curve's colour through the
		// curve menu.
		if (standalone) {
			newAxis.setVisible(false);
			plotPanel.setAxisColor(newAxis, color1);
		}

		StandardXYItemRenderer newRenderer = ChartUtilities.createRenderer(rendererType);

		// Dataset i, range axis i and renderer i always belong to the same curve. The first curve
		// goes to index 0, and later ones go to the current dataset count; for example, the third
		// curve gets index 2 and is mapped to axis 2.
		if (plot.getDataset() == null) {
			plot.setRangeAxis(0, newAxis);
			plot.setDataset(0, curve);
			plot.setRenderer(0, newRenderer);
			plot.getRenderer(0).setSeriesPaint(0, color1);
		} else {
			int counter = plot.getDatasetCount();
			plot.setRangeAxis(counter, newAxis);
			plot.setDataset(counter, curve);
			plot.setRenderer(counter, newRenderer);
			plot.getRenderer(counter).setSeriesPaint(0, color1);
			plot.mapDatasetToRangeAxis(counter, counter);
		}

	}

	/**
	 * Picks the domain axis type: a number axis with index 0 that does not force zero into its
	 * range when the scenario model has no time unit or the chart type is "dependentChartType",
	 * and otherwise a date axis spanning the model's start and end times.
	 */
	private void createXYPlot(final Chart chart) {

		Model model = toolContext.getModel().getScenario().getModel();

		if (("nounit".equals(model.getTimeUnit()) || "dependentChartType".equals(chart.getType()))) {

			domainAxis = new SimulationNumberAxis(chart.getDomainAxisLabel(), 0);
			((NumberAxis) domainAxis).setAutoRangeIncludesZero(false);
		}

		else {

			domainAxis = new SimulationDateAxis(chart.getDomainAxisLabel(), 0);

			// From here on, the timeline field holds the date axis's own timeline, which
			// setTimeline falls back to when the model timeline is not used.
			timeline = ((DateAxis) domainAxis).getTimeline();
			((DateAxis) domainAxis).setRange(model.getStartTime(), model.getEndTime());

		}
		((SimulationAxis) domainAxis).setSimulation((Simulation) chart.getRef());
		domainAxis.addChangeListener(this);

		// Only the first curve group is plotted. A standalone chart without a group takes one from
		// ChartTool and adds it to the chart before plotting it.
		if (chart.getElementsByClass(CurveGroup.class).size() > 0) {
			curveGroup = (CurveGroup) chart.getElementsByClass(CurveGroup.class).get(0);
			curvePlot = createCurvePlot(curveGroup);
			curvePlot.setDomainAxis(domainAxis);

		} else {
			if (standalone) {
				ChartTool ct = (ChartTool) tool;
				curveGroup = (CurveGroup) ct.getChartGroups().get(chart);
				chart.addElement(curveGroup);
				curvePlot = createCurvePlot(curveGroup);
				curvePlot.setDomainAxis(domainAxis);
			}
		}

	}

	/**
	 * For a frozen chart the panel's own mouse listeners are removed and zooming is turned off.
	 * popupHandler is added afterwards, so right-click menus still work. The built-in popup is
	 * removed so only the curve menu appears.
	 */
	private EditableChartPanel createChartPanel(final JFreeChart freeChart2) {
		boolean expLocked = (this.chart != null) && this.chart.getFreezed();
		EditableChartPanel chartPanel2 = new EditableChartPanel(freeChart2, axisHelper, toolContext, standalone);

		if (expLocked) {
			chartPanel2.removeMouseListener(chartPanel2);
			chartPanel2.removeMouseMotionListener(chartPanel2);
		}
		chartPanel2.setEnabled(!expLocked);
		chartPanel2.setMouseZoomable(!expLocked, false);
		chartPanel2.setHorizontalZoom(!expLocked);
		chartPanel2.setVerticalZoom(!expLocked);
		chartPanel2.setDisplayToolTips(true);
		chartPanel2.setPopupMenu(null);
		chartPanel2.addMouseListener(popupHandler);
		return chartPanel2;
	}

	public void axisChanged(final AxisChangeEvent event) {
		ValueAxis axis = (ValueAxis) event.getAxis();

		Range range = axis.getRange();

		// Range axes are built with axis index 1 and the domain axis with index 0. Only the domain
		// axis drives the scroll bar, so range-axis changes stop here before the chart's X bounds
		// are written.
		if (axis instanceof SimulationNumberAxis) {
			if (1 == ((SimulationNumberAxis) axis).getAxisIndex()) {
				return;
			}
		}

		// Both bounds are stored on every domain axis event.
		chart.setMaxXAxisValue(range.getUpperBound());
		chart.setMinXAxisValue(range.getLowerBound());

		if (!axisSyncing) {

			// Maps the new axis range onto the 0..1000 scroll scale relative to the chart's
			// default domain range.
			Range defRange = chart.getDefaultDomainRange();

			int smallDef;
			int newRectDef;
			int startDef;

			// the scroll model maps the default domain range onto 0..1000
			smallDef = (int) (range.getLength() / defRange.getLength() * 1000);
			newRectDef = smallDef;
			// Example: default range 0..100 and view 25..75 give extent 50/100*1000 = 500, and
			// start 10*(50-0) - 250 = 250.
			startDef = (int) (1000 / defRange.getLength() * (range.getCentralValue() - defRange.getLowerBound())
					- newRectDef / 2);

			scrollSyncing = true;
			// The value is reset to 0 before the extent changes because a bounded range model
			// clamps the extent to maximum minus value; without this, a wider view could not fit.
			scrollModel.setValue(0);
			scrollModel.setExtent(newRectDef);
			scrollModel.setValue(startDef);
			// The bottom panel exists only in standalone mode. The scroll bar is shown there only
			// while the view is narrower than the default range.
			if (bottomPanel != null) {
				if (newRectDef >= 1000) {
					bottomPanel.remove(scrollBar);
				} else {
					bottomPanel.add(scrollBar);
				}
			}
			// One block increment scrolls a whole view width, and one unit increment scrolls a
			// tenth of it.
			scrollBar.setBlockIncrement(newRectDef);
			scrollBar.setUnitIncrement(newRectDef / 10);
			scrollSyncing = false;

			refresh();
		}
	}

	/**
	 * Resets the scroll model to the full scale, then lets initScrollBar recompute it from the
	 * chart's stored X bounds.
	 */
	public void plotChanged(final PlotChangeEvent event) {
		scrollModel.setValue(0);
		scrollModel.setExtent(1000);
		initScrollBar();
	}

	/**
	 * The inverse of axisChanged's mapping: scroll value and extent become a domain range.
	 * Example: default 0..100 with value 250 and extent 500 gives 25..75. The minimum < maximum
	 * check skips a zero extent, which would give an empty range.
	 */
	public void stateChanged(final ChangeEvent event) {
		if (scrollModel == event.getSource()) {
			if (!scrollSyncing) {
				Range defRange = chart.getDefaultDomainRange();

				double ext = scrollModel.getValue();
				double ext2 = ext + scrollModel.getExtent();
				double minimum = defRange.getLowerBound() + (defRange.getLength() / 1000) * ext;
				double maximum = defRange.getLowerBound() + (defRange.getLength() / 1000) * ext2;

				axisSyncing = true;
				if (minimum < maximum) {
					curvePlot.getDomainAxis().setRange(minimum, maximum);
				}
				axisSyncing = false;
				refresh();
			}
		}
	}

	/**
	 * Same mapping as axisChanged, but from the chart's stored min and max X values, and without
	 * showing or hiding the scroll bar.
	 */
	protected void initScrollBar() {
		Range defRange = chart.getDefaultDomainRange();
		Range range = new Range(chart.getMinXAxisValue(), chart.getMaxXAxisValue());

		int smallDef = (int) (range.getLength() / defRange.getLength() * 1000);
		int newRectDef = smallDef;
		int startDef = (int) (1000 / defRange.getLength() * (range.getCentralValue() - defRange.getLowerBound())
				- newRectDef / 2);

		scrollSyncing = true;
		scrollModel.setValue(0);
		scrollModel.setExtent(newRectDef);
		scrollModel.setValue(startDef);
		scrollBar.setBlockIncrement(newRectDef);
		scrollBar.setUnitIncrement(newRectDef / 10);
		scrollSyncing = false;

	}

	/**
	 * Reinserts the chart at the index of its cockpit's first Chart child, inside an undo edit.
	 * Any failure rolls the edit back and prints the trace.
	 */
	protected void setChartToFront(final Chart chart) {
		SimCockpit simcockpit = (SimCockpit) chart.getParentElement();

		// this is the case if the user remove the chart from the cockpit while
		// this chart is selected
		if (simcockpit == null) {
			return;
		}

		UndoStorage undoStorage = simcockpit.getStorage();
		if (undoStorage == null)
			return;

		String undoTitle = "setChartToFront";
		UndoTransaction transaction = undoStorage.createEdit(undoTitle, false);
		try {
			int positionIndex = simcockpit.getFirstPositionOfClass(Chart.class);
			simcockpit.removeElement(chart);
			simcockpit.addElement(positionIndex, chart);
		} catch (Exception e) {
			transaction.rollback(e, undoTitle);
			e.printStackTrace();
		} finally {
			transaction.end();

		}
	}

	/**
	 * True when the point lies in the 30-pixel square inside the bottom-right corner of the
	 * chart's stored size. For example, width 200 and height 150 give x 171..199 and y 121..149.
	 */
	private boolean hitsResizeBounds(final Point point) {
		return (point.x < chart.getWidth()) && (point.x > chart.getWidth() - 30) && (point.y < chart.getHeight())
				&& point.y > chart.getHeight() - 30;
	}

	public Object getAbstraction() {
		return chart;
	}

	/**
	 * Swaps the displayed chart. It removes the old panels and listeners, registers the new
	 * listeners, builds the plot, then the JFreeChart, then the panel, and adds the panel to the
	 * presentation. A null chart only clears the view; any non-Chart argument is ignored.
	 */
	public void setAbstraction(final Object abstraction) {
		if (abstraction instanceof Chart) {
			Chart newChart = (Chart) abstraction;
			if (chartPanel != null) {
				presentation.remove(chartPanel);
			}
			// a cockpit chart sits in its wrapper
			if (chartWrapper != null) {
				presentation.remove(chartWrapper);
			}
			if (chart != null) {
				removeChartListeners();
			}
			chart = newChart;
			if (chart != null) {
				chart.addPropertyChangeListener(chartPropertyListener);
				if (chart.getRef() != null) {
					chart.refresh();
					chart.getRef().addPropertyChangeListener(simulationListener);
				}
				if (chart.getAncestorByClass(Project.class) != null) {
					((Project) chart.getAncestorByClass(Project.class)).addPropertyChangeListener(projectPropertyListener);
				}
				// createXYPlot must run first: createFreeChart needs curvePlot, and the standalone
				// legend needs axisHelper.
				createXYPlot(chart);
				freeChart = createFreeChart(chart, curvePlot);
				if (chartPanel != null) {
					chartPanel.removeMouseListener(dragHandler);
					chartPanel.removeMouseMotionListener(dragHandler);
					chartPanel.removeMouseListener(popupHandler);
					chartPanel = null;
				}
				chartPanel = createChartPanel(freeChart);

				// A frozen chart is painted with a grey background on both the chart and the plot.
				if (this.chart.getFreezed()) {
					freeChart.setBackgroundPaint(GuiUtilities.DEFAULT_GRAY);
					freeChart.getPlot().setBackgroundPaint(GuiUtilities.DEFAULT_GRAY);
				}

				// Standalone mode puts a new description label above the chart panel inside a
				// wrapper panel, which goes into the presentation's centre.
				if (standalone) {
					descriptionLabel = new InlineEditableLabel(false);
					descriptionLabel.setBackground(GuiUtilities.getPanelBackground());
					descriptionLabel.setHorizontalAlignment(SwingConstants.CENTER);
					descriptionLabel.setFont(GuiUtilities.deriveFontStyle(Font.BOLD, InlineEditableLabel.defaultFontSize));
					descriptionLabel.addMouseListener(dragHandler);
					descriptionLabel.addMouseMotionListener(dragHandler);
					descriptionLabel.addPropertyChangeListener(descriptionListener);
					descriptionLabel.addMouseListener(popupHandler);

					chartWrapper = new JPanel(new BorderLayout());

					chartWrapper.add(descriptionLabel, BorderLayout.NORTH);
					chartWrapper.add(chartPanel, BorderLayout.CENTER);

					presentation.add(chartWrapper);

				} else {
					presentation.add(chartPanel);
				}
				// Only the last curve of the group is passed to showCurve here; updateCurvePlot
				// passes every curve.
				if (standalone) {
					List curves = curveGroup.getRefs();
					for (int i = 0; i < curves.size(); i++) {
						Curve curve = (Curve) curves.get(i);
						if (i == curves.size() - 1) {
							chartPanel.getCurvePlot().showCurve(curve);
						}
					}
					setColors();
				}

				// Embedded charts follow the box properties factor so its formula text becomes the
				// domain label.
				if (!standalone) {
					Factor boxPropertiesFactor = findBoxPropertiesFactor(chart);

					if (boxPropertiesFactor != null) {
						boxPropertiesFactor.addPropertyChangeListener(domainLabelListener);
					}
				}

				// Runs once the panel exists, so the plot attachment applies to the new panel.
				refreshEditability();
				chartPanel.repaint();
			}
			plotPanel.setChart(chart);
			plotPanel.setChartPanel(chartPanel);
			refresh(null);

			setTitle();
		}
	}

	/**
	 * The black chart colour makes the frame panels transparent instead of painting them black.
	 * Any other colour fills every frame panel and the JFreeChart background. Both labels take the
	 * font colour. This needs the standalone panels and description label.
	 */
	protected void setColors() {
		if (DiagramUtilities.black.equals(chart.getColor())) {
			titlePanel.setOpaque(false);
			subtitlePanel.setOpaque(false);
			footerPanel.setOpaque(false);
			bottomPanel.setOpaque(false);
			resizeGripPanel.setOpaque(false);
			chartWrapper.setOpaque(false);
		} else {
			titlePanel.setBackground(chart.getColor());
			subtitlePanel.setBackground(chart.getColor());
			footerPanel.setBackground(chart.getColor());
			bottomPanel.setBackground(chart.getColor());
			resizeGripPanel.setBackground(chart.getColor());
			freeChart.setBackgroundPaint(chart.getColor());
			chartWrapper.setBackground(chart.getColor());
			titlePanel.setOpaque(true);
			subtitlePanel.setOpaque(true);
			footerPanel.setOpaque(true);
			bottomPanel.setOpaque(true);
			resizeGripPanel.setOpaque(true);
			chartWrapper.setOpaque(true);
		}
		titleLabel.setForeground(chart.getFontcolor());
		descriptionLabel.setForeground(chart.getFontcolor());
	}

	/**
	 * Re-entrancy guard: a nested setTitle call that arrives while the labels are being written
	 * returns at once.
	 */
	protected boolean updatingTitle = false;

	protected void setTitle() {
		// Embedded charts never create the labels, so this returns there.
		if (chart == null || titleLabel == null || descriptionLabel == null) {
			return;
		}
		if (updatingTitle) {
			return;
		}
		updatingTitle = true;
		String n = chart.getName();
		titleLabel.setText(n);

		String d = chart.getDescription();
		descriptionLabel.setText(d);
		updatingTitle = false;
	}

	public JComponent getPresentation() {
		return presentation;
	}

	/** Removes the listeners that setAbstraction added for the current chart. */
	private void removeChartListeners() {
		chart.removePropertyChangeListener(chartPropertyListener);
		if (chart.getRef() != null) {
			chart.getRef().removePropertyChangeListener(simulationListener);
		}
		if (chart.getAncestorByClass(Project.class) != null) {
			((Project) chart.getAncestorByClass(Project.class)).removePropertyChangeListener(projectPropertyListener);
		}
		// The factor is looked up the same way as in setAbstraction, so removal reaches the factor
		// the listener was added to only if the lookup still finds it.
		if (!standalone) {
			Factor boxPropertiesFactor = findBoxPropertiesFactor(chart);

			if (boxPropertiesFactor != null) {
				boxPropertiesFactor.removePropertyChangeListener(domainLabelListener);
			}
		}
	}

	/**
	 * Detaches this control from the chart's storage, the chart, its simulation and project, and
	 * both inline labels.
	 */
	public void dispose() {
		if (chart != null && chart.getStorage() != null) {
			chart.getStorage().removePropertyChangeListener(null, chartPropertyListener);
		}
		if (chart != null) {
			removeChartListeners();
		}
		if (titleLabel != null) {
			titleLabel.removePropertyChangeListener(titleListener);
		}
		if (descriptionLabel != null) {
			descriptionLabel.removePropertyChangeListener(descriptionListener);
		}
	}

	/**
	 * Re-reads the first curve group, which may have been replaced, and rebuilds wrongCurves. In
	 * standalone mode, a curve is flagged when its series passes any of the three ChartUtilities
	 * checks while the simulation uses its beginning. Each newly flagged curve refreshes the
	 * active cockpit sheet. The chart panel is then revalidated and repainted.
	 */
	public void refresh(final Object refreshData) {
		if (chart != null && chart.getElementsByClass(CurveGroup.class).size() > 0) {
			curveGroup = (CurveGroup) chart.getElementsByClass(CurveGroup.class).get(0);

			Simulation sim = (Simulation) chart.getRef();
			Iterator cit = curveGroup.getRefs().iterator();
			wrongCurves.clear();
			while (cit.hasNext()) {
				Curve curve = (Curve) cit.next();
				// The level check avoids building the argument array when FINER logging is off.
				if (logger.isLoggable(Level.FINER)) {
					logger.log(Level.FINER, "createCurvePlot... curve: {0}, curve.getName(): {1}", new Object[] {
							curve,
							curve.getName() });
				}
				if (standalone && curve != null) {
					if (curve.getRefAsIXYSeries() != null
							&& (ChartUtilities.isRangeExempt(curve.getRefAsIXYSeries())
									|| ChartUtilities.isDelayFree(curve.getRefAsIXYSeries()) || ChartUtilities
									.isNotRangeable(curve.getRefAsIXYSeries()))
							&& sim != null && sim.getUseBeginning() && !wrongCurves.contains(curve)) {
						wrongCurves.add(curve);

						SheetTool cockpitTool = toolContext.getMethods().findTool("SimCockpitTool");

						if (cockpitTool != null && cockpitTool.getActiveSheet() != null) {
							cockpitTool.getActiveSheet().refresh(null);
						}
					}
				}
			}

		}
		if (chartPanel != null) {
			chartPanel.revalidate();
			chartPanel.repaint();
		}
	}

	/**
	 * In standalone mode the event source is cast to Curve and added to wrongCurves once; the
	 * first addition refreshes the active cockpit sheet.
	 */
	public void chartChanged(final ChartChangeEvent event) {
		if (standalone) {
			Curve source = (Curve) event.getSource();

			if (!wrongCurves.contains(source)) {
				wrongCurves.add(source);

				SheetTool cockpitTool = toolContext.getMethods().findTool("SimCockpitTool");

				if (cockpitTool != null && cockpitTool.getActiveSheet() != null) {
					cockpitTool.getActiveSheet().refresh(null);
				}
			}
		}
	}

	/**
	 * Needs a chart to be set; the label is the chart name.
	 */
	@Override
	public String getLabel() {
		return chart.getName();
	}

	@Override
	public Icon getIcon() {
		// The icon is always a fixed text icon.
		return new TextIcon("?");
	}

	/**
	 * Selection is not kept: setting does nothing and getting returns null.
	 */
	public void setSelection(final Object path) {
	}

	public Object getSelection() {
		return null;
	}

	/**
	 * Passes every curve of the current group, in order, to the panel's curve plot, then repaints.
	 * It does nothing while there is no chart panel.
	 */
	public void updateCurvePlot() {
		EditableChartPanel cPanel = (EditableChartPanel) getFreeChartPanel();
		if (cPanel == null) {
			return;
		}
		CurvePlot cPlot = cPanel.getCurvePlot();

		List col = curveGroup.getRefs();
		for (int i = 0; i < col.size(); i++) {
			Curve curve = (Curve) col.get(i);
			cPlot.showCurve(curve);
		}
		cPanel.repaint();
	}

	/**
	 * Background colour and font colour items for the chart. Each action receives this menu as its
	 * provider, and the title is the colour chooser's heading.
	 */
	protected class ChartPopupMenu extends JPopupMenu implements PopupMenuProvider {
		final ChartControl chartControl = ChartControl.this;

		String title = I18N.get("GUI").getString("SimCockpitTextControl.colorChooserTitle");

		Component component;

		public ChartPopupMenu() {
			buildMenu();
		}

		private void buildMenu() {
			add(createBackgroundItem());
			add(createForegroundItem());
		}

		public JMenuItem createBackgroundItem() {
			return new DecisiveMenuItem(new LabelBackgroundColorAction(this, "SimCockpitTextControl.backgroundItem"));
		}

		public JMenuItem createForegroundItem() {
			return new DecisiveMenuItem(new FontColorAction(this, "SimCockpitTextControl.foregroundItem"));
		}
	}

	/**
	 * Press on the grip starts dragging. Each drag event adds the pointer's offset from the press
	 * point to the stored size, clamps each side to at least 100, and writes both in its own undo
	 * edit. Example: width 300, pressed at x 5, dragged to x 25 gives 320.
	 */
	protected class ResizeHandler extends MouseAdapter implements MouseMotionListener {

		protected boolean dragging = false;

		protected Point lastPoint;

		@Override
		public void mouseDragged(MouseEvent e) {

			if (dragging) {
				int dX = e.getX() - lastPoint.x;
				int dY = e.getY() - lastPoint.y;

				int newWidth = chart.getWidth() + dX;
				int newHeight = chart.getHeight() + dY;

				if (newWidth < 100) {
					newWidth = 100;
				}
				if (newHeight < 100) {
					newHeight = 100;
				}

				UndoStorage undoStorage = chart.getStorage();
				String undoTitle = "UndoableEdit.resizeChart";

				UndoTransaction transaction = undoStorage.createEdit(undoTitle, false);
				try {
					chart.setWidth(newWidth);
					chart.setHeight(newHeight);
				} catch (Throwable t) {
					transaction.rollback(t, "ChartControl.resizeChart");
				} finally {
					transaction.end();

				}
			}
		}

		@Override
		public void mouseMoved(MouseEvent e) {
		}

		@Override
		public void mousePressed(MouseEvent e) {
			dragging = true;
			lastPoint = e.getPoint();
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			dragging = false;
		}

	};

	/**
	 * Moves a standalone chart by the pointer's offset from the press point, sets the presentation
	 * bounds at once, and stores the new position in an undo edit. Right-button drags are ignored.
	 */
	final private class DragHandler extends MouseAdapter implements MouseMotionListener {

		private boolean pressed = false;

		private Point lastPoint;

		@Override
		public void mouseDragged(MouseEvent e) {
			if (standalone && pressed && !MouseUtilities.isPopupOrRightClick(e)) {
				int xpos = (int) (chart.getXpos() + e.getX() - lastPoint.getX());
				int ypos = (int) (chart.getYpos() + e.getY() - lastPoint.getY());

				String undoTitle = I18N.get("Undo").getString("UndoableEdit.changeChartPosition");

				UndoStorage undoStorage = chart.getStorage();
				UndoTransaction transaction = undoStorage.createEdit(undoTitle, true);

				try {
					presentation.setBounds(xpos, ypos, chart.getWidth(), chart.getHeight());
					chart.setXpos(xpos);
					chart.setYpos(ypos);
				} catch (Throwable e1) {
					transaction.rollback(e1, "ChartControl.changeChartPosition");
				} finally {
					transaction.end();
				}

			}
		}

		@Override
		public void mouseMoved(MouseEvent e) {

		}

		@Override
		public void mousePressed(MouseEvent e) {
			pressed = true;
			lastPoint = e.getPoint();
		}

		/**
		 * On release the parent panel's preferred size is set to the cockpit's computed size, so
		 * it can enclose the moved chart. The parent is cast to JPanel and the chart's parent to
		 * SimCockpit.
		 */
		@Override
		public void mouseReleased(MouseEvent e) {
			pressed = false;
			SimCockpit cockpit = (SimCockpit) chart.getParentElement();
			Dimension size = SimCockpitUtil.computeCockpitDimension(cockpit);
			JPanel parent = (JPanel) presentation.getParent();
			parent.setPreferredSize(size);
		}

	}

	/**
	 * Returns the EditableChartPanel typed as ChartPanel; it is null before setAbstraction.
	 */
	public ChartPanel getFreeChartPanel() {
		return chartPanel;
	}

	public PopupMenuProvider getPopupMenu() {
		return popupMenu;
	}

	public InlineEditableLabel getTitleLabel() {
		return titleLabel;
	}

}
