/*
 * Moves a process plan between an XML document and the active scenario, in both directions.
 * importData reads the "projects", "nlresources", "lresources" and "interactions" sections in that
 * order. It builds subsystem diagrams, element boxes and interactions through insertBoxesForType
 * and insertInteractions, and wraps every change in one undo transaction. Name clashes are settled
 * per element by a prompt, and the names of kept elements are fed back to insertInteractions,
 * which then skips their interactions. createDocument walks the model the other way: it writes
 * producers, then resources, then interactions, whose from/to ids are found by name among the
 * elements already written. initialize must run before any import, because the insert methods call
 * aggregateEditor.
 */
package de.fenmedor.methods.exchange;

import de.fenmedor.LicenceStatus;
import de.fenmedor.gui.GuiUtilities;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.swing.DecisiveLabel;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.ComponentLookup;
import de.fenmedor.methods.editor.EditingUtilities;
import de.fenmedor.methods.editor.ElementEditor;
import de.fenmedor.methods.validation.ValidatorService;
import de.fenmedor.model.ContextManager2;
import de.fenmedor.model.elems.Box;
import de.fenmedor.model.elems.Coord;
import de.fenmedor.model.elems.Diagram;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Interaction;
import de.fenmedor.model.elems.Label;
import de.fenmedor.model.elems.Milestone;
import de.fenmedor.model.elems.Model;
import de.fenmedor.model.elems.NonlevelResource;
import de.fenmedor.model.elems.Producer;
import de.fenmedor.model.elems.Project;
import de.fenmedor.model.elems.Resource;
import de.fenmedor.model.elems.SimSeries;
import de.fenmedor.model.elems.Simulation;
import de.fenmedor.model.elems.Subsystem;
import de.fenmedor.model.util.AggregateUtilities;
import de.fenmedor.model.util.ModelUtilities;
import de.fenmedor.model.util.ProjectQueries;
import de.fenmedor.model.util.DateUtilities;
import de.fenmedor.undo.UndoTransaction;
import de.fenmedor.util.LogConfigurator;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Imports, exports and places Fenmedor process-model elements (projects, producers, milestones,
 * level and nonlevel resources, factors and their interactions) between an XML document and the
 * active scenario. The name lists and the start-date map hold per-import state and are cleared at
 * the start of every import.
 */
class PMExchangeMethods extends AbstractPluginExchangeMethods implements ExchangeMethods {
//------------------------------------------------------------------------------------- Attributes
    private final List producerNames = new ArrayList();
    /**
     * Together with producerNames and the two resource lists, this records the names whose
     * existing model element was kept on a clash. insertInteractions tests the source or target
     * name against the matching list and does not insert an interaction whose deciding element is
     * listed.
     */
    private final List milestoneNames = new ArrayList();
    private final List resourceNames = new ArrayList();
    private final List nonlevelResourceNames = new ArrayList();
    /**
     * Maps each parsed producer start date to its producer. A second producer with the same start
     * date replaces the first entry.
     */
    private final Map producersByStartDate = new HashMap();
    /**
     * Set in initialize. Every insert method calls it, so an import must not run before
     * initialization.
     */
    private ElementEditor aggregateEditor;

//---------------------------------------------------------------------- Initialization Interface
    @Override
    public void initialize() {
        super.initialize();
        // The aggregate editor is resolved through the component factory held in children. The
        // cast fails with ClassCastException if that entry is not a ComponentLookup.
        ComponentLookup lookup = (ComponentLookup)children.get("ComponentFactory");
        aggregateEditor = (ElementEditor)lookup.findComponent("AggregateEditing");
    }

//--------------------------------------------------------------------------------- Public Methods
    /**
     * imports the XML Data structure into the current scenario.
     */
    public boolean importData(Document theDocument) {
        boolean result = true;
        // Each import starts with prompting on and "keep" as the remembered choice, so a prompt
        // switched off in an earlier import does not carry over.
        promptOnConflict = true;
        keepExisting = true;
        document = theDocument;
        // The per-import state is cleared so that names kept in a previous import do not suppress
        // interactions in this one.
        producerNames.clear();
        milestoneNames.clear();
        resourceNames.clear();
        nonlevelResourceNames.clear();
        producersByStartDate.clear();
        logger.log(Level.FINER, "The import can begin now!");
        scenario = ((ContextManager2) children.get("ContextManager")).getScenario();
        model = scenario.getModel();
        // The first diagram that refers to the model becomes the top diagram, which receives the
        // demo label and the projects box. get(0) needs at least one such diagram, and this line
        // runs before the try block.
        diagram = (Diagram) scenario.findElementsByRef(model, Diagram.class).get(0);
        UndoTransaction transaction = null;
        String undoText = "UndoableEdit.importPMData";
        try {
            // Every change below is recorded in one undoable edit. On any exception the edit is
            // aborted with the same text, and end() runs in both cases.
            transaction = diagram.getStorage().createEdit(undoText, true);
            // The root element's name attribute renames the current project. createDocument writes
            // the project name to the same attribute, so the name survives a round trip.
            String projectName = theDocument.getDocumentElement().getAttribute("name");
            Project project = scenario.getProject();
            if (project != null) {
                project.setName(projectName);
            }
            addDemoLabel();
            // Only the first "projects" element is read. getElementsByTagName searches the whole
            // document, so a nested element with that tag would match as well.
            NodeList nodeList = theDocument.getElementsByTagName("projects");
            if (nodeList.getLength() > 0) {
                Diagram dgram = createProjectsDiagram();
                Node projectsNode = nodeList.item(0);
                // The counters must exist before placeBox touches this diagram, because placeBox
                // unboxes them without a null check.
                initDiagramCounters(dgram);
                // Milestones and producers directly under "projects" (a plan without a summary
                // task) are inserted before the nested subsystems, so they take the first column
                // slots.
                insertBoxesForType("milestone", projectsNode, dgram);
                insertBoxesForType("producer", projectsNode, dgram);
                insertBoxesForType("subsystem", projectsNode, dgram);
            }
            NodeList nlNodeList = theDocument.getElementsByTagName("nlresources");
            NodeList lNodeList = theDocument.getElementsByTagName("lresources");
            // Level and nonlevel resources share one container diagram, which is created once if
            // either section exists. Each kind then gets its own child diagram beneath it.
            if (lNodeList.getLength() > 0 || nlNodeList.getLength() > 0) {
                Diagram resourcesDgram = createResourcesDiagram(diagram, I18N.get("Model").getString("PMExchangeMethods.resources"));
                initDiagramCounters(resourcesDgram);

                if (nlNodeList.getLength() > 0) {
                    Node nlNode = nlNodeList.item(0);
                    Diagram nlDgram = createResourcesDiagram(resourcesDgram, I18N.get("Model").getString("PMExchangeMethods.nlresources"));
                    initDiagramCounters(nlDgram);

                    // Resources directly under the section are placed first, then the nested
                    // subsystems, which recurse and carry their own resources.
                    insertBoxesForType("nonlevelResource", nlNode, nlDgram);
                    insertBoxesForType("subsystem", nlNode, nlDgram);
                }
                if (lNodeList.getLength() > 0) {
                    Node lNode = lNodeList.item(0);
                    Diagram lDgram2 = createResourcesDiagram(resourcesDgram, I18N.get("Model").getString("PMExchangeMethods.lresources"));
                    initDiagramCounters(lDgram2);

                    insertBoxesForType("resource", lNode, lDgram2);
                    insertBoxesForType("subsystem", lNode, lDgram2);
                }
            }
            // Interactions come after all boxes, because they look up the elements and
            // name-derived factors created above and read the kept-name lists filled there.
            NodeList ir = theDocument.getElementsByTagName("interactions");
            if (ir.getLength() > 0) {
                insertInteractions(ir.item(0));
            }
            EditingUtilities.createDiagrams(scenario);
            // Once all elements and interactions are in place, each producer's resource list is
            // rebuilt first, then its process-all formula and dependencies, then its start and
            // stop formulas.
            List producers = scenario.findElementsByClass(Producer.class);
            for (int s = 0; s < producers.size(); s++) {
                Producer producer = (Producer) producers.get(s);
                producer.buildResourcesList(null);
                AggregateUtilities.rebuildProcessAllFormula(producer);
                AggregateUtilities.updateFormulaDependencies(producer.getProcessAllFactor());
                producer.generateStartFormula();
                producer.generateStopFormula();
            }
            // Milestones are Resources too, but they are left out of the extraction-formula
            // update.
            List resources = scenario.findElementsByClass(Resource.class);
            for (int r = 0; r < resources.size(); r++) {
                Resource resource = (Resource) resources.get(r);
                if (!(resource instanceof Milestone)) {
                    resource.updateExtractionFormula();
                }
            }

            // The first "error" element, if any, is shown to the user as a message after the
            // import. It does not turn the result into false.
            NodeList errornl = theDocument.getElementsByTagName("error");
            if (errornl.getLength() > 0) {
                Node n = errornl.item(0);
                String msg = n.getTextContent();
                DecisiveLabel infoLabel = new DecisiveLabel(msg);
                ScreenState2 state = (ScreenState2) children.get("Screenstate");
                state.getDialogHandler().showMessage(infoLabel, I18N.get("GUI").getString("GuiErrorHandler.userError"));
            }
        } catch (Exception exception) {
            // Any exception ends the import with false after the transaction is aborted.
            result = false;
            transaction.abort(exception, undoText);
        } finally {
            transaction.end();
        }
        return result;
    }

