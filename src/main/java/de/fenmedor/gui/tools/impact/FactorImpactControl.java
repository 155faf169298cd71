/*
 * Shows a factor's impacts as a JFreeChart plot inside a split pane, with a mode combo box above
 * the chart, optional axis scroll bars around it and an optional legend on the right. The
 * constructor fills the axis and background maps, then builds the whole presentation, so the plot,
 * renderer and scroll bars exist before any refresh. setAbstraction links the factor's
 * configuration to this control and calls refresh, which recomputes the shared dataset for the
 * factor and resets the range axis. The dataset, plot, renderer and stored ranges are shared by
 * refresh, the combo box model and the axis and background setters.
 */
package de.fenmedor.gui.tools.impact;

import de.fenmedor.actions.IActionRegistry;
import de.fenmedor.gui.controls.AbstractControl;
import de.fenmedor.gui.swing.DecisiveLabel;
import de.fenmedor.gui.swing.StyledComboBox;
import de.fenmedor.gui.tools.SheetTool;
import de.fenmedor.gui.tools.impact.support.AxisScrollBar;
import de.fenmedor.gui.tools.impact.support.PopupMenuTriggerListener;
import de.fenmedor.gui.tools.impact.support.CeilingTickUnitSource;
import de.fenmedor.gui.tools.impact.support.ImpactSeriesScrollPane;
import de.fenmedor.gui.tools.impact.support.BackgroundPaintingPlot;
import de.fenmedor.gui.tools.impact.support.FactorImpactRenderer;
import de.fenmedor.gui.tools.impact.support.ValueGradientPainter;
import de.fenmedor.gui.tools.impact.support.ImpactToolTipGenerator;
import de.fenmedor.gui.tools.impact.support.QuadrantBackgroundPainter;
import de.fenmedor.gui.tools.impact.support.BackgroundPainter;
import de.fenmedor.gui.tools.impact.support.ChartRefreshPanel;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.graph.GraphService2;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.FactorImpactConfiguration;
import de.fenmedor.undo.UndoStorage;
import de.fenmedor.undo.UndoTransaction;

import java.awt.Adjustable;
import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.event.ListDataListener;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.LogarithmicAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.event.RendererChangeEvent;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.data.Range;

/**
 * Customized control for visualising factor impacts.
 */
public class FactorImpactControl extends AbstractControl {

	/**
	 * Factor whose impacts are shown; its configuration keeps a reference back to this control,
	 * which setAbstraction and dispose clear.
	 */
	private Factor abstraction;

	/**
	 * Factor picked in the chart; setting it asks the plot to redraw through a renderer change
	 * event.
	 */
	private Factor selection;

	private JSplitPane splitPane;

	/**
	 * Right-hand component of the split pane; refresh hands it the dataset, and setShowLegend adds
	 * or removes it.
	 */
	private ImpactSeriesScrollPane legend;

	/**
	 * Holds the chart in the centre, the domain scroll bar to the south and the range scroll bar
	 * to the west.
	 */
	private JPanel presentationPanel;

	/**
	 * Holds both the current mode string and the computed data; the plot, legend, combo box model
	 * and refresh all share this one object.
	 */
	private FactorImpactDataSet mode = new FactorImpactDataSet();

	/**
	 * <ul>
	 * <li>keys: string (configString)</li>
	 * <li>values: ValueAxis</li>
	 * </ul>
	 */
	private Map axisMap = new HashMap();

	/**
	 * Must be a key of axisMap; any other value makes the map lookup return null.
	 */
	private String axisType = "FactorImpactTool.StandardAxis";

	/**
	 * <ul>
	 * <li>keys: string (configString)</li>
	 * <li>values: BackgroundPainter</li>
	 * </ul>
	 */
	private Map backgroundMap = new HashMap();

	/**
	 * ConfigString of the currently set background.
	 */
	private String background = "FactorImpactTool.QuadrantBackground";

	/**
	 * Reference to the impact-times background stored in backgroundMap.
	 */
	private ValueGradientPainter impactTimesBackground;

	/**
	 * Reference to the impact-plus background stored in backgroundMap.
	 */
	private ValueGradientPainter impactPlusBackground;

	/**
	 * Notification keys for which only a repaint is needed, not a data refresh.
	 */
	private List justRepaintKeys = new ArrayList();

