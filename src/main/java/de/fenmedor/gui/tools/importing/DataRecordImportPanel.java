package de.fenmedor.gui.tools.importing;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import de.fenmedor.gui.DialogFactory;
import de.fenmedor.gui.WaitDialogThread;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.swing.DecisiveLabel;
import de.fenmedor.gui.swing.StyledButton;
import de.fenmedor.gui.tools.diagrams.DiagramKitFactory;
import de.fenmedor.gui.wizard.WizardPanel;
import de.fenmedor.i18n.I18N;
import de.fenmedor.i18n.IMessageBundle;
import de.fenmedor.methods.ComponentLookup;
import de.fenmedor.methods.editor.EditingUtilities;
import de.fenmedor.methods.editor.SubsystemEditor;
import de.fenmedor.methods.importer.XlsTableSource;
import de.fenmedor.model.elems.Arrow;
import de.fenmedor.model.elems.Box;
import de.fenmedor.model.elems.Coord;
import de.fenmedor.model.elems.Diagram;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Interaction;
import de.fenmedor.model.elems.Model;
import de.fenmedor.model.elems.Project;
import de.fenmedor.model.elems.Subsystem;
import de.fenmedor.model.elems.XLSData;
import de.fenmedor.model.util.ModelUtilities;
import de.fenmedor.undo.UndoStorage;
import de.fenmedor.undo.UndoTransaction;
import de.fenmedor.util.LogConfigurator;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;

/**
 * Die ImportPanel-Klasse beschreibt einen Panel innerhalb eines Wizard-Tools,
 * das Importieren der Datens&auml;tze. Hier werden zun&auml;chst die
 * Tabellen aufgelistet und man kann auf Eintrag in dieser Liste klicken,
 * um die Tabelle zu bekommen.
 *
 * <p>Die Klasse verwaltet die Kopplungslogik zwischen den Spalten der
 * Tabelle (Subsysteme, Faktoren, Verbindungen). Diese Logik wird beim Import
 * ber&uuml;cksichtigt.
 */
public class DataRecordImportPanel extends WizardPanel {

	/** Mit diesen Button kann die Tabelle mit den Records importiert werden. */
	private StyledButton importButton;

	/** Auswahlliste der Tabellen der Datenquelle. */
	private JComboBox subsystemBox;

	/** Die Tabelle mit den XLS-Daten. */
	private JTable table;

	/** Screen state of the application. */
	private ScreenState2 guiContext;

	/** SubsystemEditor tool. */
	private SubsystemEditor subsystemEditor;

	/** The model element. */
	private Model model;

	/** The current project. */
	private Project project;

	/** Diagram of the model. */
	private Diagram diagram;

	/** The diagram tool. */
	private DiagramKitFactory diagramTool;

	/** The table model. */
	private ImportTableModel tableModel;

	/** Source of the imported table data. */
	private XlsTableSource importer;

	/** Holds coordinate base locations for subsystems. */
	private Map startCoords = new HashMap();

	private Map nextCoords = new HashMap();
	private Map subsystemsByName = new HashMap();
	private Map boxesByName = new HashMap();
	private Map diagramsBySubsystem = new HashMap();

	/** Maps each diagram to a HashMap<Integer :location, Box>. */
	private Map positionMaps = new HashMap();

	private StyledButton clearTypeButton;
	private StyledButton clearConnectionsButton;
	private XLSData xlsData;
	private static final IMessageBundle messages =
			I18N.get("GUI");

	/**
	 * Creates the data import panel for the given table data.
	 */
	public DataRecordImportPanel(XLSData xlsData, ScreenState2 guiContext) {
		super(messages.getString("DataRecordImportPanel.title"), false);
		this.guiContext = guiContext;
		this.xlsData = xlsData;
		importer = new XlsTableSource(xlsData);
		initServices();
		setContent(createPanel());
	}

	/** Get a reference to needed services. */
	private void initServices() {
		ComponentLookup methods = guiContext.getMethods();
		subsystemEditor = (SubsystemEditor)methods.findComponent("SubsystemEditing");
		diagramTool = (DiagramKitFactory)methods.findTool("DiagramTool");
	}

