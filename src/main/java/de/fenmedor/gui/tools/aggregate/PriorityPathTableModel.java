package de.fenmedor.gui.tools.aggregate;

import de.fenmedor.i18n.I18N;
import de.fenmedor.model.elems.Model;
import de.fenmedor.model.elems.Producer;
import de.fenmedor.model.elems.ProducerGroup;
import de.fenmedor.model.elems.Subsystem;
import de.fenmedor.model.util.AggregateUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

public class PriorityPathTableModel extends AbstractTableModel implements TableModelListener {
	private Logger logger = Logger.getLogger(getClass().getPackage().getName());
	/** Maps lists of paths to priority numbers (integers)*/
	private Map pathsByPriority = null;
	private Object[][] cells;

	/** Number of columns */
	private int columnCount = 2;
	
	private ProducerGroup producerGroup;
	
	private final List tableModels = new ArrayList();
	
	/** Constructor, that fills the list of lists with the paths from subsystems (if exist)
	 *  to producers in the model */
	public PriorityPathTableModel(Model model) {
		// pathsByPriority is always null at this point in the constructor, so the paths are built
		// every time.
		if (pathsByPriority == null){
			this.buildPaths(model);
			this.producerGroup=model.getProducerGroup();
		}
		this.rebuildCells();
	}

	/**
	 * @param model table model to be updated when the cells are rebuilt
	 */
	protected void addTableModel(TableModel model) {
		this.tableModels.add(model);
	}

	private void rebuildCells() {	
		// One row per map entry; rows are looked up by priority 0..size-1, so priorities outside
		// that range or with gaps leave rows empty.
		cells = new Object[pathsByPriority.size()][this.columnCount];
		for (int i = 0; i < pathsByPriority.size(); i++){
			
			//get the path of priority p (current loop variable)
			List path = (List) pathsByPriority.get(new Integer(i));
			if (path != null){
				// Path columns are 0..columnCount-3. Example: columnCount 4 gives path columns 0
				// and 1, the producer name in 2 and the priority in 3.
				for (int j = 0; j <= columnCount - 3; j++){
					if ( j < path.size() - 1) {
						// Element 0 of a path is the producer, so path column j shows element j+1,
						// the subsystem names from the outside in.
						cells[i][j] = path.get(j+1);
					}else {
						if (j == 0){
							// An empty first path column holds a blank so it is not null.
							cells[i][j] = " ";
						}
					}
				}
					Producer aProducer = (Producer) path.get(0);
					this.cells[i][columnCount - 2]= aProducer.getName();
					this.cells[i][columnCount - 1]= i;
				
					//update the registered table models with the producer settings
					for(int t=0;t<this.tableModels.size();t++) {
						TableModel model = (TableModel) tableModels.get(t);
						// Registered models are updated at the same row index, which this row's
						// priority i is.
						model.setValueAt(aProducer.getName(),i,0);
						model.setValueAt(aProducer.getPriority(),i,1);
					}
			}
		}
	}

	/** Fills the map of paths by priority */
	private Map buildPaths(Model model) {		
		this.pathsByPriority = new HashMap();
				
		List producers = model.getElementsByClass(Producer.class);
		for (int i = 0; i < producers.size(); i++){
			ArrayList paths = new ArrayList(1);
			Producer producer = (Producer) producers.get(i);
			paths.add(0,producer);
			// Producers are keyed by priority; a later put with the same priority replaces the
			// earlier path, so producers inside subsystems override top-level entries.
			pathsByPriority.put(producer.getPriority(), paths);	
		}
		List subsystems = model.getElementsByClass(Subsystem.class);
		for (int i = 0; i < subsystems.size(); i++){
			ArrayList startPath = new ArrayList();
			//check recursive to find deepest Subsystems level

			this.ensureColumnCount(this.collectPaths((Subsystem)subsystems.get(i),3,startPath));
		}		
		
		return pathsByPriority;
	}
	
