/*
 * A checked exception that declares no members of its own.
 */
package de.fenmedor.gui.Licence;

public class LicenceAccessDeniedException extends Exception {

}
