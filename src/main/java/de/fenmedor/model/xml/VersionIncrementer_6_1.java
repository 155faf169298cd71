/*
 * Upgrades a project DOM to 6.5 by stamping the version and deleting each factorimpactconfig
 * element that is a direct child of a scenarios element; deeper ones are kept.
 */
package de.fenmedor.model.xml;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class VersionIncrementer_6_1 extends AbstractVersionIncrementer {

   private final String scenariosTag = "scenarios";
   private final String factorImpactConfigTag = "factorimpactconfig";

   public String getTargetVersion() {
      return "6.5";
   }

   public boolean upgrade(Document doc) {
      return applyVersion(doc, getTargetVersion()) && removeFactorImpactConfigs(doc);
   }

   private boolean removeFactorImpactConfigs(Document doc) {

      NodeList scenarios = doc.getDocumentElement().getElementsByTagName(
            scenariosTag);
      for (int i = 0; i < scenarios.getLength(); i++) {
         Node parent = scenarios.item(i);
         // Matches are gathered first and removed afterwards because getChildNodes is live, and
         // removing during the scan would shift indices and skip siblings.
         List toDelete = new ArrayList();
         NodeList children = parent.getChildNodes();
         for (int j = 0; j < children.getLength(); j++) {
            Node child = children.item(j);

            if (factorImpactConfigTag.equals(child.getNodeName())) {
               toDelete.add(child);
            }
         }
         for (int j = 0; j < toDelete.size(); j++) {
            parent.removeChild((Node) toDelete.get(j));
         }
      }
      return true;
   }
}
