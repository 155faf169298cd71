/*
 * Provides two undoable actions for the brainstorming method, registered in initialize once their
 * collaborators have been looked up. changeType toggles the selected card between header and
 * standard; a promotion takes over the references and position of the group's previous header.
 * extractCLD walks the boxes of a draft diagram and, for each header card, finds or creates a
 * factor traced to that card and places a box for it in the causal diagram of the current
 * scenario's model. Each action's refresh enables it depending on the current workstep, and every
 * edit runs inside an undo transaction that is aborted on exception and ended in finally.
 */
package de.fenmedor.methods.brains;

import de.fenmedor.AbstractComponent;
import de.fenmedor.actions.AbstractDecisiveAction;
import de.fenmedor.actions.IActionRegistry;
import de.fenmedor.actions.IDecisiveAction;
import de.fenmedor.gui.ConfirmDialog;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.ComponentLookup;
import de.fenmedor.methods.editor.EditingUtilities;
import de.fenmedor.methods.editor.ElementFactory;
import de.fenmedor.methods.editor.SubsystemEditor;
import de.fenmedor.methods.licence.LicenceVersions;
import de.fenmedor.model.ContextManager2;
import de.fenmedor.model.elems.Box;
import de.fenmedor.model.elems.Card;
import de.fenmedor.model.elems.Coord;
import de.fenmedor.model.elems.Diagram;
import de.fenmedor.model.elems.Draft;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.Exploration;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Group;
import de.fenmedor.model.elems.Model;
import de.fenmedor.model.elems.Project;
import de.fenmedor.model.elems.Scenario;
import de.fenmedor.model.elems.XYSeries;
import de.fenmedor.model.util.ModelUtilities;
import de.fenmedor.model.visitors.ElementVisitor;
import de.fenmedor.model.visitors.ElementVisitor2;
import de.fenmedor.undo.UndoStorage;
import de.fenmedor.undo.UndoTransaction;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Brainstorming method: switches cards between header and standard type
 * and extracts the header cards of a draft into a causal loop diagram.
 */
public class Brainstorming extends AbstractComponent implements BrainstormingMethod {

    /** Context manager */
    private ContextManager2 contextManager;
    
    /** Factory */
    private ComponentLookup componentFactory;
    
    /** Editing component */
    private ElementFactory editing;
    
    /** Subsystem Editing component */
    private SubsystemEditor subsystemEditing;
    
    /**
     * Supplies the current selection read by changeType; set in initialize.
     */
    private ScreenState2 screenState;
    
    /**
     * Set from the same "ContextManager" child as contextManager.
     */
    private ContextManager2 currentContext;
    
    /**
     * Read from the role's MARKER_STYLE property; in this class it appears only in the skip log
     * message.
     */
    private String markerStyle;
    
    /** Logger */
    private Logger logger = Logger.getLogger(getClass().getPackage().getName());

