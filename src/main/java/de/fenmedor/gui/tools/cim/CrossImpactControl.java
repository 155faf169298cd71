/*
 * Shows a subsystem's cross-impact matrix in a JTable fed by CrossImpactTableModel2, with a
 * validation report list below, all inside a scroll pane. setAbstraction binds a Diagram: it moves
 * the model's property-change listener from the old diagram's reference group to the new one,
 * loads the subsystem and rebuilds the panel. A click or Enter on the cell at row r, column c
 * pairs the element shown in row r with the element of row c - 1, both read from column 1. If the
 * two share a parent and no arrow joins their boxes yet, it inserts one through the diagram
 * control. dispose detaches the model from the diagram and should follow the last setAbstraction.
 */
package de.fenmedor.gui.tools.cim;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.validation.view.ValidationResultViewFactory;

import de.fenmedor.gui.controls.AbstractControl;
import de.fenmedor.gui.controls.CompositeValidationResultModel;
import de.fenmedor.gui.ScreenState;
import de.fenmedor.gui.swing.HeaderTooltipTable;
import de.fenmedor.gui.tools.cim.model.CrossImpactCell;
import de.fenmedor.gui.tools.cim.model.CrossImpactModel;
import de.fenmedor.gui.tools.cim.model.CrossImpactTableModel2;
import de.fenmedor.gui.tools.cim.support.CrossImpactColumnModel;
import de.fenmedor.gui.tools.diagrams.IDiagramControl;
import de.fenmedor.gui.util.MouseUtilities;
import de.fenmedor.model.elems.Aggregate;
import de.fenmedor.model.elems.Arrow;
import de.fenmedor.model.elems.Box;
import de.fenmedor.model.elems.Diagram;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.Interaction;
import de.fenmedor.model.elems.Scenario;
import de.fenmedor.model.elems.Subsystem;
import de.fenmedor.model.util.ModelUtilities;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ScrollPaneConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * Erzeugt eine Tabelle (oder Matrix) mit Wechselwirkungen zwischen System
 * Elementen. Der Kreuzungspunkt erzeugt einen Eintrag im zugehörigen
 * Diagramm. Wir befüllen ein N x N Diagramm mit paarweisen Einflüssen
 * zwischen Elementen eines Systems.
 * 
 */
public class CrossImpactControl extends AbstractControl {

	private static final Color GRID_COLOR = Color.LIGHT_GRAY;
	private final static Dimension INTERCELL_SPACING = new Dimension(3, 3);

	/** Control des darunterliegenden Diagrams */
	private IDiagramControl diagramControl;
	/** Das darunterliegende Diagram mit Subsystem */
	private Diagram diagram;

	/**
	 * The model is given this control and is reused for every diagram bound later.
	 */
	private CrossImpactModel tableModel = new CrossImpactTableModel2(this);

	/**
	 * The panel holds the table and the report list; scrollPane wraps the panel and is what
	 * getPresentation hands out.
	 */
	private final JComponent panel;
	private final JScrollPane scrollPane;
	private final JTable table;

