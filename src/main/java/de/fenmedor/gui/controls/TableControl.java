/*
 * Shows a table model in a scroll pane and picks renderers and editors for Double cells whenever a
 * model is installed. For a model that is not a dependent series, column 0 is rendered and edited
 * as dates in the scenario model's time unit unless that unit is "nounit"; the date renderer and
 * editor use the unit given to setTimeUnit and fall back to the model's own. A click starts
 * editing the lead selected cell, and a right or popup click may open the manipulator popup for
 * the owner. setAbstraction with a model, and both date classes, read the scenario model through
 * the context, so the control must be built with a ScreenState2.
 */
package de.fenmedor.gui.controls;

import de.fenmedor.gui.GuiUtilities;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.swing.HeaderTooltipTable;
import de.fenmedor.gui.tools.chart.data.ValueTableModel;
import de.fenmedor.gui.tools.simcockpit.Cockpit;
import de.fenmedor.gui.tools.simcockpit.manipulation.ManipulatorPopupMenu;
import de.fenmedor.gui.util.MouseUtilities;
import de.fenmedor.model.elems.InputManip;
import de.fenmedor.model.elems.Model;
import de.fenmedor.model.util.DateUtilities;
import de.fenmedor.util.LogConfigurator;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DateFormat;
import java.util.Date;

import javax.swing.DefaultCellEditor;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

public class TableControl extends AbstractControl {
	/**
	 * Its override only delegates, so it renders like a plain DefaultTableCellRenderer; it is
	 * installed for Double columns and exposed through getDoubleRenderer.
	 */
	private final TableCellRenderer doubleRenderer = new DefaultTableCellRenderer() {
		@Override
		protected void setValue(final Object value) {
			super.setValue(value);
		}
	};

	// Renders time values as dates formatted for the current time unit.
	private class DateRenderer extends DefaultTableCellRenderer {

		/**
		 * An empty or blank unit means the scenario model's time unit is used.
		 */
		private String unit = "";

		@Override
		protected void setValue(final Object value) {
			final Model m = TableControl.this.context.getModel().getScenario()
					.getModel();
			final String timeUnit = (this.unit.trim().isEmpty() ? m.getTimeUnit()
					: this.unit);
			// Dates are only rendered when a time unit applies and the table does not show a
			// dependent element; otherwise the raw value is shown.
			if (!"nounit".equals(timeUnit) && !TableControl.this.dependent) {
				// The Double value is truncated to a long and taken as milliseconds, so 1500.7
				// becomes the date 1500 ms after the epoch, formatted with the format registered
				// for the unit.
				final Long l = ((Double) value).longValue();

				final Date date = new Date(l);
				super.setValue(((DateFormat) DateUtilities.formatsByName.get(timeUnit)).format(date));
			} else {
				super.setValue(value);
			}
		}

		protected void setUnit(final String ntimeUnit) {
			this.unit = ntimeUnit;
		}
	}

	private final DateRenderer dateRenderer = new DateRenderer();

	// Edits time values as dates formatted for the current time unit.
	private class DateEditor extends DefaultCellEditor {

		private String unit = "";

		/**
		 * Milliseconds and text of the last date shown in the editor; NaN until a date has been
		 * shown.
		 */
		private double cachedTime = Double.NaN;

		private String cachedText = "";

		DateEditor(final JTextField tf) {
			super(tf);
		}

		protected void setUnit(final String ntimeUnit) {
			this.unit = ntimeUnit;
		}

		@Override
		public Component getTableCellEditorComponent(final JTable t,
				Object value, final boolean is, final int r, final int c) {
			final Model m = TableControl.this.context.getModel().getScenario()
					.getModel();
			final String timeUnit = this.unit.trim().isEmpty() ? m
					.getTimeUnit() : this.unit;
			if (!"nounit".equals(timeUnit) && !TableControl.this.dependent) {
				// The cell value is turned into a Date for the unit, and its milliseconds and
				// formatted text are cached so an unchanged entry can be returned without a parse
				// round trip.
				final Date date = DateUtilities.addUnits(((Double) value).doubleValue(),
						timeUnit, 0.0d);
				final DateFormat format = (DateFormat) DateUtilities.formatsByName.get(timeUnit);
				final Long l = date.getTime();
				value = format.format(new Date(l));
				this.cachedTime = new Double(l);
				this.cachedText = (String) value;
			}
			// For "nounit" or a dependent table the raw value goes to the text field unchanged.
			return super.getTableCellEditorComponent(t, value, is, r, c);
		}

