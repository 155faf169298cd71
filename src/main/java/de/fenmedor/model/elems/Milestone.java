/*
 * Finds the producers that depend on this milestone. It searches the model of the enclosing
 * Scenario for producers whose name matches a need factor here; without a scenario the list is
 * empty.
 */
package de.fenmedor.model.elems;

import java.util.ArrayList;
import java.util.List;

public class Milestone extends Resource {

    /** Liefert die Producer, die diesen Meilenstein benoetigen */
    public List getProducers() {
        List result = new ArrayList();
        Scenario scenario = (Scenario) this
                .getAncestorByClass(Scenario.class);
        if (scenario == null) {
            return result;
        }

        Model model = scenario.getModel();
        if (scenario != null) {
            List producers = model.findElementsByClass(Producer.class);
            for (int i = 0; i < producers.size(); i++) {
                Producer producer = (Producer) producers.get(i);
                // The need factor is looked up by producer name, and the contains check keeps each
                // producer once.
                if (getNeedFactor(producer.getName()) != null)
                    if (!result.contains(producer)) {
                        result.add(producer);
                    }
            }
        }
        return result;
    }

    /**
     * Meilensteine haben keine Extraktionsformel
     */
    public String updateExtractionFormula() {
    	return "";
    }

}
