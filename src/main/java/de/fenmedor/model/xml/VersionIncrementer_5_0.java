/*
 * Upgrades a project DOM to 5.5 by stamping the version and appending to the root a "sign" child
 * with id "VI". Its verify attribute holds a string encrypted with jasypt's BasicTextEncryptor.
 * The plaintext repeats the licence user name, serial number and machine id three times, between
 * fixed tokens joined by "___".
 */
package de.fenmedor.model.xml;

import de.fenmedor.ModelerSettings;
import de.fenmedor.ResourceLoader;
import de.fenmedor.methods.licence.model.LicenceKeys;
import de.fenmedor.methods.licence.util.licence.MachineFingerprint;

import java.util.logging.Level;

import org.jasypt.util.text.BasicTextEncryptor;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class VersionIncrementer_5_0 extends AbstractVersionIncrementer{
    
    /**
     * Built once when the instance is created, from the licence settings and machine id at that
     * moment.
     */
    private String licenseInfo = ModelerSettings.getLicenceUserName()
    +" "+ ModelerSettings.getLicenceSerialNumber() + " "
    + MachineFingerprint.getMachineId();
    
    public String getTargetVersion(){
        return "5.5";
    }
    
    private final String modelTag = "model";
    private final String signTag = "sign";
    private final String producerTag = "producer";
    private final String milestoneTag = "milestone";
    private final String nonlevelResourceTag = "nonlevelresource";
    private final String resourceTag = "resource";    
    private final String verifyTag = "verify";
    private final String staticImpactTag = "staticImpact";
    private final String formulaTextTag = "formulaText";
    
    public boolean upgrade(Document doc){
        return applyVersion(doc, getTargetVersion()) && addVerificationSignature(doc);
                
    }
    
    
    private boolean addVerificationSignature(Document doc){
        String verifyString = 
            " empty"+"___"+ licenseInfo  
            +"___"+ licenseInfo  
            +"___"+ licenseInfo 
            +"___"+ "onceThisWasTheProjectHash"
            +"___"+ "ad87109bfff0765f4dd8cf4943b04d16a4070fea" +"___"+ "all "; 
        String verify;
        
        Element root = doc.getDocumentElement();
        // Set before encryption, so on failure the root keeps this attribute while no sign child
        // is added.
        root.setAttribute(signTag,"nSet");
        
        Element verifySubSign = doc.createElement(signTag);
        verifySubSign.setAttribute("id", "VI");
        
        try {
            BasicTextEncryptor encryptor = new BasicTextEncryptor();
            // The password is the default modulus followed by the "templatePw" licence string.
            encryptor.setPassword(LicenceKeys.getDefaultModulus() + ResourceLoader.getLicenceString("templatePw"));            
            verify = encryptor.encrypt(verifyString);
        } catch (Exception e) {
            logger.log(Level.INFO, "Incrementer_5_0: Could not encrypt correctly !");
            return false;
        }
        verifySubSign.setAttribute(verifyTag,verify);
        root.appendChild(verifySubSign);
        return true;
    }
}