		@Override
		public Object getCellEditorValue() {
			final Model m = TableControl.this.context.getModel().getScenario()
					.getModel();
			final String timeUnit = this.unit.trim().isEmpty() ? m
					.getTimeUnit() : this.unit;
			final String text = (String) super.getCellEditorValue();
			final DateFormat format = (DateFormat) DateUtilities.formatsByName.get(timeUnit);
			Long l;
			try {
				// Unchanged text returns the cached milliseconds, so precision dropped by the date
				// format is not lost.
				if (text.equals(this.cachedText)
						&& !Double.isNaN(this.cachedTime)) {
					return this.cachedTime;
				}
				final Date date = format.parse(text);
				l = date.getTime();
				return new Double(l);
			} catch (final Exception e) {
				LogConfigurator.getErrorHandler().userError(
						"TableControl_invalidDate_{0}", new Object[] { e.getMessage() });
			}
			// After a parse failure the last cached time is returned, which is NaN if this editor
			// has not shown a date yet.
			return this.cachedTime;
		}
	}

	private final DateEditor dateEditor;

	private final TableCellEditor doubleEditor;

	private final HeaderTooltipTable table;

	private final JComponent presentation;

	private TableModel abstraction;

	private ManipulatorPopupMenu popupMenu;

	private boolean popupEnabled = false;

	private InputManip owner;

	private ScreenState2 context;

	private MouseAdapter mouseListener;

	private TableFocusListener focusListener;

	private boolean dependent = false;

	/**
	 * The no-argument constructor leaves context, popupMenu and owner null and popupEnabled false,
	 * so the mouse listener never reaches the popup branch.
	 */
	public TableControl() {
		final JTextField tf = new JTextField();
		tf.setFont(GuiUtilities.getDefaultFont());
		this.dateEditor = new DateEditor(tf);
		this.doubleEditor = new NumberCellEditor(this, -9.223372036854776E18D,
				9.223372036854776E18D);
		this.table = (HeaderTooltipTable) createTable();
		this.presentation = createPresentation();
	}

	/**
	 * Sets the time unit used to render and edit the date column.
	 * 
	 * @param ntimeUnit
	 */
	public void setTimeUnit(final String ntimeUnit) {
		this.dateRenderer.setUnit(ntimeUnit);
		this.dateEditor.setUnit(ntimeUnit);
	}

	public TableCellEditor getDoubleEditor() {
		return this.doubleEditor;
	}

	public TableCellRenderer getDoubleRenderer() {
		return this.doubleRenderer;
	}

	public void setEditable(final boolean b) {
		this.table.setEnabled(b);
	}

	public TableControl(final ScreenState2 context2,
			final boolean allowPopup) {
		this();
		this.context = context2;
		this.popupMenu = new ManipulatorPopupMenu(context2, null, false);
		this.popupEnabled = allowPopup;
	}

	public TableControl(final ScreenState2 context2,
			final boolean allowPopup, final Cockpit source) {
		this();
		this.context = context2;
		this.popupMenu = new ManipulatorPopupMenu(context2, source, false);
		this.popupEnabled = allowPopup;
	}

	private JComponent createTable() {
		final JTable t = new HeaderTooltipTable();
		t.setEnabled(true);
		t.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);