    private final IDecisiveAction changeTypeAction = new AbstractDecisiveAction("Brainstorming.changeType") {
    	
    	/**
    	 * Toggles the selected card between header and standard type.
    	 */
    	@Override
    	public void actionPerformed(final ActionEvent event) {
        	// Only a Box whose referenced element is a Card is acted on; any other selection is
        	// ignored.
        	Object selection = screenState.getSelection();
        	if (selection instanceof Box && ((Box)selection).getRef() instanceof Card) {
        		Element2 ref = ((Box)selection).getRef();
        		if (ref instanceof Card) {
        			Card card = (Card)ref;
        			// Any type other than "header", including null, leads to promotion.
        			if ("header".equals(card.getType())) {
        				demoteHeader(card);
        			} else {
        				promoteToHeader(card);
        			}
        		}
        	}
        }

		// Only this card is changed, so after demotion its group may have no header card.
		private void demoteHeader(Card card) {
			UndoStorage storage = card.getStorage();
	        String name = I18N.get("Undo").getString("UndoableEdit.headerToNonHeader");
			UndoTransaction transaction = storage.createEdit(name, true);
	        try {
	    		card.setType("standard");
	        } catch (Exception e) {
	        	// The finally block still runs after this return, so end is called after abort.
	        	transaction.abort(e, name);
	        	return;
	        } finally {
	        	transaction.end();
	        }
		}
    	
		/**
		 * Makes the card the header of its group; the previous header becomes
		 * a standard card and hands over its references and position.
		 */
		private void promoteToHeader(Card card) {
			UndoStorage storage = card.getStorage();
	        String name = I18N.get("Undo").getString("UndoableEdit.nonHeaderToHeader");
			UndoTransaction transaction = storage.createEdit(name, true);
	        try {
				// A parent that is not a Group throws ClassCastException, which aborts the
				// transaction.
				Group group = (Group)card.getParentElement();
				// The Card returned by findReferenceOfClass for this card within the group is
				// treated as the previous header.
				Card prevHeader = (Card)ModelUtilities.findReferenceOfClass(card, group, Card.class);
				card.setType("header");
				if (prevHeader != null) {
					// Iterates over a copy because removeRefs changes the list being walked. Each
					// reference moves to the new header, and a reference back to the new header is
					// reversed; e.g. old refs {card, X} become refs {prevHeader, X} on card.
					for (Element2 ref : new ArrayList<Element2>(prevHeader.getRefs())) {
						prevHeader.removeRefs(ref);
						if (ref == card) {
							card.addRefs(prevHeader);
						} else {
							card.addRefs(ref);
						}
					}			
					prevHeader.setType("standard");
					// The group's parent is searched for both cards' boxes. The new header's box
					// takes the old header's coordinates, and the old box keeps its own.
					Element2 diagram = group.getParentElement();
					Coord prevHeaderCoord = ((Box)ModelUtilities.findReferenceOfClass(prevHeader, diagram, Box.class)).getCoord();
					Coord cardCoord = ((Box)ModelUtilities.findReferenceOfClass(card, diagram, Box.class)).getCoord();
					cardCoord.setXpos(prevHeaderCoord.getXpos());
					cardCoord.setYpos(prevHeaderCoord.getYpos());
				}
	        } catch (Exception e) {
	        	transaction.abort(e, name);
	        	return;
	        } finally {
	        	transaction.end();
	        }
		}
    	
        // Enabled only in the Exploration workstep with a selection. In the demo version it is
        // disabled for a standard card once the draft holds 20 header cards, so a promotion never
        // creates a 21st.
        @Override
        public void refresh() {
        	Object selection = screenState.getSelection();
            if ("Exploration".equals(currentContext.getCurrentWorkstep().getName()) && selection != null) {
            	setEnabled(true);
            	if (LicenceVersions.demoVersion.equals(LicenceVersions.getVersion())) {
            		if (selection instanceof Box && ((Box)selection).getRef() instanceof Card) {
                		Card card = (Card)((Box)selection).getRef();
                		if (card == null) {
                			return;
                		}
            			if ("standard".equals(card.getType())) {
            				Exploration exploration = contextManager.getProject().getExploration();
                			if (exploration != null) {
            					Draft draft = exploration.getDraft();
            					if (draft != null) {
            						List headers = draft.findElementsByClassAndProperty(Card.class, "type", "header", 2);
            						// the demo version allows at most 20 headers
            						if (headers.size() >= 20) {
            							setEnabled(false);
            						}
            					}
            				}
            			}
                	}
            	}
            } else {
            	setEnabled(false);
            }
        }
    };

    /**
     * The order matters: componentFactory must be assigned before the findComponent calls. The
     * actions are registered last because their methods read the fields assigned here.
     */
    @Override
    public void initialize() {
        super.initialize();
        
        // Initialize the context manager
        this.contextManager = (ContextManager2) this.children.get("ContextManager");
        this.componentFactory = (ComponentLookup) this.children.get("ComponentFactory");
        this.editing = (ElementFactory) componentFactory.findComponent("Editing");
        this.screenState = (ScreenState2)this.children.get("Screenstate");
        this.subsystemEditing = (SubsystemEditor) componentFactory.findComponent("SubsystemEditing");
        this.currentContext = (ContextManager2) this.children.get("ContextManager");
        // The property key is the role followed by ".MARKER_STYLE".
        this.markerStyle = properties.getProperty(getRole()+".MARKER_STYLE");
        
        // Publish infrastructure
        IActionRegistry ar = (IActionRegistry) this.children.get("ActionRegistry");
        ar.registerAction(extractCldAction);
        ar.registerAction(changeTypeAction);
    }

