/*
 * Builds a two-item menu offering the "standard" and "header" types for the box in its field,
 * ignoring the parameters passed to buildItems.
 */
package de.fenmedor.gui.tools.diagrams.kits;

import de.fenmedor.actions.DecisiveMenu;
import de.fenmedor.gui.tools.diagrams.DiagramUtilities;
import de.fenmedor.model.elems.Box;

import java.util.ArrayList;
import java.util.List;

class ExplorationKit$1 extends DecisiveMenu {
  
  Box box;
  
  @Override
  public List buildItems(Object[] params) {
    List menuList = new ArrayList();
    menuList.add(DiagramUtilities.createTypeMenuItem("standard", "standard", box));
    menuList.add(DiagramUtilities.createTypeMenuItem("header", "header", box));
    
    return menuList;
  }
}
