/*
 * Tree that draws all its nodes with one shared static renderer: IconProvider nodes supply their
 * own icon, EmphasizedTreeNode values flagged as expanded get the default font in bold, and text
 * is white when selected, else the ExplorerNode's color or black.
 */
package de.fenmedor.gui.swing;

import de.fenmedor.gui.GuiUtilities;
import de.fenmedor.gui.tools.explorer.ExplorerNode;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeModel;

public class DecisiveTree extends JTree{
	/**
	 * Every path sets the font and foreground, so nothing carries over from the cell drawn before.
	 */
	private static final DefaultTreeCellRenderer renderer = new DefaultTreeCellRenderer(){
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
			DefaultTreeCellRenderer l = (DefaultTreeCellRenderer) super.getTreeCellRendererComponent (tree, value, sel, expanded, leaf, row, hasFocus);
			if (value instanceof IconProvider) {
				l.setIcon(((IconProvider) value).getIcon(expanded));
			}
			Font f = GuiUtilities.getDefaultFont(); 
			if(value instanceof EmphasizedTreeNode){
				EmphasizedTreeNode r = (EmphasizedTreeNode)value;
				// Uses the node's own isExpanded, not the expanded argument.
				if(r.isExpanded()){
					l.setFont(f.deriveFont(Font.BOLD));
				}
				else{
					l.setFont(f);
				}
			}
			else{
				l.setFont(f);
			}
			
			if(sel){
				l.setForeground(Color.white);
			}
			else{
				if(value instanceof ExplorerNode){
					l.setForeground(((ExplorerNode)value).getColor());
				}
				else{
					l.setForeground(Color.black);
				}
			}
			return l;
		} 	
	};
	
	public DecisiveTree(TreeModel treemodel){
		super(treemodel);
		setCellRenderer(renderer);
	}
}
