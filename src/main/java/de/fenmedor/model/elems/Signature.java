/*
 * Holds a project's licence signature: template, master, user, password-hash and workstep fields
 * packed into one encrypted string that is exposed as the "verify" property. Setters change a
 * field and, when it differs, call setSignDirty, which sets signStatus to "dirty" inside an undo
 * edit. createSignature re-encrypts only in that dirty state. setVerify goes the other way: it
 * decrypts a stored string, splits it and loads the fields back. The same key,
 * LicenceKeys.getDefaultModulus() followed by templatePassword, is used for both directions.
 */
package de.fenmedor.model.elems;

import de.fenmedor.util.LogConfigurator;

import de.fenmedor.ResourceLoader;
import de.fenmedor.SystemInfo;
import de.fenmedor.model.OverlayMap;
import de.fenmedor.model.visitors.ElementVisitor2;
import de.fenmedor.undo.UndoStorage;
import de.fenmedor.undo.UndoTransaction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jasypt.util.text.BasicTextEncryptor;

public class Signature extends AbstractModelElement {

  protected Logger logger = Logger.getLogger(getClass().getPackage()
    .getName()); 

  /**
   * Reference digests loaded from licence resources; passwordCheck and masterPasswordCheck compare
   * SHA-1 digests of entered passwords against them.
   */
  private final String fenmedorPassword = ResourceLoader.getLicenceString("fenmedorPw"); 
  private final String partnerPassword = ResourceLoader.getLicenceString("partnerPw"); 
  private final String templatePassword = ResourceLoader.getLicenceString("templatePw"); 

  private String templateID      = "empty"; 
  /**
   * Built from the user name, the host name and the parsed licence number, separated by single
   * spaces; the three user IDs below start as copies of it.
   */
  private String masterID        = SystemInfo.getUserName() + " " + SystemInfo.getHostName() + 
    " " + de.fenmedor.methods.licence.util.licence.LicenceValidator.parseLicenceNumber(null); 
  private String genuineUserID = masterID; 
  private String userID = masterID; 
  private String lastUserID = masterID; 
  private String passwordHash    = 
        "adff814c3caa83860c267de75b53bf95a603d004"; 

  /**
   * Space-separated workstep names, each followed by a space; any value containing "all" means no
   * restriction (see getWorksteps).
   */
  private String worksteps       = "all "; 

  private String signStatus         = "ProjectHash"; 
  private String encryptedSignature = "thisCanNotHappen"; 

  // -------------------------------------------------------------
  // META DATA: Properties
  // -------------------------------------------------------------
  /** The list of our property names. */
  private static final String[] propertyNameList = {
      "verify", "BX"
  };

  /**
   * Builds the name map once, overlaying this class's names on the inherited ones, and caches it
   * in the inherited propertyNameMap.
   */
  public Map getPropertyNames() {
    if (propertyNameMap == null) {
      propertyNameMap = new OverlayMap(super.getPropertyNames(), propertyNameList);
    }
    return propertyNameMap;
  }

  // ================================================================
  // CONTROL
  // ================================================================
  public boolean verifyProject(Project project) {
    // verification is disabled: every project passes
    return true; 
  } 

  /**
   * Joins seven fields with "___" in the order that setVerify reads them back. The leading " "
   * before templateID is why setVerify trims the first part. Always returns true, including when
   * encryption fails.
   */
  public boolean createSignature(Project project) { 
    String signText =
      ""
      + " " + this.templateID
      + "___" + this.masterID
      + "___" + this.genuineUserID
      + "___" + this.lastUserID
      + "___" + "noHashAnymore"
      + "___" + this.passwordHash
      + "___" + this.worksteps ; 
    
    // Only a dirty signature is re-encrypted; otherwise encryptedSignature keeps its previous
    // value. signStatus is not reset afterwards.
    if (this.signStatus.equals("dirty")) { 
      String oldValue = this.encryptedSignature; 
      try {
        BasicTextEncryptor textEncryptor   = new BasicTextEncryptor();
        String             configPassword  = 
            de.fenmedor.methods.licence.model.LicenceKeys.getDefaultModulus(); 
        textEncryptor.setPassword(configPassword + this.templatePassword);
        this.encryptedSignature            = textEncryptor.encrypt(signText);
      }        
      catch (Exception e) {
        logger.log(Level.INFO, "Signature couldnt encrypt: " + e.getMessage());; 
        LogConfigurator.getErrorHandler().systemError("Signature.couldnt_create_signature", (Object) null, (Throwable) null);
      }
      // INFO: FIRE PROPERTY CHANGE
      this.handlePropertyChange("verify", oldValue, this.encryptedSignature); 
    }
    return true; 
  } 

