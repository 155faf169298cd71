package de.fenmedor;

/**
 * To globally identify any objects accepted and made available
 * inside the application.
 *
 */
public interface Identifiable {

    /**
     * Return the role of this id.
     */
    String getRole();

}
