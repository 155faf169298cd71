/*
 * Abstract base for model elements that describe an issue: a name, a type, a text, an optional URL
 * and optional quick-fix actions, with the related element supplied by each subclass through
 * getContext. Changes to text and URL are reported through handlePropertyChange. Equality and
 * hashing use only name, text and context, so issues with different type, URL or actions are still
 * equal when those three match.
 */
package de.fenmedor.model.elems;

import de.fenmedor.gui.ScreenState2;
import de.fenmedor.model.OverlayMap;
import de.fenmedor.model.util.ModelUtilities;
import de.fenmedor.model.visitors.ElementVisitor2;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import javax.swing.Action;

/**
 * Class <code>IssueElement</code>.
 */
public abstract class IssueElement extends AbstractModelElement
		implements
			IIssueElement {
	private static final String[] propertyKeys = {
			"name", "BCX",
			"text", "BCX",
			"url", "BCX",
			"type", "BCX"};

	@Override
	public Map getPropertyNames() {
		if (propertyNameMap == null) {
			propertyNameMap = new OverlayMap(super.getPropertyNames(),
					propertyKeys);
		}
		return propertyNameMap;
	}

	private String text;

	private URL url;

	private Action[] quickFixActions;

	private String type = "info";

	/**
	 * Constructor IssueElement.
	 * @param type issue type
	 */
	public IssueElement(String type) {
		// Every constructor passes through here, so the argument always replaces the initial type
		// value, even when the argument is null.
		this.type = type;
	}

	/**
	 * Constructor IssueElement.
	 * @param s name
	 * @param type issue type
	 */
	public IssueElement(String s, String type) {
		this(type);
		this.name = s;
	}

	/**
	 * Constructor IssueElement.
	 * @param s name
	 * @param type issue type
	 * @param text issue text
	 */
	public IssueElement(String s, String type, String text) {
		this(s, type);
		setText(text);
	}

	public String getType() {
		return type;
	}

	public String getText() {
		return this.text;
	}

	public void setText(String s) {
		String oldText = this.text;
		this.text = s;
		handlePropertyChange("text", oldText, this.text);
	}

	
	public String getUrl() {
		return url == null ? null : url.toString();
	}

	
	public void setUrl(String s) throws MalformedURLException {
		String urlString = getUrl();
		if (s != null && !"".equals(s)) {
			// A malformed string throws before the assignment, which leaves url unchanged and
			// fires no event; null or an empty string clears it.
			url = new URL(s);
		} else {
			url = null;
		}
		// The old and new values are passed as strings from getUrl, or as null when no URL is set.
		handlePropertyChange("url", urlString, getUrl());
	}

	
	public void setQuickFixActions(Action[] actions) {
		this.quickFixActions = actions;
	}

	
	public Action[] getQuickFixActions() {
		return this.quickFixActions;
	}

	/**
	 * Method getContext.
	 * @return Element2
	 */
	
	public abstract Element2 getContext();

	
	public abstract void selectContext(ScreenState2 state);

	/**
	 * Method accept.
	 * @param n ElementVisitor2
	 */
	@Override
	public void accept(ElementVisitor2 n) {
		n.visitIssueElement(this);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		// The classes must match exactly, so two different subclasses never compare equal, even
		// with the same fields.
		if (getClass() != obj.getClass()) {
			return false;
		}
		final IssueElement other = (IssueElement) obj;
		return ModelUtilities.equalsNullSafe(getName(), other.getName())
				&& ModelUtilities.equalsNullSafe(getText(), other.getText())
				&& ModelUtilities.equalsNullSafe(getContext(), other.getContext());
	}

	@Override
	public int hashCode() {
		int result = 0;
		
		// XOR over the same three fields that equals compares, so equal issues get equal hashes; a
		// null field adds zero.
		result ^= (getName() != null) ? getName().hashCode() : 0;
		result ^= (getText() != null) ? getText().hashCode() : 0;
		result ^= (getContext() != null) ? getContext().hashCode() : 0;
		return result;
	}
}