	/**
	 * Initialisiert die Oberflaeche.
	 *
	 * @return das Panel
	 */
	private JComponent createPanel() {
		FormLayout layout =
				new FormLayout("pref,10dlu,120dlu,pref:grow", "pref,5dlu,pref:grow,5dlu,pref");
		CellConstraints cc = new CellConstraints();
		PanelBuilder builder = new PanelBuilder(layout);
		builder.add(new DecisiveLabel(messages.getString("DataRecordImportPanel.selectTable")), cc.xy(1, 1));
		subsystemBox = createSubsystemBox();
		builder.add(subsystemBox, cc.xy(3, 1));
		builder.add(new JScrollPane(createTable()), cc.xyw(1, 3, 4));
		importButton = new StyledButton(messages.getString("DataRecordImportPanel.importLabel"));
		clearTypeButton = new StyledButton(messages.getString("DataRecordImportPanel.clearTypeLabel"));
		clearTypeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Clearing changes only the in-memory settings. They are stored on the next import
				// or save.
				tableModel.clearTypes();
				tableModel.fireTableDataChanged();
			}
		});
		clearConnectionsButton = new StyledButton(messages.getString("DataRecordImportPanel.clearConnectionsLabel"));
		clearConnectionsButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				tableModel.clearConnections();
				tableModel.fireTableDataChanged();
			}
		});
		JPanel panel = new JPanel();
		panel.add(clearTypeButton);
		panel.add(clearConnectionsButton);
		panel.add(importButton);
		builder.add(panel, cc.xyw(1, 5, 4));
		addImportListener(importButton);
		return builder.getPanel();
	}

	/**
	 * Returns the Box for the given factor name or null if there
	 * is no box for a factor with this name.
	 *
	 * @param factorName name of the factor to find
	 * @return the Box for the given factor name
	 */
	private Box findBox(String factorName) {
		// Found boxes are cached by name. Only internal boxes that refer to a Factor are matched,
		// so subsystem boxes and ghost copies are never returned.
		Box result = (Box)boxesByName.get(factorName);
		if (result == null) {
			// search in all boxes in the model
			List boxes = ModelUtilities.getScenario(model).findElementsByClass(Box.class);

			for (int i = 0; i < boxes.size(); i++) {
				Box b = (Box)boxes.get(i);
				if ((b.getRef() instanceof Factor) && (factorName.equals(b.getName()))
						&& b.isInternal()) {
					result = b;
					boxesByName.put(factorName, result);
					break;
				}
			}
		}
		return result;
	}

	/**
	 * This method connects two boxes with the given interaction.
	 *
	 * @param fromBox box of the source factor
	 * @param fromFactor the source factor
	 * @param toBox box of the destination factor
	 * @param toFactor the destination factor
	 * @param strength the interaction strength
	 */
	private void connectBoxes(Box fromBox, Factor fromFactor, Box toBox, Factor toFactor,
			int strength) {
		Subsystem fromSubsystem = (Subsystem)fromFactor.getParentElement();
		Subsystem toSubsystem = (Subsystem)toFactor.getParentElement();
		// create interaction for both arrows
		Interaction interaction = EditingUtilities.createInteraction(this.model, fromFactor,
				toFactor, null, "information");
		// clamp strength to [-100, 100]
		if (strength > 100) {
			strength = 100;
		} else if (strength < -100) {
			strength = -100;
		}
		interaction.setPolarity((strength > 0) ? 1
				: -1);
		interaction.setStaticImpact(strength);
		if (fromSubsystem == toSubsystem) {
			// both factors belong to the same subsystem
			// get/find diagram for this subsystem
			Diagram d = diagramOf(fromSubsystem);
			Coord fromCoord = fromBox.getCoord();
			Coord toCoord = toBox.getCoord();
			// Boxes in the same diagram row are connected directly. Otherwise a copy ("ghost") of
			// the destination is placed to the right of the source box, in the source row.
			if (fromCoord.getYpos() == toCoord.getYpos()) {
				// both boxes are on the same row, connect them directly
				EditingUtilities.createArrowAlias(d, fromBox, toBox, interaction);
			} else {
				// we have to find a destination for the 'to' factor
				Element2 slot = findFreeSlot(d, fromBox, toFactor);
				Box b = null;
				if (slot instanceof Box) {
					// free place is already occupied by given factor
					b = (Box)slot;
				} else if (slot instanceof Coord) {
					Coord coord = (Coord)slot;
					// use this location to place factor box here
					b = new Box();
					b.setRef(toFactor);
					b.setGhost(true);
					d.addElement(b);
					b.addElement(coord);
					registerBox(b, coord, d);
				}
				// create arrow from 'from' to this newly
				// created box
				if (b != null) {
					EditingUtilities.createArrowAlias(d, fromBox, b, interaction);
				}
			}
		} else {
			// the two factors are located in different subsystems
			if (!isAncestor(fromSubsystem, toSubsystem)) {
				// the destination subsystem does not contain the source subsystem,
				// so we add the source factor to the diagram of the destination
				addCrossArrow(toSubsystem, fromFactor, toBox, fromBox, toBox, interaction);
			}
			if (!isAncestor(toSubsystem, fromSubsystem)) {
				// the source subsystem does not contain the destination subsystem,
				// so we add the destination factor to the diagram of the source
				addCrossArrow(fromSubsystem, toFactor, fromBox, fromBox, toBox, interaction);
			}
		}
	}

	/**
	 * Adds an arrow for the given interaction to the diagram of the given
	 * subsystem, using a box for the given factor next to the given box.
	 */
	private void addCrossArrow(Subsystem ss, Factor factor, Box box, Box fromBox, Box toBox,
			Interaction interaction) {
		Diagram d = diagramOf(ss);
		Element2 slot = findFreeSlot(d, box, factor);
		Box b = null;
		if (slot instanceof Box) {
			// free place is already occupied by given factor
			b = (Box)slot;
		} else if (slot instanceof Coord) {
			Coord coord = (Coord)slot;
			// use this location to place factor box here
			b = new Box();
			b.setRef(factor);
			d.addElement(b);
			b.addElement(coord);
			registerBox(b, coord, d);
		}
		// create arrow from 'from' to this newly
		// created box
		if (b != null) {
			Arrow arrow = new Arrow();
			arrow.setRef(interaction);
			// The caller passes box == fromBox when the missing factor is the destination. The
			// arrow direction therefore always follows the interaction, whichever side was placed.
			if (box == fromBox) {
				arrow.setFrom(fromBox);
				arrow.setTo(b);
			} else {
				arrow.setFrom(b);
				arrow.setTo(toBox);
			}
			d.addElement(arrow);
		}
	}

	/**
	 * Returns true when 'parent' is any level parent of 'child'.
	 *
	 * @param child the element to check
	 * @param parent the element to look for in parents of 'child'
	 * @return true, when parent is a parent of child
	 */
	private boolean isAncestor(Element2 child, Element2 parent) {
		// Walks the parent chain upward from child, excluding child itself. It ends at the root,
		// whose parent is null, so an element is never its own ancestor.
		while (true) {
			child = child.getParentElement();
			if (child == null) {
				return false;
			} else {
				if (child == parent) {
					return true;
				}
			}
		}
	}

	/**
	 * Tries to find and return a free location or the location
	 * where the factor is already located for the given factor.
	 *
	 * @param d the diagram to search in
	 * @param fromBox the source box
	 * @param toFactor the destination factor
	 * @return the box of the factor or the coordinates of a free location
	 */
	private Element2 findFreeSlot(Diagram d, Box fromBox, Factor toFactor) {
		Map positionMap = (Map)positionMaps.get(d);
		// A diagram with no registered boxes gets the fixed start position 60,60.
		if (positionMap == null) {
			// no positions known for this diagram yet
			return new Coord(60, 60);
		}
		// get position of fromBox
		Coord fromCoord = fromBox.getCoord();
		// calculate next location right to fromBox
		int cx = fromCoord.getXpos() + 180;
		int cy = fromCoord.getYpos();
		Box b = null;
		while (true) {
			b = (Box)positionMap.get(positionKey(cx, cy));
			if (b == null) {
				// free slot
				break;
			} else {
				if (b.getRef() == toFactor) {
					// res is already present
					return b;
				}
				cx += 180;
			}
		}
		// we return a free slot
		return new Coord(cx, cy);
	}

	/**
	 * Creates a factor box for each factor name of the activated
	 * columns that couldn't be found yet.
	 *
	 * @param columnSubsystemNames the names of the table columns
	 * @param matrix the table content
	 * @param checkMatrix the import settings for each column
	 */
	private void createSubsystemBoxes(String[] columnSubsystemNames, String[][] matrix,
			Object[][] checkMatrix) {
		for (int col = 0; col < matrix.length; col++) {
			for (int row = 0; row < matrix[col].length; row++) {
				if (isTrue(checkMatrix[row][2])) {
					// this column is activated for the given target
					String factorName = matrix[col][row];
					if ((factorName != null) && (factorName.length() != 0)) {
						// we have a factor name
						// search existing factor to connect
						Box box = findBox(factorName);
						// create factor/box/coord
						if (box == null) {
							Subsystem ss = findSubsystemBefore(columnSubsystemNames, matrix,
									checkMatrix, col, row);

							// search an empty location on the model
							Integer[] coord = nextCoordsFor(ss);
							// create the factor on next coords
							createBox(coord, ss, factorName);
							// set coordinates of the appropriate model to next position
							// right for the new entry
							advanceRow(coord);
						}
					}
				}
			}
			// advance all rows for the next column
			Collection values = nextCoords.values();
			// After each column, every subsystem row cursor that has moved off its start x moves
			// down one row, 120 units, and back to x=60. Cursors still at 60 stay where they are,
			// so empty columns do not leave blank rows.
			for (Iterator i = values.iterator(); i.hasNext();) {
				Integer[] coord = (Integer[])i.next();
				if (coord[0].equals(60)) {
					continue;
				}
				coord[0] = 60;
				coord[1] += 120;
			}
		}
	}

	/**
	 * Searches going backwards in the given table to find a matching 
	 * subsystem name to be used as factors subsystem. When no subsystem
	 * could be found the model will be returned.
	 *
	 * @param subsystemNames the names of the table columns
	 * @param matrix the table content
	 * @param checkMatrix the import settings for each column
	 * @param col the row index in the table content
	 * @param row the column index to start searching at
	 * @return the subsystem found or the model
	 */
	private Subsystem findSubsystemBefore(String[] subsystemNames, String[][] matrix,
			Object[][] checkMatrix, int col, int row) {
		// search for the Subsystem for this column
		Subsystem s;
		// Searches back from the current index for the nearest column marked as a subsystem. A
		// "values as subsystems" flag wins over a "column as subsystem" flag at the same index. If
		// none is found, the model itself is used.
		for (int i = row; i >= 0; i--) {
			// search for a matching subsystem column
			{
				if (isTrue(checkMatrix[i][1])) {
					s = findSubsystem(matrix[col][i]);
					return s;
				}
				if (isTrue(checkMatrix[i][0])) {
					s = findSubsystem(subsystemNames[i]);
					return s;
				}
			}
		}
		return model;
	}

	/**
	 * This method add a factor to the current model with the given name
	 * on the given coordinates.
	 *
	 * @param coords the coordinates of the new box
	 * @param ss the subsystem to add the factor to
	 * @param factorName the name of the factor
	 */
	private void createBox(Integer[] coords, Subsystem ss, String factorName) {
		// create factor
		if (ss == null) {
			// there is no subsystem for this
			return;
		}
		// check if box already exists
		if (findBox(factorName) != null) {
			// already there
			return;
		}
		Coord coord = new Coord(coords[0].intValue(), coords[1].intValue());
		Factor factor = new Factor();
		ss.addElement(factor);
		// create box for diagram of ss
		Box b = new Box();
		b.setRef(factor);
		b.setName(factorName);
		b.addElement(coord);
		Diagram dia = diagramOf(ss);
		dia.addElement(b);
		// put these elements into list of known objects
		boxesByName.put(factorName, b);
		registerBox(b, coord, dia);
	}

	private void registerBox(Box b, Coord c, Diagram d) {
		Map positionMap = (Map)positionMaps.get(d);
		if (positionMap == null) {
			// add a new position map for this diagram
			positionMap = new HashMap();
			positionMaps.put(d, positionMap);
		}
		int key = positionKey(c.getXpos(), c.getYpos());
		positionMap.put(key, b);
	}

	private int positionKey(int xpos, int ypos) {
		// Packs a position into one int key, y in the upper 16 bits and x in the lower 16. For
		// example x=240, y=180 gives (180 << 16) | 240 = 11796720. Two positions share a key only
		// if x reaches 65536 or more, so the fixed 180 and 120 step widths keep keys distinct.
		return (ypos << 16) | xpos;
	}

	private boolean isTrue(Object value) {
		if (value instanceof Boolean) {
			return ((Boolean)value).booleanValue();
		} else {
			return false;
		}
	}
	
	/**
	 * Returns the column as a String array for the given
	 * matrix for the given column index.
	 *
	 * @param matrix the table content
	 * @param index the column index
	 * @return the values of the column
	 */
	private String[] column(String[][] matrix, int index){
	    String[] result= new String[matrix.length]; 
	    for (int i=0; i<result.length; i++){
	        result[i]= matrix[i][index];
	    }
	    return result;
	}

	/**
	 * This method imports records according to the specification
	 * in the dialog.
	 */
	private void importRecords(Object[][] checkMatrix) {
		// get model and diagram for creating stuff
		model = ModelUtilities.getScenario(xlsData).getModel();
		subsystemsByName.clear();
		boxesByName.clear();
		diagramsBySubsystem.clear();
		positionMaps.clear();
		
		
		String[] columnSubsystemNames = importer.getColumnNames();
		String[][] matrix = importer.getTableContent();
		// An empty column-name array or an empty table shows an error and nothing is changed, and
		// no transaction is opened.
		if (isEmptyValue(columnSubsystemNames) || isEmptyValue(matrix)) {
			// nothing to import
			LogConfigurator.getErrorHandler().userError("DataRecordImportPanel.nothing_to_import", new Object[0]);
			return;
		}
		// get the diagram of the model
		diagram = diagramOf(model);
		// import records
		
		UndoStorage undo= xlsData.getStorage();
    	String msg="Import Record Data";
    	// All model changes made by the import form one undo transaction. Any exception is handed
    	// to the transaction, and finish() plus closing the progress dialog always run.
    	UndoTransaction tx = undo.createEdit(msg,true );
    	WaitDialogThread pd = new WaitDialogThread();
    	try{
    		pd.start();
			
			// Order matters here. Subsystems are created first, so that factor placement can find
			// its subsystem. Factor boxes come next, so that interactions can look up both of
			// their boxes by name.
			for (int col = 0; col < matrix[0].length; col++) {
				// import one column at a time
				importColumn(columnSubsystemNames, checkMatrix, col, column(matrix, col), matrix);
			}
			// import all subsystems being present after importing all columns
			createSubsystemBoxes(columnSubsystemNames, matrix, checkMatrix);
			// now import through the interaction matrix coding
			importInteractions(checkMatrix, matrix);
			List diagrams = project.findElementsByClass(Diagram.class);
			for (int i = 0; i < diagrams.size(); i++) {
				Diagram d = (Diagram)diagrams.get(i);
				subsystemEditor.refreshDiagram(d);
			}
			diagramTool.select((Object)null);
		}
    	catch(Exception ex){
    		tx.rollback(ex,msg);
    	}
    	finally{
    		tx.end();
    		pd.destroy();
    	}
	}

	private void importInteractions(Object[][] checkMatrix, String[][] matrix) {
		for (int col = 0; col < checkMatrix.length; col++) {
			// Strength entries start at index 3, so row - 3 is the index of the destination
			// column.
			for (int row = 3; row < checkMatrix[col].length; row++) {
				Object o = checkMatrix[col][row];
				if (o instanceof Integer) {
					int i = ((Integer)o).intValue();
					importInteraction(i, col, row - 3, matrix);
				}
			}
		}
	}

	/**
	 * This method imports the given interaction from the given table
	 * (in the given model, diagram).
	 *
	 * @param strength the interaction strength
	 * @param from the index of the column with the source factors
	 * @param to the index of the column with the destination factors
	 * @param matrix the factor specification matrix for both
	 * dimensions
	 */
	private void importInteraction(int strength, int from, int to, String[][] matrix) {
		// A strength of 0 means no interaction. The "No interaction" text of the table shows 0 for
		// empty cells too, so an empty cell and an explicit 0 behave the same.
		if (strength == 0) {
			// no interaction at all, so do not deal with it
			return;
		}
		int col = from;
		int row = to;
		// from factors are in column from
		String[] fromCol = column(matrix, col);
		// to factors are in column to
		String[] toCol = column(matrix, row);
		// connect the factors of each table row
		for (int f = 0; f < fromCol.length; f++) {
			String fromName = fromCol[f];
			String toName = toCol[f];
			// we only deal with defined names
			if (!((fromName == null) || (fromName.length() == 0))
					&& !((toName == null) || (toName.length() == 0))) {
				// find factors
				Box fromBox = findBox(fromName);
				Box toBox = findBox(toName);
				if ((fromBox == null) || (toBox == null)) {
					// that shouldn't happen, because we have created all
					// appropriate factors in advance
					continue;
				}
				Factor fromFactor = (Factor)fromBox.getRef();
				Factor toFactor = (Factor)toBox.getRef();
				// check if we have to connect at all
				if (!ModelUtilities.hasInteractionTo(fromFactor, toFactor)) {
					// create to be connected
					connectBoxes(fromBox, fromFactor, toBox, toFactor, strength);
				}
			}
		}
	}

	/**
	 * Imports the given column according to its settings: as a subsystem
	 * and/or with its values as subsystems.
	 *
	 * @param subsystemColumn the names of the table columns
	 * @param checkMatrix the import settings for each column
	 * @param col the index of the column
	 * @param factors the values of the column
	 * @param factorsMatrix the table content
	 */
	private void importColumn(String[] subsystemColumn, Object[][] checkMatrix, int col,
			String[] factors, String[][] factorsMatrix) {
		if (isTrue(checkMatrix[col][0])) {
			// import subsystem
			importSubsystem(subsystemColumn[col]);
		}
		if (isTrue(checkMatrix[col][1])) {
			// import the values of the column as subsystems
			importFactorRow(subsystemColumn, checkMatrix, factors, col, factorsMatrix);
		}
	}

	private void importFactorRow(String[] subsystemColumn, Object[][] checkMatrix,
			String[] factors, int col, String[][] factorsMatrix) {
		for (int i = 0; i < factors.length; i++) {
			String factor = factors[i];
			if (factor == null) {
				// empty cell, nothing to import
				continue;
			}
			// search existing subsystem
			if (findSubsystem(factor) != null) {
				// subsystem is already there
				continue;
			}
			// search subsystem to add in
			Subsystem ss = findSubsystemForFactor(subsystemColumn, factorsMatrix, checkMatrix, i,
					col);
			if (ss == null) {
				// there is no subsystem for this
				continue;
			}
			// get last next coordinates
			Integer[] coords = startCoordsFor(ss);
			Diagram dia = diagramOf(ss);
			addSubsystemDiagram(ss, dia, coords, factor);
			// set coordinates to next position
			advanceCoords(coords);
		}
	}

	private Diagram diagramOf(Subsystem ss) {
		Diagram result = (Diagram)diagramsBySubsystem.get(ss);
		if (result == null) {
			// Assumes every subsystem has at least one diagram referring to it. The first one
			// found is cached and used for placement.
			result = (Diagram)project.findElementsByRef(ss, Diagram.class).get(0);
			diagramsBySubsystem.put(ss, result);
		}
		return result;
	}

	/**
	 * Searches going backwards in the given table to find a matching 
	 * subsystem name to be used as factors subsystem. When no subsystem
	 * could be found the model will be returned.
	 *
	 * @param subsystemNames the names of the table columns
	 * @param factorMatrix the table content
	 * @param checkMatrix the import settings for each column
	 * @param row the row index in the table content
	 * @param col the column index
	 * @return the subsystem found or the model
	 */
	private Subsystem findSubsystemForFactor(String[] subsystemNames, String[][] factorMatrix,
			Object[][] checkMatrix, int row, int col) {
		// search for the Subsystem for this column
		Subsystem s = null;
		// If the column itself is a subsystem, its values go directly into that subsystem.
		// Otherwise the search goes back through earlier columns only.
		if (isTrue(checkMatrix[col][0])) {
			// the column itself is a subsystem
			s = findSubsystem(subsystemNames[col]);
			return s;
		}
		for (int i = col - 1; i >= 0; i--) {
			// search for a matching subsystem column
			{
				if (isTrue(checkMatrix[i][1])) {
					s = findSubsystem(factorMatrix[row][i]);
					return s;
				}
				if (isTrue(checkMatrix[i][0])) {
					s = findSubsystem(subsystemNames[i]);
					return s;
				}
			}
		}
		return model;
	}

	/**
	 * Returns a Subsystem for the given name or null if
	 * there is none.
	 *
	 * @param name The name of the subsystem to find
	 * @return null or the first subsystem found for the given
	 * name
	 */
	private Subsystem findSubsystem(String name) {
		// first search in the subsystems created during import
		Subsystem s = (Subsystem)subsystemsByName.get(name);
		if (s == null) {
			// otherwise search in project
			List subsystems = project.findElementsByClass(Subsystem.class);
			for (int i = 0; i < subsystems.size(); i++) {
				Subsystem s2 = (Subsystem)subsystems.get(i);
				if (name.equals(s2.getName())) {
					return s2;
				}
			}
		}
		return s;
	}

	/**
	 * Returns 2-dim coordinates of the start location of the
	 * given Subsystem to start adding elements to it.
	 *
	 * @param ss The subsystem for which the start coordinates
	 * should be determined.
	 * @return the start coordinates for the given Subsystem
	 */
	private Integer[] startCoordsFor(Subsystem ss) {
		Integer[] coords = (Integer[])startCoords.get(ss);
		if (coords == null) {
			// Subsystem boxes start at 150,120 in each parent diagram. Separate cursors are kept
			// per subsystem and live for the whole panel.
			coords = new Integer[] {new Integer(150), new Integer(120)};
			startCoords.put(ss, coords);
		}
		return coords;
	}

	private Integer[] nextCoordsFor(Subsystem ss) {
		Integer[] coords = (Integer[])nextCoords.get(ss);
		if (coords == null) {
			// Factor boxes start at 60,60 and move right by 180 per factor.
			coords = new Integer[] {new Integer(60), new Integer(60)};
			nextCoords.put(ss, coords);
		}
		return coords;
	}

	/**
	 * Advances coordinates according to fixed step width for new
	 * factor to be imported.
	 *
	 * @param coords aktuelle Koordinate, wird auf die n&auml;chste Position gesetzt.
	 */
	private void advanceRow(Integer[] coords) {
		coords[0] = coords[0].intValue() + 180;
	}

	/**
	 * This method searches for a subsystem with the given name.
	 * If it could not be found it is created and added to the
	 * model at the next free location.
	 *
	 * @param subsystemName the name of the subsystem
	 */
	private void importSubsystem(String subsystemName) {
		// first search existing subsystem
		if (findSubsystem(subsystemName) != null) {
			// subsystem is already there
			return;
		}
		// get last next coordinates
		Integer[] coords = startCoordsFor(model);
		addSubsystemDiagram(model, diagram, coords, subsystemName);
		// set coordinates to next position
		advanceCoords(coords);
	}

	/**
	 * Advances coordinates according to fixed step width for new
	 * element to be imported.
	 *
	 * @param coords aktuelle Koordinate, wird auf die n&auml;chste Position gesetzt.
	 */
	private void advanceCoords(Integer[] coords) {
		int x = coords[0].intValue();
		int y = coords[1].intValue();
		// Subsystem boxes are stacked downward in steps of 120. Once y would pass 600, a new
		// column starts at y=60, 180 to the right. For example, 150,600 becomes 330,60.
		y = y + 120;
		if (y > 600) {
			y = 60;    // reset
			x += 180;
		}
		coords[0] = x;
		coords[1] = y;
	}

	/**
	 * This method adds a subsystem element on the selected 
	 * diagram and creates the appropriate diagram for the newly
	 * created subsystem.
	 *
	 * @param destSubsystem das &uuml;bergeordnete Subsystem.
	 * @param destDiagram das &uuml;bergeordnete Diagram.
	 * @param coords aktuelle Koordinate.
	 * @param subsystemName der Name des neuen Subsystems.
	 * @see #advanceCoords(Integer[])
	 */
	private void addSubsystemDiagram(Subsystem destSubsystem, Diagram destDiagram,
			Integer[] coords, String subsystemName) {
		// add a box for the new subsystem to the parent diagram
		Box box = new Box();
		box.addElement(new Coord(coords[0].intValue(), coords[1].intValue()));
		destDiagram.addElement(box);
		// create the new subsystem together with its diagram
		Diagram dia = subsystemEditor.createDiagram(destSubsystem, subsystemName);
		// The subsystem is created by the editor together with its diagram. It is taken from the
		// diagram's reference and cached under the name it actually received.
		Subsystem s = (Subsystem)dia.getRef();
		diagramsBySubsystem.put(s, dia);
		subsystemsByName.put(s.getName(), s);
		// integrate new box into the first diagram
		box.setRef(s);
	}

	/**
	 * Erzeugt die Auswahlliste der Tabellen.
	 *
	 * @return die Auswahlliste der Tabellen
	 */
	private JComboBox createSubsystemBox() {
		JComboBox res = new JComboBox();
		res.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				Object obj = e.getItem();
				if (obj instanceof String) {
					String selectedValue = (String)obj;
					// Switching tables discards the current settings model. The new model reloads
					// the stored settings.
					importer.setSelectedTable(selectedValue);
					rebuildTableModel();
				}
			}
		});
		return res;
	}

	/**
	 * Create table for displaying selected datasheet.
	 *
	 * @return the table
	 */
	private Component createTable() {
		table = new JTable();
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.setDefaultRenderer(Integer.class, cellRenderer);
		table.setPreferredScrollableViewportSize(new Dimension(-1, 180));
		JTableHeader header = table.getTableHeader();
		header.setPreferredSize(new Dimension(0, 20));
		header.setReorderingAllowed(false);
		return table;
	}

	public void refresh() {
		// clear table list
		subsystemBox.removeAllItems();
		// read list of tables
		String[] res = importer.getTables();
		for (int i = 0; i < res.length; i++) {
			subsystemBox.addItem(res[i]);
		}
		rebuildTableModel();
		// Called on refresh because the surrounding dialog is only known once the panel is shown.
		makeDialogResizable();
	}

	/**
	 * Helper method to create a new TableModel based on the given
	 * selected table.
	 */
	private void rebuildTableModel() {
		String[] columnNames = importer.getColumnNames();
		tableModel = new ImportTableModel(columnNames);
		table.setModel(tableModel);
	}

	/** Makes the surrounding dialog resizable. */
	private void makeDialogResizable() {
		Window window = DialogFactory.currentWindow();
		if (window instanceof JDialog) {
			((JDialog)window).setResizable(true);
		}
	}

	/** Add import button handler to the dialog. */
	private void addImportListener(StyledButton b) {
		b.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The project must be set before importRecords runs, because diagramOf,
				// findSubsystem and the final diagram refresh all read it.
				project = xlsData.getProject();
				Object[][] checkMatrix = tableModel.getMatrix();
				// The settings are saved before the import starts, so they are kept even when the
				// import aborts.
				saveMatrix(xlsData, checkMatrix);
				importRecords(checkMatrix);
			}
		});
	}

	private boolean isEmptyValue(Object obj) {
		if (obj == null) {
			return true;
		} else if (obj instanceof Object[]) {
			return ((Object[])obj).length == 0;
		} else {
			return false;
		}
	}

	/**
	 * Table model holding the import settings of the selected table.
	 */
	class ImportTableModel extends AbstractTableModel {
		/** The matrix of criteria and interactions. **/
		private Object[][] matrix;
		private String columnNames[];

		ImportTableModel(String[] columnNames) {
			this.columnNames = columnNames;
			// One settings row per source column. Entries 0 to 2 are the three check flags: column
			// as subsystem, values as subsystems, values as factors. Entries from 3 on hold the
			// interaction strength toward each source column, so 5 columns give 8 entries per row.
			this.matrix = new Object[columnNames.length][columnNames.length + 3];
			loadMatrix(xlsData, matrix);
		}

		public void clearTypes() {
			for (int i = 0; i < matrix.length; i++) {
				for (int j = 0; j < 3; j++) {
					matrix[i][j] = null;
				}
			}
		}

		public void clearConnections() {
			for (int i = 0; i < matrix.length; i++) {
				for (int j = 3; j < matrix[i].length; j++) {
					matrix[i][j] = null;
				}
			}
		}

		public Object[][] getMatrix() {
			return matrix;
		}

		public int getColumnCount() {
			return columnNames.length + 4;
		}

		public int getRowCount() {
			return columnNames.length;
		}

		public Object getValueAt(int row, int col) {
			if (col == 0) {
				// this column displays the name of the row
				return columnNames[row];
			}
			// The view has one more column than the matrix row, because view column 0 shows the
			// row name. View column c therefore reads matrix entry c - 1.
			Object res = matrix[row][col - 1];
			if (res == null) {
				// View columns 1 to 3 are the check flags, and a null flag shows as false. Later
				// columns are strengths, and a null strength shows as 0.
				if (col < 3 + 1) {
					// create boolean row
					res = Boolean.FALSE;
				} else {
					res = new Integer(0);
				}
			}
			return res;
		}

		/**
		 * Strengths are clamped to the range -100 to 100 before they are stored, so 250 becomes
		 * 100. Non-Integer values such as the Boolean flags are stored unchanged.
		 */
		public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
			//Schraenke den Wert auf (in Anzahl Schritte uebersetzten) Bereich ein.
			if (aValue instanceof Integer) {
				int val = ((Integer)aValue).intValue();
				if (val < -100) {
					aValue = -100;
				} else if (val > 100) {
					aValue = 100;
				}
			}
			matrix[rowIndex][columnIndex - 1] = aValue;
			// A change to a flag column can enable or disable whole rows and columns of
			// interaction cells, so the full table is repainted rather than just this cell.
			if (columnIndex < 4) {
				// it is a big change install the change now by refreshing
				table.repaint();
			}
		}

		/**
		 * Interaction cells start at view column 4. View column 4 + r refers to source column r,
		 * so col - 4 == row is the diagonal, meaning a column interacting with itself.
		 */
		public boolean isCellEditable(int row, int col) {
			if (col == 0) {
				// first column is always disabled
				return false;
			} else if (col - 4 == row) {
				// do not allow criteria connections to the same factor
				return false;
			} else if (col >= 4) {
				// we have to check criterias in the cell above and left
				if (!isTrue(matrix[row][2]) || !isTrue(matrix[col - 4][2])) {
					// cell is disabled
					return false;
				}
				// allow connection for this factor
				return true;
			} else {
				return true;
			}
		}

		public String getColumnName(int column) {
			switch (column) {
				case 0:
					return "";
				case 1:
					return messages.getString("DataRecordImportPanel.headingSubsystem");
				case 2:
					return messages.getString("Subsystem.name");
				case 3:
					return messages.getString("Factor.name");
				default:
					return columnNames[column - 4];
			}
		}


		/**
		* Liefert die Wertklasse einer Spalte der Tabelle.
		*
		* @param index der Index der Spalte.
		* @return die Wertklasse der Spalte.
		*/
		public Class getColumnClass(int index) {
			if (index == 0) {
				return String.class;
			} else if (index < 3 + 1) {
				// create boolean row
				return Boolean.class;
			} else {
				return Integer.class;
			}
		}
	}

	/**
	 * This DefaultTableCellRenderer displays integer values right 
	 * aligned in the underlying table and greys out disabled cells.
	 */
	private final DefaultTableCellRenderer cellRenderer = new DefaultTableCellRenderer() {
		private JPanel panel = new JPanel();

		public Component getTableCellRendererComponent(JTable t, Object value, boolean selected,
				boolean focus, int row, int col) {
			// Must use the same diagonal and flag rules as isCellEditable, so that grey cells are
			// exactly the ones that cannot be edited.
			if (row == col - 4) {
				panel.setBackground(Color.LIGHT_GRAY);
				return panel;
			}
			Object[][] criterias = tableModel.getMatrix();
			// This renderer is registered only for Integer columns, which are view columns 4 and
			// up, so col - 4 is always a valid row index here.
			if (isTrue(criterias[row][2]) && isTrue(criterias[col - 4][2])) {
				setHorizontalAlignment(JLabel.RIGHT);
				return super.getTableCellRendererComponent(t, value, selected, focus, row, col);
			} else {
				panel.setBackground(Color.LIGHT_GRAY);
				return panel;
			}
		}
	};

	/**
	 * Loads the matrix with import criterias for the given
	 * xls table data.
	 *
	 * @param xlsData
	 * @param matrix
	 */
	private void loadMatrix(XLSData xlsData, Object[][] matrix) {
		String dat = xlsData.getMatrix();
		if ((dat == null) || (dat.length() == 0)) {
			// there is nothing to load
			return;
		}
		// The stored format has rows separated by ';' and entries separated by ','. Any extra rows
		// or entries beyond the current matrix size are ignored, so stored data for a wider table
		// does not overflow.
		StringTokenizer st = new StringTokenizer(dat, ";");
		int row = 0;
		while (st.hasMoreTokens() && (row < matrix.length)) {
			String line = st.nextToken();
			parseRow(line, matrix[row++]);
		}
	}

	private void parseRow(String line, Object[] row) {
		StringTokenizer st = new StringTokenizer(line, ",");
		int col = 0;
		while (st.hasMoreTokens() && (col < row.length)) {
			String token = st.nextToken();
			Object value = null;
			try {
				// The first three entries are read as Booleans and the rest as Integers. A token
				// that does not parse, such as "null", leaves the entry null, and null reads back
				// as false or 0.
				if (col < 3) {
					value = Boolean.valueOf(token);
				} else {
					value = Integer.valueOf(token);
				}
			} catch (Exception ex) {
			}
			row[col++] = value;
		}
	}

	/**
	 * Saves the matrix with import criterias for the given
	 * xls table data.
	 *
	 * @param xlsData
	 * @param matrix
	 */
	private void saveMatrix(XLSData xlsData, Object[][] matrix) {
		// Writes the format that parseRow reads back. Null entries are written as "null", which
		// parseRow turns back into a null Integer (and into false for the flag entries). The
		// trailing separators are skipped by StringTokenizer.
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < matrix.length; i++) {
			for (int j = 0; j < matrix[i].length; j++) {
				sb.append(matrix[i][j]);
				sb.append(",");
			}
			sb.append(";");
		}
		UndoStorage undo = xlsData.getStorage();
    	String msg="set import logik";
    	// The settings are written inside their own undo data transaction, separate from the
    	// import transaction, so they are stored even if the import later fails.
    	UndoTransaction tx = undo.createEdit(msg,false );
    	try{
    		xlsData.setMatrix(sb.toString());
    	}
    	catch(Throwable t){
    		tx.rollback(t,msg);
    	}
    	finally{
    		tx.end();
    	}
		
	}

	/* (non-Javadoc)
	 * @see de.fenmedor.gui.wizard.WizardPanel#onHide()
	 */
	public void onHide() {
	}

	/* (non-Javadoc)
	 * @see de.fenmedor.gui.wizard.WizardPanel#save()
	 */
	public void save() {
		saveMatrix(xlsData, tableModel.getMatrix());
	}
}
