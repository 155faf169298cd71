/*
 * Registers four undoable editor actions and implements the model edits they run. These are
 * duplicating, deleting, and creating a causal-loop or brainstorming diagram. Each action wraps
 * its edit in an UndoTransaction taken from the storage of the element or project. Any Throwable
 * rolls the transaction back, and it is ended in either case. initialize must run before any
 * action fires, because the context manager and the Purger used by diagram creation and deletion
 * are only looked up there. The remaining public methods place boxes in a diagram and attach
 * statements to elements through relations in the project's discussion.
 */
package de.fenmedor.methods.editor;

import de.fenmedor.AbstractComponent;
import de.fenmedor.actions.AbstractDecisiveAction;
import de.fenmedor.actions.IActionRegistry;
import de.fenmedor.actions.IDecisiveAction;
import de.fenmedor.gui.tools.EmptyTool;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.ComponentLookup;
import de.fenmedor.methods.graph.Purger;
import de.fenmedor.model.ContextManager2;
import de.fenmedor.model.elems.Box;
import de.fenmedor.model.elems.Coord;
import de.fenmedor.model.elems.Diagram;
import de.fenmedor.model.elems.Discussion;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.Exploration;
import de.fenmedor.model.elems.Group;
import de.fenmedor.model.elems.IEdge;
import de.fenmedor.model.elems.Project;
import de.fenmedor.model.elems.Relation;
import de.fenmedor.model.elems.Scenario;
import de.fenmedor.model.elems.Statement;
import de.fenmedor.model.elems.Subsystem;
import de.fenmedor.model.util.ModelUtilities;
import de.fenmedor.undo.UndoTransaction;
import de.fenmedor.util.LogConfigurator;

