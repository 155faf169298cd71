package de.fenmedor.gui.tools.diagrams.views;

import org.jgraph.graph.VertexView;

/**
 * View of a card: drawn with the border, colour, font and text its kit gives it; holds the box
 * and card sizes the model and the kits start from.
 */
public class CardVertexView extends VertexView {

    /** Size of a new box. */
    public static final int DEFAULT_WIDTH = 100;
    public static final int DEFAULT_HEIGHT = 50;
    /**
     * Same as DEFAULT_WIDTH: 100.
     */
    public static final int WIDTH = DEFAULT_WIDTH;

    /** Widest a box grows to fit its name. */
    public static final int MAX_WIDTH = 300;

    /** Size of a card in an exploration diagram. */
    public static final int CARD_WIDTH = 150;
    public static final int CARD_HEIGHT = 100;

    /** Current size of exploration boxes, changed by the diagram and the preferences. */
    public static int boxWidth = CARD_WIDTH;
    public static int boxHeight = CARD_HEIGHT;
    /**
     * Static and writable: a change applies to every view. All start at 150 by 100.
     */
    public static int exploreWidth = CARD_WIDTH;
    public static int exploreHeight = CARD_HEIGHT;
    public static int cardWidth = CARD_WIDTH;
    public static int cardHeight = CARD_HEIGHT;

    public CardVertexView(Object cell) {
        super(cell);
    }
}
