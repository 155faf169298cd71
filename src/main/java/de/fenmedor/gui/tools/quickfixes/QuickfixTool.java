/*
 * Registers eight actions that repair model elements: one opens a quick fix sheet, three change a
 * factor's type, and four add new boxes and arrows to a diagram. initialize must run first,
 * because it fetches the component lookup, the diagram tool and that tool's active diagram control
 * from the tool's children, and only then registers the actions. Each model-changing action works
 * inside one undo transaction taken from the element's storage, aborts it on any throwable and
 * always ends it. The box-adding actions create boxes through the cell factory found under
 * "DiagramEditing" and draw arrows and set the selection through the diagram control. The actions
 * that work on an interaction first bring both of its ends onto one diagram with findBoxesBetween.
 */
package de.fenmedor.gui.tools.quickfixes;

import de.fenmedor.actions.AbstractDecisiveAction;
import de.fenmedor.actions.IActionRegistry;
import de.fenmedor.actions.IDecisiveAction;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.tools.AbstractSingleSheetTool;
import de.fenmedor.gui.tools.ISheet;
import de.fenmedor.gui.tools.diagrams.DiagramCellFactory;
import de.fenmedor.gui.tools.diagrams.DiagramKitFactory;
import de.fenmedor.gui.tools.diagrams.IDiagramControl;
import de.fenmedor.gui.tools.diagrams.views.CardVertexView;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.ComponentLookup;
import de.fenmedor.methods.editor.BoxClass;
import de.fenmedor.methods.editor.EditingUtilities;
import de.fenmedor.model.elems.Box;
import de.fenmedor.model.elems.Coord;
import de.fenmedor.model.elems.Diagram;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Interaction;
import de.fenmedor.model.util.ModelUtilities;
import de.fenmedor.undo.UndoTransaction;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import org.jgraph.graph.DefaultGraphCell;

class QuickfixTool extends AbstractSingleSheetTool implements DiagramControlHolder {

    /**
     * Component lookup read from the children in initialize. Every box-adding action gets its cell
     * factory from it under "DiagramEditing", so those actions need initialize to have run.
     */
    private ComponentLookup componentFactory;

    /**
     * Diagram tool found through the lookup; findBoxesBetween uses it to open the diagram it
     * chooses.
     */
    private DiagramKitFactory diagramTool;

    /**
     * Diagram control that receives every inserted arrow and the final selection. initialize sets
     * it to the diagram tool's active sheet, and setDiagramControl can replace it later.
     */
    private IDiagramControl diagramControl;

    /**
     * Horizontal gap between a box and the next one placed to its right: each new box goes to x =
     * previous x + CardVertexView.WIDTH + boxOffset, at the same y.
     */
    private final int boxOffset = 40;

    private IDecisiveAction openAction = new AbstractDecisiveAction(
            "QuickfixTool.open") {

        @Override
		public void actionPerformed(ActionEvent e) {
            // Argument 0 is the element to show; it goes to the inherited createSheetView.
            Object abstraction = getArgument(0);
            createSheetView(abstraction);
        }
    };

