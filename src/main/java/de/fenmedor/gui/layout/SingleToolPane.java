/*
 * Shows one tool presentation at a time in a BorderLayout panel. initialize selects the first
 * configured role. selectTool resets the outgoing tool, refreshes the incoming one and hands it to
 * addTool, which swaps the panel content only when the presentation differs from the one shown. A
 * tool with no presentation is shown as a label with its role's title.
 */
package de.fenmedor.gui.layout;

import de.fenmedor.gui.ToolScreen;
import de.fenmedor.gui.swing.DecisiveLabel;
import de.fenmedor.gui.tools.SheetTool;
import de.fenmedor.i18n.I18N;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * A layout pane that shows a single tool presentation, changes
 * depending on the selected tool. 
 */
@SuppressWarnings("serial")
public class SingleToolPane extends AbstractPane {

	/**
	 * the panel that displays one presentation
	 */
	private final JPanel toolPanel = new JPanel(new BorderLayout());



	private final Map toolCache = new HashMap();
 

	@Override
	public JComponent getPresentation() {
		checkInitialized();
		return toolPanel;
	}

	@Override
	public void initialize() {
		super.initialize();

		// Select the first tool role
		String stroleMain = null;
		// The loop stops at the first role, so only that role is selected; with no roles nothing
		// is selected.
		for (Iterator it = toolRoles.iterator(); it.hasNext();) {
			String currentRole = (String) it.next();
			if (stroleMain == null) {
				stroleMain = currentRole;
				break;
			} 
		}

		if (stroleMain != null) {
			selectTool(stroleMain);
		}

	}



	@Override
	public void selectTool(String role) {
		checkInitialized();

		if (logger.isLoggable(Level.FINE)) {
			logger.log(Level.FINE, "openTool(\"{0}\") of role={1}, currentTool={2}",
					new Object[] { role, getRole(), activeTool });

		}
		SheetTool newTool = getTool(role);
		if (newTool != null) {

			SheetTool resolvedTool = resolveTool(newTool);
			if( resolvedTool == null )
				return;

			 // Reset and refresh run only on a real switch; the first selection and reselecting
			 // the same tool skip both.
			 boolean toolChanged = ( activeTool != null && activeTool != resolvedTool );
			 if( toolChanged ){
				 activeTool.reset();
			 }

				activeTool = resolvedTool;
			 if( activeTool instanceof ToolScreen ){
				 ((ToolScreen)activeTool).selectTool(role);
	 		}
			 if( toolChanged ){
				activeTool.refresh();
			 }

			// addTool also runs when the tool did not change, but it then finds the same
			// presentation and leaves the panel alone.
			addTool(activeTool);
		}
	}

	@Override
	public void addTool(SheetTool newTool) {
		if (logger.isLoggable(Level.FINE)) {
			logger.log(Level.FINE, "refresh(\"{0}\") of role={1}, currentTool={2}",
					new Object[] { newTool.getRole(), getRole(), activeTool });
		}

		String otherRole = newTool.getRole();
		// Only the active tool, and only if its role belongs to this pane, is placed; any other
		// call changes nothing.
		if (newTool == activeTool && toolRoles.contains(otherRole)) {
			Component oldPres = null;
			if (toolPanel.getComponentCount() > 0) {
				oldPres = toolPanel.getComponent(0);
			}

			JComponent presentation2 = activeTool.getPresentation();

			if (oldPres != presentation2) {

				toolPanel.removeAll();
				if (presentation2 != null) {
					// The presentation's own border is cleared before it fills the panel.
					presentation2.setBorder(null);
					toolPanel.add(presentation2, BorderLayout.CENTER);
				} else {
					// Allow the case where a Tool has NO Presentation
					toolPanel.add(new DecisiveLabel(I18N.get("GUI").getString(otherRole + ".TITLE")));
					logger.log(Level.FINE,
							I18N.get("Errors").getString("SingleToolPane.tool_has_no_presentation_{0}",
									activeTool.getRole()));
				}
				toolPanel.revalidate();
				toolPanel.repaint();
			}
		}
	}
  

	public String getTitle() {
		return "";
	}



}
