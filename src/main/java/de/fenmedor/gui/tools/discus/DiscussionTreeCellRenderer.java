/*
 * Gives a discussion tree row its text, while the default renderer still supplies the icon and
 * selection colours. A statement shows its subject with an optional author and date in
 * parentheses, another Element2 shows its name, and any other value keeps the default text.
 */
package de.fenmedor.gui.tools.discus;

import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.Statement;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Draws the rows of a discussion tree: a statement as "subject (author, date)", any other element
 * by its name.
 */
public class DiscussionTreeCellRenderer extends DefaultTreeCellRenderer {

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel,
            boolean expanded, boolean leaf, int row, boolean hasFocus) {
        // The superclass call runs first so the icon and colours are set, and setText then
        // replaces only the text.
        super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
        if (value instanceof Statement) {
            Statement statement = (Statement) value;
            // String.valueOf turns a null subject into the text "null" instead of failing.
            StringBuffer text = new StringBuffer(String.valueOf(statement.getSubject()));
            if (statement.getAuthor() != null || statement.getDateAsDate() != null) {
                text.append(" (");
                if (statement.getAuthor() != null) {
                    text.append(statement.getAuthor());
                }
                if (statement.getDateAsDate() != null) {
                    // The comma appears only after an author, so a statement with only a date
                    // reads "subject (date)".
                    text.append(statement.getAuthor() != null ? ", " : "").append(statement.getDateAsString());
                }
                text.append(")");
            }
            setText(text.toString());
        } else if (value instanceof Element2) {
            setText(((Element2) value).getName());
        }
        return this;
    }
}