import java.awt.Color;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Editing extends AbstractComponent implements ElementFactory {
    private Logger logger = Logger.getLogger(getClass().getPackage().getName());

    private IActionRegistry actionRegistry;

    private ContextManager2 contextManager;

    private Purger graphMethods;

    @Override
    public void initialize() {
        super.initialize();
        // All three collaborators come from the children map or the component lookup; until
        // initialize has run, contextManager, graphMethods and actionRegistry are null.
        this.contextManager = (ContextManager2) children.get("ContextManager");
        final ComponentLookup factory = (ComponentLookup) children.get("ComponentFactory");
        this.graphMethods = (Purger) factory.findComponent("GraphMethods");
        this.actionRegistry = (IActionRegistry) children.get("ActionRegistry");
        this.actionRegistry.registerAction(this.duplicateAction);
        this.actionRegistry.registerAction(this.deleteAction);
        this.actionRegistry.registerAction(this.newCldAction);
        this.actionRegistry.registerAction(this.newBrainstormingAction);
    }

    // Duplicate the selected element.
    public final IDecisiveAction duplicateAction = new AbstractDecisiveAction("Editing.duplicate") {
        @Override
        public void actionPerformed(final ActionEvent e) {
            final Element2 me = (Element2) this.getArgument(0);
            final UndoTransaction undo = me.getStorage().createEdit(
                    I18N.get("Undo").getString("UndoableEdit.duplicate"), true);
            // The finally block ends the transaction after a rollback as well, so a failed
            // duplicate never leaves an edit open.
            try {
                duplicateElement(me);
            } catch (Throwable th) {
                undo.rollback(th, "Editing.duplicate");
            } finally {
                undo.end();
            }
        }
    };

    public Element2 duplicateElement(Element2 me) {

        Element2 meNew = null;
        Group parent;
        logger.fine(getRole() + ": duplicateAction(" + me + ")");
        // Null, the NO_SELECTION marker and elements whose exact class is listed in elementClasses
        // are refused with an error message, and the method returns null.
        if (me != null && me != EmptyTool.NO_SELECTION && !this.isProtected(me)) {
            // If the parent is not a Group, the cast throws; inside duplicateAction that rolls the
            // whole edit back.
            parent = (Group) me.getParentElement();
            if (parent != null) {
                meNew = ModelUtilities.deepCloneGraph(me);
                // The new object is named after its class:
                String extName, className = me.getClass().getName();
                // The simple class name serves as the base name: for
                // de.fenmedor.model.elems.Factor, lastIndexOf('.') finds the last dot and the
                // substring is "Factor". A name without a dot gives -1 + 1 = 0, which keeps the
                // whole name.
                extName = className.substring(className.lastIndexOf('.') + 1);
                meNew.setName(parent.getUniqueName(extName));

                logger.fine("Now duplicating in group " + parent + ": meNew.class="
                        + meNew.getClass().getName() + " meNew.name=" + meNew.getName());
                // The clone joins the same parent as the original, next to it, under the name the
                // parent handed out.
                parent.addElement(meNew);
            } else {
                LogConfigurator.getErrorHandler().errorWithCause(
                        "Editor.Could_not_get_parent_-_doing_nothing_!_1", (Throwable) null);
            }
        } else {
            LogConfigurator.getErrorHandler().errorMessage("Editor.No_valid_selection_available");
        }
        return meNew;
    }

    // Delete the selected element.
    public final IDecisiveAction deleteAction = new AbstractDecisiveAction("Editing.delete") {
        @Override
        public void actionPerformed(final ActionEvent e) {
            logger.fine(getRole() + "Entered DELETEACTION");
            final Element2 me = (Element2) this.getArgument(0);
            final UndoTransaction undo = me.getStorage().createEdit(
                    I18N.get("Undo").getString("UndoableEdit.delete"), true);
            try {
                deleteElement(me);
            } catch (Throwable th) {
                undo.rollback(th, "Editing.delete");
            } finally {
                undo.end();
            }
        }
    };

    public void deleteElement(final Element2 me) {
        logger.fine(getRole() + ": deleteAction(" + me + ")");
        if (me != null && me != EmptyTool.NO_SELECTION && !this.isProtected(me)) {
            if (me.getParentElement() != null) {
                // The purge runs only after destroy, so it sees the graph without the deleted
                // element; it runs once per successful deletion.
                me.destroy();
                this.graphMethods.purge();
            } else {
                LogConfigurator.getErrorHandler().errorWithCause(
                        "Editor.Could_not_get_parent_-_doing_nothing_!_1", (Throwable) null);
            }
        } else {
            LogConfigurator.getErrorHandler().errorMessage("Editor.No_valid_selection_available");
        }
    }

    // Create a new CLD diagram.
    public final IDecisiveAction newCldAction = new AbstractDecisiveAction("Editing.newCLDDiagram") {
        @Override
        public void actionPerformed(final ActionEvent e) {
            // No element argument exists for a new diagram, so the edit is opened on the current
            // project's storage.
            final UndoTransaction undo = Editing.this.contextManager.getProject().getStorage().createEdit(
                    I18N.get("Undo").getString("UndoableEdit.newCld"), true);
            try {
                logger.fine("Inside Editor.NEWCLD_ACTION");
                Editing.this.createDiagram("cld");
            } catch (Throwable th) {
                undo.rollback(th, "Editing.newCLDDiagram");
            } finally {
                undo.end();
            }
        }
    };

    /**
     * For "cld", a new subsystem is nested under the current one. Its first box goes at (100, 100)
     * in the first diagram that refers to the parent subsystem, and a new diagram is then made for
     * it. If no such diagram exists, get(0) throws and the calling action rolls back. Any type
     * other than "cld" or "brainstorming" changes nothing and returns null.
     */
    private Diagram createDiagram(String type) {

        Scenario scenario = contextManager.getScenario();
        Subsystem supersubsystem = contextManager.getSubsystem();

        Diagram diag = null;

        // new cld
        if ("cld".equals(type)) {
            Diagram firstDiagram = (Diagram) scenario.findElementsByRef(supersubsystem, Diagram.class)
                    .get(0);

            Subsystem newSubsystem = new Subsystem();
            supersubsystem.addElement(newSubsystem);

            // generate first box
            createBoxAt(firstDiagram, newSubsystem, new Point(100, 100));

            diag = this.createDiagramFor(scenario, newSubsystem, type);
        } else {
            // new brainstorming

            if ("brainstorming".equals(type)) {
                // Brainstorming diagrams always refer to the project's discussion, not to a
                // subsystem.
                diag = this.createDiagramFor(scenario, contextManager.getProject().getDiscussion(), type);
            }
        }

        return diag;
    }

    /**
     * When ref is null, a brainstorming diagram falls back to the Exploration's draft and any
     * other type to the Scenario's model, so scn must be of the matching class. A null or empty
     * type becomes "cld". The diagram is added to scn before its ref and type are set.
     */
    public Diagram createDiagramFor(Element2 scn, Element2 ref, String type) {
        if (ref == null) {
            if ("brainstorming".equals(type)) {
                ref = ((Exploration) scn).getDraft();
            } else {
                ref = ((Scenario) scn).getModel();
            }
        }
        // The guard skips building the argument array when FINE logging is off.
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "Inside {0}.newDiagram, scenario={1} ref={2} type={3}", new Object[] {
                    getRole(), scn, ref, type });
        }
        final Diagram diag = new Diagram();
        scn.addElement(diag);
        diag.setRef(ref);
        if (type == null || "".equals(type)) {
            diag.setType("cld");
        } else {
            diag.setType(type);
        }
        return diag;
    }

    // Create a new brainstorming diagram.
    public final IDecisiveAction newBrainstormingAction =
        new AbstractDecisiveAction("Editing.newBrainstormingDiagram") {
            @Override
            public void actionPerformed(ActionEvent e) {
                final UndoTransaction undo = Editing.this.contextManager.getProject().getStorage().createEdit(
                        I18N.get("Undo").getString("UndoableEdit.newBrainstorming"), true);
                try {
                    logger.fine("Inside Editor.NEWBRAINSTORMING_ACTION");
                    Editing.this.createDiagram("brainstorming");
                } catch (Throwable th) {
                    undo.rollback(th, "Editing.newBrainstormingDiagram");
                } finally {
                    undo.end();
                }
            }
        };

    /**
     * Width and height start at -1 and the colours at null, meaning "not found", so the box keeps
     * its own defaults for anything no other box supplies. The copy is taken from the principal
     * box for ref when the diagram may have subsystems, and that also makes the new box a ghost.
     * For the external_empty, external_nonempty and aggregate classes, a box from findBox
     * overrides these values when one is found.
     */
    public Box createBoxAt(Diagram diag, Element2 ref, Point2D coord2D) {
        Coord coord;
        Box box = null;
        Color color = null, fontcolor = null;
        int width = -1, height = -1;

        // If a principal box for the element already exists, the new box becomes a ghost
        // and takes over its colors and size:
        boolean ghost = false;
        if (diag.mayHaveSubsystems()) {
            BoxClass decorator = new BoxClass(ref, diag);
            box = decorator.getPrincipalBox();

            if (box == null) {
                ghost = false;
            } else {
                ghost = true;
                color = box.getColor();
                fontcolor = box.getFontcolor();
                width = box.getWidth();
                height = box.getHeight();
            }
        }

        box = new Box();
        diag.addElement(box);
        coord = addCoord(box, coord2D);
        box.setRef(ref);
        box.setGhost(ghost);

        BoxClass boxClass = new BoxClass(box);
        String p = boxClass.classify();
        if ("external_empty".equals(p) || "external_nonempty".equals(p) || "aggregate".equals(p)) {
            // Take over the colors and size of an existing box found for this one:
            Box tmpBox = boxClass.findBox();
            if (tmpBox != null) {
                color = tmpBox.getColor();
                fontcolor = tmpBox.getFontcolor();
                width = tmpBox.getWidth();
                height = tmpBox.getHeight();
            }
        }

        // Only values actually found are applied; a height of 0 counts as found, since the test is
        // >= 0.
        if (color != null)
            box.setColor(color);
        if (fontcolor != null) {
            box.setFontcolor(fontcolor);
        }
        if (height >= 0)
            box.setHeight(height);
        if (width >= 0)
            box.setWidth(width);

        return box;
    }

    /**
     * The coordinate is added to the container before its position is set. The int casts truncate
     * toward zero, so (12.7, -3.5) becomes (12, -3).
     */
    public Coord addCoord(Group pContainer, Point2D p) {
        Coord coord = new Coord();
        pContainer.addElement(coord);
        coord.setXpos((int) p.getX());
        coord.setYpos((int) p.getY());
        return coord;
    }

    /**
     * The match uses == on Class objects, so a subclass of a listed class is not protected.
     */
    public boolean isProtected(final Element2 me) {
        Class meClass = me.getClass();
        for (int i = 0; i < elementClasses.length; i++) {
            if (elementClasses[i] == meClass) {
                return true;
            }
        }
        return false;
    }

    /**
     * An element with no project falls back to the context manager's current project. The
     * statement is stored in that project's discussion and linked by an "annotate" relation from
     * element to statement, so findDiscussions on the element returns it.
     */
    public Statement createStatement(Element2 element, String type, String subject, String text,
            String user, Date date) {
        Project project = element.getProject();
        if (project == null) {
            project = contextManager.getProject();
        }
        Discussion discussion = project.getDiscussion();
        Statement statement = new Statement();
        discussion.addElement(statement);
        statement.setType(type);
        statement.setText(text);
        statement.setAuthor(user);
        statement.setDateAsDate(date);
        statement.setSubject(subject);

        addRelation(project, "annotate", element, statement);
        return statement;
    }

    /**
     * The relation is stored in the discussion, not under either endpoint, whatever the types of
     * from and to.
     */
    private void addRelation(Project project, String relType, Element2 from, Element2 to) {
        final Relation rel = new Relation();
        project.getDiscussion().addElement(rel);
        rel.setType(relType);
        rel.setFrom(from);
        rel.setTo(to);
    }

    /**
     * Returns the shared immutable Collections.EMPTY_LIST in the early case and a fresh ArrayList
     * otherwise. A target reached through two relations appears twice.
     */
    public List findDiscussions(Element2 element) {
        if (element == null || element.getProject() == null) {
            return Collections.EMPTY_LIST;
        }

        List outgoing = new ArrayList();
        // Returns the targets of outgoing Relation edges, whatever their type; empty when the
        // element has no project. A relation being joined or taken apart has no target yet or
        // any more, and shows no statement.
        for (IEdge edge : (Collection<IEdge>) element.getOutgoing()) {
            if (edge instanceof Relation && edge.getTo() != null) {
                outgoing.add(edge.getTo());
            }
        }

        return outgoing;
    }

}