	/**
	 * Captured on the first refresh only and then kept; it feeds the domain scroll bar and the
	 * positive range of both gradient backgrounds.
	 */
	private Range domainRange;

	/**
	 * Set from the padded data range on each mode switch, or from the axis range on the first
	 * refresh; a vertical zoom reset restores it.
	 */
	private Range rangeAxisRange;

	private BackgroundPaintingPlot plot;

	private AxisScrollBar domainAxisPanel;

	private AxisScrollBar rangeAxisPanel;

	private DividerLocationTracker dividerTracker;

	/**
	 * Selecting an item here changes the dataset's mode and refreshes the chart.
	 */
	private final ComboBoxModel modeModel;

	private XYItemRenderer renderer;

	/**
	 * Only its title is read, for the popup built in createPresentation.
	 */
	private SheetTool sheetContext;

	/**
	 * Passed to the dataset on each data refresh and on dispose.
	 */
	private GraphService2 loopAnalysis;

	private IActionRegistry actionRegistry;

	private boolean legendShown = true;

	private boolean scrollBarShown = true;

	/**
	 * Sets a GUI with the JFreeChart.
	 */
	public FactorImpactControl(GraphService2 loopAnalysis, IActionRegistry actionRegistry, SheetTool sheet) {
		super();
		// The model keeps no listeners, so it sends no change events; a new selection goes
		// straight to the dataset and to refresh.
		this.modeModel = new ComboBoxModel() {
			private List/* <String> */modes = new ArrayList();
			private String selectedItem;

			{
				modes.add(FactorImpactDataSet.MODE_NUMBER_LOOPS);
				modes.add(FactorImpactDataSet.MODE_EFFECT_LOOPS);
				// The mode field is already initialised here, so the model starts on the dataset's
				// current mode.
				selectedItem = mode.getMode();
			}

			public Object getSelectedItem() {
				return selectedItem;
			}

			public void setSelectedItem(Object anItem) {
				selectedItem = (String) anItem;
				mode.setMode(selectedItem);
				// Passing a mode string, not a repaint key, makes refresh recompute and relabel
				// the range axis.
				refresh(selectedItem);
			}

			public void addListDataListener(ListDataListener l) {
			}

			public Object getElementAt(int index) {
				return modes.get(index);
			}

			public int getSize() {
				return modes.size();
			}

			public void removeListDataListener(ListDataListener l) {
			}
		};
		// Both maps must be filled before createPresentation looks up the domain axis and the
		// quadrant painter.
		initAxisMap();
		initBackgroundMap();

		// Needed before createPresentation, which builds the popup from these.
		this.actionRegistry = actionRegistry;
		this.sheetContext = sheet;

		this.legend = new ImpactSeriesScrollPane();

		this.splitPane = createPresentation();
		this.splitPane.setDividerLocation(0.8D);
		// The tracker is created after createPresentation, so there dividerTracker is still null
		// and the stored ratio is not applied.
		this.dividerTracker = new DividerLocationTracker(splitPane, 0.8D);
		this.loopAnalysis = loopAnalysis;

		initJustRepaintList();
	}

	/**
	 * refresh compares its argument against these keys with contains, so these colour and text
	 * settings only cause a revalidate and repaint, not a data recomputation.
	 */
	private void initJustRepaintList() {
		justRepaintKeys.add("quadrantTopRightColor");
		justRepaintKeys.add("quadrantTopLeftColor");
		justRepaintKeys.add("quadrantBottomRightColor");
		justRepaintKeys.add("quadrantBottomLeftColor");
		justRepaintKeys.add("quadrantTopRightText");
		justRepaintKeys.add("quadrantTopLeftText");
		justRepaintKeys.add("quadrantBottomRightText");
		justRepaintKeys.add("quadrantBottomLeftText");
		justRepaintKeys.add("quadrantShowText");
		justRepaintKeys.add("impactPlusPositiveColor");
		justRepaintKeys.add("impactPlusNegativeColor");
		justRepaintKeys.add("impactTimesPositiveColor");
		justRepaintKeys.add("impactTimesNegativeColor");
	}

	public Factor getSelection() {
		return selection;
	}

	/**
	 * Sets the selected factor and notifies the plot that the renderer changed.
	 * 
	 * @param selection
	 */
	public void setSelection(Factor selection) {
		this.selection = selection;
		// Setting null stores it without firing an event; nothing fires before the plot exists
		// either.
		if (plot != null && this.selection != null) {
			plot.rendererChanged(new RendererChangeEvent(this));
		}
	}