	/** Mouse Adapter of the table, used to add arrows and show the popup menu. */
	private final MouseAdapter mouseHandler = new MouseAdapter() {

		// Covers platforms that raise the popup trigger on release rather than on click.
		public void mouseReleased(final MouseEvent e) {
			if (MouseUtilities.isPopupOrRightClick(e)) {
				showPopupMenu(e);
				return;
			}
		}

		public void mouseClicked(final MouseEvent e) {
			if (MouseUtilities.isPopupOrRightClick(e)) {
				showPopupMenu(e);
				return;
			}
			// Klick auf ein Paar von Elementen erzeugt eine Kante
			int row = table.getSelectedRow();
			// The first and last rows never take an arrow, nor do columns 0 and 1, which hold no
			// element pairs.
			if (row < 1 || row == table.getRowCount() - 1) {
				return;
			}
			int column = table.getSelectedColumn();
			if (column < 2) {
				return;
			}
			CrossImpactCell cell = (CrossImpactCell)tableModel.getValueAt(row, 1);
			// Column c stands for the element of row c - 1: for example, row 2 and column 4 pair
			// the elements of rows 2 and 3.
			CrossImpactCell columncell = (CrossImpactCell)tableModel.getValueAt(column - 1, 1);
			Element2 cellElement = cell.getElement();
			Element2 columnCellElement = columncell.getElement();
			Subsystem cellSubsystem = (Subsystem)diagram.getRef();
			// Self-pairs and aggregates get no arrow and no refresh.
			if (cellElement != columnCellElement && !(cellElement instanceof Aggregate) && !(columnCellElement instanceof Aggregate)) {
				// gleiche Subsysteme?
				if (cellElement.getParentElement() == columnCellElement.getParentElement()) {
					// finde diagram of cellSubsystem
					Diagram current = diagram(cellSubsystem);
					Box curFrom = box(cellElement, current);
					Box curTo = box(columnCellElement, current);
					boolean found = false;
					// Duplicate check: an arrow already leaving curFrom and ending at curTo,
					// compared by identity, blocks a second one.
					for (Arrow a : (List<Arrow>)current.getElementsByClassAndProperty(Arrow.class, "from", curFrom, 2)) {
						if (a.getTo() == curTo) {
							found = true;
							break;
						}
					}
				    if (!found) {
					    diagramControl.insertArrow(curFrom, curTo, 0, 0);
					    // The matrix hears no arrow join the diagram, so it reads the new one in;
					    // edited at once, the cell's value is selected by a double click's second
					    // press and typed over.
					    tableModel.reload();
					    table.editCellAt(row, column);
				    }
				}
				refresh(null);
			}
		}

		// The popup menu belongs to the owning tool, not to this control.
		private void showPopupMenu(final MouseEvent e) {
			tool.getPopupMenu().show(e.getComponent(), e.getX(), e.getY());
		}

	};

	private CompositeValidationResultModel validationResults;

	private JScrollPane senderPane;

	private CrossImpactTool tool;

	private final Logger logger = Logger.getLogger(this.getClass().getPackage().getName());

	/**
	 * The panel must exist before createScrollPane wraps it; the table is placed into the panel
	 * only later, by refreshPresentation.
	 */
	public CrossImpactControl(final IDiagramControl plainCIM, final CrossImpactTool tool, final ScreenState screenState) {
		this.tool = tool;
		this.diagramControl = plainCIM;
		this.validationResults = new CompositeValidationResultModel();
		this.panel = new JPanel();
		this.scrollPane = createScrollPane();
		this.table = createTable(screenState);
		this.senderPane = this.scrollPane;
	}

