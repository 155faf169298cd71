/*
 * Checks that a scenario's diagrams agree with its model and returns the problems as issue
 * elements. validate runs two passes. checkScenario walks each "cld" diagram: it checks that the
 * diagram's ref is a model subsystem and, while the diagram is not within an update, that its
 * arrows reference interactions with matching ends and that its boxes show the ref group's
 * contents. checkLoopLabelsAndPaths then checks loop labels against model paths, and path refs
 * against edges. checkDiagramBoxes counts displayed elements by removing them from lists,
 * including the model-wide aggregate list that checkDiagrams passes to every diagram in turn.
 */
package de.fenmedor.methods.validation;

import de.fenmedor.i18n.I18N;
import de.fenmedor.model.elems.Aggregate;
import de.fenmedor.model.elems.Arrow;
import de.fenmedor.model.elems.Box;
import de.fenmedor.model.elems.DefaultIssueElement;
import de.fenmedor.model.elems.Diagram;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Group;
import de.fenmedor.model.elems.IEdge;
import de.fenmedor.model.elems.Interaction;
import de.fenmedor.model.elems.LoopLabel;
import de.fenmedor.model.elems.Model;
import de.fenmedor.model.elems.Path;
import de.fenmedor.model.elems.Scenario;
import de.fenmedor.model.elems.Subsystem;
import de.fenmedor.model.util.ModelUtilities;
import de.fenmedor.model.util.ProjectQueries;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class SemanticValidator extends AbstractValidator {
	public List validate(final Scenario scenario, boolean isSeriouseLevel) {
		List messageList;
		List resultList;

		resultList = new ArrayList();

		messageList = checkScenario(scenario);
		resultList.addAll(messageList);

		//check labels of edges
		messageList = checkLoopLabelsAndPaths(scenario);
		resultList.addAll(messageList);

		return (resultList);
	}
    
    public String getValidatorName() {
        return ("semantics");
    }

    /**
     * Each Arrow of the diagram must reference one of the model's Interactions; an arrow that does
     * not gets one error. For a referenced arrow, each end is checked on its own, so one arrow can
     * get two errors. The end must exist, and unless its box is an aggregate box, the box's "ref"
     * property must be the same object (==) as the interaction's matching end. Both ends are cast
     * to Box.
     */
    private void checkArrows(List errors, Diagram diagram) {
    	Iterator arrowIter = diagram.getElementsByClass(Arrow.class).iterator();
        Arrow anArrow;
        Scenario scenario = ModelUtilities.getScenario(diagram);
        List interactions = scenario.getModel().findElementsByClass(Interaction.class);
        
        while (arrowIter.hasNext()) {
            anArrow = (Arrow) arrowIter.next();

//begin check arrow ref
            if(interactions.contains(anArrow.getRef())) {
	  	        //check from
	  		    if (anArrow.getFrom() == null || !(isAggregateBox((Box) anArrow.getFrom()) ||
	  		            ((Interaction)anArrow.getRef()).getFrom() == anArrow.getFrom().getProperty("ref"))) {
  		    		    errors.add(
                            new DefaultIssueElement(
  		    		        I18N.get("Errors").getString("SemanticValidator.arrow_with_bad_ref_{0}"
  		    		        , anArrow.toString())
  		                    , anArrow
  		                    , contextManager
  		                    , "error")
  		                );
    		    }//end.of.if

		        //check to
		        if (anArrow.getTo() == null || !(isAggregateBox((Box) anArrow.getTo()) ||
		                    ((Interaction)anArrow.getRef()).getTo() == anArrow.getTo().getProperty("ref"))) {
		                	errors.add(
		                        new DefaultIssueElement(
		    		            I18N.get("Errors").getString("SemanticValidator.arrow_with_bad_ref_{0}"
		                        , anArrow.toString())
		                        , anArrow
		                        , contextManager
		                        ,"error")
		                    );
		        }//end.of.if
	        } else {
	            errors.add(
	                new DefaultIssueElement(
                    I18N.get("Errors").getString("SemanticValidator.arrow_with_bad_ref_{0}"
                    , anArrow.toString())
                    , anArrow
                    , contextManager
                    ,"error")
                );
	        }//end.of.if
        }//end.of.while
    }

    private boolean isAggregateBox(Box box) {
        return box.isAggregate();
    }

    private List checkScenario(final Scenario scenario) {
        ArrayList errorList = new ArrayList();
        Model model = scenario.getModel();

        // A scenario without a model yields an empty list.
        if (model != null) {
            checkDiagrams(errorList, scenario, model);
        }

        return (errorList);
    }

	private void checkDiagrams(List errorList, final Scenario scenario, Model model) {
		List subsystems, aggregates;
        subsystems = model.findElementsByClass(Subsystem.class);
        aggregates = model.findElementsByClass(Aggregate.class);
        // Only diagrams whose "type" property is "cld" are checked.
        List diagramList = scenario.findElementsByClassAndProperty(Diagram.class, "type"
        , "cld", 2);
       
        for (Diagram diagram : (List<Diagram>)diagramList) {
            // begin check diagram ref
            if (!subsystems.contains((Group) diagram.getRef())) {
                errorList.add(new DefaultIssueElement(I18N.get(
                "Errors").getString("SemanticValidator.diagram_{0}_with_bad_ref"
                , diagram.toString())
                , diagram, contextManager, "error"));
            } else {
                if ( !diagram.withinUpdate()) {
                	checkArrows(errorList, diagram);
                }//end.of.if()

                if ( !diagram.withinUpdate()) {
                	checkDiagramBoxes(errorList, diagram, subsystems, aggregates);
                }
            }//end.of.if()
        }//end.of.for()
        
    }
	
	/**
	 * Uses the subsystem, factor and aggregate lists of the diagram's ref group as to-do lists.
	 * Each non-ghost box removes the element it shows, and a box whose element cannot be removed
	 * is an error. Factors or subsystems still left after all boxes are visited were never
	 * displayed.
	 */
	private void checkDiagramBoxes(List errorList, Diagram diagram, List subsystems, List aggregates) {
		List boxList;
		Box box;
		List subsystemsInRef;
		Group ref;
		Element2 currentBoxRefObject;
		List factorsInRef;
		List aggregatesInRef;

		ref = (Group)diagram.getRef(); 
		boxList = diagram.findElementsByClass(Box.class);
		subsystemsInRef = ref.getElementsByClass(Subsystem.class);
		factorsInRef = ref.getElementsByClass(Factor.class);
		aggregatesInRef = ref.getElementsByClass(Aggregate.class);

		for(Iterator boxesIter = boxList.iterator(); boxesIter.hasNext();) {
            // open for BOXITEM
            box = (Box) boxesIter.next();
            currentBoxRefObject = box.getRef();
            // A subsystem box must point to a subsystem of the model whose parent is this
            // diagram's ref group. These two checks apply to ghost boxes too.
            if (currentBoxRefObject instanceof Subsystem) {
                // true => BOX references a subsystem
                if(!subsystems.contains(currentBoxRefObject)) {
                    // true => subsystem referenced by box is not in the model
                	errorList.add(new DefaultIssueElement(I18N.get("Errors").getString("SemanticValidator.box_{0}_with_bad_subsystem_ref"
                    , box.toString())
                    , box, contextManager, "error"));
                } else {
                	if(((Subsystem)currentBoxRefObject).getParentElement() != ref) {
                    	errorList.add(new DefaultIssueElement(I18N.get("Errors").getString("SemanticValidator.error_in_subsystem_tree_near_box_{0}"
                    	, box.toString())
                    	, box, contextManager, "error"));
                    }
                }//end.of.if() no such subsystem in the current model

                // remove deletes one occurrence, so a second non-ghost box for the same subsystem
                // finds nothing left to remove and is reported.
                if (!box.getGhost() && !subsystemsInRef.remove(currentBoxRefObject) && !aggregatesInRef.remove(currentBoxRefObject)) {
                	errorList.add(new DefaultIssueElement(I18N.get("Errors").getString("SemanticValidator.subsystem_{0}_displayed_in_diagram_{1}"
                    , currentBoxRefObject.getName(), diagram.getName())
                    , box, contextManager, "error"));
                }
            } else {
            	
            	// Ghost boxes and boxes that are not internal are not checked. An internal box
            	// must show a factor of the ref group or an aggregate still in the model-wide
            	// list. An aggregate removed from that list here is gone for every later box and
            	// every later diagram in the same validation.
            	if (!box.getGhost()) {
            		if(!box.isInternal()) {
            			// do nothing: no problem!
            		} else {
            			if((!factorsInRef.remove(currentBoxRefObject)) && !aggregates.remove(currentBoxRefObject)) {
                        	errorList.add(new DefaultIssueElement(I18N.get("Errors").getString("SemanticValidator.factor_{0}_displayed_in_diagram_{1}"
                            , (currentBoxRefObject.toString()), diagram.getName()) , box, contextManager, "error"));
            			}
            		}
            	}
            }//end.of.if() subsystem or factor-resource-producer/box
        }//end.of.for()  BOXITEM
        
        // One error covers all factors left undisplayed, and one covers all leftover subsystems.
        // Aggregates left in aggregatesInRef are not reported.
        if (!factorsInRef.isEmpty()) {
        	errorList.add(new DefaultIssueElement(I18N.get("Errors").getString("SemanticValidator.not_all_factors_displayed_in_diagram_{0}"
                , (diagram.toString()))
                , diagram, contextManager, "error"));
        }
        if (!subsystemsInRef.isEmpty()) {
        	errorList.add(new DefaultIssueElement(I18N.get("Errors").getString("SemanticValidator.not_all_subsystems_displayed_in_diagram_{0}"
                , diagram.getName())
                , diagram, contextManager, "error"));
        }
	}
    
    /**
     * Each LoopLabel listed for the scenario must reference a Path of the model, and each ref of
     * each Path must be an IEdge. Every violation gives its own error, so a path with two non-edge
     * refs gives two.
     */
    private List checkLoopLabelsAndPaths(Scenario scenario) {
        LoopLabel loopLabel;

        Object aDependency;
        Path path;
        List messageList = new ArrayList();
        List allPaths;
        Model model = scenario.getModel();
        if (model == null) {
            return (messageList);
        }
		allPaths = model.findElementsByClass(Path.class);

        for(Iterator loopLabelIterator = ProjectQueries.listScenarioElements(scenario, LoopLabel.class).iterator(); loopLabelIterator.hasNext();) {
            loopLabel = (LoopLabel) loopLabelIterator.next();
            // begin check loopLabel ref
            if (!allPaths.contains(loopLabel.getRef())) {
                messageList.add(new DefaultIssueElement(I18N.get("Errors").getString("SemanticValidator.looplabel_{0}_with_bad_ref"
                , (loopLabel.toString()))
                , loopLabel, contextManager, "error"));
            }
        }

        for (Iterator pathIterator = allPaths.iterator(); pathIterator.hasNext();) {
            path = (Path) pathIterator.next();

            for (Iterator depsOfPath = path.getRefs().iterator(); depsOfPath.hasNext();) {
                aDependency = depsOfPath.next();

                if (aDependency instanceof IEdge) {
                    // true => edge
                    //do nothing
                } else {
                    messageList.add(new DefaultIssueElement(I18N.get("Errors").getString("SemanticValidator.path_{0}_with_non_edge_ref_{1}"
                    , path.toString(), aDependency.toString())
                    , path, contextManager, "error"));
                }//end.of.if
            }//end.of.for
        }//end.of.for

        return (messageList);
    }
}
