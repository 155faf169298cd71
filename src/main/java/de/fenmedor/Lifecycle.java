package de.fenmedor;

import java.util.Map;
import java.util.Properties;

/**
 * Lebenszyklus einer Komponente: compose, parametrize, initialize.
 */
public interface Lifecycle {

   /**
    * Called once, before parametrize; receives the map of known components.
    */
   void compose(Map status);

   void parametrize(Properties properties2);

   /**
    * Last lifecycle step; AbstractComponent rejects it unless parametrize ran before.
    */
   void initialize();
}
