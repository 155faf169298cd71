package de.fenmedor.gui.controls;

import com.jgoodies.validation.Validatable;

/**
 * A simple abstraction to enhance the JGoodies {@link Validatable}
 * interface.
 */
public interface AbstractionHolder extends Validatable {
    /**
     * Returns abstraction.
     *
     * @return object abstraction.
     */
    Object getAbstraction();

    /**
     * Sets abstraction.
     *
     * @param abstraction object abstraction.
     */
    void setAbstraction(Object abstraction);
}