    private final IDecisiveAction introduceFlowAndInputAtBorderAction = new AbstractDecisiveAction(
            "QuickfixTool.introduceFlowAndInputAtBorder") {
        @Override
		public void actionPerformed(ActionEvent arg0) {
            // Argument 0 is the factor to fix. With no factor the action does nothing and opens no
            // undo transaction.
            Factor factor = (Factor) getArgument(0);
            if (factor != null) {
                UndoTransaction ut = factor.getStorage().createEdit(
                        I18N.get("Undo").getString(
                                "UndoableEdit.introduceFlowAndInputAtBorder",
                                factor.getName()), true);
                // Every step runs inside this transaction, so one undo removes all the new cells.
                // A throwable aborts the transaction and is not thrown on, and end runs in both
                // cases.
                try {
                    // The factor's box anchors a row: the input box goes to its right and the flow
                    // box to the right of that, all at the factor box's y. For a factor box at
                    // (100, 50), the input box goes to x = 100 + CardVertexView.WIDTH + 40, and
                    // the flow box goes the same distance further right.
                    Box commonBox = EditingUtilities.factorBox(factor);
                    Coord inputBoxCoord = commonBox.getCoord();

                    Point inputPosition = new Point(inputBoxCoord.getXpos()
                            + CardVertexView.WIDTH + boxOffset, inputBoxCoord
                            .getYpos());

                    // Relies on the component lookup set in initialize. Before that it is null.
                    DiagramCellFactory diagramCellFactory = (DiagramCellFactory) componentFactory
                            .findComponent("DiagramEditing");

                    DefaultGraphCell inputVertex = diagramCellFactory
                            .createCell(inputPosition, Box.class, null, null);
                    Box inputBox = (Box) inputVertex.getUserObject();

                    // The flow box is placed from the new input box's coordinate as the cell
                    // factory stored it, not from inputPosition.
                    Coord flowBoxCoord = inputBox.getCoord();
                    // Arrow from the new input box to the factor's box.
                    DefaultGraphCell flowArrow = insertArrow(inputBox,
                            commonBox, 0);

                    Point flowPosition = new Point(flowBoxCoord.getXpos()
                            + CardVertexView.WIDTH + boxOffset, flowBoxCoord
                            .getYpos());
                    DefaultGraphCell flowVertex = diagramCellFactory
                            .createCell(flowPosition, Box.class, null, null);
                    Box flowBox = (Box) flowVertex.getUserObject();

                    // Arrow from the flow box to the input box, completing the chain flow box,
                    // input box, factor box.
                    DefaultGraphCell inputArrow = insertArrow(flowBox, inputBox,
                            0);

                    // Only the new cells are selected: two boxes and two arrows.
                    selectCells(new Object[] { inputVertex, flowVertex,
                            flowArrow, inputArrow });
                    
                } catch (Throwable e) {
                    ut.abort(e, "QuickfixTool.introduceFlowAndInputAtBorder");
                } finally {
                    ut.end();
                }
            }
        }
    };

    private final IDecisiveAction introduceFlowAndInputBetweenAction = new AbstractDecisiveAction(
            "QuickfixTool.introduceFlowAndInputBetween") {
        @Override
		public void actionPerformed(ActionEvent arg0) {
            // Argument 0 must be an Interaction whose ends are factors. If either end is null,
            // nothing changes and no transaction is opened.
            Interaction interaction = (Interaction) getArgument(0);
            Factor sourceFactor = (Factor) interaction.getFrom();
            Factor targetFactor = (Factor) interaction.getTo();
            if (sourceFactor != null && targetFactor != null) {
                UndoTransaction ut = sourceFactor.getStorage().createEdit(
                        I18N.get("Undo").getString(
                                "UndoableEdit.introduceFlowAndInputBetween",
                                sourceFactor.getName()), true);
                try {

                    // delete the interaction between the factors
                    ModelUtilities.destroy(interaction);

                    // The interaction is destroyed inside the transaction, so undo restores it.
                    // findBoxesBetween returns the source box at index 0 and the target box at
                    // index 1.
                    List boxesList = findBoxesBetween(sourceFactor,
                            targetFactor);

                    Box sourceBox = (Box) boxesList.get(0);
                    Box targetBox = (Box) boxesList.get(1);

                    // The input box goes to the right of the source box and the flow box to the
                    // right of the input box; the target box's position plays no part here.
                    Coord inputBoxCoord = sourceBox.getCoord();

                    Point inputPosition = new Point(inputBoxCoord.getXpos()
                            + CardVertexView.WIDTH + boxOffset, inputBoxCoord
                            .getYpos());

                    DiagramCellFactory diagramCellFactory = (DiagramCellFactory) componentFactory
                            .findComponent("DiagramEditing");

                    DefaultGraphCell inputVertex = diagramCellFactory
                            .createCell(inputPosition, Box.class, null, null);
                    Box inputBox = (Box) inputVertex.getUserObject();

                    Coord flowBoxCoord = inputBox.getCoord();
                    Point flowPosition = new Point(flowBoxCoord.getXpos()
                            + CardVertexView.WIDTH + boxOffset, flowBoxCoord
                            .getYpos());
                    DefaultGraphCell flowVertex = diagramCellFactory
                            .createCell(flowPosition, Box.class, null, null);
                    Box flowBox = (Box) flowVertex.getUserObject();

                    // Three arrows are added: flow box to input box, input box to source box, and
                    // input box to target box. The new input box is thereby linked to both factors
                    // in place of the destroyed interaction.
                    DefaultGraphCell inputArrow = insertArrow(flowBox,
                            inputBox, 0);
                    DefaultGraphCell firstInteractionArrow = insertArrow(
                            inputBox, sourceBox, -1);

                    DefaultGraphCell secondInteractionArrow = insertArrow(
                            inputBox, targetBox, 0);

                    selectCells(new Object[] { inputVertex, flowVertex,
                            inputArrow, firstInteractionArrow,
                            secondInteractionArrow });

                } catch (Throwable e) {
                    ut.abort(e, "QuickfixTool.introduceFlowAndInputAtBorder");
                } finally {
                    ut.end();
                }
            }

        }
    };