	private JScrollPane createScrollPane() {
		final JScrollPane sp = new JScrollPane(panel, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		sp.setPreferredSize(new Dimension(580, 395));

		return sp;
	}

	/**
	 * Erzeugt eine Tabelle für den CIM.
	 */
	private JTable createTable(final ScreenState screenState) {
		final JTable t = new HeaderTooltipTable();
		t.setSurrendersFocusOnKeystroke(true);
		// With row selection off, clicks select single cells, whose row and column pick the
		// element pair.
		t.setRowSelectionAllowed(false);
		t.setDefaultRenderer(CrossImpactCell.class,
				new DefaultTableCellRenderer() {

					public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean selected, final boolean hasFocus, final int row, final int column) {
						final Component comp = super.getTableCellRendererComponent(table, value, selected, hasFocus, row, column);
						final CrossImpactCell cell = (CrossImpactCell)value;
						// A null cell is logged and drawn as the default renderer's plain
						// component.
						if (cell==null || comp==null){
							logger.log(Level.WARNING, "CrossImpactControl.CellRenderer.noCell");
							logger.log(Level.WARNING, "cell = " + cell);
							logger.log(Level.WARNING, "c = " + comp);
							return comp;
						}
						// Without opacity the cell's own background colour would not show.
						setOpaque(true);

						// Werte zuweisen
						setText(cell.getText());
						setToolTipText(cell.getToolTipText());

						// Farbe auswählen
						if (selected) {
							comp.setForeground(Color.BLUE);
						} else {
							comp.setForeground(Color.BLACK);
							comp.setBackground(cell.getBackground());
						}
						// Cells where column equals row + 1 are the diagonal of the matrix, an
						// element against itself, and are painted as separators, apart from row 0.
						if (row != 0 && row + 1 == column) {
							setBackground(CrossImpactStyles.SEPARATOR_COLOR);
						}
						return comp;
					}
				});
		t.setDefaultEditor(CrossImpactCell.class, new ImpactCellEditor(screenState));
		TableColumnModel colModel = new CrossImpactColumnModel();
		t.setColumnModel(colModel);
		t.setGridColor(GRID_COLOR);
		t.setIntercellSpacing(INTERCELL_SPACING);

		t.addMouseListener(mouseHandler);
		t.addKeyListener(new KeyAdapter() {
			// Enter works like a click but then also opens the cell for editing, whether or not a
			// new arrow was made.
			public void keyPressed(final KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					// Enter auf einem Paar von Elementen erzeugt eine Kante
					int row = table.getSelectedRow();
					if (row < 1 || row == table.getRowCount() - 1) {
						return;
					}
					int column = table.getSelectedColumn();
					if (column < 2) {
						return;
					}
					
					CrossImpactCell cell = (CrossImpactCell)tableModel.getValueAt(row, 1);
					CrossImpactCell columncell = (CrossImpactCell)tableModel.getValueAt(column - 1, 1);
					Element2 cellElement = cell.getElement();
					Element2 columnCellElement = columncell.getElement();
					Subsystem cellSubsystem = (Subsystem)diagram.getRef();
					if (cellElement == columnCellElement || cellElement instanceof Aggregate || columnCellElement instanceof Aggregate) {
						return;
					}
					// finde diagram of cellSubsystem
					if (cellElement.getParentElement() == columnCellElement.getParentElement()) {
						Diagram current = diagram(cellSubsystem);
						Box curFrom = box(cellElement, current);
						Box curTo = box(columnCellElement, current);
						boolean found = false;
						for (Arrow a : (List<Arrow>)current.getElementsByClassAndProperty(Arrow.class, "from", curFrom, 2)) {
							if (a.getTo() == curTo) {
								found = true;
								break;
							}
						}
						if (!found) {
							diagramControl.insertArrow(curFrom, curTo, 0, 0);
							tableModel.reload();
				        }
					}
					refresh(null);
					if (row > 0 && column > 1) {
						if (table.editCellAt(row, column)) {
							// Consuming the key only when editing has started keeps JTable's own
							// Enter binding from moving the selection away.
							e.consume();
						}
					}				
				}
			}
		});
		t.setSize(new Dimension(580, 395));
		// Typing into a selected cell starts editing, and an open edit is ended when the table
		// loses focus.
		t.putClientProperty("JTable.autoStartsEdit", Boolean.TRUE);
		t.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
		return t;
	}

	/**
	 * Baut die Tabelle und die Validierungsanzeige auf.
	 */
	protected void refreshPresentation() {
		// Rebuilds the panel each time: the table fills the growing top row and a new report list
		// sits in a fixed 40dlu bottom row.
		panel.removeAll();
		FormLayout cimContentLayout= new FormLayout("pref:grow", "top:pref:grow, bottom:40dlu");
		CellConstraints cc = new CellConstraints();
		JComponent report = ValidationResultViewFactory.createReportList(validationResults);
		panel.setLayout(cimContentLayout);
		panel.add(table, cc.xy(1, 1));
		panel.add(report, cc.xy(1, 2));
		panel.repaint();
	}

	/**
	 * Zeige das Diagram mit Subsystem.
	 */
	public void setAbstraction(final Object element) {
		// Anything but a Diagram is ignored.
		if (element instanceof Diagram) {
			if (diagram != null) {
				// Detaching before the diagram is replaced stops the old diagram's changes from
				// reaching the model.
				diagram.getRefGroup().removePropertyChangeListener(tableModel);
			}
			this.diagram = (Diagram)element;
			tableModel.setSubsystem((Subsystem)(diagram.getRef()));
			tableModel.setValidationListener(this.validationResults);
			tableModel.reload();
			table.setModel(tableModel);
			refreshPresentation();

			if (diagram != null) {
				diagram.getRefGroup().addPropertyChangeListener(tableModel);
			}
			// Column widths are set after the model is in place, so they apply to the columns of
			// the new subsystem.
			doTableLayout();
			
			// Auswahl auf Zelle 1|3 setzen
			if (tableModel.getRowCount() > 1 && tableModel.getColumnCount() > 3) {
				table.changeSelection(1, 3, false, false);
			}
		}
	}

	/**
	 * Returns the table model of this cim component.
	 */
	protected TableModel getTableModel(){
		return tableModel;
	}

	/**
	 * Bereitet das Tabellen Layout vor.
	 */
	private void doTableLayout() {
		table.doLayout();
		final TableColumnModel cm = table.getColumnModel();
		// Column 1, which holds the element names, gets 150 pixels and every other column 50; with
		// fewer than two columns, no widths are set.
		if (cm.getColumnCount() >= 2) {
			for (int i = 0; i < cm.getColumnCount(); i++) {
				final TableColumn column = cm.getColumn(i);
				if (i==1){
				column.setPreferredWidth(150);
				}else{
				column.setPreferredWidth(50);
				}
			}
		}
	}

	/**
	 * Looks up the arrow that references the interaction in its scenario, removes it, then
	 * refreshes the matrix model.
	 */
	public void removeFromModel(final Interaction interaction) {
		final Scenario scenario = (Scenario)interaction.getAncestorByClass(Scenario.class);
		final Arrow arrow = (Arrow)ModelUtilities.findReferenceOfClass(interaction, scenario, Arrow.class);
		removeFromModel(arrow);
		tableModel.refreshModel();
	}

	public void removeFromModel(final Arrow arrow) {
		final Interaction ref = (Interaction)arrow.getRef();
		// Arrows whose interaction is "derived", or that lack either end, are left in place
		// without notice.
		if (ref != null && !"derived".equals(ref.getType()) && arrow.getFrom()!=null && arrow.getTo()!=null) {
			diagramControl.removeFromModel(arrow);
		}
	}

	public Object getAbstraction() {
		return diagram;
	}

	public JComponent getPresentation() {
		return scrollPane;
	}

	/**
	 * Remove listeners with the model (diagram)
	 */
	public void dispose() {
		if (diagram != null) {
			diagram.getRefGroup().removePropertyChangeListener(tableModel);
		}
		tableModel.setSubsystem((Subsystem) null);
	}

	public JScrollPane getSender() {
		return senderPane;
	}

	/**
	 * The source is not read; both the matrix and the diagram view are revalidated, so a newly
	 * inserted arrow shows in both.
	 */
	public void refresh(final Object source) {
		panel.revalidate();
		panel.repaint();
		JComponent pc = diagramControl.getPresentation();
		pc.revalidate();
		pc.repaint();
	}

	/** finde cim-Diagram of subsystem */
	private Diagram diagram(final Subsystem cellSubsystem) {
		// Finds the diagram that references the subsystem within the subsystem's enclosing
		// scenario.
		return (Diagram)ModelUtilities.findReferenceOfClass(cellSubsystem, (Scenario)cellSubsystem.getAncestorByClass(Scenario.class), Diagram.class);
	}
	
	private Box box(final Element2 cellElement, final Diagram current) {
		// Finds the box that stands for the element in the given diagram.
		return (Box)ModelUtilities.findReferenceOfClass(cellElement, current, Box.class);
	}

}
