/*
 * Reads the licence XML that the settings point to and returns its details as a nine-slot string
 * array, and keeps the file's list of running machine instances up to date. getLicenceInfo checks
 * the DATA digest against the decrypted SIGNATURE. It then checks the dates, version, type, user
 * and serial, and builds a readable summary. Any failed check falls back to the demo edition, sets
 * the shared status code in LicenceVersions and shows a dialog. addInstance and removeInstance
 * both go through updateInstanceRecords. It edits the instance entries, keeps the digest of their
 * count in step, and writes the document back to a local or SMB path.
 */
package de.fenmedor.methods.licence;

import de.fenmedor.ModelerSettings;
import de.fenmedor.ResourceLoader;
import de.fenmedor.gui.DialogFactory;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.licence.model.LicenceKeys;
import de.fenmedor.methods.licence.util.LicenceCrypto;
import de.fenmedor.methods.licence.util.licence.MachineFingerprint;
import de.fenmedor.util.XmlUtil;

import java.io.File;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.logging.Level;
import java.util.logging.Logger;

import jcifs.smb.SmbFile;

import org.jasypt.util.text.BasicTextEncryptor;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LicenceChecker {

	/**
	 * A single logger, named after the package, shared by every method here.
	 */
	public static Logger logger = Logger.getLogger(LicenceChecker.class.getPackage().getName());
	
	/**
	 * Returns slots 0 edition or demo, 1 version, 2 start, 3 end, 4 type, 5 encoded user, 6
	 * encoded serial, 7 instances and 8 summary text. Most failed checks do not return early: they
	 * set slot 0 to demo and status 3, show a message and carry on. A bad file can therefore raise
	 * several dialogs, and the status may be reset to 0 by a later signature match. Any exception
	 * ends the checks with status 8.
	 */
	public static String[] getLicenceInfo(){
		
		boolean de = ModelerSettings.getUserLanguage().toLowerCase().equals("de");
		String myVersion = "";
		
		DialogFactory df = new DialogFactory(null);

		// Slot 0 starts as demo, and the other slots stay empty unless their checks are reached.
		String[] retData = {LicenceVersions.demoVersion, "","","","","","","",""};
	
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat sdf_en = new SimpleDateFormat("MM-dd-yyyy");
		SimpleDateFormat sdf_de = new SimpleDateFormat("dd.MM.yyyy");
		
		NodeList licenceInfo = null;
		NodeList nlEdition;
		NodeList nlSignature;
		
		// A missing or unreadable file yields null, and the demo result is returned at once
		// without reading further.
		Document xmlLicence = XmlUtil.loadDocument(ModelerSettings.getLicenceFileObject());
		
		if(xmlLicence != null){
			nlEdition = xmlLicence.getElementsByTagName("EDITION");
			nlSignature = xmlLicence.getElementsByTagName("SIGNATURE");
		}else{
			retData[0] = LicenceVersions.demoVersion;
			LicenceVersions.setStatusCode(3);
			df.showTextMessage(I18N.get("GUI").getString("ClientLicenceFileMain.XMLError")+" (Removed)");
			return retData;
		}

			
		String myEdition;
		String mySignature = null;
		String xmlSignature = null;
		String myXML;
		String comment = "";
		String infoString="";
		String myLicenceVersion = LicenceVersions.demoVersion;
		
		// All three dates start as "now", so the summary can still be formatted if START or END is
		// missing.
		GregorianCalendar myCal = new GregorianCalendar();
		Date myDate = myCal.getTime();
		Date myBegin = myCal.getTime();
		Date myEnd = myCal.getTime();
		try {
			
			// Slot 0 takes the raw EDITION text before mapping, so a known edition keeps its file
			// text there. Only an unknown name is replaced by demo. If the tag is absent or
			// repeated, slot 0 keeps its demo value and no dialog is shown.
			if(nlEdition.getLength() == 1){
				myEdition = nlEdition.item(0).getTextContent();
				retData[0] = myEdition;
				// Only STANDARD uses a prefix match, so any text beginning "STANDARD Edition" maps
				// to it; every other edition must match exactly.
				if(myEdition.startsWith("STANDARD Edition")) myLicenceVersion = LicenceVersions.standardVersion;
				else if(myEdition.equals("STUD_STANDARD Edition")) myLicenceVersion  = LicenceVersions.studentsStandardVersion;
				else if(myEdition.equals("EDU_STANDARD Edition")) myLicenceVersion = LicenceVersions.educationalStandardVersion;
				else if(myEdition.equals("STARTER Edition")) myLicenceVersion = LicenceVersions.starterVersion;
				else if(myEdition.equals("STUD_STARTER Edition")) myLicenceVersion = LicenceVersions.studentsStarterVersion;
				else if(myEdition.equals("EDU_STARTER Edition")) myLicenceVersion = LicenceVersions.educationalStarterVersion;
				else if(myEdition.equals("RESELLER_BMM Edition")) myLicenceVersion = LicenceVersions.resellerBmmVersion;
				else if(myEdition.equals("BI_PALO Edition")) myLicenceVersion = LicenceVersions.olapVersion;
				else if(myEdition.equals("BI_SAP_SSAS Edition")) myLicenceVersion = LicenceVersions.olapSapSsasVersion;
				else if(myEdition.equals("BI_SAP_PALO Edition")) myLicenceVersion = LicenceVersions.olapSapPaloVersion;
				else if(myEdition.equals("BI_SAP Edition")) myLicenceVersion = LicenceVersions.olapSapVersion;
				else if(myEdition.equals("BI_SSAS_PALO Edition")) myLicenceVersion = LicenceVersions.olapSsasPaloVersion;
				else if(myEdition.equals("BI_SSAS Edition")) myLicenceVersion = LicenceVersions.olapSsasVersion;	
				else if(myEdition.equals("BI_SAP_SSAS_PALO Edition")) myLicenceVersion = LicenceVersions.olapSapSsasPaloVersion;
				else if(myEdition.equals("STUD_BI Edition")) myLicenceVersion = LicenceVersions.studentsOlapVersion;
				else if(myEdition.equals("EDU_BI Edition")) myLicenceVersion = LicenceVersions.educationalOlapVersion;
				else if(myEdition.equals("PROCESS_BI_PALO Edition")) myLicenceVersion = LicenceVersions.processOlapVersion;
				else if(myEdition.equals("PROCESS_BI_SAP Edition")) myLicenceVersion = LicenceVersions.processOlapSapVersion;
				else if(myEdition.equals("PROCESS_BI_SSAS Edition")) myLicenceVersion = LicenceVersions.processOlapSsasVersion;
				else if(myEdition.equals("PROCESS_BI_SAP_PALO Edition")) myLicenceVersion = LicenceVersions.processOlapSapPaloVersion;
				else if(myEdition.equals("PROCESS_BI_SAP_SSAS Edition")) myLicenceVersion = LicenceVersions.processOlapSapSsasVersion;
				else if(myEdition.equals("PROCESS_SSAS_PALO Edition")) myLicenceVersion = LicenceVersions.processOlapSsasPaloVersion;
				else if(myEdition.equals("PROCESS_BI_SAP_SSAS_PALO Edition")) myLicenceVersion = LicenceVersions.processOlapSapSsasPaloVersion;
				else if(myEdition.equals("STUD_PROCESS_BI Edition")) myLicenceVersion = LicenceVersions.studentsProcessOlapVersion;
				else if(myEdition.equals("EDU_PROCESS_BI Edition")) myLicenceVersion = LicenceVersions.educationalProcessOlapVersion;
				else if(myEdition.equals("EDU_PROCESS Edition")) myLicenceVersion = LicenceVersions.educationalProcessVersion;
				else if(myEdition.equals("STUD_PROCESS Edition")) myLicenceVersion = LicenceVersions.studentsProcessVersion;
				else if(myEdition.equals("PROCESS Edition")) myLicenceVersion = LicenceVersions.processVersion;
				else {
					retData[0] = LicenceVersions.demoVersion;
					LicenceVersions.setStatusCode(3);
					df.showTextMessage(I18N.get("GUI").getString("ClientLicenceFileMain.XMLError")+" (Edition)");
				}


			}

			// The edition list variable is reused for each further tag lookup; from here on it
			// just holds the latest lookup.
			nlEdition = xmlLicence.getElementsByTagName("DATA");
			
			if(nlEdition.getLength() == 1) {				
				myXML = nlEdition.item(0).getTextContent();				
				// Newlines are stripped before hashing, so line wrapping of DATA in the file does
				// not change the digest.
				myXML = myXML.replace("\n", ""); 				
				mySignature = LicenceCrypto.digest(myXML + "mark", "MD5");				
			}else {
				retData[0] = LicenceVersions.demoVersion;
				LicenceVersions.setStatusCode(3);
				df.showTextMessage(I18N.get("GUI").getString("ClientLicenceFileMain.XMLError")+" (Verify)");				
			}

			nlEdition = xmlLicence.getElementsByTagName("VERSION");

			if(nlEdition.getLength() == 1){
				myVersion = nlEdition.item(0).getTextContent();
			} else{
				retData[0] = LicenceVersions.demoVersion;
				LicenceVersions.setStatusCode(3);
				df.showTextMessage(I18N.get("GUI").getString("ClientLicenceFileMain.XMLError")+" (Version)");				
			}
			
			if(nlSignature.getLength() == 1) {
				
				xmlSignature = nlSignature.item(0).getTextContent();
				
				try {
					BasicTextEncryptor te = new BasicTextEncryptor();
					// The decryption password joins the default modulus with the VERSION text. A
					// VERSION that differs from the one used when the file was written makes
					// decryption fail here.
					te.setPassword(LicenceKeys.getDefaultModulus()+myVersion);
					xmlSignature = te.decrypt(xmlSignature);
				} catch (Exception e) {
					// When the jasypt decryption throws, the cipher-based decryption with the
					// request key's exponent and modulus is tried instead.
					xmlSignature = LicenceCrypto.decryptCiphers(xmlSignature, LicenceKeys.getExponent(LicenceKeys.createLicenceRequest(0).keyData), LicenceKeys.getModulus(LicenceKeys.createLicenceRequest(0).keyData));						
					logger.log(Level.INFO, "Old Decryption used");
				}	
			}else{
				retData[0] = LicenceVersions.demoVersion;
				LicenceVersions.setStatusCode(3);
				df.showTextMessage(I18N.get("GUI").getString("ClientLicenceFileMain.XMLError")+" (Verify 2)");					
			}
			
			// All later checks run only when the computed DATA digest equals the decrypted
			// signature; otherwise the licence is rejected as unverified.
			if(mySignature.equals(xmlSignature)){
				LicenceVersions.setStatusCode(0);

				nlEdition = xmlLicence.getElementsByTagName("START");
				if(nlEdition.getLength()==1){
					infoString=nlEdition.item(0).getTextContent();
					myBegin = sdf.parse(infoString);
					retData[2] = infoString;

					nlEdition = xmlLicence.getElementsByTagName("END");
					if(nlEdition.getLength()==1){
						infoString=nlEdition.item(0).getTextContent();
						retData[3] = infoString;
						myEnd = sdf.parse(infoString);

						// Outside the window on either side: today before START or after END both
						// count as expired.
						if(myDate.after(myEnd) || myDate.before(myBegin)){
							retData[0] = LicenceVersions.demoVersion;
							LicenceVersions.setStatusCode(3);
							df.showTextMessage(I18N.get("GUI").getString("ClientLicenceFileMain.Expire"));																	
						}
					}else{
						retData[0] = LicenceVersions.demoVersion;
						LicenceVersions.setStatusCode(3);
						df.showTextMessage(I18N.get("GUI").getString("ClientLicenceFileMain.XMLError")+" (Date)");																	
					}
				} else{
					retData[0] = LicenceVersions.demoVersion;
					LicenceVersions.setStatusCode(3);
					df.showTextMessage(I18N.get("GUI").getString("ClientLicenceFileMain.XMLError")+" (Date 1)");					
				}

				
				// nlEdition still holds the END list when START was present, or the START list
				// otherwise.
				if(nlEdition.getLength()==1){
					
					retData[1] = myVersion;
					
					try{
						
						// Example: licence "4.9" with local "5.0" is below and rejected. Licence
						// "5.2" is at least 5.0 + 0.1, so slot 1 becomes "5.0+". Licence "5.05"
						// leaves slot 1 as "5.05".
						double internalVersion = Double.valueOf(myVersion.trim());
						double localVersion = Double.valueOf(ResourceLoader.getInternalVersion());
						if(internalVersion < localVersion) {
							retData[0] = LicenceVersions.demoVersion;
							LicenceVersions.setStatusCode(3);
							df.showTextMessage(I18N.get("GUI").getString("ClientLicenceFileMain.OtherVersionLicenced_{0}" , myVersion));											
						}else if (internalVersion >= localVersion + 0.1){
							retData[1] = ResourceLoader.getInternalVersion()+"+";
						}
					} catch (Exception e) {
						// als "nummer" gar nicht dekodierbar
						if(!retData[1].equals(ResourceLoader.getInternalVersion())) {
							retData[0] = LicenceVersions.demoVersion;
							LicenceVersions.setStatusCode(3);
							df.showTextMessage(I18N.get("GUI").getString("ClientLicenceFileMain.OtherVersionLicenced_{0}" , myVersion + " Error decoding Value"));	
							logger.log(Level.SEVERE, "Error decoding version from Licencefile: " + e.getMessage());
						}
					}
				} else{
					retData[0] = LicenceVersions.demoVersion;
					LicenceVersions.setStatusCode(3);
					df.showTextMessage(I18N.get("GUI").getString("ClientLicenceFileMain.XMLError")+" (Version)");									
				}

				
				nlEdition = xmlLicence.getElementsByTagName("TYPE");
				if(nlEdition.getLength() == 1){
					retData[4] = nlEdition.item(0).getTextContent();
					// A licence of type SERVER is refused in this client.
					if(retData[4].equals("SERVER")) {
						retData[0] = LicenceVersions.demoVersion;
						LicenceVersions.setStatusCode(3);
						df.showTextMessage(I18N.get("GUI").getString("ClientLicenceFileMain.XMLError")+" (SERVER LICENCE!)");									
					}
				}
				
				nlEdition = xmlLicence.getElementsByTagName("USER");
				if(nlEdition.getLength() == 1){
					retData[5]=nlEdition.item(0).getTextContent();
					
					// The stored user is base64-decoded before comparing it with the configured
					// name. The serial is checked only when the user matches.
					if(!LicenceCrypto.base64Convert(retData[5],false).equals(ModelerSettings.getLicenceUserName())) {
						retData[0] = LicenceVersions.demoVersion;
						LicenceVersions.setStatusCode(3);
						df.showTextMessage(I18N.get("GUI").getString("ClientLicenceFileMain.RegisterUser"));											
					}else{
						nlEdition = xmlLicence.getElementsByTagName("SERIAL");
						if(nlEdition.getLength() == 1){
							retData[6]=nlEdition.item(0).getTextContent();
		
							if(!LicenceCrypto.base64Convert(retData[6],false).equals(ModelerSettings.getLicenceSerialNumber())) {
								retData[0] = LicenceVersions.demoVersion;
								LicenceVersions.setStatusCode(3);
								df.showTextMessage(I18N.get("GUI").getString("ClientLicenceFileMain.RegisterUser"));											
							}
						}else{
							retData[0] = LicenceVersions.demoVersion;
							LicenceVersions.setStatusCode(3);
							df.showTextMessage(I18N.get("GUI").getString("ClientLicenceFileMain.XMLError")+" (Serial)");													
						}
					}
				} else{
					retData[0] = LicenceVersions.demoVersion;
					LicenceVersions.setStatusCode(3);
					df.showTextMessage(I18N.get("GUI").getString("ClientLicenceFileMain.XMLError")+" (Username)");																	
				}
				
				nlEdition = xmlLicence.getElementsByTagName("INSTANCES");
				if(nlEdition.getLength() == 1){
					try{
						// A missing INSTANCES tag rejects the licence; when present, its trimmed
						// text is stored as is.
						retData[7]=nlEdition.item(0).getTextContent().trim();
					}catch(NumberFormatException e){
						retData[7] = "1"; // 1 is default
					}
				} else{
					retData[0] = LicenceVersions.demoVersion;
					LicenceVersions.setStatusCode(3);
					df.showTextMessage(I18N.get("GUI").getString("ClientLicenceFileMain.XMLError")+" (Instances)");																	
				}
				
				nlEdition = xmlLicence.getElementsByTagName("ABOUT");
				if(nlEdition.getLength() == 1){
					String infos = nlEdition.item(0).getTextContent().trim();
					// ABOUT may hold two texts split by "###". Example: "A###B" gives "A" for
					// German and "B" otherwise; with no separator, both languages get the whole
					// text.
					String[] theInfos = infos.split("###");
					
					String about = theInfos[0];
					if(!de && theInfos.length>1) {
						about = theInfos[1];
					}
					
					if(!about.equals("")){
						comment = about;
						// Only for the type "educational" (any case) is the about text also shown
						// as a dialog.
						if(retData[4].toLowerCase().equals("educational")) {
							df.showTextMessage(comment);	
						}					
						comment += "\n";
					}
				}
				
				// The summary uses the dd.MM.yyyy date format for German and MM-dd-yyyy otherwise,
				// with the start and end dates from above.
				if(de) {
					retData[8] = comment + "\nLizenz:\n"+LicenceVersions.describeEdition(myLicenceVersion)+"\nVersion: " + retData[1] + "\n" + retData[4] + "\nGültig von " + sdf_de.format(myBegin) + " bis " + sdf_de.format(myEnd);
				}else {
					retData[8] = comment + "\nLicence:\n"+LicenceVersions.describeEdition(myLicenceVersion)+"\nVersion: " + retData[1] + "\n" + retData[4] + "\nValid from " + sdf_en.format(myBegin) + " to " + sdf_en.format(myEnd);
				}
			}else{
				retData[0] = LicenceVersions.demoVersion;
				LicenceVersions.setStatusCode(3);
				df.showTextMessage(I18N.get("GUI").getString("ClientLicenceFileMain.XMLError")+" (Verify 4)");									
			}
			

		}catch (Exception e) {
			e.printStackTrace();
			retData[0] = LicenceVersions.demoVersion;
			LicenceVersions.setStatusCode(8);
			df.showTextMessage(I18N.get("GUI").getString("ClientLicenceFileMain.XMLError")+" (ERROR)");	
		}

			
		return retData;

	}
	
		
	/**
	 * deleteInstance removes this machine's entry; otherwise the entry is added, limited to
	 * maxInstances. Returns true when nothing needed saving or the save succeeded. It also returns
	 * true on delete when the container is absent, and false on any tamper finding, a full list or
	 * a failed save.
	 */
	private static boolean updateInstanceRecords(boolean deleteInstance, int maxInstances) {

		File checkFile = new File(System.getProperty("user.dir")+File.separator+"FenmedorModeler.lic");
		// A licence file named this way in the working directory skips all instance tracking and
		// counts as success.
		if (checkFile.exists()) return true; // skip test in case of file direct licence
		
		int setIt = 0;
		Date myDate = new GregorianCalendar().getTime();
		DialogFactory df = new DialogFactory(null);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		
		// get Machine Id
		String machineId = MachineFingerprint.getMachineId();
		
		// get XML
		NodeList licenceInfo = null;
		NodeList nlSerialStuff;
		Document xmlLicence = XmlUtil.loadDocument(ModelerSettings.getLicenceFileObject());
		
		if(xmlLicence != null){
			
			// Instance entries live under this container. Without it, adding is refused with a
			// message, while removing simply succeeds.
			nlSerialStuff = xmlLicence.getElementsByTagName("SECNATSNI");
			if(nlSerialStuff.getLength()==0) {
				if(deleteInstance) return true;
				try {
					df.showTextMessage(I18N.get("GUI").getString("ClientLicenceFileMain.Tamper Instances removed."));
					
				}catch(Exception e1) {
					logger.log(Level.INFO,"setInstance: "+e1.getMessage());
				}
				return false;
			}
			
			// The first container found is the parent that entries and the "no" element are added
			// to and removed from.
			Node backbone = nlSerialStuff.item(0);
						
			// check verification of number field "no"
			nlSerialStuff = xmlLicence.getElementsByTagName("no");
			// The "no" element holds a digest of the entry count plus "mark". Without exactly one,
			// the file is treated as tampered.
			if(nlSerialStuff.getLength()==1) {	
				
				// Get Number
				String numberToken = nlSerialStuff.item(0).getTextContent();
				
				// remove number token
				backbone.removeChild(nlSerialStuff.item(0));			
				
				// now check number
				nlSerialStuff = xmlLicence.getElementsByTagName("ecnatsni");
				try {
					// Example: with three entries, the digest of "3mark" must equal the stored
					// token. If digest computation throws, this check is skipped.
					String number = LicenceCrypto.digest(String.valueOf(nlSerialStuff.getLength())+"mark", "MD5");
					if(!number.equals(numberToken)) {
						df.showTextMessage(I18N.get("GUI").getString("ClientLicenceFileMain.Tamper Number changed."));
						return false;							
					}
				}catch(Exception e) {								
				}
				
				// Set when an entry equals this machine's id. An already present machine is
				// neither added again nor counted against the limit.
				boolean deleted = false;
				// either write of delete
				for(int i=0;i<nlSerialStuff.getLength();i++) {
					String id = nlSerialStuff.item(i).getTextContent();
					if(id.equals(machineId)) {
						deleted = true;
						if(deleteInstance) {
							backbone.removeChild(nlSerialStuff.item(i));
							setIt=1;
						}	
					}
				}
				
				if(!deleteInstance && !deleted){
					
					// getElementsByTagName returns a live list, so the second length check sees
					// entries pruned here.
					if(nlSerialStuff.getLength() >= maxInstances) {
						removeExpiredInstances(backbone, nlSerialStuff);
					}
					
					if(nlSerialStuff.getLength() >= maxInstances) {
						df.showTextMessage(I18N.get("GUI").getString("ClientLicenceFileMain.TooMany"));
						return false;
					}else {
						// insert machine id
						String DateAttr;
						String DateStr;
						String[] aElementAttributeNames;
						String[] aElementAttributeValues;
						try {
							DateStr = sdf.format(myDate);
							// The entry's "inf" attribute stores today's date as yyyy-MM-dd,
							// base64-encoded, for later pruning. If encoding throws, the entry is
							// added without attributes.
							DateAttr = LicenceCrypto.base64Convert(DateStr, true);
							aElementAttributeNames = new String[]{"inf"};
							aElementAttributeValues = new String[]{DateAttr};
						}catch(Exception e) {
							aElementAttributeNames = null;
							aElementAttributeValues = null;
						}
						// XmlUtil builds the element with the machine id as its text.
						backbone.appendChild(XmlUtil.createElementWithAttributeArrays(xmlLicence, "ecnatsni", machineId, aElementAttributeNames, aElementAttributeValues));
						setIt=1;
					}
				}
				
				// update number
				try {
					// The count is taken after any add or remove, so the new digest matches what
					// is saved.
					nlSerialStuff = xmlLicence.getElementsByTagName("ecnatsni");
					int num = nlSerialStuff.getLength();
					String number = LicenceCrypto.digest(String.valueOf(num)+"mark", "MD5");
					backbone.appendChild(XmlUtil.createElementWithAttributes(xmlLicence, "no", number, null));	
				}catch(Exception e) {								
				}	
					
				// The file is written only when an entry was added or removed. An unchanged
				// document is left on disk as it was.
				if(setIt != 0){					
					// Write back to File
					// pretty
					XmlUtil.removeWhitespace(xmlLicence.getDocumentElement());
					// save							
					boolean success = false;	
					int cnt=0;
					// Up to 60 save attempts, 500 ms apart, which is roughly 30 seconds before
					// giving up with an error dialog.
					do {
						
						// Paths containing "smb:" are written through jcifs; all others through a
						// local File.
						if(ModelerSettings.getLicenceFilePath().contains("smb:")){
							try {
								SmbFile writefile  = new SmbFile(ModelerSettings.getLicenceFilePath());
								success = XmlUtil.saveDocumentToSmb(writefile, xmlLicence);
							} catch (MalformedURLException e) {
								success = false;
							}
						}else{
							success = XmlUtil.saveDocument(new File(ModelerSettings.getLicenceFilePath()), xmlLicence);
						}
						
						cnt++;
						if(!success) {
							logger.log(Level.INFO, "Error writing xmlLicence! try "+cnt );							
							
							// kurze Pause des Dampfhammers
							try {
								Thread.sleep(500);
							} catch (InterruptedException e) {
								// mach nichts
							}							
						}
						// zur sicherheit 60x probieren, dann aufgeben!
					}while(!success && cnt < 60);						
					
					// save gelungen?
					if(!success){
						df.showTextMessage(I18N.get("GUI").getString("ClientLicenceFileMain.XMLError"));
						return false;
					}
				}		
				
				return true;
			}else {
				df.showTextMessage(I18N.get("GUI").getString("ClientLicenceFileMain.Tamper Number removed."));
				return false;
			}
		}
		return false;
	}


	/**
	 * Removes every entry whose decoded date is not today's, not only older ones, and warns when a
	 * removed date lies in the future. An entry whose attribute cannot be decoded or parsed throws
	 * and is left in place.
	 */
	private static void removeExpiredInstances(Node root, NodeList children) {
		
		Date today = new GregorianCalendar().getTime();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		
		for(int i = 0;i<children.getLength(); i++) {
			try {
				
				Element elem = (Element) children.item(i);
				String aDate;
				aDate = elem.getAttribute("inf");
				aDate = LicenceCrypto.base64Convert(aDate, false);
				
				Date oldDate = sdf.parse(aDate);
				// Dates are compared as yyyy-MM-dd strings, so any entry from today survives.
				if(!aDate.equals(sdf.format(today))) {								
					root.removeChild(children.item(i));
					// the list is live, so the next entry has moved to index i
					i--;
					if(oldDate.after(today)) {
						new DialogFactory(null).showTextMessage(I18N.get("GUI").getString("ClientLicenceFileMain.TimeError"));
					}
				}
			}catch(Exception e) {
				// vielleicht noch alter eintrag (ohne datum) im record, den kann man löschen!
			}
		}
	}


	/**
	 * Returns false without touching the file when no licence is available; otherwise it returns
	 * the result of updateInstanceRecords.
	 */
	public static boolean addInstance(int max) {
		boolean set = false;
		if(ModelerSettings.isLicenceAvailable()){
			logger.log(Level.FINE, "starting instance addition");
			set = updateInstanceRecords(false, max);
			logger.log(Level.FINE,"instance added");			
		} else {
			logger.log(Level.FINE, "no instance file set");
		}
		return set;
	}
	
	/**
	 * The limit of 0 is passed only to satisfy the signature; the delete path does not read it,
	 * and the result is ignored.
	 */
	public static void removeInstance() {
		
		if(ModelerSettings.isLicenceAvailable()){
			logger.log(Level.FINE, "starting instance removal");
			updateInstanceRecords(true,0);
			logger.log(Level.FINE,"instance removed");
		}
	}
	
}
