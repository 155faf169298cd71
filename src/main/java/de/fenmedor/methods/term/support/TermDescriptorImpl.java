package de.fenmedor.methods.term.support;

import de.fenmedor.i18n.I18N;

import java.util.MissingResourceException;

/**
 * Implementation of TermDescriptor.
 * <p>
 * Provides a concrete implementation of the TermDescriptor interface. Contains
 * all the required information, about a Term like name, category, signature, 
 * description e.g.
 */
@SuppressWarnings("unchecked")
public class TermDescriptorImpl implements Term {

  private String description;
  private String name;
  private String example;
  private String[] parameters;
  private String[] parameterDescriptions;
  private Class type;
  private String category;
  private boolean formula;

  /**
   * Constructor.
   * 
   * @param name - the name of the term
   * @param type - the type of the term
   * @param formula - true, if the term is part of the formula grammar
   */
  public TermDescriptorImpl(String name, Class type, boolean formula) {
    super();
    this.type = type;
    this.formula = formula;
    // Keys are built from the raw term name, so "foo" looks up "foo.name", "foo.example" and so
    // on; the name itself is the fallback when no localized name exists.
    this.name = getLocalizedString(name + ".name", name);
    this.example = getLocalizedString(name + ".example", "");
    this.description = getLocalizedString(name + ".description", "");
    this.category = getLocalizedString(name + ".category", "");
    // A term without a ".param" entry gets an empty array, so parameterDescriptions has length
    // zero and the loop below does nothing.
    this.parameters = getStringArray(name + ".param");
    this.parameterDescriptions = new String[parameters.length];
    for (int i = 0; i < parameters.length; i++) {
      String curName = parameters[i];
      String descrKey = "." + curName;
      parameterDescriptions[i] = getLocalizedString(name + ".param" + descrKey, "");
    }
  }

  private String getLocalizedString(String key, String defaultVal) {
    String localizedRoot = TermDescriptionFactory.descriptions.getString(key);
    // a missing key is returned as "!key!"
    if (localizedRoot.equals("!" + key + "!")) {
      return defaultVal;
    }
    else {
      return localizedRoot;
    }

  }

  private String[] getStringArray(String key) {
    try {
      return TermDescriptionFactory.descriptions.getStringArray(key);
    } catch (MissingResourceException e) {
      return new String[]{};
    }

  }

  public boolean isFormulaFunction() {
    return formula;
  }

  public String getName() {
    return name;
  }

  public String getSignature() {
    StringBuilder sb = new StringBuilder();
    sb.append(name);
    sb.append("(");
    sb.append(")");
    return sb.toString();
  }


  public Class getType() {
    return type;
  }

  /**
   * HTML description of the term
   * 
   * @see de.fenmedor.methods.term.support.TermDescriptor#getHtmlDescription()
   */
  public String getHtmlDescription() {
    StringBuffer buf = new StringBuffer();
    buf.append("<html>");
    buf.append(description);
    if (getParameterCount() > 0) {
      buf.append("<br><br>");
      buf.append(I18N.get("GUI").getString("TermDescriptor.parameter")
          + ":");
      buf.append("<br>");
      for (int i = 0; i < getParameterCount(); i++) {
        buf.append("<i>" + getParameter(i) + "</i>");
        buf.append(" - ");
        buf.append(getParameterDescription(i));
        buf.append("<br>");
      }
    }
    // The example block is added only when the example has visible text; the constructor's ""
    // default skips it.
    if (example != null && !example.trim().equals("")) {
      buf.append("<br>");
      buf.append("<br>");
      buf.append(I18N.get("GUI").getString("TermDescriptor.example")
          + ":");
      buf.append("<br>");
      buf.append(example);
    }
    // The description text and parameter names are appended as they are, so any markup in the
    // bundle reaches the HTML unchanged.
    buf.append("<br>");
    buf.append("<br>");
    buf.append("</html>");
    return buf.toString();
  }

  public int getParameterCount() {
    return parameters.length;
  }

  public String[] getParameters() {
    return parameters;
  }

  /**
   * Get i'th parameter
   * 
   * @see de.fenmedor.methods.term.support.TermDescriptor#getParameter(int)
   */
  public String getParameter(int i) {
    return parameters[i];
  }

  /**
   * Get i'th parameter description
   * 
   * @see de.fenmedor.methods.term.support.TermDescriptor#getParameterDescription(int)
   */
  public String getParameterDescription(int i) {
    return parameterDescriptions[i];
  }

  /**
   * Get category
   * 
   * @see de.fenmedor.methods.term.support.TermDescriptor#getCategory()
   */
  public String getCategory() {
    return category;
  }

}