	private final IDecisiveAction introduceTwoFlowsWithInfoEdgeAction = new AbstractDecisiveAction(
			"QuickfixTool.introduceTwoFlowsAndInputsWithInfoEdge") {
		@Override
		public void actionPerformed(ActionEvent arg0) {
			// Uses the same checks, transaction and box lookup as the between action, but adds two
			// input and flow pairs, one for each end of the interaction.
			Interaction interaction = (Interaction) getArgument(0);
			Factor sourceFactor = (Factor) interaction.getFrom();
			Factor targetFactor = (Factor) interaction.getTo();
			if (sourceFactor != null && targetFactor != null) {
				UndoTransaction ut = sourceFactor.getStorage().createEdit(
						I18N.get("Undo").getString(
								"UndoableEdit.introduceFlowAndInputsWithInfoEdge",
								sourceFactor.getName()), true);
				try {

					// delete the interaction between the factors
					ModelUtilities.destroy(interaction);

					List boxesList = findBoxesBetween(sourceFactor,
							targetFactor);

					Box sourceBox = (Box) boxesList.get(0);
					Box targetBox = (Box) boxesList.get(1);

					Coord inputBoxCoord = sourceBox.getCoord();
					// Holds the target box's coordinate; the second input box is placed from it.
					Coord flowBoxCoord = targetBox.getCoord();

					Point inputPosition = new Point(inputBoxCoord.getXpos()
							+ CardVertexView.WIDTH + boxOffset, inputBoxCoord
							.getYpos());

					DiagramCellFactory diagramCellFactory = (DiagramCellFactory) componentFactory
							.findComponent("DiagramEditing");

					DefaultGraphCell firstInputVertex = diagramCellFactory
							.createCell(inputPosition, Box.class, null, null);
					Box firstInputBox = (Box) firstInputVertex.getUserObject();

					Coord firstInputBoxCoord = firstInputBox.getCoord();
					Point firstFlowPosition = new Point(firstInputBoxCoord.getXpos()
							+ CardVertexView.WIDTH + boxOffset, firstInputBoxCoord
							.getYpos());
					DefaultGraphCell firstFlowVertex = diagramCellFactory
							.createCell(firstFlowPosition, Box.class, null, null);
					Box firstFlowBox = (Box) firstFlowVertex.getUserObject();

					// The second input box goes CardVertexView.WIDTH + boxOffset to the right of
					// the target box, and its flow box the same distance to the right of it.
					DefaultGraphCell secondInputVertex = diagramCellFactory
							.createCell(new Point(flowBoxCoord.getXpos()
									+ CardVertexView.WIDTH + boxOffset, flowBoxCoord
									.getYpos()), Box.class, null, null);
					Box secondInputBox = (Box) secondInputVertex.getUserObject();

					Coord secondInputBoxCoord = secondInputBox.getCoord();
					Point secondFlowPosition = new Point(secondInputBoxCoord.getXpos()
							+ CardVertexView.WIDTH + boxOffset, secondInputBoxCoord
							.getYpos());
					DefaultGraphCell secondFlowVertex = diagramCellFactory
							.createCell(secondFlowPosition, Box.class, null, null);
					Box secondFlowBox = (Box) secondFlowVertex.getUserObject();


					// Each flow box points to its input box, and each input box points to its own
					// factor box; the last arrow runs from the first input box to the second input
					// box.
					DefaultGraphCell firstFlowArrow = insertArrow(firstFlowBox,
							firstInputBox, 0);
					DefaultGraphCell secondFlowArrow = insertArrow(secondFlowBox,
							secondInputBox, 0);
					DefaultGraphCell firstInputArrow = insertArrow(firstInputBox,
							sourceBox, 0);

					DefaultGraphCell secondInputAndInteractionArrow = insertArrow(
							secondInputBox, targetBox, 0);

					DefaultGraphCell secondInputAndFirstInputArrow = insertArrow(
							firstInputBox, secondInputBox, 0);


					// All four new boxes and all five new arrows are selected.
					selectCells(new Object[] { firstInputVertex, secondInputVertex, firstFlowVertex, secondFlowVertex,
							   firstFlowArrow, secondFlowArrow, firstInputArrow, secondInputAndInteractionArrow,
							   secondInputAndFirstInputArrow});

				} catch (Throwable e) {
					ut.abort(e, "QuickfixTool.introduceFlowAndInputAtBorder");
				} finally {
					ut.end();
				}
			}
		}
	};

