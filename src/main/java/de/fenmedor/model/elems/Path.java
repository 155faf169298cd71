/*
 * Path keeps an ordered list of edges that all share one concrete class, and it acts either as a
 * model element or as an issue element. A model element comes from the no-argument constructor and
 * changes its edges through setRefs, addRefs and removeRefs, which also register or remove this
 * path as a reference on each edge. An issue element is built from one edge, a list of edges or
 * another path, and it carries quick fix actions. The join methods extend the list when end nodes
 * match, samePath compares edge order, and getPolarity and getName derive a label from the edges.
 */
package de.fenmedor.model.elems;

import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.tools.diagrams.IDiagramControl;
import de.fenmedor.gui.tools.diagrams.DiagramKitFactory;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.graph.IPath;
import de.fenmedor.methods.graph.GraphLayout;
import de.fenmedor.model.OverlayMap;
import de.fenmedor.model.util.ModelUtilities;
import de.fenmedor.model.util.ProjectQueries;
import de.fenmedor.model.visitors.ElementVisitor2;
import de.fenmedor.undo.UndoStorage;
import de.fenmedor.util.LogConfigurator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.Action;

/**
 * Pfad aus Kanten derselben Klasse, z. B. ein Kreislauf. Ein Path dient entweder als
 * Modellelement oder als Issue-Element.
 */

public class Path extends Group implements IPath, IIssueElement {

    /**
     * Loaded once per class from the Glossary bundle. getName returns these labels for unnamed
     * model paths, and isDefaultName checks a name against them.
     */
    private static String reinforcingLabel = I18N.get( "Glossary" ).getString( "Reinforcing.label" );
    private static String balancingLabel   = I18N.get( "Glossary" ).getString( "Balancing.label" );
    private static String defaultLabel     = I18N.get( "Glossary" ).getString( "Default.label" );

    /**
     * Only exact string equality counts, so a null name gives false.
     */
    public static boolean isDefaultName( String name )
    {
        return reinforcingLabel.equals( name ) || balancingLabel.equals( name ) ||
                defaultLabel.equals( name );
    }

    /**
     * Die Kreisläufe im Modell haben einen String als Textkommentar.
     */
    private String text;

    /**
     * Klasse der Edges in diesem Pfad.
     */
    private Class edgeClass = IEdge.class;

    /**
     * Die Edges in diesem Pfad.
     */
    private List refs = new ArrayList();

    /**
     * Unterscheidet issue Elemente von Modell Elementen, da die Schnittstelle identisch
     * ist, das Verhalten aber abweichen soll.
     */
    private final boolean modelElement;
    /**
     * The setter works for either kind of element, but getQuickFixActions reads this field only
     * for issue elements.
     */
    private Action[]      quickFixActions;

    private int simulationIndex;

    /**
     * Property-Namen mit ihren Kennungen.
     */
    private final static String[] propertyNames = new String[]{ "name", "BCX", "text",
            "", "refs", "BCILX" };

    /**
     * Creates a model element.
     */
    public Path()
    {
        // The edge list is empty and edgeClass stays IEdge.class until addRefs or setRefs fills
        // it.
        modelElement = true;
    }

    /**
     * Legt ein neues Edge-Hilfsobjekt an, das keine festen Referenzen hat.
     */
    public Path( IEdge edge )
    {
        modelElement = false;
        trySetStorage( edge );
        refs = new ArrayList();
        refs.add( edge );
        // The edge's runtime class becomes the class that every joined edge must match.
        edgeClass = edge.getClass();
    }

    /**
     * An empty list leaves refs empty and edgeClass at IEdge.class. The storage comes from the
     * first edge that has one, and an edge of a different class throws a RuntimeException.
     */
    public Path( List edges )
    {
        modelElement = false;
        if ( edges.size() > 0 ) {
            edgeClass = edges.get( 0 ).getClass();
            refs = new ArrayList();
            for ( Iterator iter = edges.iterator(); iter.hasNext(); ) {
                IEdge edge = (IEdge) iter.next();
                trySetStorage( edge );
                if ( edge.getClass() != edgeClass ) {
                    throw new RuntimeException( I18N.get( "Errors" ).getString(
                            "Path.wrong_edgeclass_{0}_for_path_{1}",
                            edge.getClass().getName(), toString() ) );
                }
                refs.add( edge );
            }
        }
    }

