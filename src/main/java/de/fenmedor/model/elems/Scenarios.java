/*
 * Holds scenario elements and one default scenario, which is taken from the first Scenario child
 * when none was set, and adds it to the group's property names.
 */
package de.fenmedor.model.elems;

import de.fenmedor.i18n.I18N;
import de.fenmedor.model.OverlayMap;
import de.fenmedor.model.visitors.ElementVisitor2;

import java.util.List;
import java.util.Map;

public class Scenarios extends Group
{
  private static final String[] extraPropertyNames = { "defaultScenario", "BCIX" };
  private Scenario defaultScenario;
  
  
  // ==========================================================================
  // Property
  // ==========================================================================
  @Override
  public Map getPropertyNames()
  {
    // The overlay is built once and cached, so later calls reuse it.
    if(propertyNameMap == null)
      propertyNameMap = new OverlayMap(super.getPropertyNames(), extraPropertyNames);
   
    return propertyNameMap;
  }
  
  
  public Scenarios()
  {
    setName(I18N.get("Model").getString("Scenarios.default_name"));
  }
  
  
  public Scenario getDefaultScenario()
  {
    if(defaultScenario == null)
    {
      // With no Scenario child this returns null; once found, the choice is cached and later
      // additions don't change it.
      List c = getElementsByClass(Scenario.class);
      if(!c.isEmpty())
        defaultScenario = (Scenario) c.get(0);
    }
    return defaultScenario;
  }
  
  
  
  public void setDefaultScenario(Scenario s)
  {
    // The getter runs first, so the reported old value is the resolved default rather than a null
    // field.
    Scenario before = getDefaultScenario();
    defaultScenario = s;
    handlePropertyChange("defaultScenario", before, s);
  }

  @Override
  public void accept(ElementVisitor2 v)
  {
    v.visitScenarios(this); 
  }


}
