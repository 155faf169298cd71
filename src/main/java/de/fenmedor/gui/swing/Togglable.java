package de.fenmedor.gui.swing;

/**
 * Interface for components that can store an boolean 
 * state and provide the current state to a requesting 
 * object.
 */
public interface Togglable
{
	/**
	 * Returns true when the stored state is on, otherwise false.
	 */
	boolean isOn();
}
