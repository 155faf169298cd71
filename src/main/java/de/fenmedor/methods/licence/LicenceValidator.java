/*
 * Reads the licence XML document and decides which edition the client may run, and tracks how many
 * client instances share that licence. getLicenceInfo checks the signature first. It compares an
 * MD5 digest of the DATA text with the decrypted SIGNATURE text, and only on a match does it go on
 * to check dates, version, type, user, serial and instances. Each failed check puts the demo
 * edition in slot 0, sets a licence status through LicenceConstants and shows a message.
 * addInstance and removeInstance edit a list of instance entries in the same file through
 * modifyInstances, then write the file back with retries.
 */
package de.fenmedor.methods.licence;

import de.fenmedor.ModelerSettings;
import de.fenmedor.ResourceLoader;
import de.fenmedor.gui.DialogFactory;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.licence.model.RsaKeys;
import de.fenmedor.methods.licence.util.HashUtil;
import de.fenmedor.methods.licence.util.licence.EditionValidator;
import de.fenmedor.methods.licence.util.licence.InstanceIdentifier;
import de.fenmedor.util.RegistryStore;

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

public class LicenceValidator {

	public static Logger logger = Logger.getLogger(LicenceValidator.class.getPackage().getName());

	/**
	 * Returns nine strings in the order given on the result line. Slot 0 holds the edition, or
	 * LicenceConstants.demoVersion after any failed check. The last slot holds a readable summary,
	 * built only when the signature matches.
	 */
	public static String[] getLicenceInfo() {
		
        // Chooses between the German and English text for ABOUT and for the summary; any language
        // other than "de" gets English.
        boolean german = (ModelerSettings.getUserLanguage().toLowerCase().equals("de"));
		String version = "";
		DialogFactory dialogFactory = new DialogFactory(null);
		String[] result = new String[]{LicenceConstants.demoVersion, "", "", "", "", "", "", "", ""}; // Edition, Version, Start, End, Type, UserName, SerialNumber, Instances, Info
		// The file stores dates as year-month-day; the two other formats are used only to display
		// dates in the summary.
		SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat isoDateFormatUS = new SimpleDateFormat("MM-dd-yyyy");
		SimpleDateFormat isoDateFormatDE = new SimpleDateFormat("dd.MM.yyyy");
		String key = null;
		Document doc = RegistryStore.loadDocument(ModelerSettings.getLicenceFilePath());
		// A document that cannot be loaded ends the check at once with status 3 and only the demo
		// slot set.
		if (doc == null) {
			result[0] = LicenceConstants.demoVersion;
			LicenceConstants.setLicenceStatus(3);
			dialogFactory.showMessage(I18N.get("GUI").getString("ClientLicenceFileMain.XMLError") + " (Removed)");
			return result;
		}
		NodeList nodeList;
		nodeList = doc.getElementsByTagName("EDITION");
        NodeList licenceXMLSignatureList = doc.getElementsByTagName("SIGNATURE");
		String hash = null ;
		String user = "";
		String about = "";
		String edition = LicenceConstants.demoVersion;
		GregorianCalendar gc = new GregorianCalendar();
        Date today = gc.getTime();
        Date dateFrom = gc.getTime();
        Date dateUntil = gc.getTime();
		try {
	        if (nodeList.getLength() == 1) {
	        	result[0] = nodeList.item(0).getTextContent();
	        	// An unknown edition sets status 3 and shows a message, but does not stop the
	        	// later checks.
	        	if (!EditionValidator.isValidEdition(result[0]) ) {
	        		LicenceConstants.setLicenceStatus(3);
	    			dialogFactory.showMessage(I18N.get("GUI").getString("ClientLicenceFileMain.XMLError") + " (Edition)");
	        	}
	        }

			nodeList = doc.getElementsByTagName("DATA");
			if (nodeList.getLength() == 1) {
		        	// Line feeds are removed and a fixed suffix is added before hashing. A
		        	// signature matches only if it was made over the same transformed text.
		        	String content = nodeList.item(0).getTextContent().replace("\n", "");
		        	content += "mark";
				hash = HashUtil.hash(content, "MD5");
			} else {
				result[0] = LicenceConstants.demoVersion;
				LicenceConstants.setLicenceStatus(3);
				dialogFactory.showMessage(I18N.get("GUI").getString("ClientLicenceFileMain.XMLError") + " (Verify)");
			}
			nodeList = doc.getElementsByTagName("VERSION");
			if (nodeList.getLength() == 1) {
		        	version = nodeList.item(0).getTextContent();
			} else {
				result[0] = LicenceConstants.demoVersion;
				LicenceConstants.setLicenceStatus(3);
				dialogFactory.showMessage(I18N.get("GUI").getString("ClientLicenceFileMain.XMLError") + " (Version)");
			}
			if (licenceXMLSignatureList.getLength() == 1) {
		        	key = licenceXMLSignatureList.item(0).getTextContent();
				try {
					// The jasypt password joins the default modulus with the VERSION text. A
					// different VERSION makes decryption fail or give a different key, so the
					// signature check fails.
					String password = RsaKeys.getDefaultModulus() + version;
			        BasicTextEncryptor encryptor = new BasicTextEncryptor();
			        encryptor.setPassword(password);
	            	key = encryptor.decrypt(key);
				} catch (Exception e) {
		        	key = HashUtil.rsaDecrypt(key, RsaKeys.getExponent(RsaKeys.createConfig(0).d), RsaKeys.getModulus(RsaKeys.createConfig(0).d));
		        	logger.log(Level.INFO, "Old Decryption used");
				}
			} else {
				result[0] = LicenceConstants.demoVersion;
				LicenceConstants.setLicenceStatus(3);
				dialogFactory.showMessage(I18N.get("GUI").getString("ClientLicenceFileMain.XMLError") + " (Verify 2)");
			}
			
			// Status 0 is set here as a start. Each later check can still lower it to 3, so the
			// final status reflects the last failed check.
			if (hash.equals(key)) {
				LicenceConstants.setLicenceStatus(0);
	            nodeList = doc.getElementsByTagName("START");
				if (nodeList.getLength() == 1) {
		            	String content = nodeList.item(0).getTextContent();
		            	// A START or END value that does not parse as year-month-day throws to the
		            	// outer catch, which gives status 8.
		            	dateFrom = isoDateFormat.parse(content);
		            	result[2] = content;
		            	nodeList = doc.getElementsByTagName("END");
					if (nodeList.getLength() == 1) {
				            	String content2 = nodeList.item(0).getTextContent();
				            	result[3] = content2;
				            	dateUntil = isoDateFormat.parse(content2);
				            	// dateUntil is midnight at the start of the END day, while today
				            	// carries the current time. So today.after(dateUntil) is already
				            	// true during the END day itself.
				            	if (today.after(dateUntil) || today.before(dateFrom)) {
								result[0] = LicenceConstants.demoVersion;
								LicenceConstants.setLicenceStatus(3);
								dialogFactory.showMessage(I18N.get("GUI").getString("ClientLicenceFileMain.Expire"));
				            	}
					} else {
						result[0] = LicenceConstants.demoVersion;
						LicenceConstants.setLicenceStatus(3);
						dialogFactory.showMessage(I18N.get("GUI").getString("ClientLicenceFileMain.XMLError") + " (Date)");
					}
				} else {
					result[0] = LicenceConstants.demoVersion;
					LicenceConstants.setLicenceStatus(3);
					dialogFactory.showMessage(I18N.get("GUI").getString("ClientLicenceFileMain.XMLError") + " (Date 1)");
				}
				if (nodeList.getLength() == 1) {
					result[1] = version;
					try {
						// Versions are compared as numbers. With internal version 3.1, a licence
						// for 3.0 falls back to the demo edition. A licence for 4.0 passes, since
						// 4.0 >= 3.2, and slot 1 shows "3.1+".
						double licenceVersion = Double.valueOf(version.trim());
						double fenmedorVersion = Double.valueOf(ResourceLoader.getInternalVersion());
						if (licenceVersion < fenmedorVersion) {
							result[0] = LicenceConstants.demoVersion;
							LicenceConstants.setLicenceStatus(3);
							dialogFactory.showMessage(I18N.get("GUI").getString("ClientLicenceFileMain.OtherVersionLicenced_{0}", version));
						} else if (licenceVersion >= fenmedorVersion + 0.1) {
							result[1] = ResourceLoader.getInternalVersion() + "+";
						}
					} catch (Exception e) {
						// If either version is not numeric, the licence is still accepted when
						// slot 1 equals the internal version exactly as text.
						if (!result[1].equals(ResourceLoader.getInternalVersion())) {
							result[0] = LicenceConstants.demoVersion;
							LicenceConstants.setLicenceStatus(3);
		                	dialogFactory.showMessage(I18N.get("GUI").getString("ClientLicenceFileMain.OtherVersionLicenced_{0}", version + " Error decoding Value"));
		                	logger.log(Level.SEVERE, "Error decoding version from Licencefile: " + e.getMessage());
						}
					}
				} else {
					result[0] = LicenceConstants.demoVersion;
					LicenceConstants.setLicenceStatus(3);
					dialogFactory.showMessage(I18N.get("GUI").getString("ClientLicenceFileMain.XMLError") + " (Version)");
				}

				nodeList = doc.getElementsByTagName("TYPE");
				if (nodeList.getLength() == 1) {
					result[4] = nodeList.item(0).getTextContent();
					// A licence of type SERVER is refused in this client.
					if (result[4].equals("SERVER")) {
						result[0] = LicenceConstants.demoVersion;
						LicenceConstants.setLicenceStatus(3);
						dialogFactory.showMessage(I18N.get("GUI").getString("ClientLicenceFileMain.XMLError") + " (SERVER LICENCE!)");
					}
				}

				nodeList = doc.getElementsByTagName("USER");
				if (nodeList.getLength() == 1) {
					result[5] = nodeList.item(0).getTextContent();
					
					// The USER text is passed through HashUtil.crypt with false and compared with
					// the user name stored in the settings. SERIAL is checked only after the user
					// matches.
					if (!HashUtil.crypt(result[5], false).equals(ModelerSettings.getLicenceUserName())) {
						result[0] = LicenceConstants.demoVersion;
						LicenceConstants.setLicenceStatus(3);
						dialogFactory.showMessage(I18N.get("GUI").getString("ClientLicenceFileMain.RegisterUser"));
					} else {
						nodeList = doc.getElementsByTagName("SERIAL");
						if (nodeList.getLength() == 1) {
							result[6] = nodeList.item(0).getTextContent();
							if (!HashUtil.crypt(result[6], false).equals(ModelerSettings.getLicenceSerialNumber())) {
								result[0] = LicenceConstants.demoVersion;
								LicenceConstants.setLicenceStatus(3);
								dialogFactory.showMessage(I18N.get("GUI").getString("ClientLicenceFileMain.RegisterUser"));
							} 
						} else {
							result[0] = LicenceConstants.demoVersion;
							LicenceConstants.setLicenceStatus(3);
							dialogFactory.showMessage(I18N.get("GUI").getString("ClientLicenceFileMain.XMLError") + " (Serial)");
						}
					}
				} else {
					result[0] = LicenceConstants.demoVersion;
					LicenceConstants.setLicenceStatus(3);
					dialogFactory.showMessage(I18N.get("GUI").getString("ClientLicenceFileMain.XMLError") + " (Username)");
				}

				nodeList = doc.getElementsByTagName("INSTANCES");
				if (nodeList.getLength() == 1) {
					try {
						// The count is stored as trimmed text and is not parsed here. The caller
						// decides what to do with it.
						result[7] = nodeList.item(0).getTextContent().trim();
					} catch (NumberFormatException nfe) {
						result[7] = "1";
					}
				} else {
					result[0] = LicenceConstants.demoVersion;
					LicenceConstants.setLicenceStatus(3);
					dialogFactory.showMessage(I18N.get("GUI").getString("ClientLicenceFileMain.XMLError") + " (Instances)");
				}
				nodeList = doc.getElementsByTagName("ABOUT");
				if (nodeList.getLength() == 1) {
					String name = nodeList.item(0).getTextContent().trim();
					
					// German text first, English text after "###"
		        	String[] split = name.split("###");
		        	name = split[0];
				    // The German part before "###" is used unless the language is not German and
				    // an English part exists after the marker.
				    if (!german && split.length > 1) name = split[1];
					if (!name.equals("")) {
			        	// Only educational licences show the ABOUT text as a dialog; every type
			        	// adds it to the summary.
			        	if (result[4].toLowerCase().equals("educational")) dialogFactory.showMessage(name);
			        	about = name + "\n";
					}
				}

				// If START or END was missing, dateFrom and dateUntil still hold the current time,
				// so the summary shows today for both.
				String info;
				if (german) {
					info = about + "\nLizenz:\n" + LicenceConstants.getEditionName(edition) + "\nVersion: " + result[1] + "\n" + result[4]
							+ "\nG\u00fcltig von " + isoDateFormatDE.format(dateFrom) + " bis " + isoDateFormatDE.format(dateUntil);
				} else {
					info = about + "\nLicence:\n" + LicenceConstants.getEditionName(edition) + "\nVersion: " + result[1] + "\n" + result[4]
							+ "\nValid from " + isoDateFormatUS.format(dateFrom) + " to " + isoDateFormatUS.format(dateUntil);
				}
				result[8] = info;
			} else {
				result[0] = LicenceConstants.demoVersion;
				LicenceConstants.setLicenceStatus(3);
				dialogFactory.showMessage(I18N.get("GUI").getString("ClientLicenceFileMain.XMLError") + " (Verify 4)");
			}
		} catch (Exception e) {
			// Any exception in the checks above gives status 8 rather than 3, and the demo
			// edition.
			e.printStackTrace();
			result[0] = LicenceConstants.demoVersion;
			LicenceConstants.setLicenceStatus(8);
			dialogFactory.showMessage(I18N.get("GUI").getString("ClientLicenceFileMain.XMLError") + " (ERROR)" );
		}

		return result;
	}

	
	/**
	 * Adds the current instance id, or removes it when removeInstance is true. It returns false
	 * when the file is missing, tampered, full or cannot be saved. maxInstances matters only when
	 * adding.
	 */
	private static boolean modifyInstances(boolean removeInstance, int maxInstances) {
		// If a file of this name exists in the working directory, the instance bookkeeping is
		// skipped and the call succeeds.
		if (new File(System.getProperty("user.dir") + File.separator + "FenmedorModeler.lic").exists()) return true;
		boolean documentChanged = false;
		GregorianCalendar gc = new GregorianCalendar();
        Date today = gc.getTime();
			DialogFactory dialogFactory = new DialogFactory(null);
	        SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd");
	        String instance = InstanceIdentifier.getInstanceId();
			NodeList nodeList;
			Document doc1 = RegistryStore.loadDocument(ModelerSettings.getLicenceFilePath());
			if (doc1 != null) {
			nodeList = doc1.getElementsByTagName("SECNATSNI");
	        	// Without the instance container, removing succeeds and adding fails after a
	        	// message.
	        	if (nodeList.getLength() == 0) {
	                if (removeInstance) return true;
	        		try {
	        			dialogFactory.showMessage(I18N.get("GUI").getString("ClientLicenceFileMain.Tamper Instances removed."));
	        		} catch (Exception e) {
	        			logger.log(Level.INFO, "setInstance: " + e.getMessage());
	        		}
	                return false;
	        	} else {
		        	Node node = nodeList.item(0);
		        	// the "no" element holds a hash of the instance count to detect tampering
					nodeList = doc1.getElementsByTagName("no");
					String orignr = "";
					if (nodeList.getLength() == 1) {
						orignr = nodeList.item(0).getTextContent();
						// The stored count hash is taken out before checking. A fresh one for the
						// current count is appended later, so the file keeps a single up-to-date
						// entry.
						node.removeChild(nodeList.item(0));
						nodeList = doc1.getElementsByTagName("ecnatsni");
						try {
							// With three instance entries, the digest of "3" plus the suffix must
							// equal the stored value. Any exception while hashing is ignored, and
							// then the check is skipped.
							if (!(HashUtil.hash(String.valueOf(nodeList.getLength()) + "mark", "MD5").equals(orignr))) {
		        				dialogFactory.showMessage(I18N.get("GUI").getString("ClientLicenceFileMain.Tamper Number changed."));
		                        return false;
							}
						} catch (Exception e) {}
						boolean found = false;
						for (int i = 0; i < nodeList.getLength(); i++) {
		    	        	if (nodeList.item(i).getTextContent().equals(instance)) {
		    	        		found = true;
		        				if (removeInstance) {
				            		node.removeChild(nodeList.item(i));
				            		documentChanged = true;
		        				}
		        			}
						}
						// The current id is added only when it was not found. When the list is
						// full, entries not dated today are pruned first and the count is checked
						// again.
						if (!removeInstance && !found) {
		                	if (nodeList.getLength() >= maxInstances) removeOutdatedInstances(node, nodeList);
		                	if (nodeList.getLength() >= maxInstances) {
		                		dialogFactory.showMessage(I18N.get("GUI").getString("ClientLicenceFileMain.TooMany"));
		            			return false;
		                	} else {
								String[] xmlAttName = new String[1];
								String[] xmlAttValue = new String[1];
					            try {
					            	String nodeTextContent = isoDateFormat.format(today);
					            	xmlAttName[0] = "inf";
					            	// The current date is encrypted into the "inf" attribute that
					            	// removeOutdatedInstances later reads. If encryption fails,
					            	// null arrays are passed instead.
					            	xmlAttValue[0] = HashUtil.crypt(nodeTextContent, true);
					            } catch (Exception e) {
					            	xmlAttName = null;
					            	xmlAttValue = null;
					            }
		                		node.appendChild(RegistryStore.createElementWithAttributes(doc1, "ecnatsni", instance, xmlAttName, xmlAttValue));
								documentChanged = true;
		                	}
		        		}
					} else {
						dialogFactory.showMessage(I18N.get("GUI").getString("ClientLicenceFileMain.Tamper Number removed."));
						return false;
					}
	            	// The count hash is recomputed from the list as it is now, after any add or
	            	// remove. The file is written only when an entry changed.
	            	try {
						nodeList = doc1.getElementsByTagName("ecnatsni");
			            node.appendChild(RegistryStore.createElement(doc1, "no", HashUtil.hash(String.valueOf(nodeList.getLength()) + "mark", "MD5"), null));
					} catch (Exception e) {}
		        	if (documentChanged) {
			            RegistryStore.normalizeElement((Element)doc1.getDocumentElement());
						boolean success;
						int count = 0;
						int waitime = 500;
						// Saving is tried up to 60 times, with 500 ms after each failure, so about
						// 30 seconds at most before an error message and false.
						do {
					    	// Paths containing "smb:" are written through a jcifs SmbFile; all
					    	// others are written as local files.
					    	if (ModelerSettings.getLicenceFilePath().contains("smb:")) {
					    		try {
									success = RegistryStore.saveDocumentToSmb(new SmbFile(ModelerSettings.getLicenceFilePath()), doc1);
								} catch (MalformedURLException e) {
									success = false;
								}
					    	} else {
								success = RegistryStore.saveDocument(new File(ModelerSettings.getLicenceFilePath()), doc1);
					    	}
					    	count++;
							if (!success) {
							    logger.log(Level.INFO, "Error writing xmlLicence! try " + count);
							  	try {
									Thread.sleep(waitime);
								} catch (InterruptedException ie) {}
							}
						} while (!success && (count < 60));
						if (!success) {
		    				dialogFactory.showMessage(I18N.get("GUI").getString("ClientLicenceFileMain.XMLError"));
		                    return false;
						}
					}
	            }
	        } else return false;
		return true;
	}

