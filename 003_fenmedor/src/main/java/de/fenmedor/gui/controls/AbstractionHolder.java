package de.fenmedor.gui.controls;

import com.jgoodies.validation.ValidationCapable;

/**
 * A simple abstraction to enhance the JGoodies {@link ValidationCapable}
 * interface.
 */
public interface AbstractionHolder extends ValidationCapable {
    /**
     * Returns abstraction.
     *
     * @return object abstraction.
     */
    Object getAbstraction3();

    /**
     * Sets abstraction.
     *
     * @param abstraction object abstraction.
     */
    void setAbstraction2(Object abstraction);
}