    public final IDecisiveAction extractCldAction = new AbstractDecisiveAction("Brainstorming.extractCLD") {
    	
    	/**
    	 * Extracts into the diagram given as first argument or,
    	 * if there is none, into the first diagram of the exploration.
    	 */
        @Override
        public void actionPerformed(ActionEvent event) {
        	Brainstorming.this.checkInitialized();

        	// A null first argument means no target diagram was passed in.
        	Diagram exitingTargetCausalAnalysisDiagram = (Diagram)getArgument(0);
        	if (exitingTargetCausalAnalysisDiagram == null) {
        		Project project = contextManager.getProject();
        		// If the exploration has no diagram, the action does nothing.
        		Diagram exitingCausalAnalysisDiagram = findExistingDiagram(project);
        		if (exitingCausalAnalysisDiagram != null) {
        			extractInto(exitingCausalAnalysisDiagram);	
        		}
        	} else {
        		extractInto(exitingTargetCausalAnalysisDiagram);
        	}
        }
        
        // Wraps the extraction in one undo edit on the target diagram's storage. Throwable is
        // caught so that errors also abort the edit.
        private void extractInto(Diagram existingDiagram) {
        	UndoStorage storage = existingDiagram.getStorage();
            String name = I18N.get("Undo").getString("UndoableEdit.extract_cld");
			UndoTransaction transaction = storage.createEdit(name, true);
	        try {
	        	extractIntoChecked(existingDiagram);
	        } catch (Throwable e) {
	        	transaction.abort(e, "Brainstorming.extractCLD");
	        	return;
	        } finally {
	        	transaction.end();
	        }        	
        }

    	// Returns the first diagram in getElementsByClass order; the exploration is not checked
    	// for null here.
    	private Diagram findExistingDiagram(Project project) {
    		List diagrams = project.getExploration().getElementsByClass(Diagram.class);
    		if (diagrams.isEmpty()) {
    			return null;
    		}
    		return (Diagram)diagrams.get(0);
    	}
    	
        /**
         * Asks before overwriting an existing causal diagram, then extracts.
         */
        private void extractIntoChecked(Diagram targetDiagram) {
            // Stays true when there is no causal diagram or it is empty, so extraction then runs
            // without asking.
            boolean canProceed = true;

            Diagram cd = EditingUtilities.findDiagram(contextManager.getScenario().getModel());
            ScreenState2 ss = (ScreenState2)children.get("Screenstate");
			
            if (cd != null && cd.getElementCount() > 0) {
            	
                ConfirmDialog dh = ss.getDialogHandler();
            	
            	try {
            		// An interrupted wait for the dialog counts as a refusal.
            		canProceed = dh.showYesNoCancel(
            				I18N.get("GUI").getString("Brainstorming.OK_TO_OVERWRITE_EXISTING_CLD"),
            				I18N.get("GUI").getString("Brainstorming.OVERWRITE"), 
            				true,
            				false
            				);
            	} catch (InterruptedException e) {
            		canProceed = false;
            	}
            	
            	if (canProceed) {
            		subsystemEditing.deleteDiagram(cd); 
            	}
            }

            if (canProceed) {
                logger.fine("extracting CLD ...");
            	// cd may be null here; extractCausalDiagram then finds or creates a diagram, and
            	// its result replaces cd.
            	cd = extractCausalDiagram(targetDiagram, cd);
                
                // The result is added to the screen only while the Causal_analysis workstep is
                // current.
                if ("Causal_analysis".equals(contextManager.getCurrentWorkstep().getName())) {
                    ss.addModelElement(cd);
                }
            }
        }
        
        // Disabled whenever the context manager reports a Causal_analysis or Quantification
        // workstep. Otherwise, in Exploration, it is enabled only if the draft has at least one
        // header card. A null exploration or draft leaves the enabled state unchanged.
        @Override
        public void refresh() {
    		Project project = contextManager.getProject();
    		Exploration exploration = project.getExploration();
    		
            String currentCtxName = contextManager.getCurrentWorkstep().getName();
            
            // The action is disabled when the signature locks a workstep it relies on.
            if (contextManager.hasWorkstep("Causal_analysis") || contextManager.hasWorkstep("Quantification")) {
                logger.log(
                    Level.INFO,
                    I18N.get("GUI").getString("ContextManager.setCurrentWorkstep_notExistent_{0}", "Causal_analysis or Quantification")
                );
                setEnabled(false);
            } else if ("Exploration".equals(currentCtxName)) {
            	if (exploration != null) {
            		Draft draft = exploration.getDraft();
            		if (draft != null) {
                    	setEnabled(!draft.findElementsByClassAndProperty(Card.class, "type", "header", 2).isEmpty());
            		}
            	}
            } else {
                setEnabled(false);
            }
        }
    };