  /**
   * A null argument does not check anything; it reports whether passwordHash has moved away from
   * its initial value. Otherwise the input's SHA-1 digest must match either the stored hash or the
   * master digest.
   */
  public boolean passwordCheck(String password) { 
    if (password == null) {
      return !this.passwordHash.equals("adff814c3caa83860c267de75b53bf95a603d004"); // true if a password has been set 
    }
    try {
      password = de.fenmedor.methods.licence.util.LicenceCrypto.digest(password, "SHA-1"); 
    } catch (Exception e) { 
      logger.log(Level.INFO, "Signature couldnt hash: " + e.getMessage());; 
      LogConfigurator.getErrorHandler().systemError("Signature.couldnt_check_Password", (Object) null, (Throwable) null);
    } 
    if (!this.passwordHash.equals(password) && !password.equals(this.fenmedorPassword)) { 
      logger.log(Level.INFO, "Signature: Password INVALID"); 
      return false; 
    } else { 
      logger.log(Level.INFO, "Signature: Password valid"); 
      return true; 
    }
  } 

  /**
   * Encryption is required when a password is set or a template ID other than "empty" is present.
   */
  public boolean encryptCheck() { // Must the file be encrypted? 
    return this.passwordCheck(null) || !this.getCopyrightMessage().equals(""); 
  }

  public int masterPasswordCheck(String password) {  // return 0:nix 1: Fenmedor 2: Partner 
    if (password == null) return 0;
    try {
      password = de.fenmedor.methods.licence.util.LicenceCrypto.digest(password, "SHA-1"); 
    } catch (Exception e) { 
      logger.log(Level.INFO, "Signature couldnt hash: " + e.getMessage());; 
      LogConfigurator.getErrorHandler().systemError("Signature.couldnt_check_Password", (Object) null, (Throwable) null);
    }
    if (password.equals(this.fenmedorPassword)) { 
      logger.log(Level.INFO, "Signature: Fenmedor pw entered"); 
      return 1; 
    } else if (password.equals(this.partnerPassword)) { 
        logger.log(Level.INFO, "Signature: Partner pw entered"); 
        return 2; 
    } else { 
        return 0; 
    }
  } 

  /**
   * Builds an MD5 fingerprint of the default scenario's model from the names, impacts, endpoints
   * and polarity of every non-derived interaction, the names and formula texts of factors and
   * producers, and the names of resources. On a digest failure it returns "Error".
   */
  private String createProjectHash(Project project) { 
    String hash = "Error"; 
    ArrayList sa = new ArrayList(); 
    Model model  = project.getScenarios().getDefaultScenario().getModel(); 
    List<Interaction> interactions = 
      (List<Interaction>) model.getElementsByClass(Interaction.class); 
    List<Factor> factors = (List<Factor>) model.findElementsByClass(Factor.class); 
    List<Producer> producers = 
      (List<Producer>) model.findElementsByClass(Producer.class); 
    List<Resource> resources = 
      (List<Resource>) model.findElementsByClass(Resource.class); 

    for (Interaction inter : interactions) {
      if (!inter.getType().equals("derived")) { 
        sa.add(inter.getName()); 
        sa.add(String.valueOf(inter.getStaticImpact())); 
        sa.add(inter.getFrom().getName()); 
        sa.add(inter.getTo().getName()); 
        sa.add(String.valueOf(inter.getPolarity())); 
      } 
    } 
    for (Factor factor : factors) { 
      sa.add(factor.getName());
      sa.add(factor.getFormulaText());
    }
    for (Producer producer : producers) { 
      sa.add(producer.getName());
      sa.add(producer.getFormulaText());
    }
    for (Resource resource : resources) { 
      sa.add(resource.getName()); 
    }
    
    // Sorting makes the digest independent of element order: parts "b" and "a" become "ab" either
    // way. The model name and project name are appended after the sorted text.
    Collections.sort(sa); 
    StringBuilder sb = new StringBuilder(); 
    for (Iterator it = sa.iterator(); it.hasNext(); ) { 
      String text = (String) it.next(); 
      sb.append(text); 
    } 
    sb.append(model.getName()); 
    sb.append(project.getName()); 
                           try {
      hash = de.fenmedor.methods.licence.util.LicenceCrypto.digest(sb.toString().trim(), "MD5"); 
    } catch (Exception e) { 
      logger.log(Level.INFO, "Signature couldnt hash: " + e.getMessage());
      LogConfigurator.getErrorHandler().systemError("Signature.couldnt_create_hash", (Object) null, (Throwable) null);
    }
    return hash;     
  }

  // -----------------------------------------------------------------------------
  // SETGET
  // -----------------------------------------------------------------------------
  public String[] getWorksteps() {
    // Any "all" yields an empty array. Otherwise "a b " splits into {"a", "b"}, because split
    // drops trailing empty strings.
    if (this.worksteps.indexOf("all") > -1) {
      return new String[] {}; 
    } else {
      return this.worksteps.split(" "); 
    }
  }

  public String getVerify() {
    return encryptedSignature;
  }