    /**
     * Copies the edge references into a new list, so later joins on either path do not affect the
     * other. The storage is taken from the copied path itself and not from its edges.
     */
    public Path( IPath copy )
    {
        modelElement = false;
        trySetStorage( copy );
        if ( copy.length() > 0 ) {
            refs = new ArrayList();
            edgeClass = copy.getEdgeAt( 0 ).getClass();
            Iterator iter = copy.getEdgeIterator();
            while ( iter.hasNext() ) {
                IEdge edge = (IEdge) iter.next();
                if ( edge.getClass() != edgeClass ) {
                    throw new RuntimeException( I18N.get( "Errors" ).getString(
                            "Path.wrong_edgeclass_{0}_for_path_{1}",
                            edge.getClass().getName(), toString() ) );
                }
                refs.add( edge );
            }
        }
    }

    public boolean isModelElement()
    {
        return modelElement;
    }

    /**
     * Setzt Storage, wenn related Element über einen Storage verfügt.
     */
    private void trySetStorage( Element2 element )
    {
        // Only the first storage that is found is used, and a storage that is already set is never
        // overwritten.
        if ( getStorage() == null ) {
            UndoStorage storage = element.getStorage();
            if ( storage != null ) {
                setStorage( storage );
            }
        }

    }

    private void assertModelElement()
    {
        if ( !modelElement ) {
            throw new UnsupportedOperationException( "Cannot do this for issue elements" );
        }
    }

    private void assertIssueElement()
    {
        if ( modelElement ) {
            throw new UnsupportedOperationException( "Cannot do this for model elements" );
        }
    }

    /**
     * ties this properties to the names of the Element and UI Group.
     */
    @Override
    public Map getPropertyNames()
    {
        // The map is built lazily and cached in the inherited propertyNameMap. It overlays the
        // name and code pairs of this class on the superclass map.
        if ( propertyNameMap == null ) {
            propertyNameMap = new OverlayMap( super.getPropertyNames(), propertyNames );
        }
        return propertyNameMap;
    }

    public String getText()
    {
        return text;
    }

    public void setText( final String text )
    {
        final String oldValue = this.text;
        this.text = text;
        handlePropertyChange( "text", oldValue, this.text );
    }

    /**
     * Returns the live list and not a copy, so changes made through it fire no event and update no
     * back-references.
     */
    public List getRefs()
    {
        assertModelElement();
        return refs;
    }

    /**
     * Back-references are removed from all old edges before the list is replaced, and added to all
     * new edges afterwards. The list is copied so the caller's list is not aliased. A null
     * argument clears the list but keeps the old edgeClass, and no class check is made on the new
     * entries.
     */
    public void setRefs( List refs )
    {
        assertModelElement();
        final ArrayList oldValue = new ArrayList( this.refs );
        Iterator iter;
        for ( iter = this.refs.iterator(); iter.hasNext(); ) {
            INodeSupport refer = (INodeSupport) iter.next();
            refer.removeReference( this );
        }
        if ( refs == null ) {
            this.refs.clear();
        }
        else {
            this.refs = new ArrayList( refs );
            if ( !refs.isEmpty() ) {
                edgeClass = refs.get( 0 ).getClass();
            }
        }
        for ( iter = this.refs.iterator(); iter.hasNext(); ) {
            INodeSupport refer = (INodeSupport) iter.next();
            refer.addReference( this );
        }
        // Both values are snapshot copies, so listeners see the state before and after the change
        // even if the list changes later.
        handlePropertyChange( "refs", oldValue, new ArrayList( this.refs ) );
    }

    /**
     * The first edge fixes edgeClass. Any later edge whose runtime class differs is rejected with
     * a RuntimeException before the list changes.
     */
    public void addRefs( Element2 ref )
    {
        assertModelElement();
        final ArrayList oldValue = new ArrayList( refs );
        if ( refs.isEmpty() ) {
            edgeClass = ref.getClass();
        }
        else {
            if ( ref.getClass() != edgeClass ) {
                throw new RuntimeException( "Cannot add model element" );
            }
        }
        refs.add( ref );
        if ( ref != null ) {
            ( (INodeSupport) ref ).addReference( this );
        }
        handlePropertyChange( "refs", oldValue, new ArrayList( refs ) );
    }

