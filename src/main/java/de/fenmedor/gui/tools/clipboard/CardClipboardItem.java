/*
 * Clipboard entry holding a copied card.
 */
package de.fenmedor.gui.tools.clipboard;

import de.fenmedor.model.elems.Card;

public class CardClipboardItem extends ClipboardItem {
	//attributes
	private Card card;

	/**
	 * Constructor
	 */
	public CardClipboardItem() {
		super();
	}

	protected void setCard(Card card) {
		this.card = card;
		// Mirrors the card into the base element field that toString reads.
		element = card;
	}

	protected Card getCard() {
		return card;
	}
}
