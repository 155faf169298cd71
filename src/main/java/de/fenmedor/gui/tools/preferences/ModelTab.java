/*
 * Builds the model preferences panel with integer fields for three diagram font sizes, the explore
 * box width and height, and a tree limit. The font and tree fields share enterListener and
 * focusListener, so pressing Enter or leaving the field runs applyField. applyField stores the
 * value in the loaded project under the field's component name, or restores the old value. The
 * explore fields write to ModelerSettings and to the static sizes in CardVertexView instead.
 * loadProject fills the project-backed fields and must run with a non-null project before any of
 * them is edited.
 */
package de.fenmedor.gui.tools.preferences;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import de.fenmedor.ModelerSettings;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.swing.DecisiveLabel;
import de.fenmedor.gui.swing.PlaceholderTextField;
import de.fenmedor.gui.tools.diagrams.views.CardVertexView;
import de.fenmedor.i18n.I18N;
import de.fenmedor.model.elems.Project;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.Calendar;

import javax.swing.JComponent;
import javax.swing.JTextField;

public class ModelTab {

	public static final String title = I18N.get("GUI").getString("Preferences.ModelTab");

	private ScreenState2 parent;
	
	private Project project;

	// Hauptpanel für die Preferences
	private final JComponent panel;

	private final JTextField boxFontSizeField;
	private final JTextField labelFontSizeField;
	private final JTextField arrowFontSizeField;
	
	/**
	 * Both explore fields take their text from ModelerSettings when the tab is created;
	 * loadProject does not refresh them.
	 */
	private final JTextField exploreWidthField = new JTextField(String.valueOf(ModelerSettings.getExploreWidth()));
	private final JTextField exploreHeightField = new JTextField(String.valueOf(ModelerSettings.getExploreHeight()));
	
	/**
	 * Built by createFontField like the font fields, so it shares their listeners and the 1–99
	 * check; its name "maxTree" is the project property key.
	 */
	private final JTextField maxTreeField;
	
