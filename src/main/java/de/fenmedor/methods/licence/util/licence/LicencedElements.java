/*
 * Collects the project elements subject to licence limits, but only when the current version is
 * the demo version; otherwise it returns Collections.EMPTY_LIST, which is immutable, so callers
 * cannot add to it.
 */
package de.fenmedor.methods.licence.util.licence;

import de.fenmedor.methods.licence.LicenceConstants;
import de.fenmedor.model.elems.Aggregate;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Producer;
import de.fenmedor.model.elems.Project;
import de.fenmedor.model.elems.Resource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LicencedElements {

    public static List getLicensedElements(Project pProject) {
        List licencedElems = Collections.EMPTY_LIST;
        if (LicenceConstants.demoVersion.equals(LicenceConstants.getCurrentVersion())) {
            licencedElems = new ArrayList();
            List elems = pProject.findElementsByClass(Factor.class);
            //add only factors that are not aggregated
            for (int i = 0; i < elems.size(); i++) {
                Factor currentFactor = (Factor) elems.get(i);
                // A factor whose parent is an Aggregate is left out, while every Producer and
                // Resource is added afterwards, so the list holds such factors first, then
                // producers, then resources.
                if (!(currentFactor.getParentElement() instanceof Aggregate))
                    licencedElems.add(currentFactor);
            }
            elems = pProject.findElementsByClass(Producer.class);
            licencedElems.addAll(elems);
            elems = pProject.findElementsByClass(Resource.class);
            licencedElems.addAll(elems);
        }
        return licencedElems;
    }

}
