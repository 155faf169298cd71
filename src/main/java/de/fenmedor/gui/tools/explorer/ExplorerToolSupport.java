package de.fenmedor.gui.tools.explorer;

import de.fenmedor.model.elems.Element2;

/**
 * What an explorer tool offers other tools: showing an element selected in its tree.
 */
public interface ExplorerToolSupport {

    /** Selects the element's node and scrolls it into view. */
    void selectElement(Element2 element);
}
