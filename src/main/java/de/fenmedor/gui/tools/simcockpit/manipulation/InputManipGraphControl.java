/*
 * Shows an input manipulator on a cockpit sheet as a movable, resizable panel. The panel has a
 * title header, an embedded chart of its factor's input series and a footer with a resize grip.
 * `setAbstraction` binds the panel to an `InputManip` and its referenced `Factor`, and listens to
 * both, so later property changes update the title, tooltip and colours. The mouse handlers share
 * `dragOrigin`, `dragged` and `resizable`: a press records the origin or arms resizing, a drag
 * writes size or position to the model in undo transactions, and a release disarms resizing and
 * resizes the holder. The constructor's order matters, because the chart menu, chart control and
 * popup menu must exist before the presentation embeds them.
 */
package de.fenmedor.gui.tools.simcockpit.manipulation;

import de.fenmedor.gui.GuiUtilities;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.controls.Control;
import de.fenmedor.gui.layout.Icons;
import de.fenmedor.gui.swing.DecisiveMenuItem;
import de.fenmedor.gui.tools.AbstractSheet;
import de.fenmedor.gui.tools.SheetTool;
import de.fenmedor.gui.tools.chart.ChartControl;
import de.fenmedor.gui.tools.chart.ChartUtilities;
import de.fenmedor.gui.tools.chart.data.ChartData;
import de.fenmedor.gui.tools.diagrams.DiagramUtilities;
import de.fenmedor.gui.tools.simcockpit.PopupMenuProvider;
import de.fenmedor.gui.tools.simcockpit.SimCockpitUtil;
import de.fenmedor.gui.util.MouseUtilities;
import de.fenmedor.i18n.I18N;
import de.fenmedor.model.elems.Box;
import de.fenmedor.model.elems.Chart;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.InputManip;
import de.fenmedor.model.elems.Scenario;
import de.fenmedor.model.elems.SimCockpit;
import de.fenmedor.undo.UndoStorage;
import de.fenmedor.undo.UndoTransaction;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class InputManipGraphControl extends AbstractSheet implements ChangeListener {

	/**
	 * Built once when the class loads and appended to every title.
	 */
	private static final String INPUT_SUFFIX = " (" + I18N.get("Glossary").getString("Input") + ")";
	InputManip manipulator;
	private final ManipulatorPopupMenu popupMenu;
	private Scenario scenario;
	private ScreenState2 context;
	private Box box;
	private Factor factor;
	ChartControl chartControl;

	/**
	 * Factor changes rebuild the title. Manipulator changes rebuild the tooltip, and colours only
	 * for the `color` and `fontcolor` properties. Every event ends with a refresh.
	 */
	private final PropertyChangeListener propertyListener = new PropertyChangeListener() {
		@Override
		public void propertyChange(final PropertyChangeEvent evt) {
			if (evt.getSource() instanceof Factor) {
				setTitleText(InputManipGraphControl.this.factor);
			}
			else if (evt.getSource() instanceof InputManip) {
				setTooltipText();
				if ("color".equals(evt.getPropertyName())
						|| "fontcolor".equals(evt.getPropertyName())) {
					setColors();
					InputManipGraphControl.this.presentation.revalidate();
					InputManipGraphControl.this.presentation.repaint();
				}
			}
			refresh(null);
		}
	};

	private final MouseAdapter mouseListener = new MouseAdapter() {

		@Override
		public void mouseClicked(final MouseEvent e) {
			// A double click adds the linked box to the context. `box` is only set once
			// `setAbstraction` has found a Box referencing the factor.
			if (e.getClickCount() > 1) {
				InputManipGraphControl.this.context.addModelElement(InputManipGraphControl.this.box);
			}
			else {
				// A single click repeats the press handling, so the bring-to-front reorder and
				// popup check run again.
				mousePressed(e);
			}
		}

		@Override
		public void mousePressed(final MouseEvent e) {
			// Every press first reorders the manipulator in its cockpit through an undoable edit,
			// before the popup or drag handling.
			setGraphToFront(InputManipGraphControl.this.manipulator);
			if (MouseUtilities.isPopupOrRightClick(e)) {
				InputManipGraphControl.this.popupMenu.setManipulator(InputManipGraphControl.this.manipulator);
				e.consume();
				InputManipGraphControl.this.popupMenu.show(InputManipGraphControl.this.presentation, e.getX(),
					e.getY());
			}
			else {
				// Resizing is armed only when the press lands in the grip square, and it stays
				// armed until `mouseReleased` clears it.
				if (hitsResizeBounds(e.getPoint())) {
					InputManipGraphControl.this.resizable = true;
				}
				// The press point is relative to the presentation and is the reference for the
				// move offsets in `mouseDragged`.
				InputManipGraphControl.this.dragOrigin.x = e.getX();
				InputManipGraphControl.this.dragOrigin.y = e.getY();
			}
		}

		@Override
		public void mouseReleased(final MouseEvent e) {
			refresh(null);
			setResizable(false);
			// Assumes the manipulator's parent is a `SimCockpit` and the presentation sits in a
			// `JPanel`. The holder's preferred size is recomputed from the cockpit so its
			// container can fit the moved or resized panel.
			final SimCockpit cockpit = (SimCockpit) InputManipGraphControl.this.manipulator.getParentElement();
			final JPanel holder = (JPanel) InputManipGraphControl.this.presentation.getParent();
			holder.setPreferredSize(SimCockpitUtil.computeCockpitDimension(cockpit));
		}
	};

	private final MouseMotionAdapter mouseMotionListener = new MouseMotionAdapter() {
		@Override
		public void mouseDragged(final MouseEvent e) {
			super.mouseDragged(e);
			setDragged(true);
			// The new size is the pointer position relative to the panel's top-left corner,
			// clamped to at least 100. Dragging to (60, 250) gives width 100 and height 250.
			if (isResizable()) {
				int newWidth = e.getX();
				int newHeight = e.getY();
				if (newWidth < 100) {
					newWidth = 100;
				}
				if (newHeight < 100) {
					newHeight = 100;
				}
				final UndoTransaction trans = InputManipGraphControl.this.manipulator.getStorage().createEdit(
					"UndoableEdit.resizeGraphManipulator", false);
				try {
					InputManipGraphControl.this.manipulator.setWidth(newWidth);
					InputManipGraphControl.this.manipulator.setHeight(newHeight);
				}
				catch (final Throwable t) {
					trans.rollback(t, "InputManipGraphControl.resizeGraphManipulator");
				}
				finally {
					// Clearing `dragged` here makes the move branch below skip this event, so a
					// resize drag never also moves the panel.
					setDragged(false);
					trans.end();
				}
			}
			if (!MouseUtilities.isPopupOrRightClick(e) && isDragged()) {
				// The new position is the stored position plus the pointer's distance from the
				// press point. For example, xpos 200, pressed at x 10, now at x 25 gives 215.
				// Because the panel moves with each step and event coordinates are relative to it,
				// the fixed press point keeps giving per-step offsets.
				final int newXpos = (int) (InputManipGraphControl.this.manipulator.getXpos() + e.getX() - InputManipGraphControl.this.dragOrigin.getX());
				final int newYpos = (int) (InputManipGraphControl.this.manipulator.getYpos() + e.getY() - InputManipGraphControl.this.dragOrigin.getY());
				final UndoTransaction trans = InputManipGraphControl.this.manipulator.getStorage().createEdit(
					I18N.get("Undo").getString("UndoableEdit.changeManipulatorPosition"), true);
				try {
					// The component is moved at once, and then the model position is stored so the
					// two agree.
					InputManipGraphControl.this.presentation.setBounds(newXpos, newYpos,
						InputManipGraphControl.this.manipulator.getWidth(),
						InputManipGraphControl.this.manipulator.getHeight());
					InputManipGraphControl.this.manipulator.setXpos(newXpos);
					InputManipGraphControl.this.manipulator.setYpos(newYpos);
				}
				catch (final Throwable t) {
					trans.rollback(t, "InputManipGraphControl.changeManipulatorPosition");
				}
				finally {
					trans.end();
				}
			}

		}

		@Override
		public void mouseMoved(final MouseEvent e) {
			super.mouseMoved(e);
			// The south-east resize cursor is shown exactly over the grip area that `mousePressed`
			// uses to arm resizing.
			if (hitsResizeBounds(e.getPoint())) {
				InputManipGraphControl.this.presentation.setCursor(GuiUtilities.getCursor(Cursor.SE_RESIZE_CURSOR));
			}
			else {
				InputManipGraphControl.this.presentation.setCursor(GuiUtilities.getCursor(Cursor.DEFAULT_CURSOR));
			}
		}
	};

	private JComponent presentation;
	JLabel titleLabel;
	JPanel headerPanel;
	JPanel topBar;
	JPanel bottomBar;
	JPanel iconPanel;
	JPanel footerPanel;
	private ChartPopupMenu chartMenu;
	private boolean dragged = false;
	private boolean resizable = false;
	private Point dragOrigin = new Point(0, 0);

	/**
	 * Order matters: `chartMenu` is passed into the chart control, the chart control is passed
	 * into the popup menu as its cockpit tool, and `createPresentation` embeds the chart control's
	 * component.
	 */
	public InputManipGraphControl(final SheetTool sheetTool, final ScreenState2 context) {
		super(sheetTool);
		this.context = context;
		this.chartMenu = new ChartPopupMenu();
		this.chartControl = (ChartControl) createChartControl();
		this.popupMenu = new ManipulatorPopupMenu(context, this.chartControl, false);
		this.scenario = context.getModel().getScenario();
		createPresentation();
	}

	/**
	 * Lays out the title header at the top (label in the centre, empty bars above and below), the
	 * chart in the centre and the footer with the grip icon at the bottom right. The border is
	 * borrowed from a fresh `JTextField`.
	 */
	public void createPresentation() {
		this.presentation = new JPanel(new BorderLayout());
		this.titleLabel = new JLabel("", SwingConstants.CENTER);
		this.titleLabel.setFont(GuiUtilities.getDefaultFont());
		this.headerPanel = new JPanel(new BorderLayout());
		this.headerPanel.add(this.titleLabel);
		this.topBar = new JPanel();
		this.headerPanel.add(this.topBar, BorderLayout.NORTH);
		this.bottomBar = new JPanel();
		this.headerPanel.add(this.bottomBar, BorderLayout.SOUTH);
		this.presentation.add(this.headerPanel, BorderLayout.NORTH);
		this.presentation.add(new JPanel(), BorderLayout.SOUTH);
		this.presentation.setBorder(new JTextField().getBorder());
		this.presentation.add(this.chartControl.getPresentation());
		this.presentation.addMouseListener(this.mouseListener);
		this.presentation.addMouseMotionListener(this.mouseMotionListener);
		this.iconPanel = new JPanel();
		this.iconPanel.add(new JLabel(Icons.RESIZE_GRIP));
		this.footerPanel = new JPanel(new BorderLayout());
		this.footerPanel.add(this.iconPanel, BorderLayout.EAST);
		this.presentation.add(this.footerPanel, BorderLayout.SOUTH);
	}

	private Control createChartControl() {
		final ChartControl newChartControl = new ChartControl(this.context, false, this.chartMenu, true);
		newChartControl.setEditable(true);
		return newChartControl;
	}

	@Override
	public Object getAbstraction() {
		return this.manipulator;
	}

	@Override
	public void setAbstraction(final Object abstraction) {
		// Detaches the listener from the previous manipulator and from the element in its `ref`
		// property before binding a new one.
		if (this.manipulator != null) {
			this.manipulator.removePropertyChangeListener(this.propertyListener);
			if (this.manipulator.getProperty("ref") != null) {
				((Element2) this.manipulator.getProperty("ref")).removePropertyChangeListener(this.propertyListener);
			}
		}
		// Any other value, including null, only detaches the old listeners and refreshes.
		if (abstraction instanceof InputManip) {
			this.manipulator = (InputManip) abstraction;
			this.manipulator.addPropertyChangeListener(this.propertyListener);
			// The factor is the manipulator's reference, and the chart is rebuilt from its `input`
			// series.
			this.factor = (Factor) ((InputManip) abstraction).getRef();
			this.factor.addPropertyChangeListener(this.propertyListener);
			if (this.chartControl == null) {
				createPresentation();
			}
			setChartControlAbstraction(this.factor.generateXYSeriesByType("input"));
			setTooltipText();
			setTitleText(this.factor);
			// Uses the first Box in the scenario that references the factor. If none is found,
			// `box` keeps its previous value.
			final List<Box> list = this.scenario.findElementsByRef(this.factor, Box.class);
			if (list != null) {
				if (list.size() > 0) {
					this.box = list.get(0);
				}
			}
			setColors();
		}
		refresh(null);
	}

	/**
	 * Black means transparent: the header and footer panels, label and scrollbar are made
	 * non-opaque and the chart background is left as it is. Any other colour is painted onto all
	 * of them, including the chart background, and they are made opaque. The font colour is
	 * applied in both cases.
	 */
	private void setColors() {
		if (DiagramUtilities.black.equals(this.manipulator.getColor())) {
			this.headerPanel.setOpaque(false);
			this.topBar.setOpaque(false);
			this.bottomBar.setOpaque(false);
			this.titleLabel.setOpaque(false);
			this.iconPanel.setOpaque(false);
			this.footerPanel.setOpaque(false);
			this.chartControl.getScrollBar().setOpaque(false);
		}
		else {
			this.headerPanel.setBackground(this.manipulator.getColor());
			this.topBar.setBackground(this.manipulator.getColor());
			this.bottomBar.setBackground(this.manipulator.getColor());
			this.titleLabel.setBackground(this.manipulator.getColor());
			this.iconPanel.setBackground(this.manipulator.getColor());
			this.footerPanel.setBackground(this.manipulator.getColor());
			this.chartControl.getFreeChartPanel().getChart().setBackgroundPaint(
				this.manipulator.getColor());
			this.chartControl.getScrollBar().setBackground(this.manipulator.getColor());
			this.headerPanel.setOpaque(true);
			this.topBar.setOpaque(true);
			this.bottomBar.setOpaque(true);
			this.titleLabel.setOpaque(true);
			this.iconPanel.setOpaque(true);
			this.footerPanel.setOpaque(true);
			this.chartControl.getScrollBar().setOpaque(true);
		}
		this.titleLabel.setForeground(this.manipulator.getFontcolor());
	}

	/**
	 * For name Speed and unit km/h this gives "Speed [km/h] " followed by the suffix, whose own
	 * leading space leaves two spaces before the parenthesis.
	 */
	private void setTitleText(final Factor factor) {
		this.titleLabel.setText(factor.getNameForDisplay() + " [" + factor.getUnit() + "] "
				+ INPUT_SUFFIX);
	}

	/**
	 * The chart currently shown is destroyed before a new one is created for the series in the
	 * model's project.
	 */
	private void setChartControlAbstraction(final ChartData chartData) {
		final Chart abstraction = (Chart) this.chartControl.getAbstraction();
		if (abstraction != null) {
			ChartUtilities.destroyChart(abstraction);
		}
		final Chart chart = ChartUtilities.createChartForSeries(chartData, this.context.getModel().getProject());
		this.chartControl.setAbstraction(chart);
	}

	@Override
	public JComponent getPresentation() {
		return this.presentation;
	}

	/**
	 * Removes the listeners from the manipulator and its factor.
	 */
	public void dispose() {
		if (this.manipulator != null) {
			this.manipulator.removePropertyChangeListener(this.propertyListener);
		}
		if (this.factor != null) {
			this.factor.removePropertyChangeListener(this.propertyListener);
		}
		this.chartControl.dispose();
	}

	@Override
	public void refresh(final Object source) {
		this.presentation.revalidate();
		this.presentation.repaint();
	}

	/**
	 * Moves the element to the index of the first `InputManip` in its cockpit, so it comes first
	 * among the manipulators. With children [a, m1, m2], moving m2 gives offset 1, then removing
	 * and inserting gives [a, m2, m1]. Without a parent or undo storage it returns without change.
	 */
	private void setGraphToFront(final Element2 abstraction) {
		final SimCockpit parent = (SimCockpit) abstraction.getParentElement();
		if (parent == null) {
			return;
		}
		final UndoStorage s = parent.getStorage();
		if (s == null) {
			return;
		}
		final String undoName = "setManipulatorToFront";
		final UndoTransaction tr = s.createEdit(undoName, false);
		try {
			final int offset = parent.getFirstPositionOfClass(InputManip.class);
			parent.removeElement(abstraction);
			parent.addElement(offset, abstraction);
		}
		catch (final Exception e) {
			tr.rollback(e, undoName);
			e.printStackTrace();
		}
		finally {
			tr.end();
		}
	}

	/**
	 * True only strictly inside the 30-pixel square at the bottom-right corner of the model size.
	 * For width 200, x must be 171 to 199.
	 */
	private boolean hitsResizeBounds(final Point origin) {
		if ((origin.x < this.manipulator.getWidth()) && (origin.x > this.manipulator.getWidth() - 30)
				&& (origin.y < this.manipulator.getHeight())
				&& (origin.y > this.manipulator.getHeight() - 30)) {
			return true;
		}
		else {
			return false;

		}
	}

	public boolean isDragged() {
		return this.dragged;
	}

	public void setDragged(final boolean dragged) {
		this.dragged = dragged;
	}

	public boolean isResizable() {
		return this.resizable;
	}

	public void setResizable(final boolean resizable) {
		this.resizable = resizable;
	}

	/**
	 * The control has no children or selection, so the change and selection calls always throw.
	 */
	@Override
	public void stateChanged(final ChangeEvent e) {
		throw new UnsupportedOperationException("Not available: " + getClass().getName() + " is a leaf");
	}

	@Override
	public void setSelection(final Object selection) {
		throw new UnsupportedOperationException("Not available: " + getClass().getName() + " is a leaf");
	}

	@Override
	public Object getSelection() {
		throw new UnsupportedOperationException("Not available: " + getClass().getName() + " is a leaf");
	}

	/**
	 * Wraps the description in HTML with newlines turned into `<br>`, so multi-line descriptions
	 * show as separate lines in the tooltip.
	 */
	private void setTooltipText() {
		final String text = this.manipulator.getDescription();
		final StringBuffer helpText = new StringBuffer("<html>");
		helpText.append(text.replace("\n", "<br>"));
		helpText.append("</html>");
		this.presentation.setToolTipText(helpText.toString());
	}

	/**
	 * Colour menu handed to the chart control. Its actions reach the sheet through `control` and
	 * use `title` for their chooser dialog. It is created before the presentation exists, so those
	 * actions may only touch the sheet's components when they are invoked.
	 */
	protected class ChartPopupMenu extends JPopupMenu implements PopupMenuProvider {
		final InputManipGraphControl control = InputManipGraphControl.this;

		String title = I18N.get("GUI").getString("SimCockpitTextControl.colorChooserTitle");
		Component component;

		public ChartPopupMenu() {
			buildItems();
		}

		private void buildItems() {
			add(createBackgroundItem());
			add(createForegroundItem());
		}

		@Override
		public JMenuItem createBackgroundItem() {
			return new DecisiveMenuItem(new GraphBackgroundColorAction(this,
					"SimCockpitTextControl.backgroundItem"));
		}

		@Override
		public JMenuItem createForegroundItem() {
			return new DecisiveMenuItem(new GraphFontColorAction(this,
					"SimCockpitTextControl.foregroundItem"));
		}

	}

}
