/*
 * Builds the catalogue of available terms: each key of the term bundle is a term name whose value
 * is a class name, and for each one a TermDescriptor is created, indexed by name and filed under
 * its localized category. Every descriptor with a non-empty category is filed a second time under
 * the empty category, which thus collects all terms and sits first in the category list. The lists
 * are sorted by name once in the constructor, and the getters hand out those same lists
 * afterwards.
 */
package de.fenmedor.methods.term.support;

import de.fenmedor.i18n.ResourceMessageBundle;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.term.TermParser;

import gnu.regexp.RE;
import gnu.regexp.REException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TermDescriptorFactory {
    /**
     * Shared with TermDescriptor, which reads every localized term text through it.
     */
    public static final ResourceMessageBundle resources;

    static {
        resources = new ResourceMessageBundle("de.fenmedor.methods.term.term_description");
    }

    private final Logger logger;
    private final String[] categories;
    private final List descriptors;
    private final Map descriptorsByName;
    private final Map descriptorsByCategory;
    private RE formulaPattern;


    public TermDescriptorFactory() {
        super();

        logger = Logger.getLogger(getClass().getPackage().getName());

        descriptors = new ArrayList();
        descriptorsByName = new HashMap();
        descriptorsByCategory = new HashMap();

        String[] _categories = resources.getStringArray("categories");
        // Index 0 is reserved for the empty category and the configured ones shift up by one, e.g.
        // [a, b] becomes [empty, a, b].
        categories = new String[_categories.length + 1];
        System.arraycopy(_categories, 0, categories, 1, _categories.length);
        categories[0] = "";

        ResourceBundle bundle = ResourceBundle.getBundle("de.fenmedor.methods.term.term");

        for (Enumeration enumeration = bundle.getKeys(); //
             enumeration.hasMoreElements();) {
            String name = (String) enumeration.nextElement();
            boolean formulaFunction = isFormulaFunctionName(name);
            // A class that cannot be loaded is logged and stored as null, so construction
            // continues with the remaining terms.
            Class descriptorClass = loadClass(bundle.getString(name));
            Term descriptor = new TermDescriptor(name, //
                    descriptorClass, formulaFunction);

            descriptors.add(descriptor);
			descriptorsByName.put(name, descriptor);

			String category = descriptor.getCategory();
			List descriptorsOfCategory = null;
			
			descriptorsOfCategory = (List) descriptorsByCategory.get(category);
			if (null == descriptorsOfCategory) {
			 descriptorsOfCategory = new ArrayList();
			 descriptorsByCategory.put(category, descriptorsOfCategory);
			}
			
			descriptorsOfCategory.add(descriptor);

            // put it to an additional category too
            if (!"".equals(category)) {
            	// Only terms with a category need this; a term whose category is already empty
            	// went into that list above and would otherwise appear twice.
            	descriptorsOfCategory = (List) descriptorsByCategory.get("");
            	if (null == descriptorsOfCategory) {
            	 descriptorsOfCategory = new ArrayList();
            	 descriptorsByCategory.put("", descriptorsOfCategory);
            	}
            	
            	descriptorsOfCategory.add(descriptor);
            }            
        }

        Comparator comparator = new Comparator() {
            public int compareDescriptors(Term descriptorA, Term descriptorB) {
                return descriptorA.getName().compareTo(descriptorB.getName());
            }

            public int compare(Object arg0, Object arg1) {
                return compareDescriptors((Term) arg0, (Term) arg1);
            }
        };

       // Only the lists of categories named in the categories array are sorted; a category that
       // appears only in a term's description stays unsorted.
       for (int i = 0; i < categories.length; ++i) {
			String category = categories[i];
			List categoryDescriptors = (List) descriptorsByCategory.get(category);
           
            if (categoryDescriptors != null) {
                Collections.sort(categoryDescriptors, comparator);
            }
        }

        Collections.sort(descriptors, comparator);
    }
    
    /**
     * The whole name must match token pattern 5 of TermParser, anchored with ^ and $, and the
     * listed reserved names and time unit names are excluded even when they match.
     */
    private final boolean isFormulaFunctionName(String name) {
           return getFormulaPattern().getMatch(name) != null 
                   &&  ! "variable".equals(name)
                   &&  ! "const".equals(name)
                   &&  ! "procallif".equals(name)
                   &&  ! "procalldynamical".equals(name)
                   &&  ! TermParser.timeUnitNames.contains(name);
    }

    public String[] getCategories() {
        return categories;
    }
    
    public String getDisplayName(String category) {
        // The empty category has no bundle key of its own, so its label comes from the GUI texts
        // instead.
        if ("".equals(category))
            return I18N.get("GUI").getString("TermDescriptionFactory.emptyName");
        else
            return resources.getString(category);
    }

    public List getDescriptors() {
        return descriptors;
    }

    public List getDescriptorsInCategory(String category) {
        List result = (List) descriptorsByCategory.get(category);
        
        if (result == null) {
            // An unknown category yields the shared immutable empty list instead of null.
            result = Collections.EMPTY_LIST;
        }
        
        return result;
    }

    public Term getDescriptor(String name) {
        return (Term) descriptorsByName.get(name);
    }
    
    private final RE getFormulaPattern() {
        // The compiled pattern is cached; if compilation fails the error is logged, null is
        // returned and the next call tries again.
        if (formulaPattern != null)
            return formulaPattern;
        
        try {
            formulaPattern = new RE(new StringBuilder().append('^').
                    append(TermParser.tokenPatterns[5]).
                    append('$').toString());
        } catch (REException ex) {
            logger.log(Level.SEVERE, I18N.get("Errors").getString("FormulaEditorControl.init.error"), ex);
        }
        
        return formulaPattern;
    }

    private Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            logger.log(Level.SEVERE, I18N.get("Errors"). 
                    getString("FormulaParsing.initialize_error"), ex);

            return null;
        }
    }
}
