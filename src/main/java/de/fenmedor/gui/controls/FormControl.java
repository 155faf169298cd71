package de.fenmedor.gui.controls;

/**
 * A control as the property forms hold it; every {@link AbstractControl} is one.
 */
public interface FormControl extends Control {
}
