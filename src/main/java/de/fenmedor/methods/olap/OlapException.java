/*
 * Unchecked exception type for OLAP errors, with an optional message.
 */
package de.fenmedor.methods.olap;

public class OlapException extends RuntimeException {
    public OlapException() {
        super();
    }
    public OlapException(String msg) {
        super(msg);
    }
}
