/*
 * Abstract term whose subclasses supply evaluate against a ModelState; the class itself fixes kind
 * 1, type 0 and which operands are accepted.
 */
package de.fenmedor.methods.term;

import de.fenmedor.methods.sysdyn.ModelState;

public abstract class FunctionTerm extends AbstractTerm
{

	public int getKind()
	{
		return 1;
	}

	public boolean accepts(int operandPosition, int expressionKind)
	{
		// Position 0 is refused, so accepts(0, 1) is false while accepts(2, 1) is true.
		return operandPosition >= 1 && expressionKind == 1;
	}
	
	public boolean isType(int typeID) 
	{
		return (typeID > 1);
	}
	
	public int getType() 
	{
		return 0;
	}
	
	public abstract double evaluate(ModelState ms);
}
