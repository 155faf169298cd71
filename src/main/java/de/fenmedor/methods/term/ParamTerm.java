/*
 * Abstract term with kind 1 and type 0 whose subclasses evaluate against a ModelState.
 */
package de.fenmedor.methods.term;

import de.fenmedor.methods.sysdyn.ModelState;

public abstract class ParamTerm extends AbstractTerm
{

    public int getKind()
    {
        return 1;
    }

    public boolean accepts(int operandPosition, int expressionKind)
    {
        return operandPosition >= 1 && expressionKind == 1;
    }

    public boolean isType(int typeID)
    {
        // Unlike FunctionTerm, which needs an ID above 1, any positive ID matches here, so
        // isType(1) is true.
        return (typeID > 0);
    }

    public int getType()
    {
        return 0;
    }

    public abstract double evaluate(ModelState ms);
}
