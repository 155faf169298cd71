/*
 * Orders the root cells of a card diagram to follow the layout of the Draft that owns their cards.
 * getRootAt maps a drawing position to a root cell. It walks the draft's elements from the end,
 * counting each card that has refs together with its ref cards, and then the cards that are left.
 * getRoots builds its list from getRootAt and falls back to the stored roots. Both read the
 * inherited roots list and expect each root to be a DefaultGraphCell that holds a Box whose ref is
 * a Card.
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

public class CardRootGraphModel extends DecisiveGraphModel {
	
	public CardRootGraphModel(DiagramKitApi kit) {
		super(kit);
	}

	/**
	 * JGraph reads a default model's roots as this list, not through getRootAt: it gets them in
	 * the order of getRootAt, so a header card is drawn in front of the cards stacked behind it.
	 * Roots getRootAt cannot map keep the model's order.
	 */
	@Override
	public List getRoots() {
		List ordered = new ArrayList();
		for (int i = 0; i < roots.size(); i++) {
			Object root = getRootAt(i);
			// A null or a repeated cell means the mapping does not cover every root. The computed
			// order is then dropped as a whole, instead of returning a partial or duplicated list.
			if (root == null || ordered.contains(root)) {
				return roots;
			}
			ordered.add(root);
		}
		return ordered;
	}
	
    public Object getRootAt(int index) {
        if (roots.size() == 0)
            return null;
        // The draft is found through the first root only, so all roots are taken to share that
        // card's parent.
        Card card = (Card)((Box)((DefaultGraphCell)(roots.get(0))).getUserObject()).getRef();
        if(card == null) return null;
        Draft parentElement = (Draft)card.getParentElement();
        if (roots.size() > parentElement.getElementCount())
            return null;
        // Example: a draft holds A (refs [B]), B and C. Index 0 gives cardPos 2. A takes itself
        // and B (2-1-1=0), and the second pass returns C. Index 1 gives B through refs.get(0).
        // Index 2 gives A.
        int cardPos = parentElement.getElementCount()-1-index;
        List handled = new ArrayList();
        Card foundCard = null;
        Iterator iterator = parentElement.getElementIterator();
        while (iterator.hasNext()) {
            Card currentCard = (Card)iterator.next();
            if (currentCard.getRefs().isEmpty())
                continue;
            int counter = currentCard.getRefs().size();
            if (cardPos == 0) {
                foundCard = currentCard;
                break;
            }
            if (cardPos-counter <= 0) {
                foundCard = (Card)currentCard.getRefs().get(cardPos-1);
                break;
            }
            cardPos=cardPos-1-counter;
            handled.addAll(currentCard.getRefs());
        }
        if (foundCard == null) {
            iterator = parentElement.getElementIterator();
            while (iterator.hasNext()) {
                Card currentCard = (Card)iterator.next();
                if (!currentCard.getRefs().isEmpty())
                    continue;
                if (handled.contains(currentCard))
                    continue;
                if (cardPos == 0) {
                    foundCard = currentCard;
                    break;
                }
                cardPos--;
            }
        }
        for (int i = 0; i < roots.size(); i++) {
            DefaultGraphCell cell = (DefaultGraphCell)roots.get(i);
            if ((Card)((Box)cell.getUserObject()).getRef() == foundCard)
                return cell;
        }
        // When no root holds the found card, the remaining cardPos is reused as a plain index into
        // roots.
        if (roots.size() > cardPos)
            return roots.get(cardPos);
        return null;       
    }
	
}
