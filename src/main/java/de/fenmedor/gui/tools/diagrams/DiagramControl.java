package de.fenmedor.gui.tools.diagrams;

import de.fenmedor.AppUtils;
import de.fenmedor.LicenceStatus;
import de.fenmedor.actions.IActionRegistry;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.ToolScreen;
import de.fenmedor.gui.controls.ZoomControl;
import de.fenmedor.gui.tools.AbstractSheet;
import de.fenmedor.gui.tools.DiagramDropTarget;
import de.fenmedor.gui.tools.ISheet;
import de.fenmedor.gui.tools.SheetTool;
import de.fenmedor.gui.tools.Zoomable;
import de.fenmedor.gui.tools.chart.data.ChartData;
import de.fenmedor.gui.tools.diagrams.kits.CLDKit;
import de.fenmedor.gui.tools.diagrams.kits.DiagramKitApi;
import de.fenmedor.gui.tools.diagrams.kits.ExplorationKit;
import de.fenmedor.gui.tools.diagrams.kits.GraphKit;
import de.fenmedor.gui.tools.diagrams.kits.QuantificationKit;
import de.fenmedor.gui.tools.diagrams.kits.SFDKit;
import de.fenmedor.gui.tools.diagrams.support.ArrangeController;
import de.fenmedor.gui.tools.diagrams.support.ArrowMover;
import de.fenmedor.gui.tools.diagrams.support.AxisNeighborFinder;
import de.fenmedor.gui.tools.diagrams.support.CellMover;
import de.fenmedor.gui.tools.diagrams.support.CellNavigator;
import de.fenmedor.gui.tools.diagrams.support.ConeNeighborFinder;
import de.fenmedor.gui.tools.diagrams.support.ConnectionActions;
import de.fenmedor.gui.tools.diagrams.support.ConnectionInserter;
import de.fenmedor.gui.tools.diagrams.support.DiagramLabel;
import de.fenmedor.gui.tools.diagrams.support.SubsystemNavigator;
import de.fenmedor.gui.tools.diagrams.views.CardVertexView;
import de.fenmedor.gui.tools.diagrams.views.SFDVicinityArrow;
import de.fenmedor.gui.tools.diagrams.views.SFDVicinityBox;
import de.fenmedor.gui.util.LayoutUtilities;
import de.fenmedor.gui.util.MouseUtilities;
import de.fenmedor.gui.tools.workflow.WorkstepAction;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.editor.EditingUtilities;
import de.fenmedor.methods.licence.LicenceVersions;
import de.fenmedor.methods.licence.util.licence.ProjectElements;
import de.fenmedor.methods.validation.ValidatorService;
import de.fenmedor.model.ContextManager2;
import de.fenmedor.model.elems.Aggregate;
import de.fenmedor.model.elems.Arrow;
import de.fenmedor.model.elems.Box;
import de.fenmedor.model.elems.Card;
import de.fenmedor.model.elems.Diagram;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Group;
import de.fenmedor.model.elems.IIssueElement;
import de.fenmedor.model.elems.Imagebox;
import de.fenmedor.model.elems.Interaction;
import de.fenmedor.model.elems.Label;
import de.fenmedor.model.elems.Model;
import de.fenmedor.model.elems.Project;
import de.fenmedor.model.elems.Scenario;
import de.fenmedor.model.elems.Simulation;
import de.fenmedor.model.elems.Subsystem;
import de.fenmedor.model.util.ModelUtilities;
import de.fenmedor.model.util.ProjectQueries;
import de.fenmedor.undo.UndoStorage;
import de.fenmedor.undo.UndoTransaction;

import java.awt.BorderLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jgraph.JGraph;
import org.jgraph.event.GraphSelectionEvent;
import org.jgraph.event.GraphSelectionListener;
import org.jgraph.graph.CellView;
import org.jgraph.graph.DefaultEdge;
import org.jgraph.graph.DefaultGraphCell;
import org.jgraph.graph.DefaultPort;
import org.jgraph.graph.EdgeView;
import org.jgraph.graph.GraphCellEditor;
import org.jgraph.graph.GraphConstants;
import org.jgraph.graph.GraphLayoutCache;

/**
 * Swing sheet that shows one Diagram through a JGraph. The active DiagramKitApi decides insertion,
 * removal, popups, toolbar and layout. The kit is recreated on each setDiagram call, and the
 * diagram abstraction is rebuilt when either the diagram or the kit changes.
 */
public class DiagramControl extends AbstractSheet implements IDiagramControl, Zoomable {

	// =========================================================================
	//  Fields
	// =========================================================================


	private static long minEditClickDelay = 500;


	/**
	 * A second click on the same cell starts in-place editing only when it comes strictly between
	 * minEditClickDelay and maxEditClickDelay milliseconds after the previous left click. For
	 * example, a 700 ms gap edits, while a 300 ms gap or a 1500 ms gap does not.
	 */
	private static long maxEditClickDelay = 1500;


	/**{@link ValidatorService} whose issue changes are tracked */
	private ValidatorService issueManager;


	private ScreenState2 screenState;


	private ContextManager2 modelRepository;

	/** Organizes model elements and state */
	private Diagram diagram;


	private DiagramAbstraction diagramAbstraction;


	private final DiagramGraph graph;


	/** Plugable Diagram specialization */
	protected DiagramKitApi kit;


	private final JComponent presentation;


	private JScrollPane scrollPane;


	private JToolBar toolBar;


	private ZoomControl zoomControl;


	private Card dropTargetCard;


	private Box exploreBox;


	/**
	 * Opened on mouse press in the exploration kit when cards are selected. It is ended on mouse
	 * release, so the whole drag becomes one undo step.
	 */
	private UndoTransaction dragTransaction;


	/**
	 * Cards referenced by the selected boxes at mouse press, in selection order. Set to null after
	 * a drop.
	 */
	private ArrayList draggedCards;


	//Listener that removes the currently edited cell when editing was canceled
	private class RemoveOnEscapeListener implements CellEditorListener {

    	/**
    	 * Cell created by the last insert-with-editing. It is cleared when editing stops, so only
    	 * a cancelled first edit removes it.
    	 */
    	private DefaultGraphCell newCell = null;

        public void setNewCell(DefaultGraphCell newCell){
        	this.newCell = newCell;
        }

		public void editingStopped(ChangeEvent e) {
        	// Cleared before logging, so the FINE message always shows newCell as null.
        	newCell = null;
            if (logger.isLoggable(Level.FINE)) logger.log(Level.FINE, "RemoveOnEscape: stopped editing, event={0} newCell={1}", new Object[]{e, newCell});
        }

        public void editingCanceled(ChangeEvent e) {
            if (logger.isLoggable(Level.FINE)) logger.log(Level.FINE, "RemoveOnEscape: canceled editing, event={0} newCell={1}", new Object[]{e, newCell});

            // remove the cell - we are in escape mode
            if (newCell != null) {
                Element2 element = (Element2) newCell.getUserObject();
                if (element == null){
                	// A cell created for editing must carry its model element.
                	throw new RuntimeException("DiagramControl: assertion failed");
                }

                UndoStorage undoStorage = element.getStorage();

            	// Elements that are not yet attached to storage have no undo storage of their own.
            	if (undoStorage == null) {
                    // fall back to the undo storage of the diagram
                	undoStorage = diagram.getStorage();
                }

            	String undoName = I18N.get("Undo").getString("UndoableEdit.editingCanceled");
            	UndoTransaction transaction = undoStorage.createEdit(undoName, true);

                try {
                    // in SFD, the element is not removed from the model
					if (!(kit instanceof SFDKit)) {
	                    kit.getEditorController().removeElement(element);
					}

                } catch (Exception ex) {
                	transaction.rollback(ex, undoName);

                } finally {
                	transaction.end();
                	// Reset even on failure, so a later cancel cannot remove the same element
                	// twice.
                	newCell = null;
                }
            }
        }
    }

    private RemoveOnEscapeListener editorListener = new RemoveOnEscapeListener();