    public void removeRefs( Element2 ref )
    {
        assertModelElement();
        final ArrayList oldValue = new ArrayList( refs );
        refs.remove( ref );
        if ( ref != null ) {
            ( (INodeSupport) ref ).removeReference( this );
        }
        handlePropertyChange( "refs", oldValue, new ArrayList( refs ) );
        // Removing any single edge also destroys the whole path, after the change event has been
        // fired.
        destroy();
    }

    public int length()
    {
        return refs.size();
    }

    public Iterator getEdgeIterator()
    {
        return refs.iterator();
    }

    /**
     * Returns the same live list as getRefs but without the model element guard.
     */
    public List getEdges()
    {
        return refs;
    }

    /**
     * Returns null for an entry that is not an IEdge. An index outside the list throws from
     * List.get.
     */
    public IEdge getEdgeAt( int index )
    {
        IEdge edge = null;
        if ( refs.get( index ) instanceof IEdge ) {
            edge = (IEdge) refs.get( index );
        }
        return edge;
    }

    /**
     * Vereint zwei Pfade falls der Anfang des zweiten Elements dem Ende des ersten
     * Elements entspricht oder umgekehrt.
     */
    public void join( IPath edgeList )
    {
        // Only paths with the same edge class are joined, and nodes are compared by identity.
        // Example: with this path A->B, B->C and the other path C->D, the last node C is the
        // other's first node, so the result is A->B, B->C, C->D. If neither end matches, nothing
        // happens.
        if ( edgeClass == edgeList.getEdgeClass() ) {
            if ( getLast() == edgeList.getFirst() ) {
                Iterator iter = edgeList.getEdgeIterator();
                while ( iter.hasNext() ) {
                    refs.add( iter.next() );
                }
            }
            else if ( getFirst() == edgeList.getLast() ) {
                // When prepending, refs is replaced by a new list, so a list obtained earlier from
                // getEdges keeps the old contents. No property event is fired and no
                // back-references change.
                final List tempList = refs;
                refs = new ArrayList();
                Iterator iter = edgeList.getEdgeIterator();
                while ( iter.hasNext() ) {
                    refs.add( iter.next() );
                }
                Iterator listIter = tempList.iterator();
                while ( listIter.hasNext() ) {
                    refs.add( listIter.next() );
                }
            }
        }
    }

    public void join( IEdge edge )
    {
        // Wraps the edge in a temporary single-edge issue path, so the same end-node rules apply.
        join( new Path( edge ) );
    }

    public void joinToLast( IEdge edge )
    {
        joinToLast( new Path( edge ) );
    }

    public void joinToLast( IPath edgeList )
    {
        if ( edgeClass == edgeList.getEdgeClass() && getLast() == edgeList.getFirst() ) {
            Iterator iter = edgeList.getEdgeIterator();
            while ( iter.hasNext() ) {
                refs.add( iter.next() );
            }
        }
    }

    public void joinToFirst( IEdge edge )
    {
        joinToFirst( new Path( edge ) );
    }

    public void joinToFirst( IPath edgeList )
    {
        if ( edgeClass == edgeList.getEdgeClass() && getFirst() == edgeList.getLast() ) {
            final List tempList = refs;
            refs = new ArrayList();
            Iterator iter = edgeList.getEdgeIterator();
            while ( iter.hasNext() ) {
                refs.add( iter.next() );
            }
            Iterator listIter = tempList.iterator();
            while ( listIter.hasNext() ) {
                refs.add( listIter.next() );
            }
        }
    }

    /**
     * Returns true if any edge, not only the last one, ends at the start node. Example: A->B,
     * B->A, A->C gives true even though the path is not closed. An empty path gives false.
     */
    public boolean containsCycle()
    {
        final Element2 firstNode = getFirst();
        Iterator iter = getEdgeIterator();
        while ( iter.hasNext() ) {
            IEdge edge = (IEdge) iter.next();
            if ( edge.getTo() == firstNode ) {
                return true;
            }
        }
        return false;
    }