	private final IDecisiveAction introduceTwoFlowsWithLevel2RateAction = new AbstractDecisiveAction(
			"QuickfixTool.introduceTwoFlowsAndInputsWithLevel2Rate") {
		@Override
		public void actionPerformed(ActionEvent arg0) {
			// Builds the same four boxes and the same first four arrows as the info-edge action;
			// only the last arrow differs.
			Interaction interaction = (Interaction) getArgument(0);
			Factor sourceFactor = (Factor) interaction.getFrom();
			Factor targetFactor = (Factor) interaction.getTo();
			if (sourceFactor != null && targetFactor != null) {
				UndoTransaction ut = sourceFactor.getStorage().createEdit(
						I18N.get("Undo").getString(
								"UndoableEdit.introduceFlowAndInputsWithLevel2Rate",
								sourceFactor.getName()), true);
				try {

					// delete the interaction between the factors
					ModelUtilities.destroy(interaction);

					List boxesList = findBoxesBetween(sourceFactor,
							targetFactor);

					Box sourceBox = (Box) boxesList.get(0);
					Box targetBox = (Box) boxesList.get(1);

					Coord inputBoxCoord = sourceBox.getCoord();
					Coord flowBoxCoord = targetBox.getCoord();

					Point inputPosition = new Point(inputBoxCoord.getXpos()
							+ CardVertexView.WIDTH + boxOffset, inputBoxCoord
							.getYpos());

					DiagramCellFactory diagramCellFactory = (DiagramCellFactory) componentFactory
							.findComponent("DiagramEditing");

					DefaultGraphCell firstInputVertex = diagramCellFactory
							.createCell(inputPosition, Box.class, null, null);
					Box firstInputBox = (Box) firstInputVertex.getUserObject();

					Coord firstInputBoxCoord = firstInputBox.getCoord();
					Point firstFlowPosition = new Point(firstInputBoxCoord.getXpos()
							+ CardVertexView.WIDTH + boxOffset, firstInputBoxCoord
							.getYpos());
					DefaultGraphCell firstFlowVertex = diagramCellFactory
							.createCell(firstFlowPosition, Box.class, null, null);
					Box firstFlowBox = (Box) firstFlowVertex.getUserObject();

					DefaultGraphCell secondInputVertex = diagramCellFactory
							.createCell(new Point(flowBoxCoord.getXpos()
									+ CardVertexView.WIDTH + boxOffset, flowBoxCoord
									.getYpos()), Box.class, null, null);
					Box secondInputBox = (Box) secondInputVertex.getUserObject();

					Coord secondInputBoxCoord = secondInputBox.getCoord();
					Point secondFlowPosition = new Point(secondInputBoxCoord.getXpos()
							+ CardVertexView.WIDTH + boxOffset, secondInputBoxCoord
							.getYpos());
					DefaultGraphCell secondFlowVertex = diagramCellFactory
							.createCell(secondFlowPosition, Box.class, null, null);
					Box secondFlowBox = (Box) secondFlowVertex.getUserObject();


					DefaultGraphCell firstFlowArrow = insertArrow(firstFlowBox,
							firstInputBox, 0);
					DefaultGraphCell secondFlowArrow = insertArrow(secondFlowBox,
							secondInputBox, 0);
					DefaultGraphCell firstInteractionArrow = insertArrow(firstInputBox,
							sourceBox, 0);

					DefaultGraphCell secondInteractionArrow = insertArrow(
							secondInputBox, targetBox, 0);

					// Here the last arrow runs from the source box to the second input box, not
					// from the first input box as in the info-edge action.
					DefaultGraphCell secondInputAndFirstInputArrow = insertArrow(
							sourceBox, secondInputBox, 0);


					selectCells(new Object[] { firstInputVertex, secondInputVertex, firstFlowVertex, secondFlowVertex,
							   firstFlowArrow, secondFlowArrow, firstInteractionArrow, secondInteractionArrow,
							   secondInputAndFirstInputArrow});

				} catch (Throwable e) {
					ut.abort(e, "QuickfixTool.introduceFlowAndInputAtBorder");
				} finally {
					ut.end();
				}
			}
		}
	};

