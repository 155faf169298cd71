package de.fenmedor.gui.tools.diagrams.models;

import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.editor.BoxClass;
import de.fenmedor.model.elems.Arrow;
import de.fenmedor.model.elems.Box;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.Subsystem;
import de.fenmedor.undo.UndoTransaction;
import de.fenmedor.gui.tools.diagrams.kits.DiagramKitApi;

import javax.swing.tree.DefaultMutableTreeNode;

import org.jgraph.graph.DefaultEdge;
import org.jgraph.graph.DefaultGraphCell;
import org.jgraph.graph.DefaultGraphModel;
import org.jgraph.graph.DefaultPort;

/**
 * Graph model that vets every arrow the user draws or reattaches, and routes in-place label edits
 * on tree nodes into undoable renames.
 */
public class DecisiveGraphModel extends DefaultGraphModel
{
    private final DiagramKitApi kit;
    private final boolean              restricted;

    public DecisiveGraphModel(DiagramKitApi kit)
    {
        this.kit = kit;
        // A kit that is not both selectable and editable is restricted, which makes
        // violatesKitRule answer false for every box pair.
        this.restricted = !kit.isSelectable() || !kit.isEditable();
    }

    /**
     * Returns whether or not the connection graphCell can be inserted with its source port at the specified port.
     * 
     * @param connection
     *            the edge graphCell to be inserted
     * @param port
     *            the port to which the source shall be connected
     * @return whether or not a connection is allowed here
     */
    @Override
    public boolean acceptsSource(Object connection, Object port)
    {
        if (port == null)
        {
            return false;
        }
        // The edge keeps its current target while the source end is being moved, so that target is
        // the fixed end being checked against.
        DefaultEdge wire = (DefaultEdge) connection;
        DefaultPort oldTarget = (DefaultPort) wire.getTarget();
        // Don't allow connections between two external boxes
        if (wire.getSource() != port && isExternalPort((DefaultPort) port) && isExternalPort(oldTarget))
        {
            return false;
        }
        if (oldTarget == null)
        {
            // The external-box check above already read the target's parent, so a null target
            // fails there before reaching this throw.
            throw new RuntimeException("Found bad edge with target == null");
        }
        // Connecting a port to its own box is refused below by comparing the parent cells, not the
        // ports.
        DefaultGraphCell source = (DefaultGraphCell) (((DefaultPort) port).getParent());
        DefaultGraphCell target = (DefaultGraphCell) oldTarget.getParent();
        // Don't allow connections between ports on the same parent graphCell
        if (target == source)
        {
            return false;
        }
        // Constraint 1: Depending on hasOtherArrow and the box types this connection has to be allowed or denied
        // Constraint 2: Depending on the model rules match
        return canConnect(source, target, wire);
    }

    /**
     * Returns whether or not the connection graphCell can be inserted with its target port at the specified port.
     * 
     * @param connection
     *            the edge graphCell to be inserted
     * @param port
     *            the port to which the target shall be connected
     * @return whether or not a connection is allowed here
     */
    @Override
    public boolean acceptsTarget(Object connection, Object port)
    {
        if (port == null)
        {
            return false;
        }
        DefaultEdge currentEdge = (DefaultEdge) connection;
        DefaultPort source = (DefaultPort) currentEdge.getSource();
        // Don't allow connections between two external boxes
        if (currentEdge.getTarget() != port && isExternalPort((DefaultPort) port) && isExternalPort(source))
        {
            return false;
        }
        if (source == null)
        {
            throw new RuntimeException("Found bad edge with source == null");
        }
        DefaultGraphCell target = (DefaultGraphCell) (((DefaultPort) port).getParent());
        DefaultGraphCell startBox = (DefaultGraphCell) source.getParent();
        // Don't allow connections between ports on the same parent graphCell
        if (startBox == target)
        {
            return false;
        }
        // Constraint 1: Depending on hasOtherArrow and the box types this connection has to be allowed or denied
        // Constraint 2: Depending on the model rules match
        return canConnect(startBox, target, currentEdge);
    }

    /**
     * Ports whose parent cell holds no Box, such as notes, never count as external.
     */
    private boolean isExternalPort(DefaultPort port)
    {
        boolean isExternal = false;
        DefaultGraphCell parent = (DefaultGraphCell) port.getParent();
        // A port is external if its box is not an internal one
        if (parent.getUserObject() instanceof Box)
        {
            isExternal = !((Box) parent.getUserObject()).isInternal();
        }
        return isExternal;
    }

