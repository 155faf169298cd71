/*
 * Receives errors reported with a location text, and can be reset and queried.
 */
package de.fenmedor.undo;

public interface ErrorSink {
    
    public abstract void reset(); 
    
    public abstract void report(Throwable t, String loc);

    public abstract boolean isActive();
    
}