	private final IDecisiveAction changeToNonLevelAction = new AbstractDecisiveAction(
            "QuickfixTool.changeToNonLevel") {
        @Override
		public void actionPerformed(ActionEvent arg0) {
            Factor factor = (Factor) getArgument(0);
            if (factor != null) {
                UndoTransaction ut = factor.getStorage().createEdit(
                        I18N.get("Undo").getString(
                                "UndoableEdit.changeToNonLevel_{0}",
                                factor.getName()), true);
                try {
                    // Sets the factor's type to "auxiliary" in one undoable step; a null argument
                    // does nothing.
                    factor.setType("auxiliary");
                } catch (Throwable e) {
                    ut.abort(e, "QuickfixTool.changeToNonLevel");
                } finally {
                    ut.end();
                }
            }
        }
    };

	private final IDecisiveAction changeFirstToNonLevelAction = new AbstractDecisiveAction(
			"QuickfixTool.changeFirstToNonLevel") {
		@Override
		public void actionPerformed(ActionEvent arg0) {
			Factor factor = (Factor) getArgument(0);
			if (factor != null) {
				UndoTransaction ut = factor.getStorage().createEdit(
						I18N.get("Undo").getString(
								"UndoableEdit.changeToNonLevel_{0}",
								factor.getName()), true);
				try {
					// This action sets "rate", while the other two type changes set "auxiliary".
					// All three use the same undo label key.
					factor.setType("rate");
				} catch (Throwable e) {
					ut.abort(e, "QuickfixTool.changeFirstToNonLevel");
				} finally {
					ut.end();
				}
			}
		}
	};

	private final IDecisiveAction changeSecondToNonLevelAction = new AbstractDecisiveAction(
			"QuickfixTool.changeSecondToNonLevel") {
		@Override
		public void actionPerformed(ActionEvent arg0) {
			Factor factor = (Factor) getArgument(0);
			if (factor != null) {
				UndoTransaction ut = factor.getStorage().createEdit(
						I18N.get("Undo").getString(
								"UndoableEdit.changeToNonLevel_{0}",
								factor.getName()), true);
				try {
					// Makes the same change as changeToNonLevel, registered under its own action
					// name.
					factor.setType("auxiliary");
				} catch (Throwable e) {
					ut.abort(e, "QuickfixTool.changeSecondToNonLevel");
				} finally {
					ut.end();
				}
			}
		}
	};


    
	@Override
	public void initialize() {
		// The base initialization runs first, and the lookups below then read from children. Each
		// step needs the one before it: the component lookup finds the diagram tool, and the
		// diagram tool supplies its active sheet.
		super.initialize();
		componentFactory = (ComponentLookup) children.get("ComponentFactory");
		diagramTool = (DiagramKitFactory) componentFactory.findTool("DiagramTool");
		diagramControl = (IDiagramControl) diagramTool.getActiveSheet();
	    // Actions are registered last, once the fields they use are set.
	    registerActions();
	}