	//helping method for recursive traversing in the subsystem hierarchy
	private int collectPaths(Subsystem sub, int pathLength, ArrayList pathSoFar){
		//The deepest reached level within a path
		int result = 0;

		pathSoFar.add(sub.getName());
		List producers = sub.getElementsByClass(Producer.class);
		for (int j = 0; j < producers.size(); j++){

			// Each producer gets its own copy so later additions to pathSoFar do not change stored
			// paths.
			ArrayList paths = new ArrayList(pathSoFar);
			Producer producer = (Producer) producers.get(j);
			
			//alle Teilpfade fuellen
			paths.add(0 ,producer);
								
			pathsByPriority.put(producer.getPriority(), paths);	
		}
		List subsystems = sub.getElementsByClass(Subsystem.class);
		if (subsystems.size() > 0){
			
			for (int k = 0; k < subsystems.size(); k++){
				//put in new Pathlength number
				int tmp = this.collectPaths((Subsystem)subsystems.get(k),pathLength +1, new ArrayList(pathSoFar));
				result = Math.max(tmp, result);
			}
		}
		
		// Returns the greatest column count needed in this subtree, at least this level's
		// pathLength.
		return Math.max(pathLength, result);
	}

	private void ensureColumnCount(int maxColumnCount) {
		this.columnCount = Math.max(this.columnCount, maxColumnCount);
	}
	
	/**
	 * Swaps the priorities of the producers with the priorities p1 and p2,
	 * swaps their paths, rebuilds the cells and tells the listeners.
	 * @param p1
	 * @param p2
	 */
	public void swapPriorities(int p1, int p2) {
		Producer producer1 = this.producerGroup.getProducerByPriority(p1);
		Producer producer2 = this.producerGroup.getProducerByPriority(p2);
		
		if (producer1 == null || producer2 == null){
			return ;
		}
			
		// Priorities are swapped in the model first, then dependent aggregate formulas are
		// rebuilt, then the cached paths are swapped to match.
		producer1.setPriority(new Integer(p2));
		producer2.setPriority(new Integer(p1));
		
		List influencedProducers = AggregateUtilities.getProducersBetweenPriorities(producer1, producer2);
		if(influencedProducers != null){
			logger.log(Level.INFO, "PriorityTableModel.change Priority; influenced size = "+influencedProducers.size());
			for (int n = 0; n < influencedProducers.size(); n++) {
				AggregateUtilities.rebuildAggregateFormulas((Producer)influencedProducers.get(n));
			}
			
		}

		ArrayList path1 = (ArrayList)this.pathsByPriority.get(p1);
		this.pathsByPriority.remove(new Integer(p1));
		
		ArrayList path2 = (ArrayList)this.pathsByPriority.get(p2);
		this.pathsByPriority.remove(new Integer(p2));
		
		
		// The path stored under p1 moves to p2 and the reverse, keeping the map keyed by current
		// priority.
		this.pathsByPriority.put(p2,path1);
		this.pathsByPriority.put(p1,path2);
		
	

		this.rebuildCells();
		this.fireTableDataChanged();

	}

	public boolean isCellEditable(int row, int column) {
		return false;
	}

	public void setValueAt(Object aValue, int row, int column) {
		if(row >= 0 && row < cells.length){
			cells[row][column] = aValue;
		} else {
			return;
		}
		
	}
	
	
	
	public String getColumnName(int column) {
		if(column < this.columnCount && column >= 0){
			if (column == this.columnCount - 1) {
				return I18N.get("GUI").getString("ProducerPropertiesControl.priority.priority_complete");				
			}else if (column == this.columnCount - 2) {
				return I18N.get("GUI").getString("ProducerPropertiesControl.priority.column_complete");
			}else {
				return I18N.get("GUI").getString("ProducerPropertiesControl.priority.path");				
			}

		} else {
			return "ERROR";
		}
	}
	/**
	 * @see javax.swing.table.TableModel#getRowCount()
	 */
	public int getRowCount() {
		return this.cells.length;
	}
	/**
	 * @see javax.swing.table.TableModel#getColumnCount()
	 */
	public int getColumnCount() {
		return this.columnCount;
	}
	/**
	 * @see javax.swing.table.TableModel#getValueAt(int, int)
	 */
	public Object getValueAt(int row, int column) {
		return this.cells[row][column];
	}


	public Class getColumnClass(int columnIndex) {
		// The class is taken from the first row; an empty column reports String.
		if (this.getValueAt(0, columnIndex) == null){
			return String.class;
		} else {
			return this.getValueAt(0, columnIndex).getClass();
		}

	}

	public void tableChanged(TableModelEvent e) {

	}

}
