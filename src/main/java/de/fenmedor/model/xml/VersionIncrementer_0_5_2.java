/*
 * Upgrades a project DOM to 0.5.3 by stamping the version and then swapping data between each
 * interaction and its arrow. An arrow belongs to an interaction when its "ref" equals the
 * interaction's id; the arrow label receives the former polarity and the polarity becomes 1 or -1
 * from the label's sign.
 */
package de.fenmedor.model.xml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class VersionIncrementer_0_5_2 extends AbstractVersionIncrementer implements VersionUpgrade{

    public String getTargetVersion() {
        return "0.5.3";
    }

    public boolean upgrade(Document doc) {
        return applyVersion(doc, getTargetVersion()) && transferPolarityFromArrows(doc);                
    }
    

    /**
     * Takes the sign of each interaction's polarity from the label of its arrow
     * (+, empty or a positive number gives 1, - or a negative number gives -1)
     * and writes the former polarity into the arrow label.
     * Interactions without an arrow get polarity 1.
     */
    private boolean transferPolarityFromArrows(Document doc){
        Element root = doc.getDocumentElement();
        //id match interaction-arrow
        //direction match label
        String arrow_ref = "ref";
        
        NodeList interactions = root.getElementsByTagName("interaction");
        NodeList arrows = root.getElementsByTagName("arrow");
        
        String id, label;
        int len = interactions.getLength();
        int alen = arrows.getLength();
        for(int i = 0; i < len; i++){
            Element interaction = (Element) interactions.item(i);
            id = interaction.getAttribute("id");
            boolean arrowFound = false;
            for(int j = 0; j < alen; j++){
                Element arrow = (Element) arrows.item(j);
                String arrow_ref_id = arrow.getAttribute(arrow_ref);
                if(arrow_ref_id.equals(id)){
                    arrowFound = true;
                    label = arrow.getAttribute("label");                    
                    // The old label is saved before being overwritten, so the sign is taken from
                    // the label's previous text.
                    arrow.setAttribute("label",interaction.getAttribute("polarity"));
                    
                    // "+" or a blank label gives 1 and "-" gives -1; "0.5" and "0" give 1, "-3"
                    // gives -1. Any other non-numeric label throws NumberFormatException.
                    if( label.trim().equals("+") || label.trim().equals("") ){                        
                        label = "1";
                    }else if( label.trim().equals("-") ){
                        label = "-1";
                    }                    
                    double arrowLabel = Double.parseDouble(label);
                    
                    if(arrowLabel < 0){
                        interaction.setAttribute("polarity", "-1");                        
                    }else{
                        interaction.setAttribute("polarity", "1");
                    }                   
                    // Setting j to the arrow count ends the inner loop, so only the first arrow
                    // with a matching ref is used.
                    j = arrows.getLength();                    
                }    
            }
            
            if(! arrowFound){
                interaction.setAttribute("polarity","1");
            }
        }
        return true;
    }
}