    public void setDiagramControl(IDiagramControl diagramControl) {
        this.diagramControl = diagramControl;
    }

    private void registerActions() {
        // The registry comes from the children, and each of the eight actions is registered once.
        IActionRegistry registry = (IActionRegistry) children.get("ActionRegistry");
        registry.registerAction(openAction);
        registry.registerAction(changeToNonLevelAction);
        registry.registerAction(changeFirstToNonLevelAction);
        registry.registerAction(changeSecondToNonLevelAction);
        registry.registerAction(introduceFlowAndInputAtBorderAction);
        registry.registerAction(introduceFlowAndInputBetweenAction);
        registry.registerAction(introduceTwoFlowsWithInfoEdgeAction);
        registry.registerAction(introduceTwoFlowsWithLevel2RateAction);
    }

    @Override
    protected ISheet instantiateSheet(Object elem) {
        // The screen state comes from the children under "Screenstate". setAbstraction runs right
        // away, so elem must be an IIssueElement, and the returned sheet already lists that
        // element's actions.
        ScreenState2 screenState = (ScreenState2) children.get("Screenstate");
        QuickfixControl sheet = new QuickfixControl(this, screenState);
        sheet.setAbstraction(elem);
        return sheet;
    }

    @Override
    public String getTitle() {
        return I18N.get("GUI").getString("QuickFixTool.TITLE");
    }

    /**
     * Returns a two-element list with the source box first and the target box second. When both
     * factor boxes sit on the same diagram, they are returned as they are.
     */
    private List findBoxesBetween(Factor sourceFactor, Factor targetFactor) {
		List resultList = new ArrayList();
		Box sourceFactorBox = EditingUtilities.factorBox(sourceFactor);
		Box targetFactorBox = EditingUtilities.factorBox(targetFactor);

		Diagram sourceDiagram = (Diagram) sourceFactorBox.getParentElement();
		Diagram targetDiagram = (Diagram) targetFactorBox.getParentElement();
		if (sourceDiagram != targetDiagram) {

			// Each BoxClass is built from one factor's box and the other factor's diagram, and
			// only the sizes of the two box lists are compared. With 3 boxes for the source
			// diagram and 1 for the target diagram, the source diagram is chosen; equal sizes also
			// choose the source diagram.
			BoxClass b = new BoxClass(targetFactorBox, sourceDiagram);
			List sourceBoxes = b.getBoxes();
			b = new BoxClass(sourceFactorBox, targetDiagram);
			List targetBoxes = b.getBoxes();
			
			// work in the diagram that needs fewer additional boxes
			Diagram diagram;
			if (targetBoxes.size() > sourceBoxes.size()) {
			    diagram = targetDiagram;
			} else {
			    diagram = sourceDiagram;
			}
			// The chosen diagram is opened as a sheet through the diagram tool before its boxes
			// are searched.
			diagramTool.createSheetView(diagram);
			
			List<Box> boxList = diagram.getElementsByClass(Box.class);
			// Only the factor whose box is on the other diagram is looked up. The first box in the
			// chosen diagram whose ref is that same factor object replaces it; if none matches,
			// the box from the other diagram stays in the list.
			if (sourceDiagram != diagram) {

				for (Box box : boxList) {
					if (box.getRef() == sourceFactor) {
					    sourceFactorBox = box;
						break;
					}
				}
			} else {
				for (Box box : boxList) {
					if (box.getRef() == targetFactor) {
					    targetFactorBox = box;
						break;
					}
				}
			} 
		}
		resultList.add(sourceFactorBox);
		resultList.add(targetFactorBox);

		return resultList;
	}

    /**
     * The selection goes to whichever diagram control is current, which after setDiagramControl
     * may differ from the one initialize found.
     */
    private void selectCells(Object[] cells) {
        diagramControl.setSelectionCells(cells);
    }

    /**
     * Passes the two boxes and 0, 0 to the diagram control's insertArrow and returns the cell it
     * creates.
     */
    private DefaultGraphCell insertArrow(Box sourceBox, Box targetBox, int alignment) {
        return diagramControl.insertArrow(sourceBox, targetBox, 0, 0);
        
    }
}
