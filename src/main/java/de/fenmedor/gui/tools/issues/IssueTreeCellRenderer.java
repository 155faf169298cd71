/*
 * Renders each row of the issue tree: groups show a localized label, issues show their own text,
 * and issues of a known type get an info, warning or error icon. Once a workstep is set, the text
 * color also depends on the row's group and that workstep. The owning sheet passes the workstep in
 * through setWorkstep when its tree model reports a workstep change.
 */
package de.fenmedor.gui.tools.issues;

import de.fenmedor.gui.layout.Icons;
import de.fenmedor.gui.tools.SheetTool;
import de.fenmedor.i18n.I18N;
import de.fenmedor.model.elems.IIssueElement;
import de.fenmedor.model.elems.IssueElement;
import de.fenmedor.model.elems.IssueGroup;
import de.fenmedor.model.elems.Workstep;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * One instance is reused for every row, so each call resets opacity, colors, text and icon before
 * styling the row.
 */
public class IssueTreeCellRenderer extends DefaultTreeCellRenderer {
	private SheetTool tool;
	/**
	 * Stays null until setWorkstep is called; while null, rows keep the default text color.
	 */
	private Workstep currentWorkstep;
	/**
	 * An alpha of 50 out of 255 makes the selection fill a light, translucent blue.
	 */
	private static final Color selectionBackground = new Color(20, 0, 200, 50);

	public IssueTreeCellRenderer(SheetTool tool) {
		super();
		this.tool = tool;
	}
	public void setWorkstep(Workstep workstep) {
	      this.currentWorkstep = workstep;
	}
	  private String getElementText(Object value) {
		    // The cast requires every node handed in to implement IIssueElement.
		    IIssueElement iíssueElement = (IIssueElement) value;
		    if (iíssueElement instanceof IssueGroup) {
	    	  return getGroupText((IssueGroup) iíssueElement);
		    } else {
		      return iíssueElement.toString();
		    }
		  }

		private String getGroupText(IssueGroup group) {
		    // The key is the tool role, a dot and the group type; role R and type qualitative, for
		    // example, look up R.qualitative_group in the GUI bundle.
		    String key = tool.getRole()+'.'+group.getType();
	    
		  return I18N.get("GUI").getString(key+"_group");

		}

		@Override
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
			// Only selected rows are opaque, so the background set next is painted only behind the
			// selection.
			setOpaque(sel);
			setBackground(IssueTreeCellRenderer.selectionBackground);
			// Reset on every call, because stylePerGroup may have changed the color for an earlier
			// row.
			setForeground(getTextNonSelectionColor());
		    setText(getElementText(value));
		    updateIcon(value);
		    if (currentWorkstep != null) {
		    	stylePerGroup(value);
		    }
		    return this;
		}
		private void stylePerGroup(Object value) {
			// A group is hidden by drawing its text in the background color. In "Causal_analysis"
			// only qualitative groups stay visible, and in "Quantification" only the
			// non-qualitative ones; a leaf takes the color of its group. Other worksteps keep the
			// default text color.
			if (value instanceof IssueElement
					&& ((IssueElement) value).getParentElement() instanceof IssueGroup) {
				value = ((IssueElement) value).getParentElement();
			}
			if ("Causal_analysis".equals(currentWorkstep.getName())) {
				if (value != null && value instanceof IssueGroup) {
			    	if ("qualitative".equals(((IssueGroup)value).getType())) {
			    		setForeground(Color.BLACK);
			    	} else {
			    		setForeground(getBackground());
			    	}
			    }
			} else if ("Quantification".equals(currentWorkstep.getName())) {
				if (value != null && value instanceof IssueGroup) {
			    	if ("qualitative".equals(((IssueGroup)value).getType())) {
			    		setForeground(getBackground());
			    	} else {
			    		setForeground(Color.BLACK);
			    	}
			    }
			}
		}
		/**
		 * Non-IssueElement values and unknown types set the icon to null explicitly, so the reused
		 * renderer never shows the previous row's icon.
		 */
		private void updateIcon(Object value) {
			if (value != null && value instanceof de.fenmedor.model.elems.IssueElement) {
			  de.fenmedor.model.elems.IssueElement issueElement = (de.fenmedor.model.elems.IssueElement)value;
		      String type = issueElement.getType();
		      if ("info".equals(type)) {
		        this.setIcon(Icons.INFO);
		      } else if ("warning".equals(type)) {
		    	setIcon(Icons.WARNING);
		      } else if ("error".equals(type)) {
		    	setIcon(Icons.ERROR);
		      } else {
		    	setIcon(null);
		      }
		    } else {
		      setIcon(null);
		    }
		}
}
