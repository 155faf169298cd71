/*
 * Shows one element's "description" property in a scrollable text area, placed in the centre cell
 * of a padded form, and writes edits back to the element. setAbstraction stores the element and
 * refreshes, and refresh copies the property into the area. When the area loses focus, the
 * SimCockpit tool is told that the owning SimCockpit changed, and the area's text is then stored
 * back into the property. Selection is not tracked. dispose detaches the focus listener.
 */
package de.fenmedor.gui.tools.simcockpit.description;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import de.fenmedor.gui.ScreenState;
import de.fenmedor.gui.swing.DecisiveTextArea;
import de.fenmedor.gui.tools.AbstractMultiSheetTool;
import de.fenmedor.gui.tools.AbstractSheet;
import de.fenmedor.gui.tools.SheetTool;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.SimCockpit;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JComponent;

public class SimcockpitDescriptionControl extends AbstractSheet {
	private final JComponent presentation;
	private final DecisiveTextArea descriptionArea;
	private ScreenState screenState;
	private Element2 abstraction;

	public SimcockpitDescriptionControl(SheetTool t, ScreenState screenState) {
		super(t);
		this.screenState = screenState;
		// The area must exist before createPresentation runs, because the layout wraps its scroll
		// pane.
		this.descriptionArea = createDescriptionArea();
		this.presentation= createPresentation();
	}

	private DecisiveTextArea createDescriptionArea() {
		DecisiveTextArea area = new DecisiveTextArea(10, 30, screenState);
		// focusListener is already set here: field initializers run before the constructor body,
		// even though the field is declared further down.
		area.addFocusListener(focusListener);
		return area;
	}

	private JComponent createPresentation() {
		// Three columns and three rows: a 10dlu margin, then the content cell, then a 10dlu
		// margin. cc.xy(2,2) places the area in the middle cell.
		FormLayout layout= new FormLayout("10dlu, 170dlu, 10dlu","10dlu, 70dlu, 10dlu");
		PanelBuilder builder = new PanelBuilder(layout);
		CellConstraints cc= new CellConstraints();
		builder.add(descriptionArea.createScrollPane(), cc.xy(2,2));
		return builder.getPanel();
	}

	public void setSelection(Object element) {
		
	}

	public Object getSelection() {
		return null;
	}

	public Object getAbstraction() {
		return abstraction;
	}

	public void setAbstraction(Object element) {
		// The element must be an Element2, or the cast fails.
		abstraction = (Element2) element;
		refresh();
	}

	public JComponent getPresentation() {
		return presentation;
	}

	public void dispose() {
		if ( descriptionArea != null) {
			descriptionArea.removeFocusListener(focusListener);
		}
	}

	public void refresh(Object parameter) {
		if ( abstraction != null ) {
			// The stored value is cast to String. When no element is set, the area keeps its
			// current text.
			descriptionArea.setText((String) abstraction.getProperty("description"));
		}
		presentation.revalidate();
		presentation.repaint();
	}
	
	private final FocusListener focusListener = new FocusAdapter() {
		@Override
		public void focusLost(FocusEvent aEvent) {
			DecisiveTextArea source = (DecisiveTextArea) aEvent.getSource();
			if ( abstraction != null ) {
				// Only a SimCockpit ancestor is notified. Without one, the text is still stored.
				SimCockpit sim = (SimCockpit) abstraction.getAncestorByClass(SimCockpit.class);
				if ( sim != null ) {
					((AbstractMultiSheetTool) screenState.getMethods().findTool("SimCockpitTool")).elementChanged(sim);
				}
				// This runs after the notification, so the property is updated only after
				// elementChanged returns.
				abstraction.setProperty("description", source.getText());
			}
		}
	};
}
