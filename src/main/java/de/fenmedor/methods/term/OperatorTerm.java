/*
 * Abstract term whose subclasses compute a value from a ModelState; it reports kind 4 and type 2.
 */
package de.fenmedor.methods.term;

import de.fenmedor.methods.sysdyn.ModelState;

public abstract class OperatorTerm extends AbstractTerm
{

	public abstract double evaluate(ModelState ms);

	public int getKind()
	{
		return 4;
	}
	
	public boolean accepts(int operandPosition, int expressionKind) 
	{
		// Only positions 1 and 2 pass, and only for expression kind 1.
		return (operandPosition == 1 || operandPosition == 2) && 
			   (expressionKind == 1);
	}
	
	public boolean isType(int typeID) 
	{
		// getType returns 2, so isType agrees with it.
		return (typeID == 2);
	}
	
	public int getType() 
	{
		return 2;
	}
	
}
