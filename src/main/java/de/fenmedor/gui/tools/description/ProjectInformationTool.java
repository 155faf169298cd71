/*
 * Single-sheet tool that shows project information: lookup maps any element to the first
 * Description element of its project, and instantiateSheet wraps a ProjectInformationControl bound
 * to that description in a SheetAdapter.
 */
package de.fenmedor.gui.tools.description;

import de.fenmedor.gui.controls.Control;
import de.fenmedor.gui.tools.AbstractSingleSheetTool;
import de.fenmedor.gui.tools.ISheet;
import de.fenmedor.gui.tools.SheetAdapter;
import de.fenmedor.model.elems.Description;
import de.fenmedor.model.elems.Element2;

/**
 * Tool to show project information.
 *
 *
 */
public class ProjectInformationTool extends AbstractSingleSheetTool
    implements ProjectInformationToolMarker {


    /** {@inheritDoc}. */
	@Override
    public void initialize() {
        super.initialize();
    }


    /** Create a new sheet. */
    @Override
	protected ISheet instantiateSheet(final Object key) {
        Control control = new ProjectInformationControl();
        // Setting the abstraction registers the control on the description and its project and
        // fills the label at once.
        control.setAbstraction(key);
        return new SheetAdapter(this, control);
    }

    /** {@inheritDoc}. */
	@Override
    public Object lookup(final Object info) {
        if (info instanceof Element2) {
            // Throws IndexOutOfBoundsException if the project has no Description element.
            return (Description) ((Element2) info).getProject().getElementsByClass(
                Description.class).get(0);
        }
        // Input that is not an element, null included, gets no description.
        return null;
    }



}
