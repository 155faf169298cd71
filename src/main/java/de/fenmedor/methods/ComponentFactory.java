package de.fenmedor.methods;

import de.fenmedor.AbstractContainerComponent;
import de.fenmedor.Lifecycle;
import de.fenmedor.Method2;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Creates method components by role and caches them.
 */
class ComponentFactory  extends AbstractContainerComponent implements ComponentLookup {
	
	private final Map components = new HashMap();
	private Logger logger = Logger.getLogger(getClass().getPackage().getName());
	
    /**
     * Looks the role up in the cache, then in the environment,
     * and creates and starts the component if it is found in neither.
     */
    public Method2 findComponent(String role) {
        // The local cache is checked first, then components already present in the environment.
        Method2 component = (Method2)components.get(role);
        if (component == null) {
            component = (Method2)children.get(role);
            if (component != null && logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE,"{0}: Found method {1} in environment", new Object[] { getRole(), role });   
            }
        }
        // A component created here is cached and started once; later calls for the role return the
        // cached instance.
        if (component == null) {
        	String className = resolveClassName(role);
			component = createComponent(role, className);
			components.put(role, component);
        	startChild(role, (Lifecycle)component);
        }
        
        return component;
    }

	public de.fenmedor.gui.tools.SheetTool findTool(String role) {
		// Throws ClassCastException if the component for the role is not a SheetTool.
		return (de.fenmedor.gui.tools.SheetTool) findComponent(role);
	}
	
}
