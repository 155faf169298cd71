/*
 * Renders each tree cell as a panel with two children that are placed by hand: a NodeIconPanel
 * showing a SelectableTreeNode's selection state and a NodeLabel that paints its own background
 * box behind the text. getTreeCellRendererComponent reconfigures this one panel for the cell being
 * drawn and returns it. It sets the text colour from a Factor's box, then the icon from the node
 * or from the element type. getPreferredSize and doLayout work from the same child sizes: the
 * label sits two pixels right of the icon panel, and the shorter child is centred vertically.
 */
package de.fenmedor.gui.trees;

import de.fenmedor.gui.layout.Icons;
import de.fenmedor.gui.swing.NodeIconPanel;
import de.fenmedor.gui.tools.explorer.ModelElementNode;
import de.fenmedor.gui.tools.olap.explorer.NodeLabel;
import de.fenmedor.methods.editor.EditingUtilities;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Milestone;
import de.fenmedor.model.elems.NonlevelResource;
import de.fenmedor.model.elems.Producer;
import de.fenmedor.model.elems.Resource;
import de.fenmedor.model.elems.Subsystem;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.plaf.ColorUIResource;
import javax.swing.tree.TreeCellRenderer;

public class TreeNodeRenderer extends JPanel implements TreeCellRenderer {

    protected NodeIconPanel iconPanel;
    protected NodeLabel label;
    protected Color fontColor;

    public TreeNodeRenderer() {
        this(false);
    }

    public TreeNodeRenderer(boolean pTreeEnabled) {
        super();
        // With no layout manager the children get their bounds only from doLayout below.
        setLayout(null);

        add(iconPanel = new NodeIconPanel());
        add(
                label = new NodeLabel() {
                    // Set for each cell by setSelected and setFocused and read only in paint;
                    // userObject decides whether the unselected background comes from a Factor's
                    // box colour.
                    boolean m_selected;
                    boolean m_focused;
                    Object userObject;

                    public void setNodeObject(Object userObject) {
                        this.userObject = userObject;
                    }

                    @Override
                    public void setBackground(Color color) {
                        // Look-and-feel colours arrive as ColorUIResource and are stored as null;
                        // only explicitly chosen colours become the background.
                        if (color instanceof ColorUIResource) {
                            color = null;
                        }
                        super.setBackground(color);
                    }

                    @Override
                    public void paint(Graphics g) {
                        String str = getText();
                        // if present, draw the node text
                        if (str != null && 0 < str.length()) {
                            if (this.m_selected) {
                                g.setColor(UIManager.getColor("Tree.selectionBackground"));
                            } else {
                                g.setColor(UIManager.getColor("Tree.textBackground"));
                                // An unselected Factor uses its box colour unless that colour is
                                // null or black; otherwise the tree text background stays.
                                if (userObject instanceof Factor) {
                                    Factor f = (Factor) userObject;
                                    Color color = EditingUtilities.factorBox(f).getColor();
                                    if (color != null && !Color.BLACK.equals(color)) {
                                        g.setColor(color);
                                    }
                                } else {
                                    g.setColor(UIManager.getColor("Tree.textBackground"));
                                }
                            }

                            Dimension size = getPreferredSize();
                            int linkLeft = 0;
                            Icon icon = getIcon();
                            if (icon != null) {
                                // The box starts after the icon plus the icon-text gap less one
                                // pixel; e.g. a 16 px icon with gap 4 gives linkLeft 16 + 3 = 19.
                                linkLeft = icon.getIconWidth() + Math.max(0, getIconTextGap() - 1);
                            }
                            // Sized from the preferred size, which already includes the padding
                            // added in getPreferredSize below, not from the component's actual
                            // bounds.
                            g.fillRect(linkLeft, 0, size.width - 1 - linkLeft, size.height);

                            if (m_focused) {
                                g.setColor(UIManager.getColor("Tree.selectionBorderColor"));
                                // The border uses height minus one so its bottom edge stays inside
                                // the component.
                                g.drawRect(linkLeft, 0, size.width - 1 - linkLeft, size.height - 1);
                            }
                        }
                        // Runs after the fill so the icon and text are drawn over the box.
                        super.paint(g);
                    }

                    @Override
                    public Dimension getPreferredSize() {
                        Dimension retValue = super.getPreferredSize();
                        if (retValue != null) {
                            // Pads the label; e.g. 40×16 becomes 43×21, which leaves a margin of
                            // box around the text.
                            retValue = new Dimension(retValue.width + 3, retValue.height + 5);
                        }
                        return retValue;
                    }

                    public void setSelected(boolean selected) {
                        m_selected = selected;
                    }

                    public void setFocused(boolean focused) {
                        m_focused = focused;
                    }
                }
        );
        // the icon panel is disabled if 'pTreeEnabled' is true
        iconPanel.setEnabled(!pTreeEnabled);
        iconPanel.setBackground(UIManager.getColor("Tree.textBackground"));
    }

