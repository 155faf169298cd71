/*
 * Editing panel for one XYSeries, showing it at once as a chart, a value table and an
 * interpolator, with buttons to insert and remove rows, clear the graph, switch to an equation,
 * open the transformation editor and optionally import data. The constructor builds the
 * sub-controls and layout, but the series is only attached by a later setAbstraction call with
 * ChartData. That call seeds series with fewer than two points, rebuilds the chart and table model
 * and rebinds the import and shift buttons. Row edits run inside undo transactions on the series'
 * storage. dispose removes the key listener, destroys the chart and disposes the sub-controls.
 */
package de.fenmedor.gui.tools.cld;

import com.jgoodies.forms.builder.ButtonBarBuilder;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import de.fenmedor.actions.IActionRegistry;
import de.fenmedor.actions.IDecisiveAction;
import de.fenmedor.actions.AbstractDecisiveAction;
import de.fenmedor.gui.controls.AbstractControl;
import de.fenmedor.gui.controls.InterpolatorControl;
import de.fenmedor.gui.controls.TableControl;
import de.fenmedor.gui.controls.Control;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.swing.DecisiveLabel;
import de.fenmedor.gui.swing.HeaderTooltipTable;
import de.fenmedor.gui.swing.StyledButton;
import de.fenmedor.gui.tools.chart.ChartControl;
import de.fenmedor.gui.tools.chart.data.ChartData;
import de.fenmedor.gui.tools.chart.data.ValueTableModel;
import de.fenmedor.gui.tools.chart.ChartUtilities;
import de.fenmedor.i18n.I18N;
import de.fenmedor.model.elems.Chart;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Model;
import de.fenmedor.model.elems.XYSeries;
import de.fenmedor.AppUtils;
import de.fenmedor.undo.UndoTransaction;
import de.fenmedor.undo.UndoStorage;
import de.fenmedor.util.LogConfigurator;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;

public class RBPControl extends AbstractControl {
	private final String controlName = "RBPControl";

	/**
	 * The action ids are also passed to rollback as context for failed transactions.
	 */
	private final String insertRowsActionId = "RBPControl.insertRows";
	private final String removeRowsActionId = "RBPControl.removeRows";

	protected Logger logger = Logger.getLogger(getClass().getPackage().getName());

	/**
	 * On Enter while no cell is edited, inserts a row at the selected position and starts editing
	 * it. A selected row of -1 is passed straight to insertRow.
	 */
	private final KeyListener keyListener = new KeyAdapter() {
		// Relies on setAbstraction having installed seriesTableModel; until then the model field
		// is null.
		public void keyPressed(KeyEvent event) {
			logger.finest("key in table: " + event);
			if (event.getKeyCode() == KeyEvent.VK_ENTER && !table.isEditing()) {
				seriesTableModel.insertValueAt(table.getSelectedRow());
				table.setEditingRow(table.getSelectedRow());
			}
		};
	};

	private final Control chartControl;
	private final Control interpolatorControl;
	private final TableControl tableControl;
	private ValueTableModel seriesTableModel;

	private HeaderTooltipTable table;

	private final JComponent presentation;
	private JButton removeButton;
	private JButton insertButton;
	private StyledButton importFileButton;
	private StyledButton sqlImportButton;
	private JButton equationButton;
	private JButton shiftButton;

	private final ScreenState2 application;
	/**
	 * Only controls whether equationButton is enabled; shiftButton is enabled in refresh.
	 */
	private final boolean equationEnabled;
	private XYSeries series;
	private boolean equationOrChart;
	private boolean importable;

	/**
	 * Together with equationOrChart and the model's time unit, decides whether shiftButton is
	 * enabled.
	 */
	private boolean shiftAllowed;


	public RBPControl(final ScreenState2 application,
			final boolean equationEnabled,
			final boolean equationOrChart,
			final boolean importable,
			final boolean shiftAllowed) {

		this.application = application;
		this.equationEnabled = equationEnabled;
		this.importable = importable;
		this.equationOrChart = equationOrChart;
		this.shiftAllowed = shiftAllowed;

		// The sub-controls must exist before createPresentation places their components, and
		// tableControl must exist before configureTable reads its table.
		chartControl = createChartControl();
		interpolatorControl = createInterpolatorControl();
		tableControl = createTableControl();

		presentation = createPresentation();
		table = configureTable();

		// series is still null at this point, so the instanceof test fails and nothing is attached
		// until a caller passes real ChartData.
		setAbstraction(series);
	}

