/*
 * An issue group is a Group that carries a type, a text and an optional URL, and each setter
 * reports its change through handlePropertyChange. Visitors reach it through visitIssueGroup. As
 * an issue element it has no quick-fixes and no context. Its persisted property names extend the
 * parent's through an OverlayMap that is built on first use.
 */
package de.fenmedor.model.elems;

import de.fenmedor.gui.ScreenState2;
import de.fenmedor.model.OverlayMap;

import java.util.Map;

public class IssueGroup extends Group implements IIssueElement {

    ///////////////////////////////////////////////////////////////////////////
    //                                                                       //
    //  persistence helper                                                   //
    //                                                                       //
    ///////////////////////////////////////////////////////////////////////////
    private static final String[] propertyNames = {
        "type", "BCX",
    };

    @Override
    public Map getPropertyNames() {
        // The overlay map is built once and cached, so every later call returns the same map
        // object.
        if (propertyNameMap == null) {
            propertyNameMap =
                    new OverlayMap(super.getPropertyNames(), propertyNames);
        }
        return propertyNameMap;
    }
    private String type;
    private String text;
    private java.net.URL url;

    
    /**
     * Default constructor.
     */
    public IssueGroup() {
    }
    
    public IssueGroup(String name) {
        this.setName(name);
        // Only this constructor sets a default type, "model"; the no-argument constructor leaves
        // the type null.
        this.setType("model");
    }

    @Override
    public void accept(de.fenmedor.model.visitors.ElementVisitor2 v) {
        v.visitIssueGroup(this);
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        String oldType = this.type;
        this.type = type;
        handlePropertyChange("type", oldType, type);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        String oldText = this.text;
        this.text = text;
        handlePropertyChange("text", oldText, this.text);
    }

    /**
     * @return the url
     */
    public String getUrl() {
        return url == null ? null : url.toString();
    }

    /**
     * @param urlString the url to set
     * @throws java.net.MalformedURLException
     */
    public void setUrl(String urlString) throws java.net.MalformedURLException {
        // Listeners are notified before parsing, with the previous URL object as the old value. If
        // parsing throws, the field keeps its earlier value.
        handlePropertyChange("url", this.url, urlString);
        // Both null and "" clear the URL, so getUrl then returns null.
        if( urlString != null && !"".equals(urlString)) {
            this.url = new java.net.URL(urlString);
        } else {
            this.url = null;
        }
    }

    public void setQuickFixActions(javax.swing.Action[] actions) {
        // Setting quick-fixes always fails with an unchecked exception.
        throw new RuntimeException("issue groups do not have quickfixes");
    }

    public javax.swing.Action[] getQuickFixActions() {
        // Each call returns a new empty array, never null.
        return new javax.swing.Action[0];
    }

    public Element2 getContext() {
        return null;
    }

    public void selectContext(ScreenState2 f) {
        // do nothing
    }
}