    /**
     * Updates the validation state of the factors when the issues of
     * "quantification" or "model" change.
     */
    private final ChangeListener issueChangeListener = new ChangeListener() {


		public void stateChanged(ChangeEvent e) {

			// The event source is the issue URI, for example "quantification" or "model", not the
			// validator itself.
			String issueUri = (String)e.getSource();
			//current issues for the changed source
			List issues = issueManager.getIssues(issueUri);

			//mark the factors having issues
			List<Factor> unaffectedFactors = new ArrayList();
			for (Iterator iter = issues.iterator(); iter.hasNext();) {
				IIssueElement element = (IIssueElement) iter.next();
				if (element.getContext() instanceof Factor) {
					Factor factor = (Factor) element.getContext();
					UndoStorage undoStorage = factor.getStorage();
					if (undoStorage != null) {
						// Validation codes as set here: 1 for a model issue, 2 for a
						// quantification issue, 0 for none. A quantification issue never overrides
						// a model mark of 1.
						if(issueUri.equals("quantification") && (factor.getValidation() != 1)){
							UndoTransaction transaction = undoStorage.createEdit(factor.getName(), false);
							try {
								factor.setValidation(2);
								// Only factors actually marked are excluded from the reset below.
								// A factor skipped because it already has 1 is reset if it still
								// holds 2.
								unaffectedFactors.add(factor);
							} catch (Throwable t) {
								// make sure the undo transaction does not get lost
								transaction.rollback(t, null);
							} finally {
								transaction.end();
							}
						}
						if(issueUri.equals("model")){
							UndoTransaction transaction = undoStorage.createEdit(factor.getName(), false);
							try {
								factor.setValidation(1);
								unaffectedFactors.add(factor);
							} catch (Throwable t) {
								// make sure the undo transaction does not get lost
								transaction.rollback(t, null);
							} finally {
								transaction.end();
							}
						}
					}
				}
			}

			//reset the validation state of all other factors
			if (modelRepository != null) {
				// Every factor of the root, minus those just marked, is a candidate for resetting
				// to 0.
				List elements = ProjectQueries.findModelElements(modelRepository.getScenario(), Factor.class);
				for (Object object : unaffectedFactors) {
					elements.remove(object);
				}
				for (Iterator iter = elements.iterator(); iter.hasNext();) {
					Factor factor = (Factor) iter.next();
					// Only marks belonging to the changed issue source are cleared, so a
					// quantification update leaves model marks of 1 untouched.
					if(factor.getValidation() == 1 && issueUri.equals("model")){
						UndoStorage undoStorage = factor.getStorage();
						if(undoStorage != null){
							UndoTransaction transaction = undoStorage.createEdit(factor.getName(), false);
							try {
								factor.setValidation(0);
							} catch (Throwable t) {
								// make sure the undo transaction does not get lost
								transaction.rollback(t, null);
							} finally {
								transaction.end();
							}
						}
					}
					if(factor.getValidation() == 2 && issueUri.equals("quantification")){
						UndoStorage undoStorage = factor.getStorage();
						if(undoStorage != null){
							UndoTransaction transaction = undoStorage.createEdit(factor.getName(), false);
							try {
								factor.setValidation(0);
							} catch (Throwable t) {
								// make sure the undo transaction does not get lost
								transaction.rollback(t, null);
							} finally {
								transaction.end();
							}
						}

					}
				}
			}
		}
	};