	/**
	 * Removes every instance entry whose decrypted "inf" date is not today. If that date lies in
	 * the future, it also shows a time-error message. Entries whose attribute cannot be decrypted
	 * or parsed throw, and the empty catch leaves them in place.
	 */
	private static void removeOutdatedInstances(Node node, NodeList instanceEntries) {
		GregorianCalendar gc = new GregorianCalendar();
        Date today = gc.getTime();
        SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        // the node list is live, so walk it backwards while removing entries
    	for (int i = instanceEntries.getLength() - 1; i >= 0; i--) {
			try {
				Element element = (Element) instanceEntries.item(i);
				String value = element.getAttribute("inf");
				value = HashUtil.crypt(value, false);
				Date date = isoDateFormat.parse(value);
	        	// The text is compared rather than the parsed Date, so any entry from today is
	        	// kept whatever its time.
	        	if (value.equals(isoDateFormat.format(today))) {
	        		continue;
	        	} else {
		        	node.removeChild(instanceEntries.item(i));
		    		if (date.after(today)) {
	                	DialogFactory dialog = new DialogFactory(null);
	    				dialog.showMessage(I18N.get("GUI").getString("ClientLicenceFileMain.TimeError"));
	                }	
    	        }
			} catch (Exception e) {}
		}
	}
	
	/**
	 * Adds an instance only when the settings report a licence. Otherwise it returns false without
	 * touching the file.
	 */
	public static boolean addInstance(int maxInstances) {
		if (ModelerSettings.isLicenceAvailable()) {
            logger.log(Level.FINE, "starting instance addition");
            boolean result = modifyInstances(false, maxInstances);
            logger.log(Level.FINE, "instance added");
            return result;
        } else {
            logger.log(Level.FINE, "no instance file set");
        	return false;
        }
	}
	
	/**
	 * Passes 0 as the limit because removal never checks capacity. The result of modifyInstances
	 * is not used.
	 */
	public static void removeInstance() {
		if (ModelerSettings.isLicenceAvailable()) {
            logger.log(Level.FINE, "starting instance removal");
            modifyInstances(true, 0);
            logger.log(Level.FINE, "instance removed");
		}
	}

}
