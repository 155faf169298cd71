package de.fenmedor.model;

import de.fenmedor.actions.IActionRegistry;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.layout.IApplicationFrame;
import de.fenmedor.methods.ComponentLookup;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The roles "ContextManager" and "ProjectFactory" joined as the composition config joins them;
 * the roles around them (action registry, screen state, component factory, frame) are stand-ins
 * that answer with nothing.
 * A stand-in answers 0, false, null, or a stand-in of the interface a method returns.
 */
public class ModelFixture {

    /**
     * Each fixture builds its own context manager and project factory, so two fixtures hold two
     * separate projects.
     */
    public final ContextManager contextManager = new ContextManager();

    public final ProjectFactory projectFactory = new ProjectFactory();

    public final Map children = new HashMap();

    public ModelFixture() {
        children.put("ContextManager", contextManager);
        children.put("ProjectFactory", projectFactory);
        children.put("ActionRegistry", stub(IActionRegistry.class));
        children.put("Screenstate", stub(ScreenState2.class));
        children.put("ComponentFactory", stub(ComponentLookup.class));
        children.put("AppFrame", stub(IApplicationFrame.class));
        // Both components are composed with the same map, so each finds the other under its role.
        start(contextManager, "ContextManager");
        start(projectFactory, "ProjectFactory");
    }

    private void start(de.fenmedor.AbstractComponent component, String role) {
        Properties properties = new Properties();
        properties.setProperty("Role", role);
        component.compose(children);
        component.parametrize(properties);
        component.initialize();
    }

    /** An object of the interface whose methods do nothing and answer 0, false or a stand-in. */
    public static Object stub(final Class type) {
        return Proxy.newProxyInstance(ModelFixture.class.getClassLoader(), new Class[] { type },
            (proxy, method, args) -> {
                Class r = method.getReturnType();
                // toString returns a name, so a stub prints readably in assertion messages.
                if (method.getName().equals("toString")) {
                    return "stub " + type.getSimpleName();
                }
                // Primitive return types get zero values, because a proxy handler returning null
                // for a primitive makes the call throw NullPointerException.
                if (r == boolean.class) {
                    return Boolean.FALSE;
                }
                if (r == int.class) {
                    return 0;
                }
                if (r == long.class) {
                    return 0L;
                }
                if (r == double.class) {
                    return 0.0;
                }
                // components found by role and the context manager stay absent
                if (r.isInterface() && r != ContextManager2.class && !method.getName().startsWith("find")) {
                    // A new stub is built on every call, so the same method may return different
                    // objects.
                    return stub(r);
                }
                return null;
            });
    }
}