	private JComponent createPresentation() {
		String hs = "7dlu";
		String vs = "15dlu";
		// Columns: 7dlu gap, 60dlu, gap, 22dlu, 136dlu, 30dlu, 58dlu, 58dlu, gap. Rows: gap, 136dlu
		// content, gap, 15dlu button row, gap, 15dlu import row, gap. The cc.xy(w)h indices below
		// point into these columns and rows.
		FormLayout layout = new FormLayout(
				hs + ",60dlu," + hs + ",22dlu, 136dlu,30dlu,58dlu, 58dlu," + hs,
				hs + ",136dlu," + hs + "," + vs + "," + hs + "," + vs + "," + hs);

		CellConstraints cc = new CellConstraints();
		PanelBuilder panelBuilder = new PanelBuilder(layout);

		// Borrows a text field's border so the chart gets the same frame as an input field.
		chartControl.getPresentation().setBorder(new JTextField().getBorder());

		// Chart covers columns 2 to 5 (60dlu, gap, 22dlu, 136dlu) of the 136dlu row; the table
		// covers the two 58dlu columns 7 and 8.
		panelBuilder.add(chartControl.getPresentation(), cc.xywh(2, 2, 4, 1));
		panelBuilder.add(tableControl.getPresentation(), cc.xywh(7, 2, 2, 1));

		ButtonBarBuilder buttonBar = new ButtonBarBuilder();
		insertButton = (JButton) createInsertRowAction().asButton();
		removeButton = (JButton) createRemoveRowsAction(false).asButton();

		buttonBar.addFixed(new DecisiveLabel("  "));
		// The blank label pushes the gridded insert and remove buttons away from the panel's left
		// edge.
		buttonBar.addGriddedButtons(new JButton[] { insertButton, removeButton });
		panelBuilder.add(buttonBar.getPanel(), cc.xywh(7, 4, 2, 1));

		if (importable) {
			Box importbox = new Box(BoxLayout.X_AXIS);
			importbox.setBorder(new EmptyBorder(new Insets(0, 0, 0, 0)));
			importFileButton = new StyledButton(I18N.get("GUI").getString(
					"RBPControl.fileImportbutton"));
			sqlImportButton = new StyledButton();
			importbox.add(new DecisiveLabel(I18N.get("GUI").getString("RBPControl.importLabel")));
			importbox.add(Box.createHorizontalStrut(5));
			importbox.add(importFileButton);
			importbox.add(Box.createHorizontalStrut(5));
			importbox.add(sqlImportButton);

			// the file and database buttons need more than the table's two columns
			panelBuilder.add(importbox, cc.xywh(6, 6, 3, 1));
		}

		ButtonBarBuilder deleteButton = new ButtonBarBuilder();
		JButton removeAllButton = (JButton) createRemoveRowsAction(true).asButton();
		removeAllButton.setText(I18N.get("GUI").getString("RBPControl.deleteGraph"));
		deleteButton.addGridded(removeAllButton);
		// Clear-graph button sits under the chart in columns 2 to 3 of the first button row, next
		// to the interpolator in column 5.
		panelBuilder.add(deleteButton.getPanel(), cc.xywh(2, 4, 2, 1));

		panelBuilder.add(interpolatorControl.getPresentation(), cc.xy(5, 4));

		ButtonBarBuilder equationButtonBar = new ButtonBarBuilder();
		// One action backs both equationButton and shiftButton, which differ only in label;
		// setAbstraction later rebinds shiftButton when the series belongs to a Factor.
		IDecisiveAction action = application.getActionRegistry().createAction("BoxProperties.equationOrChart", "manual", new Boolean(equationOrChart));
		equationButton = (JButton) action.asButton();
		String buttonLabel = I18N.get("GUI").getString(
				"RBPControl.equational.buttonlabel");
		equationButton.setText(buttonLabel);
		equationButton.setEnabled(equationEnabled);
		equationButtonBar.addGridded(equationButton);
		shiftButton = (JButton) action.asButton();
		buttonLabel = I18N.get("GUI").getString("RBPControl.shift.buttonlabel");
		shiftButton.setText(buttonLabel);
		equationButtonBar.addGridded(shiftButton);

		// With the import row present, columns 6 to 8 are taken, so the equation bar spans 2 to 5;
		// otherwise it also takes column 6.
		panelBuilder.add(equationButtonBar.getPanel(), cc.xywh(2, 6, importable ? 4 : 5, 1));
		return panelBuilder.getPanel();
	}

