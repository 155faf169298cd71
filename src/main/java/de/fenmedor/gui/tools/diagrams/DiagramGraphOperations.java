package de.fenmedor.gui.tools.diagrams;

import de.fenmedor.DiagramProvider;
import de.fenmedor.methods.graph.IPath;
import de.fenmedor.model.elems.Diagram;

import java.awt.geom.Point2D;
import java.util.List;

import org.jgraph.graph.DefaultGraphCell;

/**
 * Diese Interface beschreibt Operation, die auf Diagram Cells angewendet werden
 * können.
 */
public interface DiagramGraphOperations extends DiagramProvider {
	 
	/**
	 * Legt im Graph eine Instanz der angeforderten Typen bei den angegebenen PositionsKoordinaten an.
     *
	 * @param pos
	 * @param type
	 * @param cellName
	 * @param modelDiagram
	 */
	public DefaultGraphCell createCell(Point2D pos, Class type, String cellName,
			Diagram modelDiagram) ;
	
	/**
	 * Add the given list of <code>Cell</code>s to the graph.
     *
	 * @param cells the <code> DiagramCell</code>s to be added
	 * @param modelElement
	 */
	public void addCells(List cells, Diagram modelElement);

	/**
	 * Selection of the given cells within the given diagram.
     */
    public List selectCells(List cells, Diagram dia);

    /**
     * Resizes the diagram view to the given width and height in pixels.
     */
    public void resizeTo(int width,int height);

    /**
     * Returns the layout provider used by these diagram operations.
     */
    public DiagramKitProvider getLayout();

    public IPath getPath();
}
