/*
 * Upgrades a project DOM to 0.5.2. The version is stamped first; then each scenario gets a new
 * simcockpit before its simulation holding one generated chart per curvegroup of the old chart
 * plus the old chart's loose curves, and that chart is removed. Finally every interaction polarity
 * is scaled by 100 to an integer. Ids for new elements are the project's id prefix plus this
 * instance's counter, which runs across all scenarios.
 */
package de.fenmedor.model.xml;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class VersionIncrementer_0_5_1 extends AbstractVersionIncrementer implements VersionUpgrade{

    private String defaultXPos = "10";
    private String defaultYPos = "10";
    private Integer chartPosition;
    /**
     * Chart i of a simcockpit is placed at ((i + 1) * 20, (i + 1) * 20), so the third chart sits
     * at 60, 60; the default positions set just before are overwritten.
     */
    private int chartSpacing = 20; 
 
	private String idPrefix;
    private int idCounter = 0;
    
    public String getTargetVersion() {
        return "0.5.2";
    }

    public boolean upgrade(Document doc) {        
        idPrefix = XmlProjectIds.getIdPrefix(doc);
        return 
        applyVersion(doc,getTargetVersion()) && wrapScenarioCharts(doc) && scalePolarities(doc);                         
    }
    
    
    /**
     * Multiplies the polarity of every interaction by 100 and truncates it to an integer.
     */
    private boolean scalePolarities(Document doc){
        Element root = doc.getDocumentElement();
        NodeList interactions = root.getElementsByTagName("interaction");
        for(int i = 0; i< interactions.getLength(); i++){
            Element interaction = (Element) interactions.item(i);
            // The int cast truncates toward zero: "0.5" gives 50, "-0.337" gives -33. A
            // non-numeric polarity throws NumberFormatException.
            interaction.setAttribute("polarity", String.valueOf((int) (Double.parseDouble(interaction.getAttribute("polarity"))*100d)));
        }
        return true;
    }

    /**
     * Inserts a simcockpit into each scenario. Every curvegroup of the old chart gets
     * its own chart inside the simcockpit, loose curves are appended to the simcockpit
     * directly and the old chart is removed.
     */
    private  boolean wrapScenarioCharts(Document doc){
        boolean success = true;
        Element root = doc.getDocumentElement();
        NodeList sci = root.getElementsByTagName("scenario");
        for(int i = 0; i< sci.getLength(); i++){
            Element scenario = (Element) sci.item(i);            
            Element simcockpit = doc.createElement("simcockpit");
            simcockpit.setAttribute("id", nextId());
            // vor simulation einfügen
            scenario.insertBefore(simcockpit, scenario.getElementsByTagName("simulation").item(0));
            // Collected into a plain list before any move, since appendChild detaches each group
            // from the old chart.
            List curveGroups = findChartChildren(scenario, "curvegroup");
            attachCurvesToCharts(doc, simcockpit, findChild(scenario, "chart"), curveGroups);
            
            // add other curves directly to the simcockpit
            List curves = findChartChildren(scenario, "curve");
            
            // The success flag reflects only the last scenario; a document without scenarios
            // returns true.
            if(curves != null && curves.size() != 0){
                success = appendAll(curves, simcockpit);
            }else{
                success = true;
            }
            
            //remove old chart
            if((Element) findChild(scenario, "chart") != null){
                scenario.removeChild(findChild(scenario, "chart"));
            }
        }
        return success;
    }
    
    
    /*
     * Wraps each curve group in a new chart appended to the simcockpit.
     */
    private boolean attachCurvesToCharts(Document doc,Element simcockpit,  Node defaultDefinitions,List curveGroups){
        // True when there are no groups; otherwise true only if defaultDefinitions is an Element
        // and a chart was made. Each chart copies domainAxisLabel, numberformat and ref from the
        // old chart and is 300 by 280.
        boolean success = false;
        if(curveGroups == null || curveGroups.size() == 0){
            return true;
        }       
        for(int i = 0; i < curveGroups.size(); i++){
            Element chart = doc.createElement("chart");
            if(defaultDefinitions instanceof Element){
                chart.setAttribute("id", nextId());
                chart.setAttribute("domainAxisLabel", ((Element) defaultDefinitions).getAttribute("domainAxisLabel"));
                chart.setAttribute("numberformat", ((Element) defaultDefinitions).getAttribute("numberformat"));                
                chart.setAttribute("ref", ((Element) defaultDefinitions).getAttribute("ref"));
                chart.setAttribute("xpos",defaultXPos);
                chart.setAttribute("ypos",defaultYPos);
                
                chartPosition = new Integer((i + 1) * chartSpacing);
                chart.setAttribute("xpos", chartPosition.toString());
                chart.setAttribute("ypos", chartPosition.toString());
                chart.setAttribute("width", new Integer(300).toString());
                chart.setAttribute("height", new Integer(280).toString());
                
                chart.appendChild((Node) curveGroups.get(i));
                simcockpit.appendChild(chart);
                success = true;
            }           
        }
        return success;
    }
    
    /**
     * Returns null when the parent has no direct chart child; with several charts only the last
     * one's children are returned. Callers treat null like an empty list.
     */
    private List findChartChildren(Node parent, String accessor){
        List curves = null;        
        NodeList nl = parent.getChildNodes();
        for(int i = 0; i < nl.getLength(); i++){
            String nodeName = nl.item(i).getNodeName();
            if("chart".equals(nodeName)){
                curves = collectChildren(nl.item(i),accessor);
            }
        }
        return  curves;
    }
    
    /**
     * Gathers the matching direct children into an ArrayList, which does not shift when those
     * nodes are later moved, unlike a live NodeList.
     */
    private List collectChildren(Node chart, String stringAccessor){
        NodeList nl = chart.getChildNodes();
        List matching = new ArrayList();
        for(int i = 0; i < nl.getLength(); i++){
            String nodeName = nl.item(i).getNodeName();
            if(stringAccessor.equals(nodeName)){
                matching.add(nl.item(i));
            }
           
        }
        return matching;
    }
    
    /**
     * True when at least one node was moved under appendRoot, false for an empty list.
     */
    private boolean appendAll(List appendChilds, Element appendRoot){
        boolean success = false;
        for(int i =0; i< appendChilds.size(); i++){
            appendRoot.appendChild((Node) appendChilds.get(i));
            success = true;
        }
        return success;
    }
    
    /**
     * Returns the last direct child with that name, or null.
     */
    private Node findChild(Node parent, String stringAccessor){
        Node doc = null;        
        NodeList nl = parent.getChildNodes();
        for(int i = 0; i < nl.getLength(); i++){
            String nodeName = nl.item(i).getNodeName();
            if(stringAccessor.equals(nodeName)){
                doc = nl.item(i);
            }
        }
        return doc;
    }
    
    private String nextId(){
		return idPrefix + idCounter++;		
	}
    
}