	/**
	 * Initialises the axis map with available axes.
	 */
	private void initAxisMap() {
		axisMap.clear();

		String axisLabel = I18N.get("GUI").getString("FactorImpactTool.DomainAxisLabel");

		NumberAxis standard = new NumberAxis(axisLabel);
		// Both axes share one label; only the scale differs.
		standard.setAutoRangeIncludesZero(true);

		axisMap.put("FactorImpactTool.StandardAxis", standard);

		NumberAxis logarithmic = new LogarithmicAxis(axisLabel);
		logarithmic.setAutoRangeIncludesZero(true);

		axisMap.put("FactorImpactTool.LogAxis", logarithmic);
	}

	/**
	 * Initialises the background map.
	 */
	private void initBackgroundMap() {
		backgroundMap.clear();

		// The two gradient painters stay in fields as well, so refresh can give them the ranges it
		// captures.
		impactPlusBackground = new ValueGradientPainter(0);
		backgroundMap.put("FactorImpactTool.ImpactPlusRBBackground", impactPlusBackground);

		impactTimesBackground = new ValueGradientPainter(1);
		backgroundMap.put("FactorImpactTool.ImpactTimesRBBackground", impactTimesBackground);

		QuadrantBackgroundPainter quadBackgroundRB = new QuadrantBackgroundPainter();
		backgroundMap.put("FactorImpactTool.QuadrantBackground", quadBackgroundRB);
	}

	private JSplitPane createPresentation() {
		String modeStr = mode.getMode();
		// Number-loops mode uses the plain label; any other mode gets the effect-mode label.
		String rangeLabel = modeStr.equals(FactorImpactDataSet.MODE_NUMBER_LOOPS)
				? FactorImpactTool.rangeAxisLabel : FactorImpactTool.effectModeRangeAxisLabel;
		final ValueAxis domainAxis = (ValueAxis) axisMap.get(axisType);
		final NumberAxis rangeAxis = new NumberAxis(rangeLabel);

		rangeAxis.setAutoRangeIncludesZero(true);
		rangeAxis.setStandardTickUnits(new CeilingTickUnitSource());

		renderer = new FactorImpactRenderer(this);
		renderer.setToolTipGenerator(new ImpactToolTipGenerator(domainAxis, rangeAxis, modeStr));

		plot = new BackgroundPaintingPlot(mode, domainAxis, rangeAxis, renderer) {

			@Override
			public void zoomVerticalAxes(double factor) {
				super.zoomVerticalAxes(factor);
				// A factor of zero is treated as a reset: the stored range comes back and is then
				// made symmetric, as refresh does.
				if (factor == 0.0D) {// resetting
					rangeAxis.setRange(rangeAxisRange);
					adjustRangeAxis();
				}
			}
		};

		// The plot starts with the quadrant painter; refresh later installs the painter named by
		// background.
		BackgroundPainter background = (BackgroundPainter) backgroundMap
				.get("FactorImpactTool.QuadrantBackground");

		plot.setBackgroundPainter(background);

		JFreeChart chart = new JFreeChart(plot);
		FactorImpactPopup popup = new FactorImpactPopup(this, actionRegistry, sheetContext.getTitle());
		PopupMenuTriggerListener ccl = new PopupMenuTriggerListener(popup);

		ChartPanel chartPanel = new ChartRefreshPanel(chart);
		// Mouse zoom works on the domain axis only, so the vertical range stays under this
		// control's handling.
		chartPanel.setMouseZoomable(true, false);
		// Removing the default popup leaves right-clicks to the PopupMenuTriggerListener with the custom
		// factor popup.
		chartPanel.setPopupMenu(null);
		chartPanel.addChartMouseListener(ccl);

		// create a value scrollbar panel
		domainAxisPanel = new AxisScrollBar(domainAxis, plot.getDomainAxis().getRange(), Adjustable.HORIZONTAL);
		rangeAxisPanel = new AxisScrollBar(rangeAxis, plot.getRangeAxis().getRange(), Adjustable.VERTICAL);

		presentationPanel = new JPanel(new BorderLayout());
		presentationPanel.add(chartPanel, BorderLayout.CENTER);
		if (scrollBarShown) {
			presentationPanel.add(domainAxisPanel, BorderLayout.SOUTH);
			presentationPanel.add(rangeAxisPanel, BorderLayout.WEST);
		}

		JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);

