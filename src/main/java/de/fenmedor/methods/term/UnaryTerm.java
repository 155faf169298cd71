package de.fenmedor.methods.term;

import de.fenmedor.methods.sysdyn.ModelState;

/**
 * UnaryTerm defines a term type which has one child.
 * 
 */
public abstract class UnaryTerm extends AbstractTerm
{
    @Override
    public double evaluate(ModelState context)
    {
        // Requires exactly one child; evaluate fails if init was given no children.
        return this.applyFunction(args[0].evaluate(context));
    }
    
    /**
     * applyFunction applies the function logic which this Term represents. Requires one double
     * operand and returns one value.
     * 
     * @param value The operand.
     * @return The result.
     */
    protected abstract double applyFunction(double value);
    
    @Override
    public int arity()
    {
        return 1;
    }
    
    @Override
    public boolean matches(int idx, int expectedCategory)
    {
        // Only the first position, counted from one, accepts category 1.
        return (idx == 1 && expectedCategory == 1);
    }
    
    public boolean allowsType(int cat)
    {
        switch (cat)
        {
            case 1:
                return true;
            default:
                return false;
        }
    }
    
    public int getKind()
    {
        return 1;
    }
}