		t.setDefaultRenderer(Double.class, new DefaultTableCellRenderer() {
			@Override
			protected void setValue(final Object value) {
				super.setValue(value);
			}
		});
		t.setRowSelectionAllowed(true);
		t.setColumnSelectionAllowed(true);
		t.transferFocusUpCycle();
		// Lead indices come from the row and column selection models, so the click edits the last
		// selected cell; with no selection they are -1 and editCellAt does nothing.
		this.mouseListener = new MouseAdapter() {
			@Override
			public void mouseClicked(final MouseEvent e) {
				final ListSelectionModel model = TableControl.this.table
						.getSelectionModel();
				final TableColumnModel cmodel = TableControl.this.table
						.getColumnModel();
				final int row = model.getLeadSelectionIndex();
				final int column = cmodel.getSelectionModel()
						.getLeadSelectionIndex();
				TableControl.this.table.editCellAt(row, column);
				if (MouseUtilities.isPopupOrRightClick(e)) {
					// The popup shows only when it is enabled and an owner is set; the menu is
					// pointed at the owner before it is shown.
					if (TableControl.this.popupEnabled
							&& TableControl.this.owner != null) {
						TableControl.this.popupMenu
								.setManipulator(TableControl.this.owner);
						e.consume();
						TableControl.this.popupMenu.show(
								TableControl.this.presentation, e.getX(), e.getY());
					}
				}
			}
		};
		t.addMouseListener(this.mouseListener);
		this.focusListener = new TableFocusListener(this, t);
		t.addFocusListener(this.focusListener);
		return t;
	}

	private JComponent createPresentation() {
		// The vertical scroll bar is always shown and the pane itself takes no focus, leaving
		// focus to the table.
		final JScrollPane pane = new JScrollPane(this.table);
		pane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		pane.setFocusable(false);
		return pane;
	}

	public HeaderTooltipTable getTable() {
		return this.table;
	}

	public Object getAbstraction() {
		return this.abstraction;
	}

	/**
	 * Null skips model setup and only refreshes. A ValueTableModel whose series type is
	 * "dependent" sets the dependent flag, which also makes the date renderer and editor fall back
	 * to raw values. Otherwise Double cells use doubleRenderer and doubleEditor, and column 0 gets
	 * the date pair when the scenario model's time unit is not "nounit"; this check ignores the
	 * unit passed to setTimeUnit.
	 */
	public void setAbstraction(final Object abstraction) {
		this.abstraction = (TableModel) abstraction;
		if (this.abstraction != null) {
			// The model is set before the column model is read, since column 0 is looked up on the
			// columns for this model.
			this.table.setModel(this.abstraction);
			final Model m = this.context.getModel().getScenario().getModel();
			if (this.abstraction instanceof ValueTableModel) {
				if ("dependent".equals(((ValueTableModel) this.abstraction)
						.getSeries().getType())) {
					this.table.setDefaultRenderer(Double.class,
							TableControl.this.doubleRenderer);
					this.table.setDefaultEditor(Double.class, this.doubleEditor);
					this.dependent = true;
				}
			}
			if (!this.dependent) {
				this.table.setDefaultRenderer(Double.class, this.doubleRenderer);
				this.table.setDefaultEditor(Double.class, this.doubleEditor);
				if (!"nounit".equals(m.getTimeUnit())) {
					this.table.getColumnModel().getColumn(0)
							.setCellRenderer(this.dateRenderer);
					this.table.getColumnModel().getColumn(0)
							.setCellEditor(this.dateEditor);
				}
			}
		}
		refresh();
	}

	public final JComponent getPresentation() {
		return this.presentation;
	}

	public void refresh(final Object event) {
		this.presentation.revalidate();
		this.presentation.repaint();
	}

	/**
	 * Listeners are removed before the pane is emptied; setAbstraction(null) then only refreshes
	 * and leaves the table's current model in place.
	 */
	public void dispose() {
		this.table.removeMouseListener(this.mouseListener);
		this.table.removeFocusListener(this.focusListener);
		this.presentation.removeAll();
		setAbstraction(null);
	}

	public InputManip getOwner() {
		return this.owner;
	}

	public void setOwner(final InputManip neowner) {
		this.owner = neowner;
	}

}
