/*
 * Derives constant flags from LicenceStatus; fields initialize in declaration order, so initFlag,
 * always false, follows isUnixLike.
 */
package de.fenmedor;

public interface OsFlags {
	
	public final static boolean isUnixLike = LicenceStatus.isProcess()
			|| LicenceStatus.isProcessOlap();
	
	public final static boolean initFlag = beginInitFlag();
	
	public final static boolean isVistaOrSeven = LicenceStatus.isOlap()
			|| LicenceStatus.isProcessOlap();
	
	static boolean beginInitFlag() {
		if (isUnixLike) {
		}
		return false;
	}
	
}
