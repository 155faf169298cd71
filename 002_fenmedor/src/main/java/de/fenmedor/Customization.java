package de.fenmedor;

/**
 * Marker component, to access customized contents.
 * 
 */
class Customization extends AbstractComponent implements Customizable {
	/**
	 * Fixed role, ignoring any "Role" property set during parametrize.
	 */
	public String getRole() {
		return "Customization";
	}
}
