package de.fenmedor.gui.controls;

/**
 * A control as the tool bars, sheets and choosers hold it; every {@link AbstractControl} is one.
 */
public interface ConfigControl extends Control {
}
