/*
 * Orders Element2 objects by a numeric rank, with lower ranks first, and compares names when two
 * ranks are equal. One RankVisitor is reused for every comparison: each element accepts it, the
 * visit methods leave a rank in its field, and compareElements reads that field right after each
 * accept. Boxes and arrows take the rank of the Factor or Interaction they refer to, plus a fixed
 * offset.
 */
package de.fenmedor.model;

import de.fenmedor.model.elems.Arrow;
import de.fenmedor.model.elems.Box;
import de.fenmedor.model.elems.Diagram;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Interaction;
import de.fenmedor.model.visitors.ElementVisitor2;

import java.util.Comparator;

/**
 * Class for sorting {@link Element2} objects by a rank derived from
 * their kind and type, and by name where the ranks are equal.
 */
public class ElementComparator implements Comparator
{
	private RankVisitor rankVisitor = new RankVisitor();
	
	/**
	 * Computes the rank of the visited element; a lower rank sorts first.
	 */
	private class RankVisitor extends ElementVisitor2
	{
		/**
		 * Starts at Integer.MAX_VALUE, the rank that sorts after every other rank.
		 */
		private int rank = Integer.MAX_VALUE;
		
		public int getRank()
		{
			return rank;
		}
		
		@Override
		public void visitBox(Box box)
		{
			if(box.getRef() instanceof Factor)
			{
				((Factor)box.getRef()).accept(this);
			}
			else if(box.isSubsystem())
			{
				rank = 0x3F;
			}
			else
			{
				rank = Integer.MAX_VALUE;
				// Returning here skips the offset below, which would overflow Integer.MAX_VALUE
				// into a negative rank that sorts first.
				return;
			}
			
			// Example: a box that refers to a 'level' factor gets 0x80 + 0x20 + 0x100 = 0x1A0, and
			// a subsystem box gets 0x3F + 0x100 = 0x13F, so the subsystem box comes first.
			rank += 0x100;
		}
		
		@Override
		public void visitArrow(Arrow arrow)
		{
			if(arrow.getRef() instanceof Interaction)
			{
				((Interaction)arrow.getRef()).accept(this);
			}
			else
			{
				rank = Integer.MAX_VALUE;
				return;
			}
			
			// Example: an arrow that refers to a 'flow' interaction gets 0x40 + 0x10 + 0x200 =
			// 0x250, which is above every box rank (at most 0x1E0), so arrows sort after boxes.
			rank += 0x200;
		}
		
		@Override
		public void visitFactor(Factor factor)
		{
			rank  = 0x80;
			String type = factor.getType();
			if("level".equals(type))
			{
				rank += 0x20;
			}
			else if("rate".equals(type))
			{
				rank += 0x40;
			}
			else if("auxiliary".equals(type))
			{
				rank += 0x60;
			}
		}
		
		@Override
		public void visitInteraction(Interaction interact)
		{
			rank  = 0x40;
			String type = interact.getType();
			if("flow".equals(type))
			{
				rank += 0x10;
			}
			else if("information".equals(type))
			{
				rank += 0x20;
			}
			else if("derived".equals(type))
			{
				rank += 0x30;
			}
		}
		
		@Override
		public void leaveElement(Element2 elem)
		{
			// Replaces whatever rank was set: 0x400 for an element directly under a Diagram,
			// Integer.MAX_VALUE otherwise.
			if(elem.getParentElement() instanceof Diagram)
			{
				rank = 0x400;
			}
			else
			{
				rank = Integer.MAX_VALUE;
			}
		}
	}
	
	//-------------------------------------------------------------------------
	//---------------------- Operations ---------------------------------------
	//-------------------------------------------------------------------------
	
	public int compareElements(Element2 e1, Element2 e2)
	{
		e1.accept(rankVisitor);
		// The rank has to be read before e2 accepts the same visitor, because that visit
		// overwrites the field.
		int      r1    = rankVisitor.getRank();
		e2.accept(rankVisitor);
		int      r2    = rankVisitor.getRank();

		if(r1 == r2)
		{
			String n1 = e1.getName();
			String n2 = e2.getName();
			
			return n1.compareTo(n2);
		}
		
		// Returns -1 or 1 instead of r1 - r2, because subtracting from Integer.MAX_VALUE could
		// overflow and flip the sign.
		return r1 < r2 ? -1 : 1;
	}
	
	/**
	 * Comparator interface implementation.
	 */
	public int compare(Object o1, Object o2)
	{
		Element2 e1 = (Element2)o1;
		Element2 e2 = (Element2)o2;
		
		return compareElements(e1, e2);
	}
}
