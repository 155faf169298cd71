/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package de.fenmedor.gui;

public class FileChooserExceptionHandler {
}
