package de.fenmedor;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import javax.swing.ActionMap;

/**
 * Basis für Komponenten mit dem Lebenszyklus compose, parametrize und
 * initialize.
 */
public abstract class AbstractComponent implements IComponent, Lifecycle {

   /**
    * Kürzel, über welches diese Komponente dem Container bekannt ist;
    * standardmäßig der Klassenname. Kann über das Property "Role" gesetzt werden.
    */
   private String role;

   /**
    * Der Status, in welchem sich die Komponente befindet:
    * <ul>
    * <li> 0 jungfräulich
    * <li> 1 composed
    * <li> 2 parametrisiert
    * <li> 3 initialisiert
    * </ul>
    */
   private int state = 0;

   /**
    * Logger named after the package of the concrete subclass, so components in one package share a
    * logger.
    */
   protected Logger logger;

   protected Map children;

   /**
    * Bei Komponenten-Containern werden alle Properties an alle Kinder
    * durchgereicht.
    */
   protected java.util.Properties properties;

   protected javax.swing.ActionMap actionMap = new javax.swing.ActionMap();

   /**
    * Each instance starts with its class name as role; parametrize may replace it from the "Role"
    * property.
    */
   public AbstractComponent() {
      this.role = getClass().getName();
      this.logger = Logger.getLogger(getClass().getPackage().getName());
   }


   public String getRole() {
      return role;
   }

   /**
    * Übernimmt eine Kopie der Map der bekannten Komponenten.
    */
   public void compose(Map anyStartStatus) {
      // compose is allowed exactly once; the state moves 0 to 1 and any second call throws.
      if (state >= 1) {
         throw new RuntimeException(
            de.fenmedor.i18n.I18N.get("GUI").getString("AbstractComponent.already_composed"));
      }
      state = 1;
      // The map is copied, so entries later added to this component's children do not reach the
      // caller's map.
      this.children = new HashMap(anyStartStatus);

   }

   /**
    * Übernimmt die Konfiguration; ein Eintrag "Role" setzt die role.
    */
   public void parametrize(Properties props) {
      // parametrize needs state 1 exactly: before compose or on a repeat call it throws.
      if (state >= 2) {
         throw new RuntimeException(
            de.fenmedor.i18n.I18N.get("GUI").getString("AbstractComponent.already_parametrized"));
      }
      if (state < 1) {
         throw new RuntimeException(
            de.fenmedor.i18n.I18N.get("GUI")
               .getString("AbstractComponent.not_composed_yet"));
      }
      state = 2;

      // A non-String "Role" value fails here with a ClassCastException after the state is already
      // 2.
      Object o = props.get("Role");
      if (o != null) {
         this.role = (String) o;
      }
      // The Properties object is kept by reference, so later puts by a container are visible here
      // too.
      properties = props;
   }


   public void initialize() {
      if (state >= 3) {
         throw new RuntimeException(
            de.fenmedor.i18n.I18N.get("GUI").getString("AbstractComponent.already_initialized"));
      }
      // initialize needs state 2; the state becomes 3 only after both checks pass.
      if (state < 2) {
         throw new RuntimeException(
            de.fenmedor.i18n.I18N.get("GUI")
               .getString("AbstractComponent.not_parametrized_yet"));
      }
      state = 3;
   }

   protected void checkInitialized() {
      // Guards methods that need a fully started component; the message ends with the current
      // state number.
      if (state != 3) {
         throw new RuntimeException(de.fenmedor.i18n.I18N.get("Errors").getString("AbstractComponent.component_{0}_not_initialized", new Object[] { getRole() })
            + state);
      }
   }

}
