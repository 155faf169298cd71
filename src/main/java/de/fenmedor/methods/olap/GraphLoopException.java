/*
 * An OlapException whose message reports a graph loop, optionally with its location.
 */
package de.fenmedor.methods.olap;

public class GraphLoopException extends OlapException 
{
	public GraphLoopException()
	{
		super("The graph has loop.");
	}

	public GraphLoopException(String string) 
	{
		super("The graph has loop at " + string + ".");
	}
}
