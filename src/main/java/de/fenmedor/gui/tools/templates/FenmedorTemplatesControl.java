/*
 * Builds a sheet that shows and edits three identifiers from a project's signature, each in its
 * own labelled text area. The constructor creates the labels and areas and lays them out once,
 * while setAbstraction later loads the project, keeps its signature and fills the areas. One
 * shared focus listener writes edits back to that signature. setAbstraction must run before any
 * area loses focus, because the signature field is only set there.
 */
package de.fenmedor.gui.tools.templates;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.swing.DecisiveTextArea;
import de.fenmedor.gui.swing.DecisiveLabel;
import de.fenmedor.gui.tools.AbstractSheet;
import de.fenmedor.gui.tools.SheetTool;
import de.fenmedor.i18n.I18N;
import de.fenmedor.model.elems.Project;
import de.fenmedor.model.elems.Signature;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextArea;

class FenmedorTemplatesControl extends AbstractSheet {
	private Project project;
	private Signature signature;
	private ScreenState2 appContext;
	private JComponent presentation;

	private final JTextArea genuineUserArea;
	private final JTextArea userArea;
	private final JTextArea masterArea;
	
	private final JLabel genuineUserLabel;
	private final JLabel userLabel;
	private final JLabel masterLabel;
	

    /**
     * Tells the areas apart by the name given in createTextArea. Text that is blank after trimming
     * is ignored, so clearing a field keeps the stored value. The "userID" name has no branch, so
     * that area is never written back.
     */
    private final FocusListener focusHandler = new FocusAdapter() {
    	public void focusLost(final FocusEvent fe) {
            final JTextArea comp = (JTextArea) fe.getSource();
            final String text = comp.getText().trim();

            if (comp.getName().equals("genuineUserID")) {
                if (!text.equals("")) {
                    signature.setGenuineUserID(text);
                }
            } else if (comp.getName().equals("masterID")) {
                if (!text.equals("")) {
                    signature.setMasterID(text);
                }
            }
        }

		
	};

	public FenmedorTemplatesControl(SheetTool sheetTool,
			ScreenState2 appContext) {
		super(sheetTool);
		
        this.appContext = appContext;
        
		// prepare components------------------------------------------------

		// labels
		genuineUserLabel = new DecisiveLabel(I18N.get("GUI").getString("FenmedorTemplatesControl.genuineUserLabel"));		
		userLabel = new DecisiveLabel(I18N.get("GUI").getString("FenmedorTemplatesControl.userLabel"));
		masterLabel =  new DecisiveLabel(I18N.get("GUI").getString("FenmedorTemplatesControl.masterLabel"));

		// text areas
		
		genuineUserArea = createTextArea("genuineUserID");
		userArea = createTextArea("userID");
		// Disabled, so the user ID is only displayed and taken from the signature.
		userArea.setEnabled(false);
		masterArea = createTextArea("masterID");

		presentation = createLayout();

		

	}

	

	private JComponent createLayout() {

		final String g = "7dlu"; // große Lücke
		final String s = "9dlu"; // Zeilenabstand
		final String kz = "3dlu"; // kleiner Zeilenabstand (zwischen Label und Rest, etc.)
		// Components span columns 2 to 4, giving 120 + 7 + 120 = 247dlu of width. Rows alternate
		// gap, 9dlu label row, 3dlu spacer and 50dlu area row, then end with a 10dlu row.
		final FormLayout layout = new FormLayout(g
				+ ", 120dlu , " + g + ", "
				+"120dlu , " + g, // 5 Spalten
				g + ", " + s + ", " + kz + ", 50dlu, " + g + ", " + s
				+ ", " + kz + ", 50dlu, " + g + ", " + s + ", " + kz + ", 50dlu, " + g + ", "
				+ "10dlu " // 14 Zeilen
		);
		final CellConstraints cc = new CellConstraints();

		final PanelBuilder builder = new PanelBuilder(layout);

		// Stepping by two from row 2 puts the labels on rows 2, 6 and 10, which are the 9dlu rows,
		// and the areas on rows 4, 8 and 12, which are the 50dlu rows.
		int row = 2;
		int col = 2;
		int colspan = 3;
		builder.add(genuineUserLabel, cc.xyw(col, row, colspan));
		row += 2;
		builder.add(genuineUserArea, cc.xyw(col, row, colspan));
		row += 2;
		builder.add(userLabel, cc.xyw(col, row, colspan));
		row += 2;
		builder.add(userArea, cc.xyw(col, row, colspan));
		row += 2;
		builder.add(masterLabel, cc.xyw(col, row, colspan));
		row += 2;
		builder.add(masterArea, cc.xyw(col, row, colspan));

		return builder.getPanel();
	}

	private JTextArea createTextArea(String string) {
		
		// Five text rows with zero columns, so the width comes from the layout cell.
		final JTextArea ta = new DecisiveTextArea(5,
				0, appContext);
		
		ta.setName(string);
        ta.setBorder(BorderFactory.createLoweredBevelBorder());
        
        ta.addFocusListener(focusHandler);
        
        return ta;
		
	}

	@Override
	public Object getSelection() {
		return null;
	}

	@Override
	public void setSelection(Object object) {
	}

	@Override
	public void dispose() {

	}

	@Override
	public Object getAbstraction() {
		// Stays null until setAbstraction is called.
		return project;
	}

	@Override
	public JComponent getPresentation() {
		return presentation;
	}

	@Override
	public void refresh(Object object) {

		// Ignores its argument and only redoes layout and painting; the text is not reloaded from
		// the signature.
		presentation.revalidate();
		presentation.repaint();
	}

	@Override
	public void setAbstraction(Object object) {
		// Throws ClassCastException for anything that is not a Project.
		project = (Project) object;
		signature = project.getSignature();

		// initialize values
		userArea.setText(signature.getUserID());
		genuineUserArea.setText(signature.getGenuineUserID());
		masterArea.setText(signature.getMasterID());
		
	}

}