	// Listener für alle Felder erzeugen
	private final ActionListener enterListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			JTextField f = (JTextField)e.getSource();
			applyField(f);
		}
	};
	private final FocusAdapter focusListener = new FocusAdapter() {
		@Override
		public void focusLost(FocusEvent e) {
			JTextField f = (JTextField)(e.getSource());
			applyField(f);
		}
	};
	
	public ModelTab(ScreenState2 screenState) {
		// Assigned first, because createFontField hands parent to each PlaceholderTextField.
		this.parent = screenState;
		boxFontSizeField = createFontField("boxFontsize");
		labelFontSizeField = createFontField("labelFontsize");
		arrowFontSizeField = createFontField("arrowFontsize");
		maxTreeField = createFontField("maxTree");
		panel = buildPanel();
	}

	private JComponent buildPanel() {
		final String cw = "7dlu";
		final String c = "3dlu";
		final String r = "14dlu";
		// Twelve columns and thirteen rows; rows 9 and 11 are narrow gaps, the font block uses
		// columns 2–4, and the explore and tree controls use columns 6–11.
		FormLayout mgr = new FormLayout(cw+", 49dlu, 4dlu, 70dlu, 40dlu, 40dlu, 4dlu, 70dlu, 30dlu, 4dlu, 40dlu,"+cw, cw + ", "
				+ r + ", " + r + ", " + r + ", " + r + ", " + r + ", " + r + ", " + r + ", " + c + ", " + r + ", " + cw + ", " + r
				+ ", " + r);
		CellConstraints	cc				= new CellConstraints();

		// Gesamtpanel
		final PanelBuilder builder = new PanelBuilder(mgr);
		
		// Schriftgrößen
		String subName = I18N.get("GUI").getString("PreferencesControl.font.title");
		builder.add(new DecisiveLabel(subName), cc.xyw(2, 2, 3));
		subName = I18N.get("GUI").getString("PreferencesControl.font.boxFontSize");
		builder.add(new DecisiveLabel(subName), cc.xyw(2, 4, 2));
		builder.add(boxFontSizeField, cc.xy(4, 4));
		subName = I18N.get("GUI").getString("PreferencesControl.font.labelFontSize");
		builder.add(new DecisiveLabel(subName), cc.xyw(2, 6, 2));
		builder.add(labelFontSizeField, cc.xy(4, 6));
		subName = I18N.get("GUI").getString("PreferencesControl.font.arrowFontSize");
		builder.add(new DecisiveLabel(subName), cc.xyw(2, 8, 2));
		builder.add(arrowFontSizeField, cc.xy(4, 8));

		// Explore-Box
		subName = I18N.get("GUI").getString("PreferencesControl.ExploreBox.title");
		builder.add(new DecisiveLabel(subName), cc.xyw(6, 2, 3));
		
		subName = I18N.get("GUI").getString("PreferencesControl.ExploreBox.Width");
		exploreWidthField.addActionListener( new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				JTextField field = (JTextField)(e.getSource());
				// Any integer is accepted with no range check; text that does not parse is
				// silently ignored, leaving the field as typed. The source check picks width or
				// height.
				try {
					int i = Integer.parseInt(field.getText());
					if (e.getSource().equals(exploreWidthField)) {
						ModelerSettings.setExploreWidth(i);
						CardVertexView.exploreWidth = i;
					}
					else {
						ModelerSettings.setExploreHeight(i);
						CardVertexView.exploreHeight = i;
					}
				}
				catch (NumberFormatException nfe) {
				}				
			}
			
		});
		// The same handling runs on focus loss, so tabbing away also applies the width.
		exploreWidthField.addFocusListener(new FocusAdapter() {

			@Override
			public void focusLost(FocusEvent e) {
				JTextField field = (JTextField)(e.getSource());
				try {
					int i = Integer.parseInt(field.getText());
					if (e.getSource().equals(exploreWidthField)) {
						ModelerSettings.setExploreWidth(i);
						CardVertexView.exploreWidth = i;
					}
					else {
						ModelerSettings.setExploreHeight(i);
						CardVertexView.exploreHeight = i;
					}
				}
				catch (NumberFormatException nfe) {
				}				
			}
			
		});
		
		builder.add(new DecisiveLabel(subName), cc.xy(6, 4));
		builder.add(exploreWidthField, cc.xy(8, 4));

		subName = I18N.get("GUI").getString("PreferencesControl.ExploreBox.Height");
		exploreHeightField.addActionListener( new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				JTextField field = (JTextField)(e.getSource());
				try {
					int i = Integer.parseInt(field.getText());
					// The source here is always the height field, so the else branch sets the
					// height.
					if (e.getSource().equals(exploreWidthField)) {
						ModelerSettings.setExploreWidth(i);
						CardVertexView.exploreWidth = i;
					}
					else {
						ModelerSettings.setExploreHeight(i);
						CardVertexView.exploreHeight = i;
					}
				}
				catch (NumberFormatException nfe) {
				}				
			}
			
		});
		exploreHeightField.addFocusListener(new FocusAdapter() {

			@Override
			public void focusLost(FocusEvent e) {
				JTextField field = (JTextField)(e.getSource());
				try {
					int i = Integer.parseInt(field.getText());
					if (e.getSource().equals(exploreWidthField)) {
						ModelerSettings.setExploreWidth(i);
						CardVertexView.exploreWidth = i;
					}
					else {
						ModelerSettings.setExploreHeight(i);
						CardVertexView.exploreHeight = i;
					}
				}
				catch (NumberFormatException nfe) {
				}				
			}
			
		});
		
		builder.add(new DecisiveLabel(subName), cc.xy(6, 6));
		builder.add(exploreHeightField, cc.xy(8, 6));

		subName = I18N.get("GUI").getString("PreferencesModelTab.qualAnalysis");
		builder.add(new DecisiveLabel(subName), cc.xywh(6, 8, 3, 1));

		subName = I18N.get("GUI").getString("PreferencesModelTab.maxTree");
		builder.add(new DecisiveLabel(subName), cc.xywh(6, 10, 4, 1));
		builder.add(maxTreeField, cc.xy(11, 10));

		// Liefert das komplette JComponent zurück
		return builder.getPanel();
	}

	/**
	 * Erzeugt ein JTextField zur Eingabe eines ganzzahligen Projektwertes.
	 * 
	 * @param name
	 *            Name des Feldes
	 * @return erzeugtes Textfeld
	 */
	private JTextField createFontField(String name) {
		// The component name is the key passed to project.setProperty and getProperty in
		// applyField; that property must hold an Integer.
		JTextField field = new PlaceholderTextField(parent);
		field.addActionListener(enterListener);
		field.addFocusListener(focusListener);
		field.setName(name);
		return field;
	}

	public JComponent getPanel() {
		return panel;
	}

	public void loadProject(Object p) {
		project = (Project)p;
		// Parameter initialisieren
		if (project != null) {
			// Schriftgrößen initialisieren
			boxFontSizeField.setText(String.valueOf(project.getBoxFontsize()));
			labelFontSizeField.setText(String.valueOf(project.getLabelFontsize()));
			arrowFontSizeField.setText(String.valueOf(project.getArrowFontsize()));

			int max = project.getMaxTree();
			// A limit of zero or less shows as an empty field, matching the -1 that applyField
			// stores for an empty or rejected entry.
			if (max > 0) {
				maxTreeField.setText(String.valueOf(max));
			}
			else {
				maxTreeField.setText("");
			}

			// Anfang-Woche-Logik initialisieren
			int logic = ModelerSettings.getMinimalDaysInFirstWeek();
			if (logic == -1) {
				logic = Calendar.getInstance().getMinimalDaysInFirstWeek();
			}
		}
	}
	
	private void applyField(JTextField field) {
		try {
			int size = Integer.parseInt(field.getText());
			// Example: 150 in the box font field fails this check, and the stored size, say 12, is
			// shown again.
			if (size > 0 && size < 100) {
				project.setProperty(field.getName(), size);				
			}
			else {
				// Größe ist unmöglich, daher lesen wir den alten Wert wieder aus und zeigen ihn
				int currentFontSize = (Integer)(project.getProperty(field.getName()));
				// An out-of-range tree value restores a stored positive limit; otherwise the field
				// is blanked and -1 stored.
				if (field == maxTreeField && currentFontSize <= 0) {
					field.setText("");
					project.setProperty(field.getName(), -1);
				}
				else {
					field.setText(String.valueOf(currentFontSize));				
				}
			}
		}
		catch (NumberFormatException e) {
			// ungültige Eingabe, daher lesen wir den alten Wert wieder aus
			int currentFontSize = (Integer)(project.getProperty(field.getName()));
			// Non-numeric text, including an empty field, always resets the tree limit to -1
			// whatever was stored; the font fields get their stored value back.
			if (field == maxTreeField) {
				field.setText("");
				project.setProperty(field.getName(), -1);
			}
			else {
				field.setText(String.valueOf(currentFontSize));				
			}
		}
	}
}