	private HeaderTooltipTable configureTable() {
		// The listener is added once here and removed in dispose.
		HeaderTooltipTable table = tableControl.getTable();
		table.addKeyListener(keyListener);
		return table;
	}

	private IDecisiveAction createInsertRowAction() {
		return new AbstractDecisiveAction(this.insertRowsActionId) {
			public void actionPerformed(ActionEvent e) {

				// Each click is one undoable edit; on any Throwable the edit is rolled back, and
				// end still runs from finally despite the return.
				final UndoTransaction undoTransaction = series.getStorage().createEdit(I18N.get("Undo").getString("UndoableEdit.insertRows"), true);
				try {

					// With no selection, getSelectedRow is -1 and is passed straight to
					// insertValueAt.
					seriesTableModel.insertValueAt(table.getSelectedRow());
					table.setEditingRow(table.getSelectedRow());
					// editingStopped applies and removes any open cell editor so the new row is
					// not left mid-edit.
					table.editingStopped(new ChangeEvent(this));

				} catch (Throwable t) {
					undoTransaction.rollback(t, insertRowsActionId);
					return;
				} finally {
					undoTransaction.end();
				}

			}
		};
	}

	private IDecisiveAction createRemoveRowsAction(final boolean deleteGraph) {
		return new AbstractDecisiveAction(this.removeRowsActionId) {
			public void actionPerformed(ActionEvent e) {
				final UndoTransaction undoTransaction = series.getStorage().createEdit(I18N.get("Undo").getString("UndoableEdit.removeRows"), true);

				try {
					// Clearing the whole graph reseeds it at once, so the series keeps at least
					// two points.
					if (deleteGraph) {
						seriesTableModel.clear();
						assertSeriesIsInititated((ChartData) getAbstraction());
					} else {
						int numberToRemove = table.getSelectedRowCount();
						int[] selectedRows = new int[numberToRemove];
						System.arraycopy(table.getSelectedRows(),
								0,
								selectedRows,
								0,
								numberToRemove);

						// Rows are sorted and removed from the highest index down so earlier
						// indices stay valid: a selection {5, 2} removes row 5, then row 2,
						// whereas removing 2 first would shift old row 5 to 4.
						Arrays.sort(selectedRows);
						logger.fine("Removing selected rows #=" + numberToRemove);
						for (int counter = numberToRemove - 1; counter >= 0; counter--) {
							// Editing is cancelled before each removal so no cell editor stays
							// bound to a row that disappears.
							table.editingCanceled(new ChangeEvent(this));
							seriesTableModel.removeValueAt(selectedRows[counter]);
						}
					}
				} catch (Throwable t) {
					// Unlike the insert action, a failure here is also reported through the error
					// handler.
					undoTransaction.rollback(t, removeRowsActionId);
					LogConfigurator.getErrorHandler().errorWithCause("RBPControl.rollback_REMOVE_ROWS", t);
				} finally {
					undoTransaction.end();
				}

			}
		};
	}

	private Control createChartControl() {
		final ChartControl chartControl = new ChartControl(application, true);
		chartControl.setEditable(true);
		return chartControl;
	}

	private Control createInterpolatorControl() {
		return new InterpolatorControl();
	}

	private TableControl createTableControl() {
		boolean editable = false;
		return new TableControl(application, editable);
	}

	public Object getAbstraction() {
		return series;
	}

