/*
 * Builds a two-item menu, with "standard" then "header" entries, each created by DiagramUtilities
 * for the box held in the field.
 */
package de.fenmedor.gui.tools.diagrams.kits;

import de.fenmedor.actions.DecisiveMenu;
import de.fenmedor.gui.tools.diagrams.DiagramUtilities;
import de.fenmedor.model.elems.Box;

import java.util.ArrayList;
import java.util.List;

class BoxTypeMenu extends DecisiveMenu
{

	/**
	 * Passed to every item created in buildItems; nothing in this class assigns it.
	 */
	Box box;
	
	@Override
	public List buildItems(Object[] arguments)
	{
		// The arguments array is ignored, and a new list is built on each call.
		List menuItems = new ArrayList();
		menuItems.add(DiagramUtilities.createTypeMenuItem("standard", "standard", this.box));
		menuItems.add(DiagramUtilities.createTypeMenuItem("header", "header", this.box));
		return menuItems;
	}
}
