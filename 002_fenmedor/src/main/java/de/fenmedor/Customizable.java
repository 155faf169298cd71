package de.fenmedor;

/**
* Marker interface.
* 
*/
public interface Customizable {
}
