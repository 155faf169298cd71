/*
 * Abstract term that evaluates to 1 whatever ModelState is passed.
 */
package de.fenmedor.methods.term;

import de.fenmedor.methods.sysdyn.ModelState;

public abstract class UnitTerm extends AbstractTerm
{

	public double evaluate(ModelState ms)
	{
		return 1;
	}

	public int getKind()
	{
		return 4;
	}

	public boolean accepts(int operandPosition, int expressionKind)
	{
		// Only operand position 0 passes; expressionKind is not checked.
		return operandPosition == 0;
	}

	public boolean isType(int typeID)
	{
		return (typeID == 0);
	}

	public int getType()
	{
		return 0;
	}

}