    /**
     * An empty path counts as closed, because getFirst and getLast both return null.
     */
    public boolean isClosed()
    {
        return getFirst() == getLast();
    }

    /**
     * @see IPath#getEdgeClass()
     */
    public Class getEdgeClass()
    {
        return edgeClass;
    }

    public Element2 getFirst()
    {
        // Returns null for an empty path, or when the first entry is not an IEdge.
        Element2 node = null;
        if ( refs.size() > 0 ) {
            if ( refs.get( 0 ) instanceof IEdge ) {
                node = ( (IEdge) refs.get( 0 ) ).getFrom();
            }
        }
        return node;
    }

    public Element2 getLast()
    {
        Element2 node = null;
        if ( refs.size() > 0 ) {
            if ( refs.get( refs.size() - 1 ) instanceof IEdge ) {
                node = ( (IEdge) refs.get( refs.size() - 1 ) ).getTo();
            }
        }
        return node;
    }

    @Override
    public boolean equals( Object obj )
    {
        // The name term uses getName, so the computed default labels also take part in the
        // comparison. Edge order is checked through samePath, which accepts a rotation of a closed
        // path.
        return ( obj != null && this.getClass() == obj.getClass() &&
                samePath( (Path) obj ) &&
                ModelUtilities.equalsNullSafe( getName(), ( (Path) obj ).getName() ) &&
                ModelUtilities.equalsNullSafe( getText(), ( (Path) obj ).getText() ) && ModelUtilities
                .equalsNullSafe( getContext(), ( (Path) obj ).getContext() ) );
    }

    /**
     * Testet, ob beide Pfade dieselben Kanten in derselben Reihenfolge enthalten. Ein
     * geschlossener Pfad darf dabei seinen Startknoten wechseln, ohne dadurch ungleich zu
     * werden.
     * 
     * @see IPath#samePath(IPath)
     */
    public boolean samePath( IPath path )
    {
        return samePath( path.getEdges() );
    }

