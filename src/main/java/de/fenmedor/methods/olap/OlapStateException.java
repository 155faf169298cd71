/*
 * Unchecked OLAP exception subtype for errors about state, with an optional message.
 */
package de.fenmedor.methods.olap;

public class OlapStateException extends OlapException {
    public OlapStateException() {
        super();
    }
    public OlapStateException(String msg) {
        super(msg);
    }
}