    public Component getTreeCellRendererComponent(
            JTree tree,
            Object value,
            boolean isSelected,
            boolean expanded,
            boolean leaf,
            int row,
            boolean hasFocus
    ) {
        // Every value must be a SelectableTreeNode; any other node type fails here with a
        // ClassCastException.
        Object userObject = ((SelectableTreeNode) value).getUserObject();

        Icon icon = null;

        // Stored so the label's paint can look up the Factor colour for this cell.
        label.setNodeObject(userObject);

        if (userObject instanceof Factor) {
            Factor f = (Factor) userObject;
            // The fontColor field keeps the last Factor's colour between calls; a null colour
            // falls back to the tree text foreground.
            fontColor = EditingUtilities.factorBox(f).getFontcolor();
            if (fontColor != null) {
                label.setForeground(fontColor);
            } else {
                label.setForeground(UIManager.getColor("Tree.textForeground"));
            }
        } else {
            label.setForeground(UIManager.getColor("Tree.textForeground"));
        }

        // For these nodes JTree uses toString, so the text is the node's label.
        String stringValue = tree.convertValueToText(value, isSelected, expanded, leaf, row, hasFocus);

        this.setEnabled(tree.isEnabled());

        // SelectableTreeNode reports its state (int)
        if (value instanceof SelectableTreeNode) {
            // Passes state 0, 1 or 2 (unselected, selected, partly selected) to the icon panel.
            iconPanel.setState(((SelectableTreeNode) value).getState());
            // Gives the open icon when the node is expanded and the closed icon otherwise; a
            // non-null icon overrides the type-based icons below.
            icon = ((SelectableTreeNode) value).getIcon(expanded);
        }

        label.setFont(tree.getFont());
        label.setText(stringValue);
        label.setSelected(isSelected);
        label.setFocused(hasFocus);

        // Order of choice: the node's own icon, then for leaves an icon by element type, then the
        // look-and-feel open or closed folder icon.
        if (icon != null) {
            label.setIcon(icon);
        } else if (leaf) {
            // leaf icons by element type
            if (userObject instanceof Subsystem) {
                label.setIcon(Icons.SUBSYSTEM);
            } else if (userObject instanceof Producer) {
                label.setIcon(Icons.PRODUCER);
            } else if (userObject instanceof Milestone) {
                label.setIcon(Icons.MILESTONE);
            } else if (userObject instanceof NonlevelResource) {
                label.setIcon(Icons.NONLEVEL_RESOURCE);
            } else if (userObject instanceof Resource) {
                // The first matching instanceof branch wins, so the order of these tests decides
                // the icon for objects that match several types.
                label.setIcon(Icons.RESOURCE);
            } else if (userObject instanceof Factor) {
            	label.setIcon(ModelElementNode.brokenIcon);
            } else {
                label.setIcon(UIManager.getIcon("Tree.leafIcon"));
            }
        } else if (expanded) {
            label.setIcon(UIManager.getIcon("Tree.openIcon"));
        } else {
            label.setIcon(UIManager.getIcon("Tree.closedIcon"));
        }

        // The same panel is returned for every cell, so each call must reset all the colours, the
        // icon and the text.
        return this;
    }

    @Override
    public Dimension getPreferredSize() {
        Dimension iconD = iconPanel.getPreferredSize();
        Dimension labelD = label.getPreferredSize();

        // Width includes the 2 px gap used in doLayout, and height is the taller child; e.g. an
        // icon panel of 16×16 and a label of 43×21 give 61×21.
        return new Dimension(
                iconD.width + labelD.width + 2,
                (iconD.height < labelD.height) ? labelD.height : iconD.height
        );
    }

    @Override
    public void doLayout() {
        Dimension iconD = iconPanel.getPreferredSize();
        Dimension labelD = label.getPreferredSize();

        // try to center icons and label text..
        int iconY = 0;
        int labelY = 0;
        // Centres the shorter child; e.g. icon 16 high and label 21 give iconY = (21 − 16) / 2 = 2
        // by integer division, with labelY 0.
        if (iconD.height < labelD.height) {
            iconY = (labelD.height - iconD.height) / 2;
        } else {
            labelY = (iconD.height - labelD.height) / 2;
        }
        iconPanel.setBounds(0, iconY, iconD.width, iconD.height);

        // The x offset matches the 2 px gap counted in getPreferredSize.
        label.setBounds(iconD.width + 2, labelY, labelD.width, labelD.height);
    }

    @Override
    public void setBackground(Color color) {
        // Same rule as the label: look-and-feel colours are stored as null.
        if (color instanceof ColorUIResource)
            color = null;
        super.setBackground(color);
    }

}