    /**
     * @see IPath#samePath(List)
     */
    public boolean samePath( List path )
    {
        // Both edge lists must have the same length, and two empty lists are equal.
        final int thisLength = length();
        if ( thisLength != path.size() ) {
            return false;
        }
        if ( thisLength == 0 && path.size() == 0 ) {
            return true;
        }
        boolean circular = isClosed();
        // Looks up the other path's first edge here. A match at index 0 is compared directly, and
        // a match at a later index is accepted only for a closed path, with the comparison
        // wrapping around. Example: for the closed path e1, e2, e3 and the other path e2, e3, e1,
        // the offset is 1, and entries 1, 2 and 0 match. Entries that are not edges are skipped.
        int offset = refs.indexOf( path.get( 0 ) );
        if ( offset != -1 && ( offset <= 0 || circular ) ) {
            for ( int i = 0; i < thisLength; i++ ) {
                IEdge thisEdge = getEdgeAt( ( offset + i ) % thisLength );
                if ( thisEdge != null && !thisEdge.equals( path.get( i ) ) ) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Ohne gesetzten Namen erhält ein Modellelement ein Label nach seiner Polarität, ein
     * Issue-Element seinen kanonischen Namen.
     */
    @Override
    public String getName()
    {
        // A blank or whitespace-only name counts as unset. Polarity 1, from an odd number of
        // negative effects, gives the balancing label, 0 gives the reinforcing label, and -1 from
        // an unknown edge class gives the default label.
        if ( name == null || "".equals( name.trim() ) ) {
            if ( modelElement ) {
                int polarity = getPolarity();
                if ( polarity == 1 ) {
                    return balancingLabel;
                }
                else if ( polarity == 0 ) {
                    return reinforcingLabel;
                }
                else {
                    return defaultLabel;
                }
            }
            return getCanonicalName();
        }
        return name;
    }

    /**
     * Setzt den Namen, sofern die Namensprüfung im Projekt ihn zulässt.
     */
    @Override
    public void setName( String name )
    {
        // When the duplicate-name check returns true, the name stays unchanged and no event is
        // fired.
        if ( ModelUtilities.checkDuplicateName( name, this, getProject(), true ) ) {
            return;
        }
        // For an unnamed path the old value is the computed label or canonical name, not the
        // stored field.
        String oldName = getName();
        this.name = name;
        handlePropertyChange( "name", oldName, name );
        // Namensänderung an LoopLabel-Objekte weitergeben.
        for ( Iterator iter = getReferences().iterator(); iter.hasNext(); ) {
            INodeSupport next = (INodeSupport) iter.next();
            if ( next instanceof LoopLabel ) {
                next.handlePropertyChange( "name", oldName, name );
            }
        }
    }

    /**
     * Erzeugt einen kanonischen Namen für den Pfad aus den Ausgangsknoten aller Kanten,
     * getrennt durch " --> ", gefolgt vom letzten Knoten.
     */
    public String getCanonicalName()
    {
        // Example: for A->B, B->C the result is "A --> B --> C", built with each node's toString.
        // An empty path gives "".
        StringBuffer buf = new StringBuffer();
        Iterator iter = getEdgeIterator();
        while ( iter.hasNext() ) {
            buf.append( ( (IEdge) iter.next() ).getFrom() );
            buf.append( " --> " ); //$NON-NLS-1$
        }
        if ( length() > 0 ) {
            buf.append( "" + getLast() ); //$NON-NLS-1$
        }
        return buf.toString();
    }

    @Override
    public int hashCode()
    {
        int hash = 0;
        if ( getName() != null ) {
            hash = hash ^ getName().hashCode();
        }
        if ( getText() != null ) {
            hash = hash ^ getText().hashCode();
        }
        if ( getContext() != null ) {
            hash = hash ^ getContext().hashCode();
        }
        return hash;
    }

    // Interface IPath

    /**
     * Liefert 1 bei einer ungeraden Anzahl negativer Wirkungen, sonst 0; -1 bei einer
     * unbekannten Kantenklasse.
     */
    public int getPolarity()
    {
        boolean negative = false;
        Iterator iter = getEdgeIterator();
        while ( iter.hasNext() ) {

            Interaction interaction;
            Object next = iter.next();
            // For Arrow edges the Interaction they refer to carries the sign. XOR over all signs
            // gives the parity, so negative, positive and negative ends as false, which returns 0.
            // An empty path returns 0 whatever its edge class, because the loop never runs.
            if ( edgeClass == Arrow.class ) {
                interaction = (Interaction) ( (Arrow) next ).getRef();
            }
            else if ( edgeClass == Interaction.class ) {
                interaction = (Interaction) next;
            }
            else {
                String message = ( edgeClass == null ? "" : edgeClass.getName() );
                LogConfigurator.getErrorHandler().systemError("Path.wrong_edgeclass_{0}_for_path_{1}", new Object[]{ message, name }, null);
                return -1;
            }
            negative ^= interaction.isNegative();
        }
        return negative ? 1 : 0;
    }

    /**
     * Ermittelt ein Diagramm, das alle Kanten enthält, bevorzugt das aktuelle, und zeigt
     * den Pfad darin an.
     */
    public void selectContext( ScreenState2 screenState )
    {
        // The DiagramTool is selected first, so the tool panel is expected to be a
        // DiagramKitFactory.
        screenState.selectTool( "DiagramTool" );
        DiagramKitFactory diagramKitFactory = (DiagramKitFactory) screenState
                .getToolPanel();
        Diagram diagram = (Diagram) diagramKitFactory.getAbstraction();
        // The current diagram is kept when it holds all the arrows. Otherwise the first default
        // diagram of the project that holds them all is used. diagram is reset to null after each
        // miss, so it stays null when no diagram matches.
        if ( diagram == null || !ModelUtilities.containsAllArrowRefs( diagram, refs ) ) {
            Iterator diagramIterator = ProjectQueries.listDefaultDiagrams(
                    getFirst().getProject() ).iterator();
            while ( diagramIterator.hasNext() ) {
                diagram = (Diagram) diagramIterator.next();
                if ( ModelUtilities.containsAllArrowRefs( diagram, refs ) ) {
                    break;
                }
                diagram = null;
            }
        }
        if ( diagram != null ) {
            IDiagramControl diagramControl = (IDiagramControl) diagramKitFactory
                    .createSheetView( diagram );
            // The old selection is cleared before the path is highlighted.
            diagramControl.setSelection( null );
            GraphLayout.showPathInDiagram( diagram, this, diagramControl.getKit()
                    .getEditorController(), screenState );
        }
        else {
            screenState.getDialogHandler().showTextMessage(
                    I18N.get( "GUI" ).getString( "Path.no_Diagram_contains_this_loop" ) );
        }
    }

    public boolean containsEdge( IEdge edge )
    {
        // alle Arrow-Elemente statt deren Referenz enthalten.
        boolean found = false;
        // For a path of Arrow edges, an edge also counts as contained when any Arrow refers to it.
        // Otherwise List.contains uses equals.
        if ( edgeClass == Arrow.class ) {
            for ( Iterator iter = refs.iterator(); iter.hasNext(); ) {
                Arrow arrow = (Arrow) iter.next();
                if ( arrow.getRef() == edge ) {
                    found = true;
                    break;
                }
            }
        }
        return found || refs.contains( edge );
    }

    public boolean containsNode( Element2 node )
    {
        // Only edge targets are checked. For an open path A->B, B->C, the start node A is not
        // found.
        for ( Iterator iter = refs.iterator(); iter.hasNext(); ) {
            IEdge edge = (IEdge) iter.next();
            if ( edge.getTo() == node ) {
                return true;
            }
        }
        return false;
    }

    public Element2 getContext()
    {
        return null;
    }

    public String getType()
    {
        // The type comes from the nearest IssueGroup ancestor, or is "" when there is none.
        IIssueElement issue = (IIssueElement) getAncestorByClass( IssueGroup.class );
        if ( issue != null ) {
            return issue.getType();
        }
        else {
            return "";
        }
    }

    public void setType( String type )
    {
    }

    public String getUrl()
    {
        return "";
    }

    public void setQuickFixActions( Action[] quickFixActions )
    {
        this.quickFixActions = quickFixActions;
    }

    public Action[] getQuickFixActions()
    {
        // Throws for model elements, even though setQuickFixActions accepts either kind.
        assertIssueElement();
        return quickFixActions;
    }

    @Override
    public void accept( ElementVisitor2 visitor )
    {
        visitor.visitPath( this );
    }

    /**
     * Liefert das SimSeries-Kindelement und legt es bei Bedarf an.
     */
    public SimSeries generateSimSeries() {
        SimSeries ser = null;
        // Returns the first SimSeries child and creates one only when none exists, so repeated
        // calls return the same child.
        List children = getElementsByClass( SimSeries.class );
        if ( children.isEmpty() )
            ser = createSimSeries();
        else
            ser = (SimSeries) children.get( 0 );
            
        return ser;
    }

    private SimSeries createSimSeries()
    {
        SimSeries ser = new SimSeries();
        addElement( ser );
        return ser;
    }

    public boolean containsDerivedEdge()
    {
        for ( Iterator iter = getEdgeIterator(); iter.hasNext(); ) {
            IEdge edge = (IEdge) iter.next();
            // Arrow edges use their derived flag, and Interaction edges use the type "derived".
            // With an unknown edge class an error is logged for each edge, and the result is
            // false.
            if ( edgeClass == Arrow.class ) {
                if ( ( (Arrow) edge ).isDerived() ) {
                    return true;
                }
            }
            else if ( edgeClass == Interaction.class ) {
                if ( "derived".equals( ( (Interaction) edge ).getType() ) ) {
                    return true;
                }
            }
            else {
                String message = ( edgeClass == null ? "" : edgeClass.getName() );
                LogConfigurator.getErrorHandler().systemError("Path.wrong_edgeclass_{0}_for_path_{1}", new Object[]{ message, toString() }, null);
            }
        }
        return false;
    }

    public void setSimulationIndex( int simIndex )
    {
        this.simulationIndex = simIndex;
    }
    
    public int getSimulationIndex()
    {
        return simulationIndex;
    }

}