    /**
     * Writes the duration or need formula of one interaction into the factor that links a resource
     * to a producer. The source id is tried as resource, then nonlevel resource, then milestone;
     * the target id only as producer. The factor is found by a name built from resource name,
     * producer name and suffix: from "Crane" to "Build" with dur true gives "CraneBuildDur". The
     * names come from the XML elements, and only the first matching factor is changed.
     */
    private void updateDurationsOrNeeds(Element element, boolean dur) {
        String sourceID = element.getAttribute("from");
        String destID = element.getAttribute("to");
        Element sourcePM = findElementById(sourceID, "resource");
        if (sourcePM == null) {
            sourcePM = findElementById(sourceID, "nonlevelResource");
        }
        if (sourcePM == null) {
            sourcePM = findElementById(sourceID, "milestone");
        }
        if (sourcePM == null) {
            logger.log(Level.SEVERE, I18N.get("Errors").getString("PMExchangeMethods.updateDurationsOrNeeds_ no_resource_found_for_id_{0}", sourceID));
        }
        Element destPM = findElementById(destID, "producer");
        if (destPM == null) {
            logger.log(Level.SEVERE, I18N.get("Errors").getString("PMExchangeMethods.updateDurationsOrNeeds_ no_producer_found_for_id_{0}", destID));
        }
        // A missing end is only logged. Nothing is changed unless both ends resolve.
        if (destPM != null && sourcePM != null) { // duration
            String resName = sourcePM.getAttribute("name");
            String prodName = destPM.getAttribute("name");
            StringBuffer durNameBuf = new StringBuffer();
            durNameBuf.append(resName);
            durNameBuf.append(prodName);
            durNameBuf.append(dur ?"Dur":"Need");
            String durName = durNameBuf.toString();
            logger.log(Level.FINE, "PMExchangeMethods.updateDurationsOrNeeds, durOrNeedName = " + durName);
            List factors = scenario.findElementsByClassAndProperty(Factor.class, "name", durName, 2);
            // No factor with the built name is a logged error, not an exception, so the rest of
            // the interactions still import.
            if (factors.size() == 0) {
                logger.log(Level.SEVERE, I18N.get("Errors").getString("PMExchangeMethods.updateDurations_could_not_find_factor_with_name_{0}", durName));
            } else {
                Factor factor = (Factor) factors.get(0);
                // The attribute text is passed to setFormulaText as it is; it is not parsed as a
                // number here.
                String value =  element.getAttribute(dur ? "duration" : "need");
                logger.log(Level.FINE, "PMExchangeMethods.updateDurationsOrNeeds:value =  "+value);
                factor.setFormulaText(value);
            }
        }
    }

