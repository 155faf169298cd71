package de.fenmedor.gui.tools;

import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.tools.explorer.ModelDropTarget;
import de.fenmedor.gui.tools.explorer.ModelExplorerTool;
import de.fenmedor.gui.tools.olap.explorer.OlapDropTargetListener;
import de.fenmedor.model.elems.Diagram;

import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;

import org.jgraph.JGraph;

/**
 * A drop target listener for a JGraph onto whose canvas any objects could 
 * be dropped. The dropped string starts with its type, followed by a NUL
 * character and the data, which is passed to the handler for that type.
 * <p>
 * Currently the following drop types are supported:<br>
 * <ul>
 * <li><em>MODEL</em> - any object of an application model;
 * <li><em>OLAP</em> - an OLAP value.
 * </ul>
 * 
 */
public class DiagramDropTarget extends DropTargetAdapter {
	/**
	 * Handles OLAP drops.
	 */
	private OlapDropTargetListener olapDropHandler;
	/**
	 * Handles any objects of an application model.
	 */
	private ModelDropTarget modelDropHandler;
	
	public DiagramDropTarget(JGraph graph,
							 Diagram diagram,
							 ScreenState2 screenState) {
		ModelExplorerTool explorerTool;
		// The explorer tool must be registered under this name, because its scroll pane is needed
		// right away.
		explorerTool = (ModelExplorerTool)screenState.getMethods()
                                            .findTool("ModelExplorerTool");
		
		olapDropHandler = new OlapDropTargetListener(graph, diagram, screenState);
		modelDropHandler = new ModelDropTarget(screenState, diagram, explorerTool.getExplorer());
	}
    
	public void drop(DropTargetDropEvent dropEvent) {
    	Transferable tr = dropEvent.getTransferable();
    	DataFlavor[] flavors = tr.getTransferDataFlavors();
  
    	// Drops that offer no string flavor are ignored without any notice.
    	if (!hasStringFlavor(flavors)) {
    		return;
    	}
    	String stringData = null;
    	try {
    		// If reading the data fails, it stays null and the drop is ignored.
    		stringData = (String)tr.getTransferData(DataFlavor.stringFlavor);
    	} catch(Exception e) {
    	}
  
    	if (stringData == null) {
    		return;
    	} else {
    		// The NUL character ends the type prefix; drops without one are ignored.
    		int typeEndIndex = stringData.indexOf(0);
    		if (typeEndIndex < 0) {
    			return;
    		} else {
    			String type = stringData.substring(0, typeEndIndex);
    			Point loc = dropEvent.getLocation();
    			// Unknown types are ignored; each handler receives only the text after the NUL.
    			if ("OLAP".equals(type)) {
    				olapDropHandler.onDrop(stringData.substring(typeEndIndex+1), loc);
    			} else if ("MODEL".equals(type)) {
    				modelDropHandler.drop(stringData.substring(typeEndIndex+1), loc, dropEvent.getDropAction()); 
    			}
    		}
    	}
	}
	
    private boolean hasStringFlavor(DataFlavor[] flavors) {
        for (int i = 0; i < flavors.length; i++) {
            if (DataFlavor.stringFlavor.equals(flavors[i])) {
                return true;
            }
        }
        return false;
    }
}