    //Listener for mouse clicks
    private MouseAdapter mouseHandler = new MouseAdapter() {

        /* selection at mouse press, restored after release in SFD */
        private Object selection;

		/* label position of the selected arrow at mouse press: only a moved label is written back */
		private Point2D pressedLabel;

		private long lastClickTime;

		private DefaultGraphCell lastClickedCell;

		private IDiagramControl diagramControl;
        {
            diagramControl = DiagramControl.this;
        }

        @Override
        public void mouseClicked(MouseEvent event) {
        	// Dirty is raised for the whole click handling and lowered at the end. The
        	// failed-insert path lowers it itself before returning.
        	screenState.setDirty(true);
            // Get Cell under Mousepointer
            DefaultGraphCell cell = (DefaultGraphCell)graph.getFirstCellForLocation(event.getX(), event.getY());
            // A click on empty space leaves highlight mode, forgets the pressed selection and
            // breaks the click-to-edit timing.
            if (cell == null){
                graph.setHighlightMode(false);
        		selection = null;
        		lastClickTime = 0;
            }
            //Check if Kit has a special Action to Handle MouseClick
            Action a = kit.getMouseAction(cell, event);
            // A kit-specific mouse action replaces all default click handling below.
            if (a!=null) {
                // Delegate event
                try {
                    a.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "click"));
                } catch (Exception e) {
                    e.printStackTrace(System.out);
                }
            }
            else {
                if (MouseUtilities.isPopupOrRightClick(event) && (cell != null)) {
                	// The exploration kit always reselects the single right-clicked cell. Other
                	// kits keep an existing multi-selection that contains it.
                	if (kit instanceof ExplorationKit || ! DiagramUtilities.isCellSelected(graph, cell)) {
	                    // Select Cell if right-clicked while not selected
	                    graph.setSelectionCell(cell);
                	}

                    Point2D point =  (Point2D)event.getPoint();
                    // The popup is positioned in graph coordinates, but shown at the screen
                    // location of the click.
                    Point2D graphPoint = graph.fromScreen((Point2D) point.clone());
                    // Show Popup Menu for the current selection
                    Element2 modelElement = (Element2) cell.getUserObject();
                    kit.createPopupMenu(graphPoint, modelElement, diagramControl.getSelectedModelElements())
                    		.show(graph, event.getX(), event.getY());
                } else {
                	// insert a new box on double click into empty space
                	if (!MouseUtilities.isPopupOrRightClick(event) && (getClicksForInsert() == event.getClickCount()) && kit.isEditable()) {

                        if (cell==null) {
                        	// The undo name is passed as a key and is not translated here.
                        	String undoName = "UndoableEdit.diagram_beginUpdate_insertBox";
                            try {
                            	diagram.beginUpdate(undoName);
                            	// The event point is divided by the zoom factor. At scale 2.0, a
                            	// click at (200,100) inserts the box at (100,50).
                            	cell = insertNodeWithEditing(unZoom(event.getPoint()), Box.class, null, null);
                            } catch (Throwable t) {
                            	// On failure the update is rolled back and the method returns, so
                            	// endUpdate is not called for it.
                            	diagram.rollbackUpdate(undoName, t);
                                logger.log(Level.SEVERE, I18N.get("Errors").getString("DiagramAbstraction.error.in.graphChanged"), t);
	                		    screenState.setDirty(false);
                                return;
                            }
                        	diagram.endUpdate(undoName);
                        }
	                }
                	else if ((cell != null) && MouseUtilities.isLeftButton(event)) {
                		// A first click has a lastClickTime of 0, so the delay is far above the
                		// maximum and editing does not start.
                		long clickDelay = event.getWhen() - lastClickTime;
	                	if (minEditClickDelay < clickDelay && clickDelay < maxEditClickDelay && cell == lastClickedCell) {
	                		graph.startEditingAtCell(cell);
	                	}
                		lastClickTime = event.getWhen();
                	}
                }
            }
            // Recorded on every click, including when it is null, so the next click compares
            // against it.
            lastClickedCell = cell;
		    screenState.setDirty(false);
        }


        @Override
        public void mousePressed(MouseEvent e) {
        	DefaultGraphCell pressedCell = getSelectionCell();
        	Point2D label = (pressedCell == null) ? null : GraphConstants.getLabelPosition(pressedCell.getAttributes());
        	pressedLabel = (label == null) ? null : (Point2D) label.clone();

        	// In the exploration kit, a left press prepares a possible drag of the selected boxes'
        	// cards.
        	if (kit instanceof ExplorationKit && SwingUtilities.isLeftMouseButton(e)) {

        		//collect selected nodes for later repositioning
    			draggedCards = collectCards(graph.getSelectionCells(), e.getPoint());

                //undo phase
				if(!draggedCards.isEmpty()){
					// The undo storage of the first dragged card hosts the transaction for the
					// whole drag.
					UndoStorage undoStorage = ((Card)draggedCards.get(0)).getStorage();
            		dragTransaction = undoStorage.createEdit(I18N.get("Undo").getString("UndoableEdit.dragBox"), true);
				}
        	}

        	DefaultGraphCell cell = (DefaultGraphCell)graph.getFirstCellForLocation(e.getX(), e.getY());
        	if (cell == null) {
        		selection = null;
        	}
        	else {
        		// Kept only when the press hits a cell, so mouseReleased can restore it in the SFD
        		// kit.
        		selection = sheetContext.getSelection();
        	}
        }


		// collect the cards of the selected cells
		private ArrayList collectCards(Object[] selectedCells, Point clickLocation) {

    		ArrayList cards = new ArrayList();

        	//gather all cards
    		for (int i = 0; i < selectedCells.length; i++) {
    			DefaultGraphCell cell = (DefaultGraphCell) selectedCells[i];
    			if(i == 0){
    				exploreBox = (Box)cell.getUserObject();
    			}
            	cards.add(((Card)((Box)cell.getUserObject()).getRef()));

			}

			return cards;
		}


		@Override
		public void mouseReleased(MouseEvent e) {

			// In the graph kit, a dragged arrow label position is written back to the Arrow as one
			// undoable change; a click that leaves the label where it was changes nothing.
			if(kit instanceof GraphKit){
				DefaultGraphCell selectionCell = getSelectionCell();
				if(selectionCell != null){
					Object activeCell = selectionCell.getUserObject();
					if(activeCell != null && (activeCell instanceof Arrow) && ((Arrow)activeCell).getStorage() != null
							&& !GraphConstants.getLabelPosition(selectionCell.getAttributes()).equals(pressedLabel)){
						Arrow arrow = (Arrow) activeCell;
						Map viewAttributes = selectionCell.getAttributes();
						// The JGraph label position is truncated to int for the model.
						Point2D labelpoint = GraphConstants.getLabelPosition(viewAttributes);
						DiagramControl.this.logger.log(Level.FINE, "DiagramCtrl, mouseReleased: labelpoint = " + labelpoint);
						//here begins the undo phase
			        	UndoStorage storage = arrow.getStorage();
						String undoName = I18N.get("Undo").getString("UndoableEdit.changeArrowLabelPosition");
			        	UndoTransaction transaction = storage.createEdit(undoName, true);
						try {
							arrow.setXlabel((int)labelpoint.getX());
							arrow.setYlabel((int)labelpoint.getY());
						} catch (Throwable t) {
							// make sure the undo transaction does not get lost
							transaction.rollback(t, undoName);
						} finally {
							transaction.end();
						}
					}
				}
			}
			//dragged cards are dropped -> they will be nested
			if(kit instanceof ExplorationKit && SwingUtilities.isLeftMouseButton(e) && (dragTransaction != null) && ! dragTransaction.isEnded()) {
				// Only a real drag nests cards. A plain press and release just ends the
				// transaction below.
				if(dragging){
					if(exploreBox != null) {
						((Diagram)exploreBox.getParentElement()).setExploreBoxHeight(exploreBox.getHeight());
						((Diagram)exploreBox.getParentElement()).setExploreBoxWidth(exploreBox.getWidth());
					}

					// simple drag and drop - this means only one card is selected and dropped to another card
					if (draggedCards.size() == 1) {
						Card draggedCard = (Card)draggedCards.get(0);
						// on top of a group member? select the containing card
						resolveCardInGroup();
						//skip self assignation
						if(draggedCard != dropTargetCard){
							//assign refs to superior card
							moveRefs(draggedCard, dropTargetCard);
						}
					}
					//collective drag and drop
					else {
						// on top of a group member? select the containing card
						resolveCardInGroup();
						int cardsCount = draggedCards.size();
						for (int i = 0; i < cardsCount; i++) {
							Card draggedCard = (Card)draggedCards.get(i);
							// Cards that sit inside a group are left where they are during a
							// collective drop.
							if(!isInGroup(draggedCard) && draggedCard != dropTargetCard){
								//move all connected Cards to the drop target card
								moveRefs(draggedCard, dropTargetCard);
							}
						}
					}

					dropTargetCard = null;
					draggedCards = null;
					// Selection is cleared before the layout rerun so that no selection holds
					// stale cells.
					graph.getSelectionModel().removeSelectionCells(graph.getRoots());
					//rebuild the layout of the graph view
					kit.getLayoutAlgorithm().run(graph, null);
					dragging = false;
				}
			}
			dragging = false;
			// Always re-enabled, because mouseDragged suppresses layout while dragging.
			diagramAbstraction.setLayoutSuppressed(false);

			// Ends the transaction whether or not a drop happened, so the undo step is never left
			// open.
			if (dragTransaction != null && ! dragTransaction.isEnded()) {
				dragTransaction.end();
				dragTransaction = null;
			}

			//re-select selected element if there was a drag operation
			cleanUp();
			if(kit instanceof SFDKit && selection != null){
				sheetContext.setSelection(selection);
			}
		}


		/**
		 * If the target Element is a member of a group, move the drop target to
		 * the containing card.
		 */
		private void resolveCardInGroup(){
			//find the corresponding containing card for the drop target card
			if(isInGroup(dropTargetCard) && (dropTargetCard != null)){
				Group group = (Group)dropTargetCard.getParentElement();
				Element2 e2 = ModelUtilities.findReferenceOfClass(dropTargetCard, group, Card.class);
				if (e2 != null) {
					dropTargetCard = (Card)e2;
				}
			}
		}


		// Detaches draggedCard from the card that contains it in its group, then hands draggedCard
		// and all its own references to dropTargetCard. With a null target it is only detached.
		private void moveRefs(Card draggedCard, Card dropTargetCard){
			//delete card in group
			Group group = (Group)draggedCard.getParentElement();
			Card tCard = (Card) ModelUtilities.findReferenceOfClass(draggedCard, group, Card.class);
			if (tCard != null) {
				tCard.removeRefs(draggedCard);
				refresh();
			}

			if(dropTargetCard != null){
				//assign cards and/or boxes to target card
				dropTargetCard.addRefs(draggedCard);

				// assign the refs of drag target to drop target itself
				List refs = new ArrayList( draggedCard.getRefs() );
				int size = refs.size();
				for (int i = 0; i < size; i++) {
					Element2 e2 = (Element2)refs.get(i);
					draggedCard.removeRefs(e2);
					dropTargetCard.addRefs(e2);
				}

				// A nested card can no longer be a header and becomes a standard card.
				if("header".equals(draggedCard.getType())){
					draggedCard.setType("standard");
				}
			}
		}
	};
	private KeyAdapter keyHandler;
	private CellNavigator cellNavigator;
	private CellNavigator altCellNavigator;


	private ArrowMover arrowMover;


	private ConnectionActions groupingController;


	private ArrangeController arrangeController;

	/** Listener for model changes */
	private PropertyChangeListener modelPropertyListener = new PropertyChangeListener() {

		public void propertyChange(PropertyChangeEvent evt) {

			// Chart data and simulation changes do not affect the diagram, so they do not trigger
			// the costly refresh.
			if (isIgnoredEvent(evt)) {
				return;
			}

			if ("name".equals(evt.getPropertyName())) {

				// cards take their size from the diagram, not from their name
				if(evt.getSource() instanceof Box && !(kit instanceof ExplorationKit))
					adaptBoxSize((Box)evt.getSource(),(String)evt.getOldValue(),(String)evt.getNewValue());

				if(evt.getSource() instanceof Aggregate){

					Scenario scenario = (Scenario) ((Aggregate)evt.getSource()).getAncestorByClass(Scenario.class);
					// The scenario containing the aggregate is searched for boxes that refer to
					// it.
					Group refgroup = (Group)scenario;
			    	List refs = refgroup.findElementsByRef((Aggregate)evt.getSource(), Box.class);
			    	Iterator iterator = refs.iterator();
			    	while(iterator.hasNext()){
			    		Box box = (Box) iterator.next();
			    		adaptBoxSize(box,(String)evt.getOldValue(),(String)evt.getNewValue());
			    	}

				}
			}

			screenState.setDirty(true);
			// Subsystem changes can change the number of calculation elements, so licence limits
			// are checked again; an element put into a subsystem tells so itself ("parentElement"),
			// and is checked once its insertion has selected it (the check removes the selection);
			// this listener hears it once for each group it listens to.
			if (evt.getSource() instanceof Subsystem) checkVersion();
			else if (evt.getNewValue() instanceof Subsystem && evt.getSource() != versionChecked) {
				versionChecked = evt.getSource();
				SwingUtilities.invokeLater(() -> {
					Object selection = screenState.getSelection();
					if (selection instanceof Box && ((Box) selection).getRef() == evt.getSource()) checkVersion();
				});
			}
			cleanUp();

			// refresh adressbar
			if (diagram != null && ModelUtilities.isRoot(diagram)) {
				// Only a root diagram updates the address bar.
				sheetContext.setAbstraction(diagram);
			}
			refresh(null);
			ToolScreen toolScreen = sheetContext.getParentPane();
			// in the simulation step the cockpit keeps the main area when its manipulators change
			// the model
			if (toolScreen != null && !"Simulation".equals(screenState.getModel().getCurrentWorkstep().getName())) {
				toolScreen.addTool(sheetContext);
			}
			screenState.setDirty(false);

		}


		private boolean isIgnoredEvent(PropertyChangeEvent evt) {
			Object source = evt.getSource();
			if (source instanceof ChartData || source instanceof Simulation) {
				// ignore changes of chart data and simulations
				return true;
			}
			return false;
		}
	};
	private PropertyChangeListener projectListener;
	/** The element whose entry into a subsystem was last checked against the demo limit. */
	private Object versionChecked;

	private Logger logger = Logger.getLogger(this.getClass().getPackage().getName());

	private JComponent miniGuidance;

	private String miniGuidanceText;

	private boolean miniGuidanceShown = false;

	private boolean dragging = false;

	private ISheet sheet; // the model analysis control


	private SheetTool sheetContext;


	/**
	 * Sorts deletions as arrows first, then boxes, then everything else, so connections are
	 * removed before their end boxes.
	 */
	private Comparator cellOrderComparator = new Comparator() {

		public int compare(Object o1, Object o2) {

			Object element1 = ((DefaultGraphCell)o1).getUserObject();
			Object element2 = ((DefaultGraphCell)o2).getUserObject();

			int rank1 = typeRank(element1);
			int rank2 = typeRank(element2);

			if (rank1 < rank2) return -1;
			if (rank1 > rank2) return 1;
			return 0;
		}

		private int typeRank(Object o){
			if (o instanceof Arrow) return 0;
			else if (o instanceof Box) return 1;
			else return 2;
		}
	};

	public DiagramControl(
		SheetTool tool,
		ISheet sheet,
		ScreenState2 screenState) {

		super(tool);

		this.sheetContext = tool;

		// The validator listener is registered here and removed only in dispose().
		this.issueManager = screenState.getValidator();
		this.issueManager.addChangeListener(issueChangeListener);

		this.sheet = sheet;

		this.screenState = screenState;
		this.modelRepository = screenState.getModel();

		projectListener = new PropertyChangeListener() {

			private IDiagramControl diagramControl;
			{
				diagramControl = DiagramControl.this;
			}

    		public void propertyChange(PropertyChangeEvent evt) {
    			// Project changes refresh only while this control is the active sheet.
    			if ((evt.getSource() instanceof Project) && (this.diagramControl == sheetContext.getActiveSheet())){
    				refresh(diagramControl);
    			}
    		}
    	};

		graph = createJGraph();

		//the presentation panel contains the JGraph and can be used to add additional components
		presentation = createPresentation(graph);


		//navigation, moving and arranging of cells by keyboard
		cellNavigator = new ConeNeighborFinder(graph);
		// The plain arrow keys use the cone finder, and Alt with the arrow keys uses the axis
		// finder, in the graph kit.
		altCellNavigator = new AxisNeighborFinder(graph);
		arrowMover = new CellMover(graph);
		groupingController = new ConnectionInserter(graph, this);
		arrangeController = new SubsystemNavigator(graph, this, screenState);

		miniGuidanceText = "";
	}


	public void requestFocus(){
		graph.requestFocus();
	}


	public JScrollPane getSaveablePresentation() {
		return scrollPane;
    }


	/**
	 * Builds the JGraph and wires the mouse, drag, key and selection listeners. It reads kit
	 * lazily, since kit is only set by setDiagram.
	 */
	private final DiagramGraph createJGraph() {

    	DiagramGraph graph = new DiagramGraph(this);

		// Set the GraphEditor to Listen to Marquee Events and others
		graph.setMarqueeHandler(new DiagramMouseHandler(this, graph));
		graph.addMouseListener(mouseHandler);

		//Add a Mouse Motion Listener for Drag and Drop Purpose
		graph.addMouseMotionListener(new MouseMotionAdapter() {

			/**
			 * Draws a 'shadow' of the dragged cell, acts like a drop target selector
			 *
			 * Problem: draws also the default selection boxes
			*/
			@Override
			public void mouseDragged(MouseEvent e){
				if(kit instanceof ExplorationKit && SwingUtilities.isLeftMouseButton(e)) {
					dragging = true;
					// Layout is suppressed while dragging so that cells do not move under the
					// pointer. mouseReleased turns it back on.
					diagramAbstraction.setLayoutSuppressed(true);

					Point2D graphpoint =  (Point2D)e.getPoint();

					DefaultGraphCell cell = (DefaultGraphCell)graph.getFirstCellForLocation(graphpoint.getX(), graphpoint.getY());
					if (cell != null) {
						// use the card of box to find the dropTarget card
						Box box = (Box)cell.getUserObject();
						// In the exploration kit every cell holds a Box that refers to a Card.
						// That card becomes the current drop target.
						dropTargetCard = (Card)box.getRef();
						paintDragPreview(graph, cell);

					} else {
						dropTargetCard = null;
					}
				}
			}


			private void paintDragPreview(JGraph graph, DefaultGraphCell cell) {

				// Bounds are cloned before scaling to screen, so the cached view bounds are not
				// changed. They are then grown by 3 px on every side.
				Rectangle2D dragBounds = graph.toScreen((Rectangle2D) graph.getGraphLayoutCache().getMapping(cell, false).getBounds().clone());

				int margin = 3;
				dragBounds.setFrame(
					dragBounds.getX()-margin,
					dragBounds.getY()-margin,
					dragBounds.getWidth()+2*margin,
					dragBounds.getHeight()+2*margin);

				DefaultPort child = (DefaultPort) cell.getChildAt(0);
				CellView dragView = graph.getGraphLayoutCache().getMapping(child, false);

				if (! AppUtils.isMac()) {
					// the preview is not painted on Mac
					graph.getUI().paintCell(graph.getGraphics(), dragView, dragBounds, true);
				}
			}
		});

		//Add Key Binding
		keyHandler = new KeyAdapter() {


			private boolean arrowMode = false;

			private DefaultGraphCell arrowSource;

			private GeneralPath pathBuffer = new GeneralPath();

			@Override
			public void keyPressed(KeyEvent e) {

	            if (canConnectArrow() && e.getKeyCode() == KeyEvent.VK_ENTER) {
					connectArrow();
					arrowMode = false;
				}
	            else if (e.isControlDown() || (AppUtils.isMac() && e.isMetaDown())) {
					handleAltKeys(e);
	            }
	            else if (e.isAltDown() && (!e.isControlDown() || !e.isMetaDown())) {
	                handleInsertKeys(e);
				}
	            else {
	            	Object sel = getSelection();
	            	Element2 ref = null;

	            	if (sel instanceof Box) {
	            		ref = ((Box) sel).getRef();
	            	}
	            	else if (sel instanceof Arrow) {
	            		ref = ((Arrow) sel).getRef();
	            	}

	            	// Enter on a factor box, or on anything that refers to a card, inserts a
	            	// connected element and takes precedence over the remaining keys.
	            	if (((sel instanceof Box && ref instanceof Factor) || ref instanceof Card)
	            			&& handleEnter(e)) {
	            		return;
	            	}

	            	if (e.isShiftDown()) {
	            		if (kit instanceof ExplorationKit)
	            			handleShiftKeysP(e);
	            		else
	            			handleShiftKeys(e);

	            		return;
	            	}

	                if (handleNavigationKeys(e)) {
	                	if (canConnectArrow()) {
						}
	                	return;
					}

					if (e.isAltDown()) {
		                handleInsertKeys(e);
						return;
					}

			        switch (e.getKeyCode()) {
			            case KeyEvent.VK_ESCAPE : {
			                cancelEscape();
			                break;
			            }
			            case KeyEvent.VK_SPACE : {
			                selectNearestCell();
			                break;
			            }
			            case KeyEvent.VK_DELETE : {
			                deleteSelection();
			                break;
			            }
			            case KeyEvent.VK_BACK_SPACE : {
			                deleteSelection();
			                break;
			            }
			        }
	            }
			}


			private boolean canConnectArrow() {
				DefaultGraphCell currentCell = (DefaultGraphCell) graph.getSelectionCell();
                // An arrow needs arrow mode, a remembered source and a current selection, both
                // boxes, and the kit's permission.
                if (!arrowMode || arrowSource == null
                		|| currentCell == null
                		|| !isBoxCell(arrowSource)
                		|| !isBoxCell(currentCell))
                    return false;
                Box fromBox = (Box) arrowSource.getUserObject();
                Box toBox = (Box) currentCell.getUserObject();
                return kit.canConnect(fromBox, toBox, true);
            }


			private void connectArrow() {
				DefaultGraphCell currentCell = (DefaultGraphCell) graph.getSelectionCell();
                Box fromBox = (Box) arrowSource.getUserObject();
                Box toBox = (Box) currentCell.getUserObject();
                insertArrow(fromBox, toBox, 0, 0);
            }


			private final void handleAltKeys(KeyEvent e) {

				// In the graph kit, Ctrl with an arrow key moves the selected cells by 20 instead
				// of running a command.
				if (handleGraphArrowKeys(e)) {
					return;
				}

				if (e.isAltDown()) {
	                switch (e.getKeyCode()) {
	                    case KeyEvent.VK_F:{
	                        // convert the selected aggregate to a factor
	                    	if (kit instanceof CLDKit || kit instanceof QuantificationKit) {
		                        executeActionWithArgs("AggregateEditing.aggregate2FactorAction", new Object[]{getSelection()});
	                    	}
	                        break;
	                    }
	                }
				}
				else {
					switch (e.getKeyCode()) {
	                    case KeyEvent.VK_E:{
	                        startEditing();
	                        break;
	                    }
	                    case KeyEvent.VK_I:{
	                        // toggle insert mode for connecting edges to factors
	                        toggleArrowMode();
	                        break;
	                    }
	                    case KeyEvent.VK_M:{
	                        showPopupMenu();
	                        break;
	                    }
	                    case KeyEvent.VK_T:{
	                        // toggle factor type
	                         toggleFactorType();
	                        break;
	                    }
	                }
				}
            }


			private final void handleShiftKeysP(KeyEvent e) {
				switch (e.getKeyCode()) {
	                case KeyEvent.VK_P : {
	                    showProperties();
	                	break;
	                }
	            }
            }


			private final void handleShiftKeys(KeyEvent e) {
                switch (e.getKeyCode()) {
                    case KeyEvent.VK_UP : {
                        arrangeController.openParentDiagram();
                        break;
                    }
                    case KeyEvent.VK_DOWN : {
                        arrangeController.openSelectedDiagram();
                        break;
                    }
                    case KeyEvent.VK_P : {
                        showProperties();
                    	break;
                    }
                    case KeyEvent.VK_S : {
                    	DefaultGraphCell cell = (DefaultGraphCell) graph.getSelectionCell();
                    	// With nothing selected, or with an internal box selected, Shift+S creates
                    	// a new subsystem. newSubsystem still needs a selected box that is not a
                    	// subsystem.
                    	if (cell == null) {
                    		newSubsystem();
                        	break;
                    	}

                    	Element2 selectedElement = (Element2) cell.getUserObject();
                    	if ((selectedElement instanceof Box) &&
                    			((Box) selectedElement).isInternal()) {
                    		newSubsystem();
                    	}

                    	break;
                    }
                }
			}


			private final void handleInsertKeys(KeyEvent e) {

                switch (e.getKeyCode()) {
                    case KeyEvent.VK_B:{
                    	if (kit instanceof CLDKit || kit instanceof QuantificationKit) {
	                        executeActionWithArgs("DiagramEditing.showInsertExternal", new Object[]{});
                    	}
                        break;
                    }
                    case KeyEvent.VK_C:{
                    	if (kit instanceof CLDKit
                    			|| kit instanceof QuantificationKit) {
	                        executeActionWithArgs("DiagramEditing.showInsertGhost", new Object[]{});
                    	}
                        break;
                    }
                }
            }


			private void selectNearestCell() {
                if (graph.getSelectionCell() == null) {
                    DefaultGraphCell[] cells = DiagramUtilities.getBoxCells(graph, false);
                    double _minDist = Double.MAX_VALUE;
                    DefaultGraphCell _nearestCell = null;
                    for (int i = 0; i < cells.length; i++) {
                        DefaultGraphCell cell = cells[i];
                        Rectangle2D bb = GraphConstants.getBounds(cell.getAttributes());
                        // Distance is measured as x + y, so the cell nearest the top-left corner
                        // is selected. A cell at (10,40) wins over one at (30,30).
                        double dist = bb.getX() + bb.getY();
                        if (dist < _minDist) {
                            _minDist = dist;
                            _nearestCell = cell;
                        }
                    }
                    if (_nearestCell != null)
                        graph.setSelectionCell(_nearestCell);
                }
            }


            private void startEditing() {
	            DefaultGraphCell currentCell = (DefaultGraphCell) graph.getSelectionCell();
	            if (currentCell == null) {
                    return;
                }
                graph.startEditingAtCell(currentCell);
            }


			private void showPopupMenu() {
				DefaultGraphCell currentCell = (DefaultGraphCell)graph.getSelectionCell();
	            if (currentCell == null) {
	                return;
	            }
	            Rectangle2D bb = GraphConstants.getBounds(currentCell.getAttributes());
	            int centerX = (int)bb.getCenterX();
	            int centerY = (int)bb.getCenterY();
	            Point2D.Double point = new Point2D.Double(centerX, centerY);
	            kit.createPopupMenu(point, (Element2) currentCell.getUserObject(), getSelectedModelElements())
	            		.show(graph, centerX, centerY);
            }


			private void toggleArrowMode() {
	            arrowMode = !arrowMode;
	            if (arrowMode)
	                arrowSource = (DefaultGraphCell)graph.getSelectionCell();
	            else
	                arrowSource = null;
            }


			private void toggleFactorType() {
                // toggle the factor type: level <-> auxiliary
                DefaultGraphCell selectedCell = (DefaultGraphCell)graph.getSelectionCell();
                if ((kit instanceof QuantificationKit) && selectedCell != null && isBoxCell(selectedCell)){
                    Box box = (Box)selectedCell.getUserObject();
                    // Subsystem and aggregate boxes carry no Factor reference to toggle.
                    if(box.isSubsystem() || box.isAggregate()) return;
                    Factor factor = (Factor)box.getRef();
                    String type = factor.getType();
                    String undoName = I18N.get("Undo").getString("UndoableEdit.changeFactorType");
                    UndoTransaction transaction = factor.getStorage().createEdit(undoName, true);
                    try{
                        // Only "level" and "auxiliary" swap. Other types are left unchanged, but
                        // the transaction is still recorded.
                        if("level".equals(type)){
                            factor.setType("auxiliary");
                        } else if("auxiliary".equals(type)){
                            factor.setType("level");
                        }
                    } catch(Exception ex){
                    	// make sure the undo transaction does not get lost
                    	transaction.rollback(ex, undoName);
                    }
                    transaction.end();
                }
            }


			private void showProperties() {
                // show the properties view
                DefaultGraphCell selectedCell = (DefaultGraphCell)graph.getSelectionCell();
                if (selectedCell != null && isBoxCell(selectedCell)){
                    Box box = (Box)selectedCell.getUserObject();
                    executeAction(LayoutUtilities.joinWithDot(sheetContext.getRole(), "showProperties"), box);
                } else if (selectedCell != null && isArrowCell(selectedCell)){
                	Arrow arrow = (Arrow)selectedCell.getUserObject();
                	executeAction(LayoutUtilities.joinWithDot(sheetContext.getRole(), "showProperties"), arrow);
                }
            }


			private void newSubsystem() {
                // create new subsystem for internal box
                DefaultGraphCell selectedCell = (DefaultGraphCell) graph.getSelectionCell();
                if (selectedCell != null && isBoxCell(selectedCell)) {
                    Box box = (Box) selectedCell.getUserObject();
                    if (box.isSubsystem()) return;
                    executeAction("SubsystemEditing.newSubsystem", box);
                }
            }


			private void executeAction(String name, Object selection) {
				IActionRegistry registry = screenState.getActionRegistry();
				registry.createAction(name, selection).actionPerformed(
					new ActionEvent(this, 0, name)
				);
            }


			private void executeActionWithArgs(String name, Object[] args) {
				IActionRegistry registry = screenState.getActionRegistry();
				registry.createAction(name, args).actionPerformed(
					new ActionEvent(this, 0, name)
				);
            }


			private void deleteSelection() {
				// The SFD kit allows deletion even when the kit reports that it is not editable.
				if (kit instanceof SFDKit || kit.isEditable()) {
                    removeSelection();
				}
			}


            private void cancelEscape() {
                logger.log(Level.FINEST, "ESC: cell(s)={0}", graph.getSelectionCells());
                graph.cancelEditing();
            }


			private boolean handleEnter(KeyEvent e) {
                // Enter on a single selected cell inserts a connected element
                if (e.getKeyCode() == KeyEvent.VK_ENTER && graph.getSelectionCount() == 1) {
                	if (e.isShiftDown()) {
						groupingController.connectToSelection();
                	}
                	else {
						groupingController.connectFromSelection();
                	}
                	// Refreshing redisplays the element just inserted by the connection
                	// controller.
                	refresh(); // redisplay the selected element
                	return true;
				}
				return false;
            }


			private boolean handleGraphArrowKeys(KeyEvent e) {

				if (kit instanceof GraphKit && !e.isAltDown()) {
					return moveCellsByKey(e, 20);
				}
				return false;
			}


			private boolean moveCellsByKey(KeyEvent e, int delta) {

            	switch (e.getKeyCode()) {
            	case KeyEvent.VK_LEFT:
            		arrowMover.moveLeft(delta);
            		return true;
            	case KeyEvent.VK_RIGHT:
            		arrowMover.moveRight(delta);
            		return true;
				case KeyEvent.VK_DOWN:
					arrowMover.moveDown(delta);
					return true;
				case KeyEvent.VK_UP:
					arrowMover.moveUp(delta);
					return true;
            	}
            	return false;
            }


			private boolean handleNavigationKeys(KeyEvent e) {

				if (kit instanceof GraphKit) {
					if (e.isAltDown()) {
						return navigateByKey(e, altCellNavigator);
					}
					return navigateByKey(e, cellNavigator);
				}
				return false;
            }


			private boolean navigateByKey(KeyEvent e, CellNavigator navigator) {

            	switch (e.getKeyCode()) {
            	case KeyEvent.VK_LEFT:
            		navigator.selectLeft();
            		return true;
            	case KeyEvent.VK_RIGHT:
            		navigator.selectRight();
            		return true;
				case KeyEvent.VK_DOWN:
					navigator.selectDown();
					return true;
				case KeyEvent.VK_UP:
					navigator.selectUp();
					return true;
            	}
            	return false;
            }


            private boolean isBoxCell(DefaultGraphCell cell) {
                Object userObject = cell.getUserObject();
                return userObject instanceof Box;
            }


            private boolean isArrowCell(DefaultGraphCell cell) {
                Object userObject = cell.getUserObject();
                return userObject instanceof Arrow;
            }
        };

        graph.addKeyListener(keyHandler);

        graph.addGraphSelectionListener(new GraphSelectionListener() {

            public void valueChanged(GraphSelectionEvent e) {
                handleSelectionChanged();
            }
        });
		return graph;
	}


	private void adaptBoxSize(Box boxOfChange, String oldValue, String newValue) {

		//change the caption size according to the parent project
		if(newValue != null && !newValue.equals("")){
    		// The font size of the owning project drives the sizing.
    		Project project = (Project) boxOfChange.getAncestorByClass(Project.class);
    		int cursize = project.getBoxFontsize();

	    	//heuristics to automatically resize the changed cell according to the content
			double neededBoxWidth = Math.min(CardVertexView.MAX_WIDTH,(newValue.length() * (cursize/2)));
			int neededHeight = cursize;

			//the words of the name
			String[] words = newValue.split(" ");

			//determine width
			for(int i=0; i < words.length; i++){
				// The box is widened to fit the longest word plus a space, so no single word is
				// split.
				neededBoxWidth = Math.max(neededBoxWidth,(words[i] + " ").length() * (cursize/2));
			}

			//determine height
			double cumulated = (words[0] + " ").length() * (cursize/2);
			for(int i=1; i < words.length; i++){
				if(cumulated + (words[i] + " ").length() * (cursize/2) < neededBoxWidth){
					cumulated += (words[i] + " ").length() * (cursize/2);
				}
				else{
					cumulated = (words[i] + " ").length() * (cursize/2);
					neededHeight += cursize;
				}
			}

			//scale the box
			boxOfChange.setWidth(new Double(neededBoxWidth + 2*(cursize/2)).intValue() + 20 + 20);
			// Fonts of 12 or less get at least two lines of height. Otherwise one extra line of
			// padding is added.
			if(neededHeight < 2*cursize && cursize <= 12){
				neededHeight = 2*cursize;
			}
			else{
				neededHeight = neededHeight + cursize;
			}

			boxOfChange.setHeight(neededHeight);
    	}
	}


	private final JComponent createPresentation(JComponent graphComponent) {

    	scrollPane = new JScrollPane(graphComponent);

		Object noContentBorder = Boolean.TRUE;
		// Client property read by the JGoodies look and feel to drop the content border.
		scrollPane.putClientProperty("jgoodies.noContentBorder", noContentBorder);
		scrollPane.getVerticalScrollBar().setUnitIncrement(10);
		scrollPane.setBorder(null);

		JPanel panel = new JPanel(new BorderLayout());
		panel.add(scrollPane);
		return panel;
	}


	private JComponent createMiniGuidance() {

		// Guidance label placed at (50,50) over the graph. A double click removes it and forwards
		// the click so the usual double-click insert still happens.
		DiagramLabel ml = new DiagramLabel(screenState);
		ml.setLocation(50, 50);
		ml.setSize(ml.getPreferredSize());
		ml.setBackground(graph.getBackground());
		ml.setFocusable(false);

		ml.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) {
					graph.remove(miniGuidance);
					miniGuidanceShown = false;

					if (mouseHandler != null) {
						mouseHandler.mouseClicked(e);
					}
				}
			}
		});
		ml.setText(miniGuidanceText);
		return ml;
	}

	// ===============================================================
	// IDiagramControl Implementation (ISheet)
	// ===============================================================


	public Object getAbstraction() {
		return diagram;
	}


	public DiagramKitApi getKit(){
		return this.kit;
	}


	public DiagramAbstraction getDiagramAbstraction(){
		return this.diagramAbstraction;
	}


	/**
	 * Shows the diagram given or the diagram containing the given element.
	 *
	 * @param abstraction the abstraction to set
	 */
	public void setAbstraction(Object abstraction) {

		Diagram newDiagram = null;

		if (abstraction instanceof Diagram) {
			newDiagram = (Diagram) abstraction;
		}
		else if (abstraction instanceof Element2) {
			newDiagram = (Diagram) ((Element2) abstraction).getAncestorByClass(Diagram.class);
		}

		if (newDiagram != null) {
			setDiagram(newDiagram);
		}

		// Only the "DiagramTool" accepts drops. Its drop target is rebuilt for the new diagram on
		// each call.
		if(getTool().getRole().equals("DiagramTool")){
			graph.setDropEnabled(true);
			graph.setDropTarget(new DropTarget(graph, new DiagramDropTarget(graph, newDiagram, screenState)));
		}
		refresh();
	}


	/** The model of a diagram; without a reference group it is taken from the root project. */
	private static Model modelOf(Diagram diagram, Group refGroup) {
		if (refGroup != null) {
			return (Model)refGroup.getAncestorByClass(Model.class);
		}
		Project rootProject = (Project)diagram.getAncestorByClass(Project.class);
		return rootProject == null ? null : (Model)rootProject.findElementsByClass(Model.class).get(0);
	}

	private void setDiagram(Diagram aDiagram) {

		DiagramKitApi oldKit = kit;
		// The sheet tool must also be a DiagramKitFactory. A fresh kit is created on every call
		// with a diagram.
		if (aDiagram != null) kit = ((DiagramKitFactory)sheetContext).createKit(aDiagram);

		// adjust miniguidance
		if (kit instanceof ExplorationKit) {
			miniGuidanceText = I18N.get("GUI").getString("Exploration.miniGuidanceText");
			miniGuidance = createMiniGuidance();
		}
		if (kit instanceof CLDKit) {
			miniGuidanceText = I18N.get("GUI").getString("Qualitative.miniGuidanceText");
			miniGuidance = createMiniGuidance();
		}
		if (kit instanceof QuantificationKit || kit instanceof SFDKit) {
			miniGuidanceText = I18N.get("GUI").getString("Quantitative.miniGuidanceText");
			miniGuidance = createMiniGuidance();
		}

		// Kits are compared with the null-safe equals, so a new but equal kit does not force a
		// rebuild.
		boolean kitChanged = !ModelUtilities.equalsNullSafe(oldKit, kit);
		boolean diagramChanged = (aDiagram != diagram);

		// cleanup or reset all related controls
		if (logger.isLoggable(Level.FINE)) logger.log(Level.FINE, "setDiagram() entering, diagram={0} differentDiagram={1} differentKit={2}", new Object[]{ aDiagram, new Boolean(diagramChanged), new Boolean(kitChanged) } );

		// Listeners are moved from the old diagram, its reference group, project, discussion and
		// model to the new ones, so events are never received from both.
		if (diagramChanged) {
			graph.cancelEditing();

			if (diagram != null) {

				diagram.removePropertyChangeListener(modelPropertyListener);

				Group refGroup = diagram.getRefGroup();
				if (refGroup != null) {
					refGroup.removePropertyChangeListener(modelPropertyListener);
				}

				Project project = diagram.getProject();
				if (project != null) {
					project.removePropertyChangeListener(projectListener);
					project.getDiscussion().removePropertyChangeListener(modelPropertyListener);
				}

				Model model = modelOf(diagram, refGroup);

				if (model != null) {
					model.removePropertyChangeListener(modelPropertyListener);
				}
			}
			diagram = aDiagram;
			if (diagram != null) {

				diagram.addPropertyChangeListener(modelPropertyListener);

				Group refGroup = diagram.getRefGroup();
				if (refGroup != null) {
					refGroup.addPropertyChangeListener(modelPropertyListener);
				}

				Project project = diagram.getProject();
				if (project != null) {
					project.addPropertyChangeListener(projectListener);
					project.getDiscussion().addPropertyChangeListener(modelPropertyListener);
				}

				Model model = modelOf(diagram, refGroup);

				if (model != null) {
					model.addPropertyChangeListener(modelPropertyListener);
				}

				String bgName = diagram.getBgDiagramName();
				if (bgName != null && bgName.length() > 0) {
					graph.setBackgroundDiagram(bgName);
				}
			}
		}

		graph.clearSelection();
		removeMiniGuidance();
		// Removes child components such as the guidance label from the graph. It does not remove
		// the cells.
		graph.removeAll();

		if (sheet != null && presentation != null)
			presentation.remove(sheet.getPresentation());

		if (diagram == null) {
			graph.setModel(null);
			diagramAbstraction = null;
		}
		else {

			if (diagramChanged) {
				resetZoom();
			}

			if (kitChanged) {
				toolBar = kit.getToolBar();
				graph.setKit(kit);
				((DiagramMouseHandler) graph.getMarqueeHandler()).setKit(kit);
			}

			//Model relevant actions happen here
			if (diagramChanged || kitChanged) {
				// The abstraction is built only when the diagram or the kit changed, and is reused
				// otherwise.
				diagramAbstraction = new DiagramAbstraction(diagram, kit, graph , modelRepository, screenState);
			}

			graph.setModel(diagramAbstraction.getGraphModel());
		}
		// The analysis sheet appears below the graph only in the quantification kit. It is removed
		// above on every switch.
		if (sheet != null && kit instanceof QuantificationKit)
			presentation.add(sheet.getPresentation(), BorderLayout.SOUTH);
	}


	/** Create and return a ZoomControl to be added to the toolBar */
	private ZoomControl createZoomControl() {
		if (zoomControl != null) {
			zoomControl.setAbstraction(null);
		}
		else {
			zoomControl = new ZoomControl();
		}
		return zoomControl;
	}


	/**
	 * real ISheet implementation
	 */
	public JComponent getPresentation() {
		return presentation;
	}


	public JToolBar getToolBar() {
		return toolBar;
	}

	// ===============================================================
	//  Actual Diagram Control Implementation
	// ===============================================================

	// show the mini guidance if the diagram is empty and the guidance is enabled
	private void honorMiniGuidance() {
		// Guidance shows only for an empty diagram, and only while it is enabled in the
		// application frame.
		if (diagram == null || ! diagram.isEmpty()) {
			removeMiniGuidance();
		}
		else {
			// active MiniGuidance
			if (screenState.getApplicationFrame().isMiniGuidanceVisible()) {
				showMiniGuidance();
			}
			else {
				removeMiniGuidance();
			}
		}
    }


	private void removeMiniGuidance() {
		if (miniGuidanceShown) {
			miniGuidanceShown = false;
			// miniGuidance is set to null after removal, and showMiniGuidance rebuilds it.
			graph.remove(miniGuidance);
			miniGuidance = null;
		}
	}


    // add ml on top
    private void showMiniGuidance() {
    	if (! miniGuidanceShown) {
    		miniGuidance = createMiniGuidance();
    		miniGuidanceShown = true;
    		graph.add(miniGuidance);
    	}
    }


	/**
	 * Releases the resources of this control.
	 */
	public void dispose() {
		issueManager.removeChangeListener(issueChangeListener);
		toolBar.putClientProperty("fenmedor.zoomControl", null);
		// Clearing the diagram detaches the model listeners from the current diagram.
		setDiagram(null);
	}


	/**
	 * List of all selected model element
	 * @return a list of all selected model element
	 */
	public List getSelectedModelElements() {

		//Get Selected Elements from JGraph
		java.util.List elements = new java.util.ArrayList();
		Object[] cells = graph.getSelectionCells();

		for (int i = 0; i < cells.length; i++) {
			// Every selected cell is expected to hold an Element2.
			elements.add((Element2) ((DefaultGraphCell) cells[i]).getUserObject());
		}
		return elements;
	}

	/** Redisplay the model */
	public void refresh(Object source) {
		logger.log(Level.FINER, "DiagramControl, refresh for {0}", new Object[] { source });

		if (diagramAbstraction != null) {
			// Runs before honorMiniGuidance, so the empty check sees the refreshed state.
			diagramAbstraction.refresh(true);
		}
		honorMiniGuidance();
		presentation.revalidate();
		presentation.repaint();
	}


	@Override
	public void deactivate() {
		graph.cancelEditing();
	}


	// =========================================================================
	//  Zoom
	// =========================================================================

	public float getZoomFactor() {
		return (float)graph.getScale();
	}


	public void setZoomFactor(float factor) {
		// Editing is stopped before any scale change, so no editor stays at an outdated position.
		graph.stopEditing();
		graph.setScale(factor);
	}


	public void changeZoomBy(float factor) {
		graph.stopEditing();
		graph.zoomBy(factor);
	}


	public void resetZoom() {
		graph.stopEditing();
		graph.resetScale();
	}


	/**
	 * @return 2
	 */
	public int getClicksForInsert(){
		return 2;
	}


    /**
     * Attaches the shared escape listener to the new cell's editor once, by removing it before
     * adding it. Cancelling the first edit then deletes the cell.
     */
    private void initRemoveOnEscape(DefaultGraphCell newCell) {

    	GraphLayoutCache layoutCache = graph.getGraphLayoutCache();
    	GraphCellEditor editor = layoutCache.getMapping(newCell, false).getEditor();
		editor.removeCellEditorListener(editorListener);
        editor.addCellEditorListener(editorListener);
        editorListener.setNewCell(newCell);
    }


    /**
     * @param fromBox the source box of the new arrow
     * @param toBox the target box of the new arrow
     * @param fromPortnr the port number at the source box
     * @param toPortnr the port number at the target box
     * @return the jgraph representation of the new connection
     */
    public DefaultGraphCell insertArrow(Box fromBox, Box toBox, int fromPortnr, int toPortnr){
    	//send a the current state to the mainscreen
    	screenState.setDirty(true);
		// Tries insertBox first and falls back to insertElement for the source. A null source
		// aborts the insert.
		DefaultGraphCell fromCell = diagramAbstraction.insertBox(fromBox);
		if(fromCell == null){
			fromCell = diagramAbstraction.insertElement(fromBox);
		}
		if (fromCell == null) {
			return null;
		}
		DefaultGraphCell toCell = diagramAbstraction.insertBox(toBox);
		Arrow arrow = null;
		UndoStorage undoStorage = diagram.getStorage();
		String undoName = I18N.get("Undo").getString("UndoableEdit.insertEdge");
		// Model creation of the arrow is one undo step. The alias path below runs outside it.
		UndoTransaction transaction = undoStorage.createEdit(undoName, true);
		try {
			arrow = kit.createArrow(diagram, null, null, fromBox, toBox);
			arrow.setFromPortNo(fromPortnr);
			arrow.setToPortNo(toPortnr);
		} catch (Exception t) {
			// make sure the undo transaction does not get lost
			transaction.rollback(t, undoName);
		} finally {
			transaction.end();
		}

        //check whether an edge between fromCell and toCell exists
        DefaultEdge newEdge = DiagramUtilities.findEdgeBetween(fromCell, toCell);

        // If the view cache has no edge between the two cells, the arrow is replaced by an alias
        // for a model interaction from the source reference to the target reference, creating that
        // interaction if needed.
        if(graph.getGraphLayoutCache().getMapping(newEdge,false) == null){

        	//replace the created connection with an alias connection
        	arrow.destroy();

		        //check if an interaction exists for the created edge
	        Scenario scenario = (Scenario) diagram.getAncestorByClass(Scenario.class);

	        Model model = scenario.getModel();
	        List interactions = model.getElementsByClass(Interaction.class);
	        Interaction foundedIteraction = null;

	        for(int i=0; i<interactions.size(); i++){
	        	Interaction interaction = (Interaction)interactions.get(i);
	        	if(interaction.getFrom().equals(fromBox.getRef()) && interaction.getTo().equals(toBox.getRef())){
	        		foundedIteraction = interaction;
	        		break;
	        	}
	        }

	        if(foundedIteraction == null){
	        	//create a new interaction in the model
	        	foundedIteraction = EditingUtilities.createInteraction(diagram.getRefGroup(), fromBox.getRef(), toBox.getRef(), null, null);
	        }

        	// Assumes the diagram lies inside a Scenario with a model.
        	arrow = EditingUtilities.createArrowAlias(diagram, fromBox, toBox, foundedIteraction);
        }

        this.kit.getEditorController().refreshDiagram(diagram);

		//set the current state to the mainscreen
		screenState.setDirty(false);

        return newEdge;

    }


    /**
     * In the demo version, a model with more than 20 calculation elements is
     * reduced again; in type I licences, the Quantification and Simulation
     * worksteps are disabled for such models.
     */
    private void checkVersion() {

    	if (LicenceVersions.demoVersion.equals(LicenceVersions.getVersion())) {
    		Project project = null;

			// if we are in a diagram, we must check this directly
    		if (diagram != null) {
	    		project = (Project) diagram.getAncestorByClass(Project.class);
    		}

			// fall back to the current project
    		if (project == null) {
	    		project = modelRepository.getProject();
    		}

    		List calcElements = ProjectElements.getCalculationElements(project);

    		String modelName = modelRepository.getCurrentWorkstep().getName();
    		IActionRegistry actionRegistry = screenState.getActionRegistry();

    		// The demo limit is more than 20 calculation elements in these worksteps. The element
    		// just added is removed through the "DiagramEditing.remove" action on the current
    		// selection.
    		if(("Quantification".equals(modelName) || "Causal_analysis".equals(modelName) || "Exploration".equals(modelName)) && calcElements.size() > 20) {
				if(screenState.getApplicationFrame().isIssuesEnabled()){
					logger.log(Level.FINE, "The validation panel is closednow to avoid freezing the application");
					// Toggling the issues action hides the issue panel before removal.
					actionRegistry.getAction("Screenstate.showIssues").actionPerformed(
							new ActionEvent(this, -1, "showIssues")
					);
				}

    			//User must be informed
    			screenState.getDialogHandler().showTextMessage(I18N.get("GUI").getString("DiagramControl.info.tooMuchFactors_delete"));

    			// remove factor/card
    			Element2 completeElementToRemove = (Element2)screenState.getSelection();
    			logger.log(Level.INFO, "selection  = {0}", new Object[]{ completeElementToRemove });

				actionRegistry.getAction("DiagramEditing.remove").actionPerformed(
						new ActionEvent(this, -1, "checkVersion")
				);

				ISheet[] sheets = sheetContext.getSheets();
				// refresh all sheets
				for (int i = 0; i < sheets.length; i++) {
					((IDiagramControl)sheets[i]).getDiagramAbstraction().refresh(false);
				}
    		}
    	}

    	if (LicenceStatus.isStarter()) {
    		// check all calculation elements in this project
    		Project project = null;

			// if we are in a diagram, we must check this directly
    		if (diagram != null) {
	    		project = (Project) diagram.getAncestorByClass(Project.class);
    		}

			// fall back to the current project
    		if (project == null) {
	    		project = modelRepository.getProject();
    		}

    		List calcElements = ProjectElements.getCalculationElements(project);
    		// disable workstep selection of Quantification and Simulation
    		IActionRegistry actionRegistry = screenState.getActionRegistry();
    		boolean enabled = calcElements.size() <= 20;
    		if (! enabled) {
	    		String modelName = modelRepository.getCurrentWorkstep().getName();
	    		if ("Quantification".equals(modelName)
	    				|| "Simulation".equals(modelName)) {
	    			// go back to problem definition
	    			modelRepository.setWorkstep("Project_definition");
	    		}
    		}

			// Locked worksteps keep their enabled state.
			if (modelRepository.hasWorkstep("Quantification")) {
	    		actionRegistry.getAction(WorkstepAction.actionKey("Quantification")).setEnabled(enabled);
			}
    		if (modelRepository.hasWorkstep("Simulation")) {
        		actionRegistry.getAction(WorkstepAction.actionKey("Simulation")).setEnabled(enabled);
    		}
    	}
    }


    public void saveNavcoordsForAllEdges(boolean onlyVisibleEdges){

		CellView[] cells = new CellView[]{};

		if(onlyVisibleEdges){
			//get onlyVisibleCells
			Rectangle rect = new Rectangle(graph.getWidth(),graph.getHeight());
			// With onlyVisibleEdges set, the viewport size is converted to graph coordinates, so
			// only edges in that area are updated.
			Rectangle2D rect2D = graph.fromScreen(rect);
			cells = graph.getGraphLayoutCache().getRoots(rect2D);
		}
		else{
			cells = graph.getGraphLayoutCache().getRoots();
		}

		int anz = cells.length;
		for(int i = 0; i < anz; i++){
			CellView cell = cells[i];
			if(cell instanceof EdgeView){
				DiagramUtilities.updateArrowCoords((EdgeView) cell);
			}
		}
	}


    /**
     * Create a Node and returns the Corresponding Cell
     * @throws NullPointerException when no Element wil fit
     */
	public DefaultGraphCell insertNode(Point2D graphPoint, Class nodeClass, Diagram diagram) throws NullPointerException {

		// If no separate diagram is given, we use the diagram of this control
		Diagram theDiagram = (diagram == null) ? this.diagram : diagram;

		// Locate Cell under Point
		DefaultGraphCell newCell = null;
		try {
			newCell = (DefaultGraphCell)graph.getFirstCellForLocation(graphPoint.getX(), graphPoint.getY());
		}
		catch (NullPointerException ex)

			{throw ex;};

		// Otherwise Create New Node
		Group node = null;
		// Only Box, Label and Imagebox are created. Any other class returns whatever cell lies
		// under the point, or null.
		if (nodeClass == Box.class) {

			node = kit.createBox(theDiagram, I18N.get("Model").getString("Box.default_name_for_fresh_instance"), graphPoint);
		}
		else if (nodeClass == Label.class) {
			node = DiagramUtilities.createLabel(theDiagram, graphPoint, I18N.get("Model").getString("Label.default_name_for_fresh_instance"));
		}
		else if (nodeClass == Imagebox.class) {
			node = DiagramUtilities.createImagebox(theDiagram, graphPoint);
		}
		if (node != null) {
			// draw the new node :
			newCell = diagramAbstraction.insertElement(node);
		}
		return newCell;
	}


	/**
	 * Insert the model element into this diagram. This method
	 * is necessary to get the hand on the diagram abstraction.
	 * @param element the element to insert
	 */
	public void insert(Element2 element) {
		if (diagramAbstraction != null) {
			diagramAbstraction.insertElement(element);
		}
	}


    /**
     * @param graphPoint position in the graph
     * @param elementClass class of the element to create
     * @param type the type with which the box should be initialized
     * @param name to be given to the cell (can be null)
     * @return the new cell
     */
    public DefaultGraphCell insertAggregateNode(Point2D graphPoint, Class elementClass, String type, String name ){

        // Locate Cell under Point
        DefaultGraphCell newCell = (DefaultGraphCell)graph.getFirstCellForLocation(graphPoint.getX(), graphPoint.getY());

        // Otherwise Create New Node
        Element2 node = null;
        if (elementClass == Box.class) {
	        node = kit.createTypedBox(diagram, I18N.get("Model").getString("Box.default_name_for_fresh_instance"), graphPoint, type);
        }
        // Throws NullPointerException if elementClass is not Box, because node stays null.
        if(name != null){
        	node.setName(name);
        }
        if (node != null) {
            // insert the new node:
	        newCell = diagramAbstraction.insertElement(node);
        }

        // Invoke the 'name Editor'
        initRemoveOnEscape(newCell);
        // A non-null name skips the editor. A null name opens it at once.
        setSelection(newCell.getUserObject());
        if(name == null){
        	editSelection();
        }
        return newCell;
    }


    /**
     * Create a new node, insert it in the diagram and start editing.
     * @param graphPoint position in the graph
     * @param nodeClass class of the node to create
     * @param name default name - if null use edit initial name
     * @param diagram diagram to use or current
     * @return the nodecell
     */
    public DefaultGraphCell insertNodeWithEditing(Point2D graphPoint, Class nodeClass, String name, Diagram diagram) {
		// A name still being edited is taken first: cancelled behind the new cell's back, its
		// edit would remove the new cell (a quick fix inserting two boxes lost the second).
		graph.stopEditing();
		// Locate Cell under Point
        DefaultGraphCell newCell = insertNode(graphPoint, nodeClass, diagram);
        // Invoke the 'name Editor'
        initRemoveOnEscape(newCell);
        // Fails if insertNode created nothing and no cell lies under the point.
        Element2 element = (Element2) newCell.getUserObject();
        if(name != null){
        	element.setName(name);
        }
        setSelection(element);
        if(name == null){
        	editSelection();
        }
        return newCell;
	}


	/**
	 * Removes the given element from this Model
	 * and updates the gui accordingly
	 *
	 * @param element model element to remove
	 */
	public void removeFromModel(Element2 element) {
		UndoStorage undoStorage = element.getStorage();
		String undoName = I18N.get("Undo").getString("UndoableEdit.removeFromModel_{0}", element.getName());
		UndoTransaction transaction = undoStorage.createEdit(undoName, true);
		try {
			this.kit.getEditorController().removeElement(element);
		} catch (Exception t) {
			// make sure the undo transaction does not get lost
			transaction.rollback(t, "UndoableEdit.removeFromModel");
		} finally {
			transaction.end();
		}
	}


    /** Returns the graph coordinates of the given graphics point */
    private Point2D unZoom(Point2D graphPoint) {
        // Converts screen to graph coordinates by dividing by the scale. It is not the inverse of
        // a scroll offset.
        float scale = getZoomFactor();
        Point2D point = (Point2D) graphPoint.clone();
        point.setLocation(graphPoint.getX() / scale, graphPoint.getY() / scale);
        return point;
    }


	public DefaultGraphCell getSelectionCell() {
		return (DefaultGraphCell)graph.getSelectionCell();
    }


	public Object[] getSelectionCells() {
		return graph.getSelectionCells();
    }


	public void setSelectionCells(Object[] cells) {
		graph.stopEditing();
		graph.setSelectionCells(cells);
    }


	public void editSelection() {
		graph.startEditingAtCell(graph.getSelectionCell());
    }

	/** Recreates the diagram abstraction and its graph model when the SFDKit is used. */
	private void cleanUp() {
		// The SFD kit rebuilds the whole abstraction and graph model after changes. Other kits
		// keep theirs.
		if(kit instanceof SFDKit && diagramAbstraction != null){
			diagramAbstraction = new DiagramAbstraction(diagram, kit, graph, modelRepository, screenState);
			// the old model's cells have no views in the new one: JGraph would build their handles
			graph.clearSelection();
			graph.setModel(diagramAbstraction.getGraphModel());
		}
	}


	public void removeSelection() {
		String undoName = "UndoableEdit.removeSelection";
		diagram.beginUpdate(undoName);

		try {
			Object[] cells = graph.getSelectionCells();
			// order the cells to be deleted by type: arrows, then boxes, then the rest
			Arrays.sort(cells, cellOrderComparator);

			logger.log(Level.FINEST, "DELETE : cells {0}", cells);

			for (int i = 0; i < cells.length; i++) {
				Element2 element = (Element2) ((DefaultGraphCell) cells[i]).getUserObject();
				// The kit decides which elements may go. The others stay selected but are not
				// removed.
				if(kit.canRemove(element)){
					kit.getEditorController().removeElement(element);
				}
			}
		}
		catch (Throwable t) {
			// After a rollback, endUpdate is still called below, unlike the insert path in
			// mouseClicked.
			diagram.rollbackUpdate(undoName, t);
		}
		diagram.endUpdate(undoName);
		refresh();
    }


    /**
     * Checks whether the given card is in a group or not.
     *
     * @param draggedCard the card to check
     * @return true if a containing card exists
     */
    private boolean isInGroup(Card draggedCard) {

    	if(draggedCard == null){
    		return false;
    	}
    	else{
    		Element2 element2 = ModelUtilities.findReferenceOfClass(draggedCard, draggedCard.getParentElement(), Card.class);
    		if (element2 == null){
    			return false;
    		}
    		else{
    			return true;
    		}
    	}
    }


	@Override
	public String getLabel() {
		String label;
		if (this.diagram == null) {
			label = "";
		}
		else {
			label = this.diagram.getName();
		}
		// Labels are abbreviated to 40 characters, and an empty string is used when there is no
		// diagram.
		return DiagramUtilities.abbreviate(label, 40);
	}

	@Override
	public Icon getIcon() {
		return (diagram == null) ? null : diagram.getIcon();
    }


	/**
	 * Set selection using the delegate controller. If no selection passed,
	 * selection will be removed
	 * @param selection model element to select
	 */
	public void setSelection(Object selection){

		if (selection == null) {

		    graph.setSelectionCells(new Object[]{});
		}
		else if (selection instanceof Element2) {

		    Element2 selectedElement = (Element2)selection;
		    DefaultGraphCell selectedCell = this.diagramAbstraction.cellFor(selectedElement);

		    //the vicinity objects are not contained in the DiagramAbstraction -> use the cell of their rate
		    if(selection instanceof SFDVicinityBox || selection instanceof SFDVicinityArrow){
		    	selectedCell = findGraphCellForVicinityObject(selectedElement);
		    }

		    if (selectedElement instanceof Box) {
		    	graph.setHighlightMode(false);
		    }
		    if (selectedCell != null
		    		&& (kit instanceof ExplorationKit || !DiagramUtilities.isCellSelected(graph, selectedCell))) {
		    	graph.setSelectionCell(selectedCell);
		    }
		}

		handleSelectionChanged();
	}


    /**
	 * Vicinity objects are not contained in the abstraction model; the cell of their rate is used instead.
	 * @param selectedElement the vicinity box or arrow
	 * @return the cell of the rate or null
	 */
	private DefaultGraphCell findGraphCellForVicinityObject(Element2 selectedElement) {
		DefaultGraphCell selectedCell = null;

    	Box targetRate =  null;

    	if(selectedElement instanceof SFDVicinityBox){
    		//vicinitybox representation
    		targetRate = ((SFDVicinityBox)selectedElement).getRate();
    	}
    	else if(selectedElement instanceof SFDVicinityArrow){
    		//vicinityarrow representation
    		targetRate = ((SFDVicinityArrow)selectedElement).getVicinityBox().getRate();
    	}

    	if(targetRate != null){
    		// insertBox is used to obtain the rate's cell.
    		selectedCell = diagramAbstraction.insertBox(targetRate);
    	}

    	return selectedCell;
	}


	/**
	 * Get the first selected element from the control
	 * @return first selected element
	 */
	public Object getSelection(){
		DefaultGraphCell selectedCell = (DefaultGraphCell)graph.getSelectionCell();
		if(selectedCell == null){
			return null;
		}
		else{
			return selectedCell.getUserObject();
		}
	}


	public boolean isEditing(){
		return graph.isEditing();
	}


	public ScreenState2 getScreenState() {
		return screenState;
	}
}
