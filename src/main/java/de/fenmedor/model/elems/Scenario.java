/*
 * Models a scenario: a group that holds one model, one exchange and an ordered list of sim
 * cockpits, kept apart from its child elements. Each change to that list updates the INodeSupport
 * reference of every cockpit that joins or leaves it, and fires a "simcockpits" property change
 * with copies of the list before and after. Adding or removing child elements that are sim
 * cockpits also sends cockpit notifications through ModelUtilities. Dates are held both as
 * milliseconds and as a Date, and the property is passed around as a decimal string.
 */
package de.fenmedor.model.elems;

import de.fenmedor.methods.sysdyn.ISimulation;
import de.fenmedor.model.CockpitListener;
import de.fenmedor.model.OverlayMap;
import de.fenmedor.model.util.ModelUtilities;
import de.fenmedor.model.util.DateUtilities;
import de.fenmedor.model.visitors.ElementVisitor2;
import de.fenmedor.util.LogConfigurator;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Scenario extends Group implements SimCockpitContainer
{
    private String author, text;
    private long dateMillis;
    private Date dateAsDate;
    private String subject;
    private Model model;

    /**
     * Holds the order of the cockpits, which is separate from the order of the child elements.
     */
    private List simcockpits = new ArrayList();
    private List simCockpitListeners;

    private static final String[] extraPropertyNames = new String[] { "name",
        "BCX", //
        "author", "BCX", //
        "date", "BCX", //
        "subject", "BCX", //
        "text", "BCX", //
        "simcockpits", "BCILX",
    };

    @Override
    public Map getPropertyNames()
    {
        // Built once and cached, overlaying the name/flag pairs above on the parent's map.
        if (propertyNameMap == null)
            propertyNameMap = new OverlayMap(super.getPropertyNames(), extraPropertyNames);
        return propertyNameMap;
    }

    public Model getModel()
    {
        // Only a found model is cached; while none exists, each call searches the children again.
        if (model == null)
            model = (Model) getChild(Model.class);
        return model;
    }

    /**
     * The scenario's exchange, which keeps its import and export data; made on first use, as the
     * exports make it.
     */
    public Exchange getExchange()
    {
        // Creates and adds an empty Exchange when none exists, so the lookup below finds exactly
        // one.
        if (getElementsByClass(Exchange.class).isEmpty())
            addElement(new Exchange());
        return (Exchange) getChild(Exchange.class);
    }

    public ISimulation generateSimulation()
    {
        return getModel().generateSimulation();
    }

    /**
     * Gives the only child of class c; gives null when there is none, and also when there are
     * several, after reporting a system error with the count.
     */
    private Element2 getChild(Class c)
    {
        List e = getElementsByClass(c);
        if (e.size() == 1)
            return (Element2) e.get(0);
        else if (e.size() > 1)
        {
            LogConfigurator.getErrorHandler().systemError("Scenario.invalid_project_tree_found_{0}_pc_of_{1}_below_{2}", new Object[] { new Integer(e.size()).toString(), c.getName(), getName() }, null);

            return null;
        }
        else
            return null;
    }

    public String getText()
    {
        return text;
    }

    public void setText(String aText)
    {
        String old = this.text;
        this.text = aText;
        handlePropertyChange("text", old, aText);
    }

    public String getAuthor()
    {
        return author;
    }

    public Date getDateAsDate()
    {
        return dateAsDate;
    }

    /**
     * The milliseconds as a decimal string, "0" before any date is set.
     */
    public String getDate()
    {
        return new Long(dateMillis).toString();
    }

    public String getSubject()
    {
        return subject;
    }

    public void setSubject(String subject)
    {
        String old = this.subject;
        this.subject = subject;
        handlePropertyChange("subject", old, getSubject());
    }

    public void setAuthor(String author)
    {
        String old = this.author;
        this.author = author;
        handlePropertyChange("author", old, author);
    }

    public void setDateAsDate(Date date)
    {
        String old = getDate();
        // A null date is ignored and fires no change.
        if (date != null)
        {
            this.dateAsDate = date;
            this.dateMillis = date.getTime();
            handlePropertyChange("date", old, getDate());
        }
    }

    public void setDate(String dateAsString)
    {
        String old = getDate();
        long oldmillis = this.dateMillis;
        try
        {
            // For example "1000" sets 1000 milliseconds; text that is not a number keeps the old
            // milliseconds and rebuilds dateAsDate from them.
            this.dateMillis = new Long(dateAsString).longValue();
            this.dateAsDate = DateUtilities.copyDate(this.dateMillis);
        }
        catch (Exception e)
        {
            this.dateMillis = oldmillis;
            this.dateAsDate = DateUtilities.copyDate(this.dateMillis);
        }
        // Fires even when parsing failed, with old and new values then equal.
        handlePropertyChange("date", old, getDate());
    }

    public List getSimcockpits()
    {
        return simcockpits;
    }

    public void setSimcockpits(List aSimcockpits)
    {
        // The old list is copied before any change, so the event can report the state before.
        List old = new ArrayList(simcockpits);

        for (Iterator iter = simcockpits.iterator(); iter.hasNext();)
        {
            ((INodeSupport) iter.next()).removeReference(this);
        }

        // Null empties the list; otherwise the list is replaced with a copy of the argument.
        if (aSimcockpits == null)
            simcockpits.clear();
        else
            simcockpits = new ArrayList(aSimcockpits);

        for (Iterator iter = simcockpits.iterator(); iter.hasNext();)
        {
            ((INodeSupport) iter.next()).addReference(this);
        }
        handlePropertyChange("simcockpits", old, new ArrayList(simcockpits));
    }

    public void moveSimcockpit(SimCockpit sc, int newIndex, SimCockpitContainer newParent)
    {
        // Returns early when the cockpit would be appended to its own parent, for example a list
        // of three with newIndex 3.
        if ((simcockpits.size() == newIndex) && (sc.getParentElement() == newParent))
            return;

        List old = new ArrayList(simcockpits);

        // nodes with own sim cockpits are not moved
        List cockChildren = sc.getSimcockpits();
        if (cockChildren.size() > 0)
        {
            LogConfigurator.getErrorHandler().userError("Scenario.moveSimCockpit_notForNodes", (Object) null);
            return;
        }

        // Reorders within this scenario, for example [A,B,C] with A moved to 2 becomes [B,C] then
        // [B,C,A].
        int oldIndex = simcockpits.indexOf(sc);
        if (simcockpits.contains(sc) && (oldIndex != newIndex) && (newParent == this))
        {
            // Within this scenario the entry is moved to newIndex and the others shift; newIndex
            // must already be a valid index.
            this.simcockpits.remove(oldIndex);
            this.simcockpits.add(newIndex, sc);
        }
        else if (newParent != this)
        {
            // Moves to another container: the cockpit leaves this scenario's children and list,
            // joins the new parent as a child, and is inserted into its list. newParent must be a
            // Group for the cast.
            removeElement(sc);
            removeSimcockpits(sc);
            ((Group) newParent).addElement(sc);
            newParent.addToSimcockpits(sc, newIndex);
        }

        // Runs after every path that gets here, including when the cockpit was already at newIndex
        // and nothing moved.
        ModelUtilities.notifyCockpitUpdated(this, sc);
        handlePropertyChange("simcockpits", old, new ArrayList(simcockpits));
    }

    public void addSimcockpits(Element2 firstChild)
    {
        List old = new ArrayList();
        old = new ArrayList(simcockpits);
        // Appends even a null entry; only a non-null one gets a reference.
        simcockpits.add(firstChild);

        if (firstChild != null)
            ((INodeSupport) firstChild).addReference(this);

        handlePropertyChange("simcockpits", old, new ArrayList(simcockpits));
    }

    public void addToSimcockpits(Element2 child, int newIndex)
    {
        List old = new ArrayList();
        old = new ArrayList(simcockpits);
        // An index out of range makes ArrayList throw before any reference or event.
        simcockpits.add(newIndex, child);

        if (child != null)
            ((INodeSupport) child).addReference(this);

        handlePropertyChange("simcockpits", old, new ArrayList(simcockpits));
    }

    public void removeSimcockpits(Element2 firstChild)
    {
        List old = new ArrayList(simcockpits);
        // Removes the first matching entry; the reference is dropped even when the entry was not
        // in the list.
        simcockpits.remove(firstChild);

        if (firstChild != null)
            ((INodeSupport) firstChild).removeReference(this);

        handlePropertyChange("simcockpits", old, new ArrayList(simcockpits));
    }

    @Override
    public void accept(ElementVisitor2 visitor)
    {
        visitor.visitScenario(this);
    }

    /**
     * Adds the element and reports an added sim cockpit.
     * @param newIndex the position where the element will be after return.
     */
    @Override
    public void addElement(int newIndex, Element2 element)
    {
        super.addElement(newIndex, element);

        // The cockpit notification comes after super has inserted the element, so listeners see it
        // among the children.
        if (element instanceof SimCockpit)
            ModelUtilities.notifyCockpitAdded(this, (SimCockpit) element);
    }

    @Override
    public void removeElement(Element2 element)
    {
        super.removeElement(element);

        if (element instanceof SimCockpit)
            ModelUtilities.notifyCockpitRemoved(this, (SimCockpit) element);
    }

    public void addSimCockpitListener(CockpitListener cl)
    {
        // The listener list is made on the first add, so getSimCockpitListeners gives null until
        // then; a listener already present is not added again.
        if (simCockpitListeners == null)
        {
            simCockpitListeners = new ArrayList();
        }

        if (simCockpitListeners.contains(cl) == false)
        {
            simCockpitListeners.add(cl);
        }
    }

    public void removeSimCockpitListener(CockpitListener cl)
    {
        if (simCockpitListeners != null)
            simCockpitListeners.remove(cl);
    }

    public List getSimCockpitListeners()
    {
        return this.simCockpitListeners;
    }
}
