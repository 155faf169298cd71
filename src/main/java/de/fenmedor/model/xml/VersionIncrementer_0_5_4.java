/*
 * Upgrades a project DOM to 0.5.5. After the version stamp, any model or simulation whose timeUnit
 * is not in ISimulation.timeUnitNames gets "nounit". Each inputmanip's ref is then changed from an
 * xyseries id to the id of the factor containing that xyseries. The three steps after applyVersion
 * each return true.
 */
package de.fenmedor.model.xml;

import de.fenmedor.methods.sysdyn.ISimulation;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class VersionIncrementer_0_5_4 extends AbstractVersionIncrementer{

    public String getTargetVersion() {
        return "0.5.5";
    }

    public boolean upgrade(Document doc) {
        return applyVersion(doc, getTargetVersion()) && normalizeModelUnits(doc) && normalizeSimulationUnits(doc) && relinkInputManips(doc);
    }

    /**
     * Exact, case-sensitive match against the known names.
     */
    private boolean isValidTimeUnit(String unit){
        boolean valid = false;
        for(int i = 0; i < ISimulation.timeUnitNames.length; i++){
            if(ISimulation.timeUnitNames[i].equals(unit)){
                valid = true;
                break;
            }
        }
        return valid;
    }
    
    private boolean normalizeSimulationUnits(Document doc){
        NodeList simulations = doc.getDocumentElement().getElementsByTagName("simulation");
        int len = simulations.getLength();
        
        for(int i = 0 ; i < len; i ++){
            Element simulation = (Element) simulations.item(i);
            if(! isValidTimeUnit(simulation.getAttribute("timeUnit"))){
                simulation.setAttribute("timeUnit", "nounit");
            }
        }
        return true;
    }

    private boolean normalizeModelUnits(Document doc){
        NodeList models = doc.getDocumentElement().getElementsByTagName("model");
        int len = models.getLength();
        
        for(int i = 0 ; i < len; i ++){
            Element model = (Element) models.item(i);
            if(! isValidTimeUnit(model.getAttribute("timeUnit"))){
                model.setAttribute("timeUnit", "nounit");
            }
        }
        return true;
        
    }
    
    /**
     * Points the ref of each inputmanip at the factor that owns the referenced
     * xyseries instead of the xyseries id.
     */
    private boolean relinkInputManips(Document doc){
        boolean success = true;
        Element root = doc.getDocumentElement();
        
        NodeList inputmanips = root.getElementsByTagName("inputmanip");
        NodeList factors = root.getElementsByTagName("factor");
        
        //pair input manips to factors
        
        for(int i = 0; i < inputmanips.getLength(); i++){
            Element manip = (Element) inputmanips.item(i);
            String ref = manip.getAttribute("ref");
            Element correspondingFactor = null;
            // Factors are scanned in document order and all xyseries below each one are checked;
            // the labelled break stops at the first factor holding a match, so the cost is one
            // pass over the xyseries per inputmanip.
            FACTORSEARCH: for(int j = 0; j < factors.getLength(); j++){
                Element factor = (Element) factors.item(j);
                NodeList xys = factor.getElementsByTagName("xyseries");
                for(int k = 0; k < xys.getLength(); k++){
                    Element xy = (Element) xys.item(k);
                    if(xy.getAttribute("id").equals(ref)){
                        correspondingFactor = factor;
                        break FACTORSEARCH;
                    }
                }
            }
        
            // A manip whose ref matches no xyseries keeps its ref.
            if(correspondingFactor != null){
                manip.setAttribute("ref", correspondingFactor.getAttribute("id"));
            }
        }
        return success;
    }
}
