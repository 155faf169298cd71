/*
 * Graph model for card diagrams that maps a list position to a root cell. getRootAt walks the
 * Draft that holds the first root's card. It visits each card with references followed by those
 * references, then the cards that have none and that no earlier card references. It returns the
 * root cell whose box refers to the chosen card.
 */
package de.fenmedor.gui.tools.diagrams.models;

import de.fenmedor.gui.tools.diagrams.kits.DiagramKitApi;
import de.fenmedor.model.elems.Box;
import de.fenmedor.model.elems.Card;
import de.fenmedor.model.elems.Draft;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jgraph.graph.DefaultGraphCell;

public class RootCardGraphModel extends DecisiveGraphModel {

	public RootCardGraphModel(DiagramKitApi kit) {
		super(kit);
	}

	public Object getRootAt(int newSel) {
		if(roots.size() == 0) return null;
		DefaultGraphCell oldRoot = (DefaultGraphCell)roots.get(0);
		Box b = (Box)oldRoot.getUserObject();
		Card c = (Card)b.getRef();
		if(c == null) return null;
		Draft o = (Draft)c.getParentElement();
		if(roots.size() > o.getElementCount()) {
			// aus irgendwelchen Gründen sind Elemente auf der Karte und im Draft nicht synchron...
			return null;
		}
		// The position is counted from the end, so with 4 elements position 1 becomes 2. With A
		// referencing B and C, plus D, a count of 2 reaches A and 2-2=0 picks C. A count of 3
		// skips A's group down to 0, and the second pass then picks D.
		newSel = (o.getElementCount() - 1) - newSel;
		// erst mal sind alle Karten Wurzelkarten
		List nonRootCards = new ArrayList();
		Card toSelect = null;
		for(Iterator iter = o.getElementIterator(); iter.hasNext(); ) {
			Card currentCard = (Card)iter.next();
			if(currentCard.getRefs().isEmpty()) {
				// card is root
			} else {
				int cardSize = currentCard.getRefs().size();
				if(newSel == 0) {
					toSelect = currentCard;
					break;
				} else if((newSel - cardSize) <= 0) {
					int subSel = newSel - 1;
					toSelect = (Card)currentCard.getRefs().get(subSel);
					break;
				}
				newSel = (newSel - 1) - cardSize;
				nonRootCards.addAll(currentCard.getRefs());
			}
		}
		if(toSelect == null) {
			// only root cards found so far
			for(Iterator iter = o.getElementIterator(); iter.hasNext(); ) {
				Card currentCard = (Card)iter.next();
				if(!currentCard.getRefs().isEmpty() || nonRootCards.contains(currentCard)) {
					// card is not root
				} else {
					if(newSel == 0) {
						toSelect = currentCard;
						break;
					}
					newSel--;
				}
			}
		}
		for(int i = 0; i < roots.size(); i++) {
			DefaultGraphCell nextRoot = (DefaultGraphCell)roots.get(i);
			Box bi = (Box)nextRoot.getUserObject();
			Card ci = (Card)bi.getRef();
			if(ci == toSelect) return nextRoot;
		}
		// If no root cell refers to the chosen card, the leftover count indexes roots directly.
		return roots.get(newSel);
	}
	
}