    /**
     * Adds a factor and a box to the causal diagram for every header card
     * in the given diagram. If no causal diagram is given, the first diagram
     * of the current model is used or a new one is created.
     *
     * @return the causal diagram
     */
    public Diagram extractCausalDiagram(Diagram diagram, Diagram causalDiagram) {
    	
    	// Only the input diagram is required; a null causalDiagram is resolved below.
    	if (diagram == null) {
    		throw new IllegalArgumentException("inDiagram is null");
    	}
    	
    	Scenario currentScen = contextManager.getScenario();
    	
        if (causalDiagram == null) {
            // The first diagram found for the model is reused; a new "cld" diagram is created only
            // when none exists.
            List diagrams = currentScen.findElementsByRef(currentScen.getModel(), Diagram.class);
            if (diagrams.isEmpty()) {
                causalDiagram = editing.createDiagramFor(currentScen, currentScen.getModel(), "cld");
            } else {
                causalDiagram = (Diagram)diagrams.get(0);
            }
        }
        
        if (logger.isLoggable(Level.FINE)) {
            logger.log(
                Level.FINE, 
            	"{0}: input diagram={1} ouput diagram={2}", 
            	new Object[] {
            		getRole(),
            		diagram,
            		causalDiagram
            	}
            );
        }

        // The anonymous visitor's initializer can only capture a final local, so the parameter is
        // copied here.
        final Diagram targetDiagram = causalDiagram; 
        
    	// visitBox is called for the diagram's boxes, and only boxes that refer to header cards
    	// produce factors.
    	diagram.accept(new ElementVisitor(new ElementVisitor2() {

    		private Diagram outputDiagram;
    		private Model outputModel;
    		
    		{
    			this.outputDiagram = targetDiagram;
    			// Reads the current scenario's model once, when the visitor is built, and keeps it
    			// for every box.
    			this.outputModel = contextManager.getScenario().getModel();
    			
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(
                        Level.FINE, 
                        "{0} output model : {1}", 
                        new Object[] {
                        	getRole(),
                        	this.outputModel
                        }
                    );
                }
    		}
    		
			@Override
			public void visitBox(Box box) {
                Element2 inputRef = box.getRef();
                if (inputRef instanceof Card) {
                	Card card = (Card)inputRef;
                	if ("header".equals(card.getType())) {
                        if (logger.isLoggable(Level.FINER)) {
                        	logger.log(
                        			Level.FINER,
                        			"extractCLD: found HEADER ref={0}",
                        			new Object[] {
                        				card
                        			}
                        			);
                        }
                        addFactorForBox(box, card);
                	} else if (logger.isLoggable(Level.FINER)) {
                		logger.log(
                				Level.FINER, 
                				"extractCLD: skipping ref={0}; {1} != {2}; type={3}", 
                				new Object[] {
                					inputRef,
                					markerStyle,
                					box.getStyle(),
                					"standard"
                				}
                				);
                	}
                }
			}

            @Override
            public void leaveElement(Element2 element) {
            	logger.log(Level.FINE, "extractCLD : skipping {0}", element.getClass());
            }

            /**
             * Finds the factor traced to the card, creating it if there is
             * none, and adds a box for it to the output diagram.
             * 
             * @param inputBox
             */
			private void addFactorForBox(Box inputBox, Card inputRef) {
                Factor factor = null;
                
                // Factors whose trace is this card are reused. createBox below is still called for
                // every header box, even when the factor already existed.
                List tracedFactors = outputModel.findElementsByClassAndProperty(Factor.class, "trace", inputRef, 0);
                if (tracedFactors.isEmpty()) {
                	factor = createFactor(outputModel, inputRef);
                } else {
                    factor = (Factor) tracedFactors.get(0);
                }
                
            	// The new box is placed at the input box's coordinates.
            	subsystemEditing.createBox(factor, outputDiagram, inputBox, inputBox.getCoord());
			}

			/**
			 * Creates a factor traced to the card, with copies of its graphs.
			 */
            private Factor createFactor(Model outputModel, Card inputCard) {
				// Name, description and unit are copied, and the trace links the factor back to
				// the card so a later extraction finds it.
				Factor factor;
                factor = new Factor();
                factor.setName(inputCard.getName());
                factor.setDescription(inputCard.getDescription());
                factor.setUnit(inputCard.getUnit());
                factor.setTrace(inputCard);
                
                outputModel.addElement(factor);
                
                List graphs = inputCard.getElementsByClass(XYSeries.class);
               
            	// The raw list is cast unchecked; each XYSeries is attached to the factor as a
            	// deep clone.
            	for ( XYSeries graph : (List<XYSeries>)graphs) {
            		// Attach a copy
            		factor.addElement((XYSeries)ModelUtilities.deepCloneGraph(graph));
            	}
            	
            	return factor;
			}
            
    	}));
		
		// Returns the diagram given, found or created, and callers use this result rather than
		// their own argument.
		return causalDiagram;
	}
	
}
