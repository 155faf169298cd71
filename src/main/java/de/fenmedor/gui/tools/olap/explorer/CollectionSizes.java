/*
 * Null-tolerant size helper: a null collection counts as zero elements.
 */
package de.fenmedor.gui.tools.olap.explorer;

import java.util.Collection;

public final class CollectionSizes {

    private CollectionSizes() {
    }

    public static int size(Collection coll) {
        return coll == null ? 0 : coll.size();
    }
}
