package de.fenmedor.methods.term;

import de.fenmedor.methods.sysdyn.SimContext;

/**
 * Base for operators with at least two operands.
 */
public abstract  class MultiOperandTerm extends AbstractTerm{

	@Override
	public abstract double evaluate(SimContext s);
	
	@Override
	public int getArity(){
		return 1;
	}
	
	@Override
	public boolean acceptsArgs(int i, int type){
		if(i>=1 && type==1) return true;
		return false;
	}
	
	public boolean acceptsArgCount(int argcount){
		if(argcount>1) return true;
		else return false;
	}

	public int getKind(){
		return 0;
	}

}
