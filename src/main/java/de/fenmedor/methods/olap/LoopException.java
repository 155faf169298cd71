/*
 * Unchecked exception for a cycle in a graph, optionally naming the edge where it was found.
 */
package de.fenmedor.methods.olap;

public class LoopException extends RuntimeException
{
    public LoopException()
    {
        super("The graph has loop.");
    }

    public LoopException(String edge)
    {
        super("The graph has loop at " + edge + ".");
    }

}