    /**
     * Walks the direct "interaction" children and chooses an insertion case from the tag names of
     * both ends. The tests run in a fixed order: milestone source, then producer source or factor
     * target, then producer target, then factor to nonlevel resource, then factor to resource.
     * When the element a test is keyed on was kept on a clash, that test fails and the later tests
     * are still tried, so a link can land in a later case or in the error log.
     */
    private void insertInteractions(Node n) {
        NodeList nodeList = n.getChildNodes();
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node child = nodeList.item(i);
            String cname = child.getNodeName();
            if("interaction".equals(cname)) {
                Element e = (Element) child;
                String sourceID = e.getAttribute("from");
                // Both ends are resolved with the same tag order, so an id that appears under two
                // tags resolves to the earlier tag, producer first.
                Element source = findFromElement(sourceID);
                String destID = e.getAttribute("to");
                Element dest = findToElement(destID);
                if (source == null) {
                    logger.log(Level.SEVERE, I18N.get("Errors").getString("PMExchangeMethods.insertInteractions_no_elem_found_for_from_ref_{0}", sourceID));
                }
                if (dest == null) {
                    logger.log(Level.SEVERE, I18N.get("Errors").getString("PMExchangeMethods.insertInteractions_no_elem_found_for_to_ref_{0}", destID));
                }
                if (source != null && dest != null) {
                    String sourceName = source.getAttribute("name");
                    String destName = dest.getAttribute("name");
                    if ("milestone".equals(source.getTagName()) && !milestoneNames.contains(sourceName)) {
                        logger.log(Level.FINE, "PMExchangeMethods.insertInteractions:Milestone from case!");
                        insertInteraction(source, dest, child, 2);
                    } else if (("producer".equals(source.getTagName()) || "factor".equals(dest.getTagName())) && !producerNames.contains(sourceName)) {
                        logger.log(Level.FINE, "PMExchangeMethods.insertInteractions:Producer from case!");
                        insertInteraction(source, dest, child, 0);
                    } else if ("producer".equals(dest.getTagName()) && !producerNames.contains(destName)) {
                        logger.log(Level.FINE, "PMExchangeMethods.insertInteractions:Producer to case!");
                        insertInteraction(source, dest, child, 1);
                    } else if ("factor".equals(source.getTagName()) && "nonlevelResource".equals(dest.getTagName()) && !nonlevelResourceNames.contains(destName)) {
                        insertInteraction(source, dest, child, 3);
                    } else if ("factor".equals(source.getTagName()) && "resource".equals(dest.getTagName()) && !resourceNames.contains(destName)) {
                        insertInteraction(source, dest, child, 3);
                    } else {
                        logger.log(Level.SEVERE, I18N.get("Errors").getString("PMExchangeMethods.insertInteractions_unknown_interactionCase_{0}->{1}", sourceID, destID));
                    }
                    // The duration and need updates run whenever both ends resolve, even if no
                    // insert case matched above. DOM getAttribute returns an empty string for an
                    // absent attribute, so the trim test is what detects absence.
                    String duration = e.getAttribute("duration");
                    if (duration != null && duration.trim().length() > 0) {
                        updateDurationsOrNeeds(e, true);
                    }
                    String need = e.getAttribute("need");
                    if (need != null && need.trim().length() > 0) {
                        updateDurationsOrNeeds(e, false);
                    }
                }
            }
        }
    }

    /**
     * Maps a case number to the generic insertInteraction. Cases 0, 2 and 3 pass the source first
     * with the flag true. Case 1 passes the producer target first with the flag false. Any other
     * number does nothing.
     */
    private void insertInteraction(Element source, Element dest, Node child, int caze) {
        switch (caze) {
            case 0 : // producer from case
                insertInteraction(source, Producer.class, true, dest, child, true);
                break;
            case 1 : // producer destination
                insertInteraction(dest, Producer.class, false, source, child, true);
                break;
            case 2 : // milestone production
                insertInteraction(source, Milestone.class, true, dest, child, true);
                break;
            case 3 : // factor resource case
                insertInteraction(source, Factor.class, true, dest, child, true);
                break;
            default :
                break;
        }
    }

    /**
     * Resets the three column counters of one diagram to zero. placeBox reads them with intValue,
     * so a diagram never passed here throws NullPointerException there. A diagram found again on a
     * kept clash restarts its columns from zero.
     */
    private void initDiagramCounters(Diagram dgram) {
            columnCounts0.put(dgram, 0);
            columnCounts1.put(dgram, 0);
            columnCounts2.put(dgram, 0);
    }

    /**
     * Chooses one of three columns by element kind. Nonlevel resources use counter 0, milestones
     * and other resources use counter 2, and everything else (producers, factors, subsystems) uses
     * counter 1. The NonlevelResource test comes first, so those boxes never reach the Resource
     * branch. After the coordinate is computed, that column's counter goes up by one per placed
     * box. With add the box gets the new Coord and joins the diagram.
     */
    @Override
    public void placeBox(Diagram dgram, Box box, boolean add) {
        Coord coord = null;
        Element2 ref = box.getRef();
        if (ref instanceof NonlevelResource) {
            coord = computeCoord(0, 133, dgram, 0);
            int count = ((Integer) columnCounts0.get(dgram)).intValue();
            columnCounts0.put(dgram, ++count);
        } else if (ref instanceof Milestone || ref instanceof Resource) {
            coord = computeCoord(0, 487, dgram, 2);
            int count = ((Integer) columnCounts2.get(dgram)).intValue();
            columnCounts2.put(dgram, ++count);
        } else {
            coord = computeCoord(0, 310, dgram, 1);
            int count = ((Integer) columnCounts1.get(dgram)).intValue();
            columnCounts1.put(dgram, ++count);
        }
        if (add) {
            box.addElement(coord);
            dgram.addElement(box);
        } else {
            // Without add, the existing Coord object is moved in place, so the box must already
            // have one.
            Coord oldCoord = box.getCoord();
            oldCoord.setXpos(coord.getXpos());
            oldCoord.setYpos(coord.getYpos());
        }
    }

    /**
     * Tries the id as producer, milestone, nonlevel resource, resource and finally factor, and
     * returns the first hit or null.
     */
    private Element findFromElement(String id) {
        Element producer = findElementById(id, "producer");
        if (producer == null) {
            producer = findElementById(id, "milestone");
        }
        if (producer == null) {
            producer = findElementById(id, "nonlevelResource");
        }
        if (producer == null) {
            producer = findElementById(id, "resource");
        }
        if (producer == null) {
            producer = findElementById(id, "factor");
        }
        return producer;

    }
    /**
     * Uses the same search order and result as findFromElement.
     */
    private Element findToElement(String id) {
        Element producer = findElementById(id, "producer");
        if (producer == null) {
            producer = findElementById(id, "milestone");
        }
        if (producer == null) {
            producer = findElementById(id, "nonlevelResource");
        }
        if (producer == null) {
            producer = findElementById(id, "resource");
        }
        if (producer == null) {
            producer = findElementById(id, "factor");
        }
        return producer;
    }

    /**
     * Creates model elements for the direct children of parentNode whose tag equals pmClass. It then
     * recurses into each subsystem. The children are collected first so that the inserts below do
     * not affect the node list being iterated.
     */
    private void insertBoxesForType(String pmClass, Node parentNode, Diagram dgram) {
        // Producers are a licence limit: as everywhere, only a licensed process modeller builds
        // them (their formulas need the producer formula solver); the rest of the plan comes in.
        if ("producer".equals(pmClass) && !LicenceStatus.isLicenced()) {
            return;
        }
        NodeList nodeList = parentNode.getChildNodes();
        List subsystems = new ArrayList();
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node child = nodeList.item(i);
            if (pmClass.equals(child.getNodeName())) {
                subsystems.add((Element)child);
            }
        }
        for (int c = 0; c < subsystems.size(); c++) {
            try {
                Element subsystem = (Element) subsystems.get(c);
                // The XML tag is mapped to a model class by qualifyClassName and loaded by
                // reflection. An unknown tag ends in ClassNotFoundException, which is logged, and
                // the loop moves on to the next element.
                String className = qualifyClassName(pmClass);
                Class klasse = Class.forName(className);
                if (klasse == Subsystem.class) {
                    String subSystemName = subsystem.getAttribute("name");
                    // The target diagram's ref must be a Subsystem, or this cast fails.
                    Subsystem parent = (Subsystem) dgram.getRef();
                    boolean renamed = false;
                    Diagram diagram = null;
                    // Resolving a name clash. When prompting is off, decision stays -1 and the
                    // previous choice (keepExisting) is repeated. Decisions 2 and 3 switch further
                    // prompting off. Decisions 0 and 2, or a repeated "keep", reuse the existing
                    // element; any other decision creates a copy under a unique dashed name.
                    if (ProjectQueries.hasSubsystemNamed(parent, subSystemName)) {
                        String elementType = I18N.get("Glossary").getString("Subsystem");
                        int decision = -1;
                        if (promptOnConflict) {
                            decision = LogConfigurator.getErrorHandler().choose(subSystemName, elementType);
                        }
                        if (decision == 2 || decision == 3) {
                            promptOnConflict = false;
                        }
                        if ((decision == -1 && keepExisting) || decision == 0 || decision == 2) {
                            // Keeping an existing subsystem reuses its diagram, found by name, and
                            // restarts its placement counters. The XML children are then added
                            // into that same diagram.
                            diagram = ProjectQueries.findDiagramByName(screenState, subSystemName);
                            initDiagramCounters(diagram);
                            keepExisting = true;
                        } else {
                            List subsystems2 = scenario.findElementsByClass(Subsystem.class);
                            // uniqueNameDashed derives a name unused by the scenario's subsystems.
                            // renamed forces the create branch below even though the original name
                            // still exists.
                            subSystemName = ModelUtilities.uniqueNameDashed(subSystemName, subsystems2);
                            renamed = true;
                            keepExisting = false;
                        }
                    }
                    // Runs for a name with no clash or after a rename. On a kept clash, diagram is
                    // already set and nothing new is created.
                    if (!ProjectQueries.hasSubsystemNamed(parent, subSystemName) || renamed) {
                        diagram = subsystemEditor.createDiagram(parent, subSystemName);
                        initDiagramCounters(diagram);
                        Box box = new Box();
                        box.setRef(diagram.getRef());
                        placeBox(dgram, box, true);
                        // Subsystems placed directly in the projects diagram get the projects
                        // label and a "Project: name" label. Deeper ones get a label showing their
                        // own name.
                        if (I18N.get("Model").getString("PMExchangeMethods.projects").equals(dgram.getName())) {
                            addSubsystemLabels(dgram, diagram);
                        } else {
                            if (!hasLabel(diagram, diagram.getName())) {
                                Label label = new Label();
                                label.setWidth(356);
                                label.setHeight(65);
                                label.setName(diagram.getName());
                                label.addElement(new Coord(30, 25));
                                diagram.addElement(label);
                            }
                        }
                    }
                    // Recurses into the subsystem's children in a fixed order: nested subsystems,
                    // factors, milestones, producers, then nonlevel and level resources. Without a
                    // licence, the producer call returns at once at every depth.
                    insertBoxesForType("subsystem", subsystem, diagram);
                    insertBoxesForType("factor", subsystem, diagram);
                    insertBoxesForType("milestone", subsystem, diagram);
                    insertBoxesForType("producer", subsystem, diagram);
                    insertBoxesForType("nonlevelResource", subsystem, diagram);
                    insertBoxesForType("resource", subsystem, diagram);
                }
                else if (klasse == Milestone.class) {
                    // The instance is created before the clash check but joins the model only when
                    // one of the insert calls runs.
                    Milestone milestone = (Milestone) klasse.newInstance();
                    String nameText = subsystem.getAttribute("name");

                    // The clash test for milestones, producers, both resource kinds and factors
                    // runs across the whole model by name, not only within the target subsystem.
                    List milestones = model.findElementsByClassAndProperty(Milestone.class, "name", nameText, 2);
                    if (milestones.size() == 0) {
                        insertMilestone(dgram, subsystem, milestone, null);
                    } else {
                        String elementType = I18N.get("Glossary").getString("Milestone");
                        int decision = -1;
                        if (promptOnConflict) {
                            decision = LogConfigurator.getErrorHandler().choose(nameText, elementType);
                        }
                        if (decision == 2 || decision == 3) {
                            promptOnConflict = false;
                        }
                        if ((decision == -1 && keepExisting) || decision == 0 || decision == 2) {
                            // The kept milestone's name is recorded so its interactions are not
                            // inserted a second time.
                            milestoneNames.add(nameText);
                            keepExisting = true;
                        } else {
                            keepExisting = false;
                            List milestones2 = scenario.findElementsByClass(Milestone.class);
                            String newName = ModelUtilities.uniqueNameDashed(nameText, milestones2);
                            insertMilestone(dgram, subsystem, milestone, newName);
                        }
                    }
                }
                else if (klasse == Producer.class) {
                    Producer producer = (Producer) klasse.newInstance();
                    String nameText = subsystem.getAttribute("name");
                    List producers = model.findElementsByClassAndProperty(Producer.class, "name", nameText, 2);
                    if (producers.size() == 0) {
                        insertProducer(dgram, subsystem, producer,null);
                    } else {
                        String elementType = I18N.get("Glossary").getString("Producer");
                        int decision = -1;
                        if (promptOnConflict) {
                            decision = LogConfigurator.getErrorHandler().choose(nameText, elementType);
                        }
                        if (decision == 2 || decision == 3) {
                            promptOnConflict = false;
                        }
                        if ((decision == -1 && keepExisting) || decision == 0 || decision == 2) {
                            // The kept producer's name is recorded. insertInteractions uses it
                            // both as a source and as a target test.
                            producerNames.add(nameText);
                            keepExisting = true;
                        } else {
                            keepExisting = false;
                            List producers2 = scenario.findElementsByClass(Producer.class);
                            String newName = ModelUtilities.uniqueNameDashed(nameText, producers2);
                            insertProducer(dgram, subsystem, producer, newName);
                        }
                    }
                }
                else if (klasse == NonlevelResource.class) {
                    NonlevelResource nonlevelResource = (NonlevelResource) klasse.newInstance();
                    String nameText = subsystem.getAttribute("name");
                    List resources = model.findElementsByClassAndProperty(NonlevelResource.class, "name", nameText, 2);
                    if (resources.size() == 0) { // no nonlevel resource with this name exists
                        Subsystem parent = (Subsystem) dgram.getRef();
                        insertNonlevelResource(dgram, subsystem, nonlevelResource,null);
                    } else {
                        String elementType = I18N.get("Glossary").getString("NonlevelResource");
                        int decision = -1;
                        if (promptOnConflict) {
                            decision = LogConfigurator.getErrorHandler().choose(nameText, elementType);
                        }
                        if (decision == 2 || decision == 3) {
                            promptOnConflict = false;
                        }
                        if ((decision == -1 && keepExisting) || decision == 0 || decision == 2) {
                            keepExisting = true;
                            // The kept nonlevel resource's name is recorded for the
                            // factor-to-nonlevel-resource test in insertInteractions.
                            nonlevelResourceNames.add(nameText);
                        } else {
                            keepExisting = false;
                            List resources2 = scenario.findElementsByClass(NonlevelResource.class);
                            String newName = ModelUtilities.uniqueNameDashed(nameText, resources2);
                            insertNonlevelResource(dgram, subsystem, nonlevelResource,newName);
                        }
                    }
                }
                else if (klasse == Resource.class) {
                    Resource resource = (Resource) klasse.newInstance();
                    String nameText = subsystem.getAttribute("name");
                    List resources = model.findElementsByClassAndProperty(Resource.class, "name", nameText, 2);
                    if (resources.size() == 0) { // no resource with this name exists
                        Subsystem parent = (Subsystem) dgram.getRef();
                        insertResource(dgram, subsystem, resource,null);
                    }
                    else {
                        String elementType = I18N.get("Glossary").getString("Resource");
                        int decision = -1;
                        if (promptOnConflict) {
                            decision = LogConfigurator.getErrorHandler().choose(nameText, elementType);
                        }
                        if (decision == 2 || decision == 3) {
                            promptOnConflict = false;
                        }
                        if ((decision == -1 && keepExisting) || decision == 0 || decision == 2) {
                            keepExisting = true;
                            // The kept resource's name is recorded for the factor-to-resource test
                            // in insertInteractions.
                            resourceNames.add(nameText);
                        } else {
                            keepExisting = false;
                            List resources2 = scenario.findElementsByClass(Resource.class);
                            String newName = ModelUtilities.uniqueNameDashed(nameText, resources2);
                            insertResource(dgram, subsystem, resource, newName);
                        }
                    }
                }
                else if (klasse == Factor.class) {
                    Factor factor = (Factor) klasse.newInstance();
                    String nameText = subsystem.getAttribute("name");
                    List factors = model.findElementsByClassAndProperty(Factor.class, "name", nameText, 2);
                    if (factors.size() == 0) { // no factor with this name exists
                        Subsystem parent = (Subsystem) dgram.getRef();
                        insertFactor(dgram, subsystem, factor,null);
                    } else {
                        String elementType = I18N.get("Glossary").getString("Factor");
                        int decision = -1;
                        if (promptOnConflict) {
                            decision = LogConfigurator.getErrorHandler().choose(nameText, elementType);
                        }
                        if (decision == 2 || decision == 3) {
                            promptOnConflict = false;
                        }
                        // A kept factor is not recorded in any name list.
                        if ((decision == -1 && keepExisting) || decision == 0 || decision == 2) {
                            keepExisting = true;
                        } else {
                            keepExisting = false;
                            List factors2 = scenario.findElementsByClass(Factor.class);
                            String newName = ModelUtilities.uniqueNameDashed(nameText, factors2);
                            insertFactor(dgram, subsystem, factor,newName);
                        }
                    }
                } else {
                    // A tag whose class loads but is not one of the handled types is only logged
                    // as a warning.
                    logger.log(Level.WARNING, I18N.get("Errors").getString("PMExchangeMethods.insertBoxesForType_model_element_of_type_{0}_is_not_supported", klasse.getName()));
                }
            } catch (ClassNotFoundException cnfe) {
                // Reflection failures are logged per element, so one bad element does not stop its
                // siblings.
                logger.log(Level.SEVERE, "PMExchangeMethods.insertBoxesForType.ClassNotFoundException_{0}", new Object[]{cnfe});
            } catch (InstantiationException ie) {
                logger.log(Level.SEVERE, "PMExchangeMethods.insertBoxesForType.InstantiationException_{0}", new Object[]{ie});
            } catch (IllegalAccessException iae) {
                logger.log(Level.SEVERE, "PMExchangeMethods.insertBoxesForType.IllegalAccessException_{0}", new Object[]{iae});
            }
        }
    }

    /**
     * Adds the milestone to the diagram's subsystem under the XML name, or under newName after a
     * rename. It then places the box and registers the milestone with the aggregate editor before
     * reading its level factor. The level factor's initial value is the integer initialValue
     * divided by 100: "50" gives 0.5. A missing or non-integer value such as "50.5" throws
     * NumberFormatException, which is ignored, so the default stays.
     */
    private void insertMilestone(Diagram dgram, Element subsystem, Milestone milestone, String newName) {
        String milestoneName = subsystem.getAttribute("name");
        if (newName != null) {
            milestoneName = newName;
        }

        Subsystem parent = (Subsystem) dgram.getRef();
        parent.addElement(milestone);
        milestone.setName(milestoneName);

        Box box = new Box();
        box.setRef(milestone);
        placeBox(dgram, box,true);

        aggregateEditor.addMilestone(milestone);

        Factor levelFactor = milestone.getLevelFactor();
        if (levelFactor != null) {
            String description = decodeNewlines(subsystem.getAttribute("description"));
            String value = subsystem.getAttribute("initialValue");

            levelFactor.setDescription(description);
            try {
                levelFactor.setInitialValue(0.01 * Integer.parseInt(value));
            } catch (NumberFormatException ex) {
            }
        }
    }

    /**
     * Follows the same steps as insertMilestone for a level resource, except that the value
     * attribute is read as a double with no scaling: "12.5" stays 12.5. An absent or unparsable
     * value keeps the default. The description is still set when the value is skipped.
     */
    private void insertResource(Diagram dgram, Element subsystem, Resource resource, String newName) {
        String resourceName = subsystem.getAttribute("name");
        if (newName != null) {
            resourceName = newName;
        }

        dgram.getRef().addElement(resource);
        resource.setName(resourceName);

        Box box = new Box();
        box.setRef(resource);
        placeBox(dgram, box,true);

        aggregateEditor.getResourceDetails(resource);

        String description = decodeNewlines(subsystem.getAttribute("description"));

        Factor levelFactor = resource.getLevelFactor();

        if (levelFactor != null) {
            try {
                double value = Double.parseDouble(subsystem.getAttribute("value"));

                levelFactor.setInitialValue(value);
            } catch (NumberFormatException ex) {
            }

            levelFactor.setDescription(description);
        }
    }

    /**
     * Adds and places a nonlevel resource and registers it with the aggregate editor. A non-blank
     * formulaText attribute becomes the amount input formula. Otherwise an already blank formula
     * is set to "1", while a non-blank one is left alone. The level factor's initial value comes
     * from value as for level resources.
     */
    private void insertNonlevelResource(Diagram dgram, Element subsystem, NonlevelResource nonlevelResource, String newName) {
        String resourceName = subsystem.getAttribute("name");
        if (newName != null) {
            resourceName = newName;
        }
        dgram.getRef().addElement(nonlevelResource);
        nonlevelResource.setName(resourceName);
        Box box = new Box();
        box.setRef(nonlevelResource);
        placeBox(dgram, box, true);
        aggregateEditor.addNonlevelResource(nonlevelResource);
        String description = decodeNewlines(subsystem.getAttribute("description"));

        Factor amountInputFactor = nonlevelResource.getAmountInputFactor();
        if (amountInputFactor != null) {
            amountInputFactor.setDescription(description);
            String formulaText = subsystem.getAttribute("formulaText");
            if (formulaText != null && !"".equals(formulaText.trim())) {
                amountInputFactor.setFormulaText(formulaText);
            } else if ("".equals(amountInputFactor.getFormulaText().trim())) {
                amountInputFactor.setFormulaText("1");
            }
        }
        Factor levelFactor = nonlevelResource.getLevelFactor();
        if (levelFactor != null) {
            try {
                double value = Double.parseDouble(subsystem.getAttribute("value"));
                levelFactor.setInitialValue(value);
            } catch (NumberFormatException ex) {
            }
        }
    }

    /**
     * Creates a producer from its XML element. stopAbsolute becomes true only for the text "true"
     * in any letter case, as Boolean.parseBoolean reads it. startValue and stopValue are copied
     * only when the attribute is present, so an explicit empty attribute sets an empty formula,
     * while a missing one keeps the factor's default. At the end the producer joins the producer
     * lists of its process and process-all factors.
     */
    private void insertProducer(Diagram dgram, Element subsystem, Producer producer, String newName) {
        String producerName = subsystem.getAttribute("name");
        if (newName != null) {
            producerName = newName;
        }
        dgram.getRef().addElement(producer);
        producer.setName(producerName);

        producer.setStopAbsolute(Boolean.parseBoolean(subsystem.getAttribute("stopAbsolute")));
        producer.setDescription(decodeNewlines(subsystem.getAttribute("description")));

        // A null result leaves the producer out of producersByStartDate.
        Date startDate = parseDateTime(subsystem.getAttribute("startTime"));
        if (startDate != null) {
            producersByStartDate.put(startDate, producer);
        }
        subsystem.getAttribute("stopTime");

        Box box = new Box();
        box.setRef(producer);
        placeBox(dgram, box,true);
        // The producer is registered with the aggregate editor after its box is placed and before
        // its start and stop value factors are read.
        aggregateEditor.addProducer(producer);

        String startValue = subsystem.getAttribute("startValue");
        if (subsystem.hasAttribute("startValue") && producer.getStartValueFactor() != null) {
            producer.getStartValueFactor().setFormulaText(startValue);
        }
        String stopValue = subsystem.getAttribute("stopValue");
        if (subsystem.hasAttribute("stopValue") && producer.getStopValueFactor() != null) {
            producer.getStopValueFactor().setFormulaText(stopValue);
        }
        producer.getProcessFactor().addToProducerPCList(producer);
        producer.getProcessAllFactor().addToProducerPCList(producer);
    }

    /**
     * Creates a factor and its box. An empty type falls back to "level". getAttribute yields an
     * empty string for an absent attribute, so the formula is always set, to empty text when
     * formulaText is missing. The font colour is set only when color parses, and the background
     * falls back to #ffff99. Unlike the other kinds, factors are not registered with the aggregate
     * editor.
     */
    private void insertFactor(Diagram dgram, Element subsystem, Factor factor, String newName) {
        String factorName = subsystem.getAttribute("name");
        if (newName != null) {
            factorName = newName;
        }
        dgram.getRef().addElement(factor);
        factor.setName(factorName);

        String type = subsystem.getAttribute("type");
        if (type != null && !"".equals(type)) {
            factor.setType(type);
        } else {
            factor.setType("level");
        }
        try {
            factor.setInitialValue(Double.parseDouble(subsystem.getAttribute("initialValue")));
        } catch (NumberFormatException ex) {
        }
        String formulaText = subsystem.getAttribute("formulaText");
        if (formulaText != null) {
            factor.setFormulaText(formulaText);
        }
        factor.setDescription(decodeNewlines(subsystem.getAttribute("description")));
        factor.setExternalId(subsystem.getAttribute("externalId"));
        Box box = new Box();
        box.setRef(factor);
        Color fontColor = GuiUtilities.colorFromHex(subsystem.getAttribute("color"));
        if (fontColor != null) {
            box.setFontcolor(fontColor);
        }
        Color backgroundColor = GuiUtilities.colorFromHex(subsystem.getAttribute("background_color"));
        if (backgroundColor != null) {
            box.setColor(backgroundColor);
        } else {
            box.setColor(GuiUtilities.colorFromHex("#ffff99"));
        }

        placeBox(dgram, box,true);
    }

    /**
     * Used only for subsystems placed in the projects diagram. The projects diagram gets its title
     * label, and the new subsystem diagram gets a "Project: name" label.
     */
    private void addSubsystemLabels(Diagram dgram, Diagram diagram) {
        addProjectsLabel(dgram);
        addProjectLabel(diagram);
    }

    /**
     * Adds a fixed title label to the top diagram unless a label with that name already exists, so
     * repeated imports do not stack labels.
     */
    private void addDemoLabel() {
        String name = "FENMEDOR PROCESS MODELER Demos";
        if (!hasLabel(diagram, name)) {
            Label label = new Label();
            label.setWidth(356);
            label.setHeight(65);
            label.setName(name);
            label.addElement(new Coord(30, 25));
            diagram.addElement(label);
        }
    }

    /**
     * True if the diagram holds a Label with this name. Every label adder uses it to avoid
     * duplicates.
     */
    private boolean hasLabel(Diagram dgram, String name) {
        boolean found = false;
        List labels = dgram.getElementsByClassAndProperty(Label.class, "name", name, 2);

        if (labels.size() > 0) {
            found = true;
        }
        return found;
    }

    private void addProjectsLabel(Diagram dgram) {
        String name = I18N.get("Model").getString("PMExchangeMethods.projects");
        if (!hasLabel(dgram, name)) {
            Label label = new Label();
            label.setWidth(356);
            label.setHeight(65);
            label.setName(name);
            label.addElement(new Coord(30, 25));
            dgram.addElement(label);
        }
    }

    /**
     * Builds the label text from the localised word, a colon and the diagram name. With "Project"
     * as the translation, a diagram "Build" gets "Project: Build".
     */
    private void addProjectLabel(Diagram dgram) {
        StringBuffer labelText = new StringBuffer();
        labelText.append(I18N.get("Model").getString("PMExchangeMethods.project"));
        labelText.append(": ");
        labelText.append(dgram.getName());
        String name = labelText.toString();
        if (!hasLabel(dgram, name)) {
            Label label = new Label();
            label.setWidth(356);
            label.setHeight(65);
            label.setName(name);
            label.addElement(new Coord(30, 25));
            dgram.addElement(label);
        }
    }

    /**
     * Returns the diagram of the top-level projects subsystem. When the model has no subsystem
     * with the localised name, the subsystem is created and its box is placed at a fixed position
     * on the top diagram. Otherwise the existing diagram is looked up by name and no new box is
     * added.
     */
    private Diagram createProjectsDiagram() {
        String label = I18N.get("Model").getString("PMExchangeMethods.projects");
        Diagram dgram = null;
        if (!ProjectQueries.hasSubsystemNamed(model, label)) {
            dgram = subsystemEditor.createDiagram(model, label);
            Subsystem thatSub = (Subsystem) dgram.getRef();
            Box box = new Box();
            box.setRef(thatSub);
            Coord coord = new Coord();
            coord.setXpos(131);
            coord.setYpos(133);
            box.addElement(coord);
            diagram.addElement(box);
        } else {
            dgram = ProjectQueries.findDiagramByName(screenState, label);
        }
        return dgram;
    }

    /**
     * Works like createProjectsDiagram, but the new subsystem goes under parDiagram's subsystem
     * and its box into parDiagram. The existence test searches the model for the label, while
     * creation uses the parent. The level resources box gets the smaller y; any other label,
     * including the resources container, gets the larger one.
     */
    private Diagram createResourcesDiagram(Diagram parDiagram, String label) {
        Diagram dgram = null;
        if (!ProjectQueries.hasSubsystemNamed(model, label)) {
            dgram = subsystemEditor.createDiagram((Subsystem) parDiagram.getRef(), label);
            Box box = new Box();
            box.setRef(dgram.getRef());
            Coord coord = new Coord();
            coord.setXpos(131);
            if (I18N.get("Model").getString("PMExchangeMethods.lresources").equals(label)) {
                coord.setYpos(133);
            } else {
                coord.setYpos(487);
            }
            box.addElement(coord);
            parDiagram.addElement(box);
        } else {
            dgram = ProjectQueries.findDiagramByName(screenState, label);
        }
        return dgram;
    }

    /**
     * exports the current scenario to the XML Data Structure Document
     */
    public Document createDocument(DocumentBuilder builder) {
        idCounter = 0;
        Document dom = builder.newDocument();
        // The root "model" element and its "projects" child are created first, so that producer
        // subsystems can be appended under "projects".
        Element root = createElement(dom, "model");
        dom.appendChild(root);
        Element projects = createElement(dom, "projects");
        root.appendChild(projects);
        scenario = ((ContextManager2) children.get("ContextManager")).getScenario();
        Model model = scenario.getModel();
        // The scenario must have a Project ancestor, and that project must list at least one
        // simulation. The first simulation is used here and in getProducerStartStopTimes.
        Project project = (Project) scenario.getAncestorByClass(Project.class);
        root.setAttribute("name", project.getName());
        Simulation  sim = (Simulation) ProjectQueries.listSimulations(project).get(0);

        // the aggregate export modus is switched on for a valid model with a time unit:

        boolean errorfree = ( (ValidatorService) screenState.getMethods().findComponent("Validators")).hasNoErrors();

        

        // The simulation is run for the export only when the validators report no errors and the
        // model's time unit is something other than "nounit".
        boolean activateAggregateExportModus = errorfree && !"nounit".equals(model.getTimeUnit());

        if (activateAggregateExportModus) {
            sim.setAggregateExportModus(true);
            // Runs the simulation through the registered action with Boolean.FALSE as its
            // argument. The loop below then polls sim.getState() until it reaches at least 3,
            // before anything is written.
            screenState.getActionRegistry().getAction("SystemDynamics.runSimulation").withArguments(new Object[]{Boolean.FALSE}).actionPerformed(new ActionEvent(this, -1, getClass().getName()));
            logger.log(Level.FINE, "before: simu state = "+sim.getState());
            while (sim.getState() < 3) {
            }
            logger.log(Level.FINE, "after: simu state = "+sim.getState());

        }
        // Producers and milestones are written first, then level and nonlevel resources, and
        // interactions last, because the interaction writers find ids by searching the elements
        // already in the document.
        writeProducersRecursive(dom, projects, model, activateAggregateExportModus);
        Element lresources = createElement(dom, "lresources");
        root.appendChild(lresources);
        writeResourcesRecursive(dom, lresources, model, "lresources");
        Element nlresources = createElement(dom, "nlresources");
        root.appendChild(nlresources);
        writeResourcesRecursive(dom, nlresources, model, "nlresources");
        Element interactions = createElement(dom, "interactions");
        root.appendChild(interactions);
        writeProducerInteractions(dom, model, interactions);
        writeResourceInteractions(dom, model, interactions);
        // Aggregate export mode is switched off again once the document is complete.
        sim.setAggregateExportModus(false);
        return dom;
    }

    /**
     * Writes Proc-to-Lev interactions that end in a milestone, as type "0" elements. The ids come
     * from the first "producer" and "milestone" elements carrying the parent's name, so duplicate
     * names resolve to the first one written. The duration is written whenever its factor exists,
     * the need only when it differs from "1.0". On import, a missing need leaves the factor's
     * formula unchanged.
     */
    private void writeProducerInteractions(Document dom, Model model, Element interactionsElement) {
        Element root = dom.getDocumentElement();
        List interactions = getProcToLevInteractions(model);
        Iterator it = interactions.iterator();
        while (it.hasNext()) {
            Interaction interaction = (Interaction) it.next();
            Element interactionsXML = createElement(dom, "interaction");
            Element2 from = interaction.getFrom();
            Element2 to = interaction.getTo();
            Element2 fromParent = from.getParentElement();
            Element2 toParent = to.getParentElement();
            String fromName = fromParent.getName();
            String toName = toParent.getName();
            NodeList nodeList = root.getElementsByTagName("producer");
            String fromID = null;
            for (int i = 0; i < nodeList.getLength(); i++) {
                Element child = (Element)nodeList.item(i);
                if (fromName.equals(child.getAttribute("name"))) {
                    fromID = child.getAttribute("id");
                    break;
                }
            }
            if (fromID == null) {
                logger.log(Level.INFO, "PMExchangeMethods.createDocument: no from id found for {0} ", new Object[]{fromName});
            }
            else {
                NodeList nodeList2 = root.getElementsByTagName("milestone");
                String toID = null;
                for (int i = 0; i < nodeList2.getLength(); i++) {
                    Element child = (Element)nodeList2.item(i);
                    if (toName.equals(child.getAttribute("name"))) {
                        toID = child.getAttribute("id");
                        break;
                    }
                }
                if (toID == null) {
                    logger.log(Level.INFO, "PMExchangeMethods.createDocument: no to id found for {0} ", new Object[]{toName});
                }
                else {
                    // The instanceof tests guard the casts below. A Proc interaction whose parent
                    // is not a Producer is not written.
                    if (fromID != null && toID != null && fromParent instanceof Producer && toParent instanceof Milestone) {
                        Producer producer = (Producer) fromParent;
                        Milestone milestone = (Milestone) toParent;
                        logger.log(Level.INFO, "PMExchangeMethods.createDocument.writing: {0} --> {1}", new Object[]{fromName, toName});
                        interactionsXML.setAttribute("from", fromID);
                        interactionsXML.setAttribute("to", toID);
                        interactionsXML.setAttribute("type", String.valueOf(0));
                        Factor durationFactor = milestone.getDurationFactor(producer.getName());
                        if (durationFactor != null) {
                            String durationValue = durationFactor.getFormulaText();
                            logger.log(Level.FINER, "PMExchangeMethods.createDocument:duration Value = {0}", new Object[]{durationValue});
                            interactionsXML.setAttribute("duration", durationValue);
                        }
                        Factor needFactor = milestone.getNeedFactor(producer.getName());
                        if (needFactor != null) {
                            String needValue = needFactor.getFormulaText();
                            if (!"1.0".equals(needValue)) {
                                interactionsXML.setAttribute("need", needValue);
                                logger.log(Level.FINER, "PMExchangeMethods.createDocument:need Value = {0}", new Object[]{needValue});
                            }
                        }
                        interactionsElement.appendChild(interactionsXML);
                    }
                }
            }
        }
    }

    /**
     * Writes Lev-to-ProcAll interactions that end in a producer. The from id is searched among
     * "resource", then "nonlevelResource", then "milestone" elements. The type is 2 for either
     * resource kind and 1 for a milestone, so a milestone-to-producer link is written with type
     * "1". Only pairs whose parents are a Resource and a Producer are written.
     */
    private void writeResourceInteractions(Document dom, Model model, Element interactionsElement) {
        Element root = dom.getDocumentElement();
        List interactions = getLevelToProcAllInteractions(model);
        Iterator it = interactions.iterator();
        while (it.hasNext()) {
            Interaction interaction = (Interaction) it.next();
            Element interactionsXML = createElement(dom, "interaction");
            int decisionType = -1;
            Element2 from = interaction.getFrom();
            Element2 to = interaction.getTo();
            Element2 fromParent = from.getParentElement();
            Element2 toParent = to.getParentElement();
            String fromName = fromParent.getName();
            String toName = toParent.getName();
            NodeList nodeList = root.getElementsByTagName("resource");
            String fromID = null;
            for (int i = 0; i < nodeList.getLength(); i++) {
                 Element child = (Element)nodeList.item(i);
                if (fromName.equals(child.getAttribute("name"))) {
                   fromID = child.getAttribute("id");
                   decisionType = 2;
                   break;
                }
            }
            if (fromID == null) {
               NodeList nodeList2 = root.getElementsByTagName("nonlevelResource");
               for (int i = 0; i < nodeList2.getLength(); i++) {
                    Element  child = (Element)nodeList2.item(i);
                    if (fromName.equals(child.getAttribute("name"))) {
                        fromID = child.getAttribute("id");
                        decisionType = 2;
                        break;
                    }
                }
            }
            if (fromID == null) {
               NodeList nodeList3 = root.getElementsByTagName("milestone");
               for (int i = 0; i < nodeList3.getLength(); i++) {
                    Element child = (Element)nodeList3.item(i);
                    if (fromName.equals(child.getAttribute("name"))) {
                        fromID = child.getAttribute("id");
                        decisionType = 1;
                        break;
                    }
                }
            }
            if (fromID == null) {
               logger.log(Level.INFO, "PMExchangeMethods.createDocument: no from id found for {0} ", new Object[]{fromName});
            }
            else {
                NodeList toNode = root.getElementsByTagName("producer");
                String toID = null;
                for (int i = 0; i < toNode.getLength(); i++) {
                    Element child = (Element)toNode.item(i);
                    if (toName.equals(child.getAttribute("name"))) {
                        toID = child.getAttribute("id");
                        break;
                    }
                }
                if (toID == null) {
                    logger.log(Level.FINER, "PMExchangeMethods.createDocument: no to id found for {0} ", new Object[]{toName});
                }
                else {
                    if (fromID != null && toID != null && fromParent instanceof Resource && toParent instanceof Producer) {
                        Resource resource = (Resource) fromParent;
                        Producer producer = (Producer) toParent;
                        logger.log(Level.INFO, "PMExchangeMethods.createDocument.writing: {0} --> {1}", new Object[]{fromName, toName});
                        interactionsXML.setAttribute("from", fromID);

                        interactionsXML.setAttribute("to", toID);
                        interactionsXML.setAttribute("type", String.valueOf(decisionType));

                        Factor durationFactor = resource.getDurationFactor(producer.getName());
                        if (durationFactor != null) {
                            String durationValue = durationFactor.getFormulaText();
                            logger.log(Level.FINER, "PMExchangeMethods.createDocument:duration Value = {0}", new Object[]{durationValue});
                            interactionsXML.setAttribute("duration", durationValue);
                        }
                        // Need values equal to "1.0" are left out, as in
                        // writeProducerInteractions.
                        Factor needFactor = resource.getNeedFactor(producer.getName());
                        if (needFactor != null) {
                            String needValue = needFactor.getFormulaText();
                            if(!"1.0".equals(needValue)) {
                                interactionsXML.setAttribute("need", needValue);
                                logger.log(Level.FINER, "PMExchangeMethods.createDocument:need Value = {0}", new Object[]{needValue});
                            }
                        }
                        interactionsElement.appendChild(interactionsXML);
                    }
                }
            }
        }
    }

    /**
     * Selects interactions by element names only: the from end's name ends in "Lev" and the to
     * end's name ends in "ProcAll". An interaction with a null end is skipped.
     */
    private List getLevelToProcAllInteractions(Model model) {
        List result = new ArrayList();
        List interactions = model.getElementsByClass(Interaction.class);
        Iterator it = interactions.iterator();

        while (it.hasNext()) {
            Interaction interaction = (Interaction) it.next();
            Element2 from = interaction.getFrom();
            Element2 to = interaction.getTo();
            if (from != null && from.getName().endsWith("Lev")
                && to != null && to.getName().endsWith("ProcAll")) {
                result.add(interaction);
            }
        }
        return result;
    }

    /**
     * Selects interactions whose from end's name ends in "Proc" and whose to end's name ends in
     * "Lev" with a Milestone parent. "ProcAll" does not end in "Proc", so process-all links are
     * not included here.
     */
    private List getProcToLevInteractions(Model model) {
        List result = new ArrayList();
        List interactions = model.getElementsByClass(Interaction.class);
        Iterator it = interactions.iterator();

        while (it.hasNext()) {
            Interaction interaction = (Interaction) it.next();
            Element2 from = interaction.getFrom();
            Element2 to = interaction.getTo();
            if (from != null && from.getName().endsWith("Proc")
                && to != null && to.getName().endsWith("Lev")
                && to.getParentElement() instanceof Milestone) {
                result.add(interaction);
            }
        }
        return result;
    }
    /**
     * @param dom document
     * @param current current subsystem
     */
    private void writeResourcesRecursive(Document dom, Element plan, Subsystem current, String nl) {
        // Each direct subsystem of current is written only when its findElementsByClass list holds
        // a resource other than a milestone. The getElementsByClass list supplies the resources
        // written at this level.
        List subsystems = current.getElementsByClass(Subsystem.class);
        for (int s = 0; s < subsystems.size(); s++) {
            Subsystem subsystem = (Subsystem) subsystems.get(s);
            List childResources = subsystem.getElementsByClass(Resource.class);
            List allResources = subsystem.findElementsByClass(Resource.class);
            List allLResources= new ArrayList();
            for (int ll = 0; ll < allResources.size(); ll++) {
                Resource next = ((Resource)allResources.get(ll));
                if (!(next instanceof Milestone)) {
                    allLResources.add(next);
                }
            }
            logger.log(Level.INFO, "childResources size = {0}", new Object[]{Integer.valueOf(allLResources.size())});
            if (allLResources.size() > 0) {
                Element subsystemElement = createElement(dom, "subsystem");
                subsystemElement.setAttribute("name", subsystem.getName());
                subsystemElement.setAttribute("externalId", subsystem.getExternalId());
                plan.appendChild(subsystemElement);
                for (int r = 0; r < childResources.size(); r++) {
                    Resource resource = (Resource) childResources.get(r);
                    // In the nlresources pass only nonlevel resources are written, with the level
                    // factor value unless it is NaN, and with the amount input formula.
                    if ("nlresources".equals(nl) && resource instanceof NonlevelResource) {
                        logger.log(Level.INFO, "next nl resource = {0}", new Object[]{resource});
                        Element resourceElement = createElement(dom, "nonlevelResource");
                        resourceElement.setAttribute("name", resource.getName());
                        resourceElement.setAttribute("externalId", resource.getExternalId());
                        subsystemElement.appendChild(resourceElement);
                        Factor levelFactor = resource.getLevelFactor();
                        if (levelFactor != null) {
                            double initialValue = levelFactor.getInitialValue();
                            if (!Double.isNaN(initialValue)) {
                                resourceElement.setAttribute("value", String.valueOf(initialValue));
                            }
                        }
                        String formulaText = ((NonlevelResource) resource).getAmountInputFactor().getFormulaText();
                        if (formulaText != null) {
                            resourceElement.setAttribute("formulaText", formulaText);
                        }
                    }
                    // Milestones are Resources but are excluded in this branch, because they are
                    // written as "milestone" with the producers.
                    if ("lresources".equals(nl) && !(resource instanceof NonlevelResource) && !(resource instanceof Milestone)) {
                        logger.log(Level.INFO, "next resource = {0}", new Object[]{resource});
                        Element resourceElement = createElement(dom, "resource");
                        resourceElement.setAttribute("name", resource.getName());
                        resourceElement.setAttribute("externalId", resource.getExternalId());
                        subsystemElement.appendChild(resourceElement);
                        Factor levelFactor = resource.getLevelFactor();
                        if (levelFactor != null) {
                            double initialValue = levelFactor.getInitialValue();
                            if (!Double.isNaN(initialValue)) {
                                resourceElement.setAttribute("value", String.valueOf(initialValue));
                            }
                        }
                    }
                }
                // Recursion happens only below a subsystem that was written, so the XML nests like
                // the model.
                writeResourcesRecursive(dom, subsystemElement, subsystem, nl);
            }
        }
    }

    /**
     * @param dom document
     * @param current current subsystem
     */
    private void writeProducersRecursive(Document dom, Element plan, Subsystem current, boolean doRun) {
        // A subsystem is written when its findElementsByClass lists hold any producer or
        // milestone. Its direct milestones are written before its direct producers, matching the
        // import, which inserts milestones first.
        List subsystems = current.getElementsByClass(Subsystem.class);
        for (int s = 0; s < subsystems.size(); s++) {
            Subsystem subsystem = (Subsystem) subsystems.get(s);
            List childProducers = subsystem.getElementsByClass(Producer.class);
            List milestones = subsystem.getElementsByClass(Milestone.class);
            List allProducers = subsystem.findElementsByClass(Producer.class);
            List allMilestones = subsystem.findElementsByClass(Milestone.class);
            logger.log(Level.INFO, "childProducers size = {0}", new Object[]{Integer.valueOf(allProducers.size())});
            if (allProducers.size() > 0 || allMilestones.size() > 0) {
                Element subsystemElement = createElement(dom, "subsystem");
                subsystemElement.setAttribute("name", subsystem.getName());
                subsystemElement.setAttribute("externalId", subsystem.getExternalId());
                plan.appendChild(subsystemElement);
                for (int m = 0; m < milestones.size(); m++) {
                    Milestone milestone = (Milestone) milestones.get(m);
                    logger.log(Level.INFO, "next milestone = {0}", new Object[]{milestone});
                    Element milestoneElement = createElement(dom, "milestone");
                    milestoneElement.setAttribute("name", milestone.getName());
                    milestoneElement.setAttribute("externalId", milestone.getExternalId());
                    subsystemElement.appendChild(milestoneElement);
                }
                for (int p = 0; p < childProducers.size(); p++) {
                    Producer producer = (Producer) childProducers.get(p);
                    logger.log(Level.INFO, "next producer = {0}", new Object[]{producer});
                    Element producerElement = createElement(dom, "producer");
                    producerElement.setAttribute("name", producer.getName());
                    producerElement.setAttribute("description", producer.getDescription());
                    producerElement.setAttribute("externalId", producer.getExternalId());
                    producerElement.setAttribute("stopAbsolute", String.valueOf(producer.getStopAbsolute()));

                    // times holds null for a producer that never started or never stopped, and the
                    // matching attribute is then left out.
                    String times[] = getProducerStartStopTimes( producer);

                    if (times[0] != null) {
                        producerElement.setAttribute("startTime", times[0]);
                    }
                    if ( times[1] != null) {
                        producerElement.setAttribute("stopTime", times[1]);
                    }

                    // Start and stop value formulas are written even when empty. On import, a
                    // present attribute is applied as it is.
                    Factor startValue = producer.getStartValueFactor();
                    if (startValue != null) {
                            String formulaText = startValue.getFormulaText();
                            producerElement.setAttribute("startValue", formulaText);

                    }

                    Factor stopValue = producer.getStopValueFactor();


                    if (stopValue != null) {
                            String formulaText = stopValue.getFormulaText();
                            producerElement.setAttribute("stopValue", formulaText);


                    }
                    subsystemElement.appendChild(producerElement);
                }
                writeProducersRecursive(dom, subsystemElement, subsystem,doRun);
            }
        }
    }

    /**
     * Derives start and stop dates from the first SimSeries of the process-all factor, where step
     * i maps to the simulation start plus i time units. The start is the first step with a
     * non-zero number, and the stop is the first later step equal to zero. NaN steps are skipped.
     * Values 0, 0, 2, 1, 0 give start at step 2 and stop at step 4. The y array must hold at least
     * getSimulationLength values.
     */
    private String[] getProducerStartStopTimes(Producer producer) {
        String times[] = new String[2];
        Factor processAll = producer.getProcessAllFactor();
        // Uses the first simulation of the producer's project, the same one createDocument uses.
        Simulation sim = (Simulation) ProjectQueries.listSimulations(producer.getProject()).get(0);
        boolean started = false;

        List elements = processAll.getElementsByClass(SimSeries.class);
        // Without a SimSeries, both entries stay null and no times are written.
        if (elements.size() > 0 ) {
            SimSeries sSeries = (SimSeries) elements.get(0);
            double yValues[] = sSeries.getSeries().getYValues();
            for (int i = 0; i < sim.getSimulationLength(); i++) {
                double val = yValues[i];
                if (!started && !Double.isNaN(val) && val != 0) {
                    long millis = DateUtilities.addUnits(sim.getStartTime(), sim.getTimeUnit(), i).getTime();
                    times[0] = formatDateTime(new Date(millis));
                    started = true;
                }
                // The stop test only fires after the start step, because on the start step the
                // value is non-zero.
                if (started && !Double.isNaN(val) && val == 0) {
                    long millis = DateUtilities.addUnits(sim.getStartTime(), sim.getTimeUnit(), i).getTime();
                    times[1] = formatDateTime(new Date(millis));
                    break;
                }
            }
        }

        return times;
    }

}