    /**
     * Returns true when the connection may be made; only Box-to-Box connections are restricted.
     */
    private boolean canConnect(DefaultGraphCell source, DefaultGraphCell target, DefaultEdge wire)
    {
        // Retrieve source and target boxes
        Object sourceObj = source.getUserObject();
        Object targetObj = target.getUserObject();
        if (!(sourceObj instanceof Box) || !(targetObj instanceof Box))
        {
            // If user object of source or target is not a box (e.g. it could be a note)
            // the connection is allowed.
            return true;
        }
        Box sourceBox = (Box) source.getUserObject();
        Box targetBox = (Box) target.getUserObject();
        // See if this arrow exists somewhere else - doesnt matter how
        boolean hasOtherArrow = hasOtherArrow(sourceBox, targetBox, (Arrow) wire.getUserObject());
        // Constraint 1: Do not allow another arrow between both boxes if both are no subsystems
        if (hasOtherArrow && (sourceBox.getRef() instanceof Subsystem || targetBox.getRef() instanceof Subsystem))
        {
            return true;
        }
        else if (hasOtherArrow)
        {
            return false;
        }
        // Only reached when no other arrow links the two boxes; the result is the kit's own rule.
        return violatesKitRule(sourceBox, targetBox);
    }

    /**
     * Return whether we already have an arrow between these two boxes.
     * 
     * @param source
     *            The startbox.
     * @param target
     *            The endbox.
     * @param exceptArrow
     *            This arrow is excluded from the check.
     */
    private boolean hasOtherArrow(Box source, Box target, Arrow exceptArrow)
    {
        BoxClass g1 = new BoxClass(source);
        BoxClass g2 = new BoxClass(target);
        // Check for an arrow between the two boxes - ignore parent dimension
        Element2 pfeil;
        // The true flag asks for a match regardless of parent dimension, so an arrow in another
        // diagram between the same boxes also counts.
        pfeil = kit.getEditorController().createConnection(g1, g2, true);
        // The edge under test is excluded, so re-dropping an existing arrow onto its own boxes
        // does not block itself.
        if (pfeil != null && pfeil != exceptArrow.getRef())
        {
            return true;
        }
        return false;
    }

    /**
     * Checks the kit's connection rule for both boxes; a restricted kit always yields false.
     */
    private boolean violatesKitRule(Box source, Box target)
    {
        // The final false argument is passed unchanged to the kit's rule.
        return restricted ? false : kit.canConnect(source, target, false);
    }

    /**
     * Messaged when the user has altered the value for the specified path.
     */
    @Override
    public Object valueForCellChanged(Object path, Object newValue)
    {
        // Only tree nodes are handled; any other path returns null without changing anything.
        if (path instanceof DefaultMutableTreeNode)
        {
            DefaultMutableTreeNode dmtn = (DefaultMutableTreeNode) path;
            Object uo = dmtn.getUserObject();
            // check whether it is model element
            if (uo instanceof Element2 && newValue instanceof Element2)
            {
                // override the user object
                dmtn.setUserObject(newValue);
            }
            // A String value is treated as a rename; the node keeps its old user object and the
            // name is stored on the element.
            if (uo instanceof Element2 && newValue instanceof String)
            {
                Element2 renamableElement = (Element2) uo;
                // do not rename elements without parent (cannot store it in project tree)
                if (renamableElement.getParentElement() == null)
                {
                    // Elements without a parent are returned unchanged because the name cannot be
                    // stored in the project tree.
                    return uo;
                }
                // send message to storage
                UndoTransaction ut = renamableElement.getStorage().createEdit(
                        I18N.get("Undo").getString(
                                        "UndoableEdit.DecisiveGraphModel.valueForCellChanged_renaming_{0}",
                                        renamableElement.getName()), true);
                try
                {
                    renamableElement.setProperty("name", newValue);
                }
                catch (Exception e)
                {
                    // A failed rename is rolled back inside the transaction; end still runs in
                    // finally so the transaction is always closed.
                    ut.rollback(e, "UndoableEdit.DecisiveGraphModel.valueForCellChanged");
                }
                finally
                {
                    ut.end();
                }
            }
            return uo;
        }
        return null;
    }
}