		JPanel leftSide = new JPanel(new BorderLayout());
		JPanel comboBoxPanel = new JPanel(new FlowLayout());
		comboBoxPanel.add(new DecisiveLabel(
				I18N.get("GUI").getString("FactorImpactControl.modeTitle")), 0);
		comboBoxPanel.add(createModeComboBox(), 1);

		leftSide.add(comboBoxPanel, BorderLayout.NORTH);
		leftSide.add(presentationPanel, BorderLayout.CENTER);

		splitPane.setLeftComponent(leftSide);

		// With the legend hidden, the split pane starts with no right component.
		if (legendShown) {
			splitPane.setRightComponent(legend);
			if (dividerTracker != null) {
				splitPane.setDividerLocation(dividerTracker.getDividerRatio());
			}
		}

		return splitPane;
	}

	private JComboBox createModeComboBox() {
		return new StyledComboBox(modeModel);
	}

	public void setShowScrollBar(boolean show) {
		// The layout changes only when the flag flips; the flag is stored either way.
		if (show != scrollBarShown) {
			if (show) {
				presentationPanel.add(domainAxisPanel, BorderLayout.SOUTH);
				presentationPanel.add(rangeAxisPanel, BorderLayout.WEST);
			} else {
				presentationPanel.remove(domainAxisPanel);
				presentationPanel.remove(rangeAxisPanel);
			}
			splitPane.validate();
			splitPane.revalidate();
		}
		scrollBarShown = show;
	}

	public boolean getShowScrollBar() {
		return scrollBarShown;
	}

	public void setShowLegend(boolean show) {
		if (show != legendShown) {
			if (show) {
				splitPane.setRightComponent(legend);
				// Re-adding the legend restores the ratio the tracker remembered.
				splitPane.setDividerLocation(dividerTracker.getDividerRatio());
			} else {
				splitPane.remove(legend);
			}
		}
		legendShown = show;
	}

	public boolean getShowLegend() {
		return legendShown;
	}

	public void setAxisType(String axisType) {
		this.axisType = axisType;

		ValueAxis axis = (ValueAxis) axisMap.get(axisType);

		// axisType must be a key of axisMap, or the plot gets a null axis.
		this.plot.setDomainAxis(axis);

		// The tooltip generator holds the axis objects, so it is rebuilt for the new domain axis.
		renderer.setToolTipGenerator(new ImpactToolTipGenerator(axis, (NumberAxis) plot.getRangeAxis(), mode.getMode()));

		AxisScrollBar oldDomainAxisPanel = domainAxisPanel;
		// A new scroll bar follows the new axis; when bars are hidden it simply replaces the field
		// and is added on the next show.
		domainAxisPanel = new AxisScrollBar(axis, axis.getRange(), Adjustable.HORIZONTAL);
		if (scrollBarShown) {
			presentationPanel.remove(oldDomainAxisPanel);
			presentationPanel.add(domainAxisPanel, BorderLayout.SOUTH);
			splitPane.revalidate();
		}
	}

	public String getAxisType() {
		return axisType;
	}

	public void setBackground(String backgroundName) {
		// The name is stored so that each later refresh reinstalls the same painter.
		this.background = backgroundName;

		plot.setBackgroundPainter((BackgroundPainter) backgroundMap
				.get(backgroundName));

		splitPane.revalidate();
		splitPane.repaint();
	}

	public String getBackground() {
		return background;
	}

	public void setAbstraction(Object object) {
		// getConfiguration may first create or re-link the configuration; its reference to this
		// control is then cleared.
		if (this.abstraction != null) {
			this.getConfiguration().setControl(null); // remove reference to this control
		}

		this.abstraction = (Factor) object;
		// init configuration; the getter ensures that config is set
		FactorImpactConfiguration config = this.getConfiguration();

		// Opens the chooser tool for the configuration before the dataset receives it.
		actionRegistry.getAction("FactorImpactChooserTool.open").withArguments(
				new Object[] { config }).actionPerformed(
				new ActionEvent(this, -1, "factorImpactChooser"));
		mode.setConfiguration(config);

		// The factor is neither a repaint key nor a mode string, so refresh recomputes data but
		// leaves the padded range alone.
		refresh(abstraction);
	}

	public void refresh(Object notify) {
		// A repaint key skips the data work, so no new dataset or axis ranges are computed.
		if (justRepaintKeys.contains(notify)) {
			splitPane.revalidate();
			splitPane.repaint();
			return;
		}

		plot.setBackgroundPainter((BackgroundPainter) backgroundMap.get(background));
		// The dataset is recomputed for the current factor on every refresh that is not a repaint
		// key.
		mode.setFactor(abstraction, loopAnalysis);

		if (FactorImpactDataSet.MODE_EFFECT_LOOPS.equals(notify)
				|| FactorImpactDataSet.MODE_NUMBER_LOOPS.equals(notify)) {
			// lower and upper bound of the data, extended by a tenth of their span
			double[] dataSetRange = mode.getRange();
			double lower = dataSetRange[0];
			double upper = dataSetRange[1];
			// Example: data from 2 to 8 gives extra 0.6 and a range of 1.4 to 8.6; data from -0.2
			// to 0.3 gives -0.25 to 0.35, which the next check widens to -1 to 1.
			double extra = 0.1 * (upper - lower);

			lower = lower - extra;
			upper = upper + extra;

			if (lower > -1 && upper < 1) {
				lower = -1;
				upper = 1;
			}

			final Range range = new Range(lower, upper);

			final NumberAxis rangeAxis = (NumberAxis) plot.getRangeAxis();
			rangeAxis.setRange(range);

			if (FactorImpactDataSet.MODE_EFFECT_LOOPS.equals(notify)) {
				rangeAxis.setLabel(FactorImpactTool.effectModeRangeAxisLabel);
			} else {
				rangeAxis.setLabel(FactorImpactTool.rangeAxisLabel);
			}

			ValueAxis domainAxis = (ValueAxis) axisMap.get(axisType);
			renderer.setToolTipGenerator(new ImpactToolTipGenerator(domainAxis, rangeAxis, (String) notify));
			// Setting the renderer again makes the plot pick up the new tooltip generator.
			plot.setRenderer(renderer);

			// Stored before symmetrising, so the scroll bar and zoom reset use the padded data
			// range.
			this.rangeAxisRange = range;
			rangeAxisPanel.setDataRange(rangeAxisRange);
		}
		// Runs on every data refresh, so the axis is symmetric around zero even when only the
		// factor changed.
		adjustRangeAxis();
		// install ranges
		// sort out domain range
		if (this.domainRange == null) {
			domainRange = plot.getDomainAxis().getRange();
			domainAxisPanel.setDataRange(domainRange);
			impactTimesBackground.setPositiveRange(domainRange);
			impactPlusBackground.setPositiveRange(domainRange);
		}
		// sort out range range
		if (this.rangeAxisRange == null) {

			// The gradient backgrounds get these ranges only here, when first captured.
			rangeAxisRange = plot.getRangeAxis().getRange();
			rangeAxisPanel.setDataRange(rangeAxisRange);
			impactTimesBackground.setNegativeRange(rangeAxisRange);
			impactPlusBackground.setNegativeRange(rangeAxisRange);
		}
		// else leave this range as it is

		legend.setModel(mode);

		splitPane.revalidate();
	}

	/**
	 * Makes the range axis symmetric around zero.
	 */
	private void adjustRangeAxis() {
		// Example: a range of 1.4 to 8.6 gives o = 0.72, then 0.68 and 9.32, so the axis becomes
		// -9.32 to 9.32; for -9 to 2, o is -0.7 and the larger side 9.7 wins, giving -9.7 to 9.7.
		ValueAxis rangeAxis = plot.getRangeAxis();
		Range range = rangeAxis.getRange();

		double lower = Math.abs(range.getLowerBound());
		double upper = Math.abs(range.getUpperBound());
		double o = 0.1D * (upper - lower);
		lower = lower - o;
		upper = upper + o;

		if (lower > upper) {
			rangeAxis.setRange(-lower, lower);
		} else {
			rangeAxis.setRange(-upper, upper);
		}
	}

	public Object getAbstraction() {
		return abstraction;
	}

	public JComponent getPresentation() {
		return splitPane;
	}

	public void dispose() {
		// Needs a factor with a configuration, as left by setAbstraction; afterwards the tracker
		// and the dataset hold no references.
		this.abstraction.getConfiguration().setControl(null); // remove reference to this control
		abstraction = null;
		dividerTracker.setSplitPane(null);
		mode.setFactor(null, this.loopAnalysis);
	}

	@Override
	public FactorImpactConfiguration getConfiguration() {
		// Without a factor there is no configuration, and none is created.
		if (this.abstraction == null) {
			return null;
		}
		FactorImpactConfiguration config = this.abstraction.getConfiguration();
		if (config == null) {
			// A new configuration is stored on the factor inside an undo transaction; a failure
			// rolls it back, and the transaction ends either way. Showing the impacts is no step
			// of the user's, so the edit is not significant.
			config = new FactorImpactConfiguration(this, backgroundMap);
			UndoStorage storage = this.abstraction.getStorage();
			// Name handed to rollback with the failure.
			String M = "setConfig";
			UndoTransaction t = storage.createEdit(
				I18N.get("Undo").getString("UndoableEdit.FactorImpactControl.setConfig"), false);
			try {
				abstraction.setConfiguration(config);
			} catch (Throwable e) {
				t.rollback(e, M);
			} finally {
				t.end();
			}
		} else {
			// dispose and setAbstraction clear this link, so an existing configuration is
			// re-linked and given the current painters on each call.
			config.setControl(this); // re-establish refs..
			config.initialize(backgroundMap);
		}
		return config;
	}

	/**
	 * Keeps the divider of the split pane at the remembered ratio.
	 */
	private class DividerLocationTracker extends ComponentAdapter
			implements PropertyChangeListener, ContainerListener {

		/**
		 * True while componentResized moves the divider itself, so propertyChange does not read
		 * that move as a new ratio.
		 */
		private boolean adjusting;

		/**
		 * Only the pane whose listeners are attached; the handlers act on the outer splitPane.
		 */
		private JSplitPane splitPane;

		/**
		 * The ratio restored on resize and legend re-show; only values below 0.8 replace it.
		 */
		private double dividerRatio;

		/**
		 * Set by adding or removing a component and by showing, hiding or moving the pane; the
		 * next divider change is then skipped once.
		 */
		private boolean userMoved;

		public DividerLocationTracker(JSplitPane splitPane, double d) {
			this.dividerRatio = d;

			setSplitPane(splitPane);
		}

		public void setSplitPane(JSplitPane pSplitPane) {
			// Swapping the pane moves all three listeners; null only detaches them, as dispose
			// does.
			if (pSplitPane != splitPane) {
				if (splitPane != null) {
					splitPane.removeComponentListener(this);
					splitPane.removeContainerListener(this);
					splitPane.removePropertyChangeListener(JSplitPane.DIVIDER_LOCATION_PROPERTY, this);
				}
				splitPane = pSplitPane;
				if (splitPane != null) {
					splitPane.addComponentListener(this);
					splitPane.addContainerListener(this);
					splitPane.addPropertyChangeListener(JSplitPane.DIVIDER_LOCATION_PROPERTY, this);
				}
			}
		}

		public double getDividerRatio() {
			return dividerRatio;
		}

		@Override
		public void componentResized(ComponentEvent e) {
			adjusting = true;
			FactorImpactControl.this.splitPane.setDividerLocation(dividerRatio);
			adjusting = false;
		}

		// SplitPane listener:

		public void componentAdded(ContainerEvent e) {
			userMoved = true;
		}

		public void componentRemoved(ContainerEvent e) {
			userMoved = true;
		}

		@Override
		public void componentHidden(ComponentEvent e) {
			userMoved = true;
		}

		@Override
		public void componentMoved(ComponentEvent e) {
			userMoved = true;
		}

		@Override
		public void componentShown(ComponentEvent e) {
			userMoved = true;
		}

		public void propertyChange(PropertyChangeEvent evt) {
			if (adjusting) {
				return;
			}
			if (userMoved) {
				userMoved = false;
				return;
			}

			int length = FactorImpactControl.this.splitPane.getOrientation() == JSplitPane.HORIZONTAL_SPLIT
					? FactorImpactControl.this.splitPane.getWidth() : FactorImpactControl.this.splitPane
					.getHeight();
			// Example: a width of 1000 with the divider at 700 stores 0.7; a divider at 850 gives
			// 0.85 and the old ratio stays.
			double d = ((double) FactorImpactControl.this.splitPane.getDividerLocation()) / length;
			if (d < 0.8D) {
				dividerRatio = d;
			}
		}
	}
}
