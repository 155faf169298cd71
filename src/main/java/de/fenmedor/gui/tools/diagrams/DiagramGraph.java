package de.fenmedor.gui.tools.diagrams;

import de.fenmedor.gui.tools.diagrams.kits.DiagramKitApi;
import de.fenmedor.model.elems.Element2;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.KeyboardFocusManager;

import javax.swing.SwingUtilities;

import org.jgraph.JGraph;
import org.jgraph.graph.CellView;
import org.jgraph.graph.DefaultGraphCell;
import org.jgraph.graph.DefaultGraphModel;

/**
 * The graph component that shows a diagram: the kit set on it creates the cell views and the
 * selection model.
 */
public class DiagramGraph extends JGraph {

	/**
	 * One factory for the graph's whole life; setKit only changes its kit.
	 */
	private final DiagramCellViewFactory viewFactory = new DiagramCellViewFactory();
	private DiagramKitApi kit;
	private IDiagramControl control;
	private boolean highlightMode;
	private String backgroundDiagram;
	private Component focusedAtRemove;

	public DiagramGraph() {
		super(new DefaultGraphModel());
		// The factory is set before any cell is inserted, so every view comes from the kit.
		getGraphLayoutCache().setFactory(viewFactory);
		// an arrow drawn with the mouse ends at the port of the box under the pointer
		setJumpToDefaultPort(true);
	}

	public DiagramGraph(IDiagramControl control) {
		this();
		this.control = control;
	}

	/**
	 * Lets the kit create the views of the cells inserted from now on, and the selection model.
	 */
	public void setKit(DiagramKitApi kit) {
		this.kit = kit;
		viewFactory.setKit(kit);
		// Each kit brings its own selection model, which replaces the one the graph had.
		setSelectionModel(kit.createSelectionModel(this));
	}

	/**
	 * The text of a cell is the one the kit gives its model element (a box its factor's name, an
	 * arrow its polarity).
	 */
	@Override
	public String convertValueToString(Object value) {
		// The value may be a view or the cell itself; both lead to the same cell.
		Object cell = (value instanceof CellView) ? ((CellView) value).getCell() : value;
		if (kit != null && cell instanceof DefaultGraphCell
				&& ((DefaultGraphCell) cell).getUserObject() instanceof Element2) {
			String text = kit.convertToString((Element2) ((DefaultGraphCell) cell).getUserObject());
			// A null text from the kit is shown as an empty string.
			return (text == null) ? "" : text;
		}
		return super.convertValueToString(value);
	}

	public void zoomBy(float factor) {
		// Scaling multiplies: zoomBy(2) twice from 1.0 gives 4.0.
		setScale(getScale() * factor);
	}

	public void resetScale() {
		setScale(1.0);
	}

	/**
	 * In highlight mode the selected cells are drawn in the highlight colour.
	 */
	public void setHighlightMode(boolean highlightMode) {
		this.highlightMode = highlightMode;
		// Red in highlight mode, green otherwise.
		setHighlightColor(highlightMode ? Color.RED : Color.GREEN);
		repaint();
	}

	/**
	 * Names the diagram drawn behind this one; its name is shown in the top left corner.
	 */
	public void setBackgroundDiagram(String name) {
		this.backgroundDiagram = name;
		repaint();
	}

	/**
	 * Starts editing the selected cell, or stops any editing. A cell already being edited keeps
	 * its editor (restarting would cancel it, and a cancelled new box is removed).
	 */
	public void setEditing(boolean editing) {
		if (editing && getSelectionCell() != null) {
			if (getEditingCell() == getSelectionCell()) {
				return;
			}
			startEditingAtCell(getSelectionCell());
		} else {
			stopEditing();
		}
	}

	/**
	 * The main area is built anew on each model change: a name editor open then takes the keyboard
	 * focus as at the start of editing, else the graph keeps the focus it had when taken out.
	 */
	@Override
	public void removeNotify() {
		Component owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
		// Only a focus owner inside this graph, such as an open editor, is remembered; focus
		// elsewhere in the window is left alone.
		focusedAtRemove = (owner != null && SwingUtilities.isDescendingFrom(owner, this)) ? owner : null;
		super.removeNotify();
	}

	@Override
	public void addNotify() {
		super.addNotify();
		if (isEditing()) {
			// Looks up the existing view without creating one, and lets its editor take the focus
			// as at the start of editing.
			getGraphLayoutCache().getMapping(getEditingCell(), false).getEditor().shouldSelectCell(null);
		} else if (focusedAtRemove != null) {
			focusedAtRemove.requestFocusInWindow();
		}
		// Cleared so that a later add does not restore a stale focus.
		focusedAtRemove = null;
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (backgroundDiagram != null) {
			g.setColor(Color.LIGHT_GRAY);
			// Drawn after the cells, so it lies over them; with an ascent of 12, the baseline is
			// at y = 14, and the text starts 5 pixels from the left edge.
			g.drawString(backgroundDiagram, 5, g.getFontMetrics().getAscent() + 2);
		}
	}
}