	public void setAbstraction(final Object abstraction) {
		// Null and non-ChartData arguments are ignored; accepted ChartData is cast to XYSeries, so
		// other ChartData types throw ClassCastException.
		if (abstraction instanceof ChartData) {
			series = (XYSeries) abstraction;

			// Seeding runs in its own transaction named after the series; a failure is rolled back
			// rather than rethrown.
			UndoTransaction act = series.getStorage().createEdit(series.getName(), false);
			try {
				assertSeriesIsInititated(series);
			} catch (Throwable t) {
				act.rollback(t, null);
			} finally {
				act.end();
			}

			// Only a Factor parent rebinds shiftButton to the transformation editor with the
			// factor's "input" series; otherwise it keeps the shared action.
			Element2 parent = series.getParentElement();
			if (parent instanceof Factor) {
				Factor factor = (Factor) parent;
				IActionRegistry registry = application.getActionRegistry();
				shiftButton.setAction(registry.getAction("TransformationEditTool.open").withArguments(new Object[] { factor.generateXYSeriesByType("input") }));
			}

			setChartControlAbstraction(series);

			interpolatorControl.setAbstraction(series);

			// A fresh ValueTableModel is built for each series and given to both the table and
			// tableControl so they show the same rows.
			seriesTableModel = new ValueTableModel(series);
			table.setModel(seriesTableModel);
			tableControl.setAbstraction(seriesTableModel);

			if (importable) {
				importFileButton.addMouseListener(new MouseAdapter() {
					public void mouseClicked(MouseEvent evt) {
						// The popup is built on each click, so the actions pick up the series
						// field as it is at that moment.
						JPopupMenu popup = new JPopupMenu();

						IDecisiveAction action1 = application.getActionRegistry().getAction("SeriesImportTool.open").withArguments(new Object[] { series, "csv" });
						IDecisiveAction action2 = application.getActionRegistry().getAction("SeriesImportTool.open").withArguments(new Object[] { series, "xls" });
						IDecisiveAction action3 = application.getActionRegistry().getAction("SeriesImportTool.open").withArguments(new Object[] { series, "access" });

						action1.setName(I18N.get("GUI").getString("CSVData.officialName"));
						action2.setName(I18N.get("GUI").getString("XLSData.officialName"));
						action3.setName(I18N.get("GUI").getString("AccessData.officialName"));

						popup.add(action1.asMenuItem());
						popup.add(action2.asMenuItem());
						// The Access entry is offered only on Windows.
						if (AppUtils.isWindows()) {
							popup.add(action3.asMenuItem());
						}

						popup.show(evt.getComponent(), evt.getX(), evt.getY());
					}
				});

				IDecisiveAction action = application.getActionRegistry().getAction("SeriesImportTool.open").withArguments(new Object[] { series, "sql" });
				sqlImportButton.setAction(action);
				sqlImportButton.setText(I18N.get("GUI").getString("SQLData.officialName"));
			}
			refresh();
		}
	}

	private void assertSeriesIsInititated(final ChartData series) {
		// A series with fewer than two points gets two zero-valued points appended, so a one-point
		// series ends up with three. "dependent" series get x = 0 and 100; all others span the
		// model's start and end time, for example 0 and 50 giving (0, 0) and (50, 0).
		if (series.getLength() < 2) {
			String type = series.getType();
			Model model = application.getModel().getScenario().getModel();
			UndoStorage storage = model.getStorage();
			String thisMethod = "assertSeriesIsInititated";
			if ("dependent".equals(type)) {
				// This transaction is on the model's storage and is opened while the caller's
				// transaction may still be open.
				UndoTransaction transaction = storage.createEdit(thisMethod, true);
				try {
					series.addValue(0.0, 0.0);
					series.addValue(100.0, 0.0);
				} catch (Exception ex) {
					transaction.rollback(ex, thisMethod);
				} finally {
					transaction.end();
				}
			} else {
				UndoTransaction transaction = storage.createEdit(thisMethod, true);
				try {
					series.addValue(model.getStartTime(), 0.0);
					series.addValue(model.getEndTime(), 0.0);
				} catch (Exception ex) {
					transaction.rollback(ex, thisMethod);
				} finally {
					transaction.end();
				}
			}
		}
	}

	private void setChartControlAbstraction(final ChartData series) {
		Chart chart = (Chart) chartControl.getAbstraction();
		if (chart != null) {

			// The previous chart is destroyed before a new one is built for the series; dispose
			// calls this with null.
			ChartUtilities.destroyChart(chart);
		}

		chart = ChartUtilities.createChartForSeries(series, application.getModel()
				.getProject());

		chartControl.setAbstraction(chart);
	}

	public JComponent getPresentation() {
		return presentation;
	}

	public void dispose() {
		if (table != null) {
			table.removeKeyListener(keyListener);
		}
		setChartControlAbstraction(null);

		// The chart is torn down above before the sub-controls are disposed.
		chartControl.dispose();
		interpolatorControl.dispose();
		tableControl.dispose();

	}

	public void refresh(Object abstraction) {

		boolean flag = equationOrChart && shiftAllowed;
		// Shift is allowed only if equationOrChart and shiftAllowed are both true and the model's
		// time unit is not "nounit".
		shiftButton.setEnabled(flag && (!"nounit".equals(application.getModel().getScenario().getModel().getTimeUnit()) ? true : false));

		chartControl.refresh(abstraction);
		interpolatorControl.refresh(abstraction);
		tableControl.refresh(abstraction);

		// revalidate re-lays out the panel after the sub-controls refresh, then repaint redraws
		// it.
		presentation.revalidate();
		presentation.repaint();
	}

}
