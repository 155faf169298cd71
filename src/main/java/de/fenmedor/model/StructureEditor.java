package de.fenmedor.model;

import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.Subsystem;

/**
 * Kapselt das Editieren eines Project-Modells.
 */
public interface StructureEditor {

    /**
     * Platziert das Element.
     */
    void addElement(Element2 element);

    /**
     * Loescht die Verbindung zwischen Subsystemen.
     */
    void disconnectSubsystems(Subsystem from, Subsystem to);

    /**
     * Verbindet zwei Subsysteme.
     */
    void connectSubsystems(Subsystem from, Subsystem to);

    /**
     * Loescht den Faktor.
     */
    void removeFactor(Subsystem sys, Factor factor);

    /**
     * Adds the factor to the given subsystem.
     */
    void addFactor(Subsystem subsystem, Factor factor);

    /**
     * Verbindet einen Faktor des Subsystems mit einem Subsystem.
     */
    void connectFactor(Subsystem subsystem, Factor factor, Subsystem value);

    /**
     * Veraendert die Verbindung zwischen zwei Subsystemen entsprechend.
     */
    void reconnectSubsystems(Subsystem subsystem, Subsystem from, Subsystem to);

}
