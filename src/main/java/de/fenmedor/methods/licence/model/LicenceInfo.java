package de.fenmedor.methods.licence.model;

/**
 * The data of a licence request: who asks, from which machine, for which version of the program.
 */
public class LicenceInfo {

	/** The serial number of the licence. */
	public String userId;

	/** The encoded properties of this machine. */
	public String[] systemIds;

	/**
	 * The request file's rotation checksum and crypt salt both come from this name.
	 */
	public String name;

	/**
	 * Company and email default to empty so a request can be built without them.
	 */
	public String company = "";

	public String email = "";

	/** The program version, which selects the public key of the licence. */
	public String keyData;

	public LicenceInfo(String userId, String[] systemIds, String name, String keyData) {
		this.userId = userId;
		this.systemIds = systemIds;
		this.name = name;
		this.keyData = keyData;
	}
}
