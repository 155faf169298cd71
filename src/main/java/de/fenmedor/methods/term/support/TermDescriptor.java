/*
 * Builds the display metadata for one term from the shared resource bundle of
 * TermDescriptorFactory, looking up its localized name, example, description, category, parameter
 * names and parameter descriptions by keys prefixed with the term name. The constructor does every
 * lookup once, the getters return the stored values, and getHtmlDescription assembles them into an
 * HTML text.
 */
package de.fenmedor.methods.term.support;

import de.fenmedor.i18n.I18N;

import java.util.MissingResourceException;

public class TermDescriptor implements Term {
    private String description;
    private String name;
    private String example;
    private String[] params;
    private String[] paramDescriptions;
    private Class descriptorClass;
    private String category;
    private boolean formulaFunction;


    /**
     * The raw name is the key prefix. With name f and params [x, y], the descriptions come from
     * f.param.x and f.param.y, and the displayed name falls back to f when f.name is undefined.
     */
    public TermDescriptor(String name, Class descriptorClass, boolean formulaFunction) {
        this.descriptorClass = descriptorClass;
        this.formulaFunction = formulaFunction;

        this.name = getLocalizedString(name + ".name", name);
        example = getLocalizedString(name + ".example", "");
        description = getLocalizedString(name + ".description", "");
        category = getLocalizedString(name + ".category", "");

        params = loadStringArray(name + ".param");
        // Descriptions are kept parallel to params, so index i of both arrays refers to the same
        // parameter.
        paramDescriptions = new String[params.length];

        for (int i = 0; i < params.length; ++i) {
            String key = name + ".param" + "." + params[i];

            paramDescriptions[i] = getLocalizedString(key, "");
        }
    }

    // looks up the bundle string. If the string was not defined 
    // then the given default value is returned.
    private String getLocalizedString(String key, String defaultValue) {
        String value = TermDescriptorFactory.resources.getString(key);
        // An undefined key is recognized by the bundle answering with the key wrapped in
        // exclamation marks, e.g. !f.example!.
        if (value.equals("!" + key + "!")) {
            return defaultValue;
        } else
            return value;
    }

    private String[] loadStringArray(String key) {
        try {
            return TermDescriptorFactory.resources.getStringArray(key);
        } catch (MissingResourceException ex) {
            return new String[0];
        }
    }

    public boolean isFormulaFunction() {
        return formulaFunction;
    }

    public String getName() {
        return name;
    }

    public String getSignature() {
        return name + "(" + ")";
    }

    public Class getDescriptorClass() {
        return descriptorClass;
    }

    public String getHtmlDescription() {
        StringBuffer buffer = new StringBuffer();

        buffer.append("<html>");
        buffer.append(description);
        // The parameter section, the example section and the closing breaks are appended in that
        // order. A blank or whitespace-only example is left out.
        if (getParamCount() > 0) {
            buffer.append("<br><br>");
            buffer.append(I18N.get("GUI").getString("TermDescriptor.parameter") + ":");
            buffer.append("<br>");

            for (int i = 0; i < getParamCount(); ++i) {
                buffer.append("<i>" + getParam(i) + "</i>");
                buffer.append(" - ");
                buffer.append(getParamDescription(i));
                buffer.append("<br>");
            }
        }
        if (example != null && !example.trim().equals("")) {
            buffer.append("<br>");
            buffer.append("<br>");
            buffer.append(I18N.get("GUI").getString("TermDescriptor.example") + ":");
            buffer.append("<br>");
            buffer.append(example);
        }
        buffer.append("<br>");
        buffer.append("<br>");

        buffer.append("</html>");
        
       
        return buffer.toString();
    }

    public int getParamCount() {
        return params.length;
    }

    public String[] getParams() {
        return params;
    }

    public String getParam(int i) {
        return params[i];
    }

    public String getParamDescription(int i) {
        return paramDescriptions[i];
    }

    public String getCategory() {
        return category;
    }
}