  /**
   * Stores text as the signature even when decryption or parsing fails; in that case the fields
   * keep their old values.
   */
  public void setVerify(String text) {
    String token = ""; 
    try { 
      BasicTextEncryptor textEncryptor  = new BasicTextEncryptor();
      String             configPassword = 
            de.fenmedor.methods.licence.model.LicenceKeys.getDefaultModulus(); 
      textEncryptor.setPassword(configPassword + this.templatePassword);
      token = textEncryptor.decrypt(text);
    } catch (Exception e) { 
      logger.log(Level.SEVERE, "Signature couldnt Decrypt: " + e.getMessage());; 
    }

    // A failed decrypt leaves token as "", which splits into one element. Any field that itself
    // contains "___" changes the count. In both cases nothing is assigned.
    String [] decryptions = token.split("___"); 
    try {
      if (decryptions.length == 7) { 
        this.templateID      = decryptions[0].trim(); 
        // Positions follow createSignature's order, so part 3 (lastUserID when signed) loads into
        // userID and part 4 loads into signStatus.
        this.masterID        = decryptions[1];
        this.genuineUserID   = decryptions[2]; 
        this.userID          = decryptions[3]; 
        this.signStatus      = decryptions[4]; 
        this.passwordHash    = decryptions[5]; 
        this.worksteps       = decryptions[6].trim(); 
      } 
    }catch (Exception e) { 
      //FIXME: Behandlung falscher Signatur
    } 

    { 
      String oldValue = this.encryptedSignature; 
      this.encryptedSignature = text;
      // INFO: FIRE PROPERTY CHANGE
      this.handlePropertyChange("verify", oldValue, this.encryptedSignature); 
    }

  }

  /**
   * Marks the signature dirty before the value changes and even if the list is the same. {"x",
   * "y"} is stored as "x y ". An empty array stores "", which getWorksteps returns as {""}.
   */
  public void setWorksteps(String [] worksteps) {
    setSignDirty(); 
    if (worksteps == null) {
      this.worksteps = "all "; 
    } else { 
      this.worksteps = ""; 
      for (int i = 0; i < worksteps.length; ++i) { 
        this.worksteps += worksteps[i] + " ";  
      } 
    } 
  }

  /**
   * Null and "" are both treated as "empty" and hashed like any other password, so clearing a
   * password stores the digest of "empty".
   */
  public void setPassword(String password) {
    if (password == null) 
      password = "empty"; 
    if (password.equals(""))
      password = "empty"; 
    try {
      password = de.fenmedor.methods.licence.util.LicenceCrypto.digest(password, "SHA-1"); 
    } catch (Exception e) { 
      logger.log(Level.INFO, "Signature couldnt hash: " + e.getMessage());; 
      LogConfigurator.getErrorHandler().systemError("Signature.couldnt_set_Password", (Object) null, (Throwable) null);
    }
    // only if password has changed
    if (!this.passwordHash.equals(password)) {
      this.passwordHash = password; 
      setSignDirty();
    }
  }

  /**
   * Null and "" are normalised to "empty", the sentinel that getCopyrightMessage maps back to "".
   */
  public void setTemplateID(String templateID) {
    if (templateID == null) 
      templateID = "empty"; 
    if (templateID.equals(""))
      templateID = "empty"; 
    if (!this.templateID.equals(templateID)) {
      this.templateID = templateID; 
      setSignDirty(); 
    }
  }
  
  public String getCopyrightMessage() {
    if (this.templateID.equals("empty")) 
      return ""; 
    else 
      return templateID;  
  } 

  public void setGenuineUserID(String id) { 
    if (id == null) return;
    if (!this.genuineUserID.equals(id)) {
      this.genuineUserID = id;
      this.setSignDirty(); 
    }
  } 

  public String getGenuineUserID() { 
    return this.genuineUserID; 
  }

  /**
   * When the signed user differs from lastUserID, both are returned in a two-line message for
   * display.
   */
  public String getUserID() { 
    if (this.userID.equals(this.lastUserID)) { 
      return this.userID;
    } else { 
      return this.userID + "\n-----> when saved the new last user will be:\n" + this.lastUserID; 
    } 
  } 

  public void setMasterID(String id) { 
    if (id == null) return;
    if (!this.masterID.equals(id)) {
      this.masterID = id;
      this.setSignDirty(); 
    }
  }
 
  public String getMasterID() { 
    return this.masterID; 
  }

  /**
   * Without an undo storage this returns early, so signStatus stays unchanged and createSignature
   * will not re-encrypt. The event reports "dirty" as the new "verify" value, while
   * encryptedSignature itself is unchanged.
   */
  private void setSignDirty() { 
    // --> TRANSACTION
    UndoStorage storage = this.getStorage(); 
    if (storage == null) return; 
    UndoTransaction trans = storage.createEdit("dirty", false);
    try {
      String oldValue   = this.encryptedSignature; 
      this.signStatus      = "dirty"; 
      // INFO: FIRE PROPERTY CHANGE
      this.handlePropertyChange("verify", oldValue, "dirty"); 
    }
    // END --> TRANSACTION 
    catch (Exception exc) {
      trans.abort(exc, "dirty");
    }
    finally {
      // Ends the edit on both the normal path and the aborted path.
      trans.end();
    }
  }

  // -------------------------------------------------------------
  // VISITOR
  // -------------------------------------------------------------
  public void accept(ElementVisitor2 visitor) {
    visitor.visitSignature(this);
  }

}
