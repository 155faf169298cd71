package de.fenmedor.gui.tools.hyperlink;

import de.fenmedor.actions.DecisiveAction;
import de.fenmedor.actions.IActionRegistry;
import de.fenmedor.actions.IDecisiveAction;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.swing.LinkedHtmlPane;
import de.fenmedor.gui.tools.AbstractSingleSheetTool;
import de.fenmedor.gui.tools.ISheet;

import java.awt.event.ActionEvent;

/**
 * Tool that shows the hyperlink sheet and inserts the resulting hyperlink
 * into a text component.
 */
public class HyperlinkTool extends AbstractSingleSheetTool implements HyperlinkTags {
	/**
	 * Registered action that opens the sheet and inserts its result.
	 */
	private IDecisiveAction selectAction;
	private ScreenState2 screenState7;
	
	/**
	 * Creates and returns the action which shows the sheet and inserts its
	 * result into the pane given as first argument.
	 *  
	 * @return The show action for this sheet.
	 */
	private IDecisiveAction createShowAction() {
		return new DecisiveAction(translate("showHyperlinkControl")) {
			@Override
			public void actionPerformed(ActionEvent e) {
				HyperlinkTool.this.logger.fine("action show hyperlink control");
				// Argument 0 must be the target pane and argument 1 an Integer insert option, or
				// the casts fail.
				LinkedHtmlPane c = (LinkedHtmlPane) getArgument(0);
				int option = ((Integer) getArgument(1)).intValue();
				// Assumes the sheet shown is the HyperlinkControl built by createSheet.
				HyperlinkControl hyperlinkControl = (HyperlinkControl) createSheetView(null);
				// An empty result is still inserted, which adds nothing to the pane.
				String hlString = hyperlinkControl.getResult();
				// Focus returns to the pane before insertion so the text goes where the user was
				// editing.
				c.requestFocusInWindow();
				c.insertText(hlString, option);
			}
		};
	}

	public HyperlinkTool() {
		// Default tool is not shared and asks for confirmation.
		this(false, true);
	}
	
	/**
	 * Creates a new hyperlink tool to select and insert hyperlinks.
	 */
	public HyperlinkTool(boolean shared, boolean confirm) {
		super(shared, confirm);
	}
	
	@Override
	public void initialize() {
		super.initialize();
		
		//speichert den ScreenState
		this.screenState7 = (ScreenState2) this.children.get("Screenstate");
		IActionRegistry actionRegistry = (IActionRegistry) this.children.get("ActionRegistry");
		this.selectAction = createShowAction();
		actionRegistry.registerAction(this.selectAction);
	}
	
	@Override
	protected ISheet instantiateSheet(Object struct) {
		return new HyperlinkControl(this, this.screenState7,true);
	}
}
