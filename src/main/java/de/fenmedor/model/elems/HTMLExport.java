package de.fenmedor.model.elems;

import de.fenmedor.model.OverlayMap;
import de.fenmedor.model.visitors.ElementVisitor2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * HTML export settings: references to the model elements to export and the
 * stylesheet to use.
 */

public class HTMLExport extends AbstractModelElement
{

	/** store logger for debugging purposes */
	private Logger logger = Logger.getLogger(this.getClass().getPackage().getName());

	/**
	 * Get info for editor
	 */
	private static final String[] propertyInfo =
	{
		"refs", "BCILX",
		"stylesheetName", "CX"
	};

	/**
	 * Each Element2 that implements INodeSupport and sits in this list holds a back-reference
	 * to this export.
	 */
	private List refs;

	private String stylesheetName;

	/** Creates a new instance of HTMLExport */
	public HTMLExport()
	{
		super();
		refs = new ArrayList();
		stylesheetName = "";
	}

	@Override
	public void accept(ElementVisitor2 v)
	{
		v.visitHtmlExport(this);
	}

	/**
	 * @return the stylesheet name
	 */
	public String getStylesheetName()
	{
		return this.stylesheetName;
	}

	/**
	 * set the stylesheet name
	 * 
	 * @param stylesheetName
	 *            the new name of the stylesheet
	 */
	public void setStylesheetName(String stylesheetName)
	{
		this.stylesheetName = stylesheetName;
	}

	@Override
	public Map getPropertyNames()
	{
		if (propertyNameMap == null)
			propertyNameMap = new OverlayMap(super.getPropertyNames(), propertyInfo);
		return propertyNameMap;
	}

	public List getRefs()
	{
		return refs;
	}

	public void setRefs(List newrefs)
	{
		// remove all that does not belong to this project
		Project project = (Project)getAncestorByClass(Project.class);
		if (project != null && newrefs != null)
		{
			List refs = new ArrayList(newrefs);
			for (int i = 0; i < refs.size(); i++)
			{
				Object obj = refs.get(i);
				if (obj instanceof Element2)
				{
					Element2 elem = (Element2)obj;
					if (elem.getAncestorByClass(Project.class) != project)
					{
						newrefs.remove(elem);
					}
				}
			}
		}
		// end of check

		List oldRefs = new ArrayList(this.refs);
		// Back-references are dropped from the old targets before the new ones are registered, so
		// targets kept in the new list end up with exactly one registration.
		for (Iterator it = this.refs.iterator(); it.hasNext();)
		{
			Object obj = it.next();
			if (obj instanceof INodeSupport)
			{
				((INodeSupport)obj).removeReference(this);
			}
		}
		if (newrefs != null)
		{
			this.refs = new ArrayList(newrefs);
		}
		else
		{
			this.refs = new ArrayList();
		}
		for (Iterator it = this.refs.iterator(); it.hasNext();)
		{
			Object obj = it.next();
			if (obj instanceof INodeSupport)
			{
				((INodeSupport)obj).addReference(this);
			}
		}
		// Copies are passed so that later edits to refs do not change the values recorded for the
		// property change.
		handlePropertyChange("refs", oldRefs, new ArrayList(this.refs));

	}

	public void addRefs(Element2 elem)
	{
		List oldComps = new ArrayList(refs);
		// A null element is still appended to refs; only the back-reference is skipped.
		refs.add(elem);
		if (elem != null)
		{
			((INodeSupport)elem).addReference(this);
		}
		handlePropertyChange("refs", oldComps, new ArrayList(refs));
	}

	public void removeRefs(Element2 elem)
	{
		List oldComps = new ArrayList(refs);
		refs.remove(elem);
		if (elem != null)
		{
			((INodeSupport)elem).removeReference(this);
		}
		handlePropertyChange("refs", oldComps, new ArrayList(refs));
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer("HTMLExport:refs = ");
		for (int i = 0; i < refs.size(); i++)
		{
			Object o = refs.get(i);
			if (o instanceof Element2)
			{
				Element2 elem = (Element2)o;
				sb.append(elem.getClass().getName());
				sb.append(":");
				sb.append(elem.getName());
				if (i != refs.size() - 1)
				{
					sb.append(", ");
				}
			}
			else
			{
				// Logging calls getClass on o, so a null entry throws here.
				logger.log(Level.INFO, "HTMLExport, found: " + o + " of class " + o.getClass().getName());
			}
		}
		return sb.toString();
	}
}
