package de.fenmedor;

/**
 * Fields initialize in textual order, so beginInitFlag sees isUnixLike already set; initFlag is
 * always false.
 */
public interface OsFlags {
	
	public final static boolean isUnixLike = LicenceStatus.isTypeC()
			|| LicenceStatus.isTypeB();
	
	public final static boolean initFlag = beginInitFlag();
	
	public final static boolean isVistaOrSeven = LicenceStatus.isTypeF()
			|| LicenceStatus.isTypeB();
	
	static boolean beginInitFlag() {
		if (isUnixLike) {
		}
		return false;
	}
	
}
