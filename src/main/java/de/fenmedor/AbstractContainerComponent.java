/*
 * Turns a container's configuration into child components. initialize reads the roles under
 * "<role>.CHILDREN_ROLES", maps each role to a class name, creates every child into the shared
 * children map, and only then runs compose, parametrize and initialize on each child in list
 * order. Because all children exist before any is started, the map each child receives in compose
 * already holds every sibling. A class that cannot be instantiated is replaced by an EmptyTool, so
 * one bad entry does not stop the container.
 */
package de.fenmedor;

import de.fenmedor.util.LogConfigurator;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.MissingResourceException;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AbstractContainerComponent extends AbstractComponent {

   private static Logger containerLogger =
      Logger.getLogger(AbstractContainerComponent.class.getPackage().getName());

   /**
    * Die Rollen der Kinder, gelesen aus dem Property &lt;role&gt;.CHILDREN_ROLES.
    */
   protected List childRoles;

   /**
    * Instantiiert und startet alle konfigurierten Kinder.
    */
   @Override
   public void initialize() {
      // Runs the base lifecycle checks first; they throw unless compose and parametrize have run,
      // so children and properties are set before they are used below.
      super.initialize();

      childRoles = new ArrayList();

      String roles = "";

      roles =
         properties.getProperty(
            this.getRole() + ".CHILDREN_ROLES",
            "");

      // When the property is absent, getProperty returns the "" literal given as default, so this
      // logs; the tokenizer then yields no roles and no children are created.
      if (roles == "") {
         if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "{0}: no children configured for this container", new Object[]{this.getRole()});
         }
      }

      // Space, comma and semicolon all separate roles, and runs of them are skipped, so "A, B;C"
      // gives A, B and C.
      StringTokenizer tokenizer = new StringTokenizer(roles, " ,;");

      while (tokenizer.hasMoreTokens()) {
         childRoles.add(tokenizer.nextToken());
      }
      Iterator rolesIt = childRoles.iterator();
      while (rolesIt.hasNext()) {
         String eachRole = (String) rolesIt.next();
         String className = resolveClassName(eachRole);
         IComponent eachChild = createComponent(eachRole, className);
         children.put(eachRole, eachChild);
      }

      rolesIt = childRoles.iterator();
      while (rolesIt.hasNext()) {
         String eachRole = (String) rolesIt.next();
         // The cast requires every created component to implement Lifecycle as well as IComponent.
         Lifecycle eachChild = (Lifecycle) children.get(eachRole);
         startChild(eachRole, eachChild);
      }
   }

   /**
    * Übernimmt alle notwendigen Arbeiten für ein bestimmtes Kind: Role setzen,
    * compose, parametrize und initialize.
    */
   protected void startChild(String childRole, Lifecycle child) {
      @SuppressWarnings("unchecked")
      java.util.Map status = this.children;

      // The container's own Properties object is changed and handed to every child, so a child
      // must read "Role" during parametrize; once the next child starts, the entry holds that
      // child's role.
      this.properties.put("Role", childRole);

      child.compose(status);

      child.parametrize(properties);

      child.initialize();

   }

   /**
    * Instantiiert die Komponente über ihren parameterlosen Konstruktor; schlägt
    * dies fehl, wird ein EmptyTool zurückgegeben.
    */
   public static IComponent createComponent(String role, String className) {

      IComponent component = null;
      containerLogger.finer(
         de.fenmedor.i18n.I18N.get("Errors")
            .getString("AbstractContainerComponent.instantiating_component_{0}_as_{1}", new Object[]{role, className}));
      try {
         Class theClass = Class.forName(className);

         // setAccessible lets a non-public no-argument constructor be used as well.
         Constructor constructor = theClass.getDeclaredConstructor();
         constructor.setAccessible(true);
         component = (IComponent) constructor.newInstance();
      }
      catch (InstantiationException ex) {
         LogConfigurator.getErrorHandler().systemError("AbstractContainerComponent.couldnt_instantiate_component_{0}:", className, ex);
      }
      catch (IllegalAccessException ex) {
         LogConfigurator.getErrorHandler().systemError("couldnt_access_component_{0}:", className, ex);
      }
      catch (ClassNotFoundException ex) {
         LogConfigurator.getErrorHandler().systemError("couldnt_find_component_{0}:", className, ex);
      }
      catch (InvocationTargetException ex) {
         LogConfigurator.getErrorHandler().systemError("AbstractContainerComponent.couldnt_instantiate_component_{0}:", className, ex);
      }
      catch (SecurityException ex) {
         LogConfigurator.getErrorHandler().systemError("couldnt_access_component_{0}:", className, ex);
      }
      catch (NoSuchMethodException ex) {
         LogConfigurator.getErrorHandler().systemError("AbstractContainerComponent.couldnt_instantiate_component_{0}:", className, ex);
      }

      // Each caught failure above leaves component null, so the caller always gets a component:
      // the real one or an EmptyTool carrying the role and class name.
      if (component == null) {
         containerLogger.log(Level.FINE, "Missing component: " + role + " (" + className + ")");
         component = new de.fenmedor.gui.tools.EmptyTool(role, className);
      }
      return component;
   }

   protected String resolveClassName(final String role) {
      String name;
      try {
         // Example: role "ContextManager" with no "ContextManager.CLASSNAME" entry loads the class
         // named "ContextManager".
         name = properties.getProperty(role + ".CLASSNAME");
         /*
          * Ohne .CLASSNAME wird die Role als Klassenname verwendet.
          */
         if (name == null) {
            name = role;
         }
      }
      catch (MissingResourceException ex) {
         name = role;
      }
      return name;
   }
}
