/*
 * Shows a small search form whose options turn typed text into a WildcardPattern for the explorer.
 * The layout and listeners are built once in the constructor. showDialog packs and centres the
 * window only on its first call, then makes it visible. Because the dialog is not modal,
 * setVisible returns at once, and showDialog hands back whatever result the last search or cancel
 * left. Subclasses learn of a finished search through onSearched and read the scope and object
 * choices through the is...Selected getters.
 */
package de.fenmedor.gui.tools.explorer;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import de.fenmedor.gui.swing.DecisiveLabel;
import de.fenmedor.i18n.I18N;
import de.fenmedor.i18n.IMessageBundle;
import de.fenmedor.text.WildcardPattern;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

import org.jdesktop.swingx.util.WindowUtils;

/**
 * Non-modal, always-on-top search dialog. The result is a WildcardPattern, or null after cancel or an
 * empty search.
 */
public class FindDialog extends JDialog {
	/**
	 * Cleared by cancel and by a search with empty text; closing the window by its frame leaves it
	 * unchanged.
	 */
	protected WildcardPattern result;
	protected DecisiveLabel columnField;
	protected JComboBox searchBox;
	protected JButton findButton, closeButton;

	protected JRadioButton allSubsystemsButton;
	protected JRadioButton currentSubsystemButton;

	protected JCheckBox caseSensitiveBox, wholeWordBox;
	protected JCheckBox subsystemBox;
	protected JCheckBox factorBox;
	/**
	 * Guards the one-time pack, centring and onBeforeShow call in showDialog.
	 */
	private boolean initialized;

	public FindDialog(Frame parent, String name) {
		super(parent, name, false);
		initComponents();
		addListeners();
	}

	/**
	 * Hook run once, before the first pack, so a subclass can adjust components before the size is
	 * fixed.
	 */
	protected void onBeforeShow() {
	}
	/**
	 * Hook run after each search that produced a pattern; it is not run for empty text.
	 */
	protected void onSearched() {
	}

	private void initComponents() {
		setResizable(false);
		// Closing by the window frame goes to the windowClosing listener, which only hides the
		// dialog.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		setAlwaysOnTop(true);

		IMessageBundle messageBundle = I18N.get("GUI");

		String name = messageBundle.getString("FindDialog.find_col");
		columnField = new DecisiveLabel(name);

		searchBox = new JComboBox();
		searchBox.setEditable(true);

		name = messageBundle.getString("FindDialog.find");
		findButton = new JButton(name);
		name = messageBundle.getString("FindDialog.close");
		closeButton = new JButton(name);

		name = messageBundle.getString("FindDialog.allSubsystem");
		allSubsystemsButton = new JRadioButton(name);
		name = messageBundle.getString("FindDialog.currentSubsystem");
		currentSubsystemButton = new JRadioButton(name);

		name = messageBundle.getString("FindDialog.caseSensitive");
		caseSensitiveBox = new JCheckBox(name);
		name = messageBundle.getString("FindDialog.wholeWord");
		wholeWordBox = new JCheckBox(name);

		name = messageBundle.getString("FindDialog.subsystem");
		subsystemBox = new JCheckBox(name);
		name = messageBundle.getString("FindDialog.factor");
		factorBox = new JCheckBox(name);

		JPanel cp = new JPanel();
		layoutPanel(cp);

		setLayout(new BorderLayout());
		add(cp, BorderLayout.CENTER);

		KeyStroke keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		ActionListener a = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				cancel();
			}
		};
		// Escape anywhere in the window cancels, and Enter triggers the find button because it is
		// the default button.
		getRootPane().registerKeyboardAction(a, keyStroke,
				JComponent.WHEN_IN_FOCUSED_WINDOW);
		getRootPane().setDefaultButton(findButton);
	}

	private void layoutPanel(JPanel cp) {
		int x = 7;
		// There are seven columns: 7dlu margins at both ends, the label column, a 10dlu gap, and
		// two 65dlu columns with a 5dlu gap between them. The rows start with a 7dlu margin, then
		// place pref content rows at 2, 4, 6, 8 and 10 with 5dlu gaps between them.
		FormLayout layout = new FormLayout("" + x + "dlu, pref, 10dlu, 65dlu, 5dlu, 65dlu, " + x + "dlu", "" + x + "dlu, pref, 5dlu, pref, 5dlu, pref, 5dlu, pref, 5dlu, pref");
		CellConstraints c = new CellConstraints();
		PanelBuilder b = new PanelBuilder(layout, cp);

		b.add(columnField, c.xy(2, 2));
		// The search box spans columns 4 to 6, which are both 65dlu columns and the gap between
		// them.
		b.add(searchBox, c.xyw(4, 2, 3));

		int row = 4;

		JPanel panel = new JPanel(new GridLayout(0, 2));
		String scopeTitle = I18N.get("GUI").getString("FindDialog.scope");
		panel.setBorder(BorderFactory.createTitledBorder(scopeTitle));
		ButtonGroup group = new ButtonGroup();
		group.add(currentSubsystemButton);
		group.add(allSubsystemsButton);
		panel.add(currentSubsystemButton);
		panel.add(allSubsystemsButton);
		// Each group spans columns 2 to 6. row advances by 2 to skip the gap row, placing scope at
		// 4, object types at 6, options at 8 and buttons at 10.
		b.add(panel, c.xyw(2, row, 5));
		row += 2;

		panel= new JPanel(new GridLayout(0, 2));
		String name = I18N.get("GUI").getString("FindDialog.object");
		panel.setBorder(BorderFactory.createTitledBorder(name));
		panel.add(subsystemBox);
		panel.add(factorBox);
		b.add(panel, c.xyw(2, row, 5));
		row += 2;

		panel = new JPanel(new GridLayout(0, 2));
		name = I18N.get("GUI").getString("FindDialog.options");
		panel.setBorder(BorderFactory.createTitledBorder(name));
		panel.add(caseSensitiveBox);
		panel.add(wholeWordBox);
		b.add(panel, c.xyw(2, row, 5));
		row += 2;

		int buttonWidth = 80;

		// Both buttons get the same 80-pixel width, with the height the look and feel gives the
		// close button.
		int h = closeButton.getPreferredSize().height;
		findButton.setPreferredSize(new Dimension(buttonWidth, h));
		closeButton.setPreferredSize(new Dimension(buttonWidth, h));

		JPanel buttonPanel = new JPanel(new GridBagLayout());
		// Only the find button takes horizontal weight, so it absorbs the spare width and,
		// anchored at the line end, pushes both buttons to the right edge.
		buttonPanel.add(findButton, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.LINE_END, GridBagConstraints.NONE,
				new Insets(17, 0, 11, 5), 0, 0));
		buttonPanel.add(closeButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.LINE_END, GridBagConstraints.NONE,
				new Insets(17, 0, 11, 5), 0, 0));

		b.add(buttonPanel, c.xyw(2, row, 5));
	}

	private void addListeners() {
		findButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				search();
			}
		});

		closeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				cancel();
			}
		});

		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent windowEvent) {
				setVisible(false);
			}
		});

		searchBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				updateFindButton();
			}
		});

		// A search needs at least one object type, so these listeners keep the find button in step
		// with the two checkboxes.
		subsystemBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				updateFindButton();
			}
		});
		factorBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				updateFindButton();
			}
		});
	}

	private void updateFindButton() {
		// Enabled only while at least one of the two object-type boxes is ticked; showDialog calls
		// this once on first show to set the starting state.
		if(!subsystemBox.isSelected() && !factorBox.isSelected())
			findButton.setEnabled(false);
		else
			findButton.setEnabled(true);
	}

	public WildcardPattern showDialog() {
		if(!initialized){
			onBeforeShow();
			pack();
			Point p = WindowUtils.getPointForCentering(this);
			setLocation(p);
			initialized = true;
			updateFindButton();
		}


		findButton.requestFocus();
		searchBox.requestFocus();

		// The dialog is non-modal, so this returns immediately and the value returned is the
		// result left from earlier.
		setVisible(true);
		return result;
	}

	/**
	 * @return the result
	 */
	public WildcardPattern getResult() {
		return result;
	}

	public boolean isAllSubsystemsSelected() {
		return allSubsystemsButton.isSelected();
	}

	public boolean isSubsystemSelected() {
		return subsystemBox.isSelected();
	}

	public boolean isFactorSelected() {
		return factorBox.isSelected();
	}

	/**
	 * Unlike closing through the window frame, cancel also clears the result.
	 */
	private void cancel() {
		result = null;
		setVisible(false);
	}

	private void search() {
		// The text typed in the editable box is in its editor until the box commits it.
		Object selItem = searchBox.getEditor().getItem();
		// Empty text or a non-String editor item sets result to null without calling onSearched.
		if (selItem instanceof String) {
			String search = ((String) selItem);
			if (search.length() > 0) {
				result = createQuery(search);
				addToHistory(search);
				// a new history item leaves the box's selection, which its editor then shows again
				searchBox.setSelectedItem(search);
				onSearched();
				return;
			}
		}

		result = null;
	}

	/**
	 * Moves a text already in the list to the front, or inserts a new one there. With history [a,
	 * b, c], searching b removes it at index 1 and reinserts it, giving [b, a, c]; searching d
	 * gives [d, a, b, c]. With ten items, when the text is not among the first nine, the loop
	 * reaches index 9, drops that item and inserts the text at the front, so the count stays ten.
	 */
	private void addToHistory(String search) {
		final int itemCount = searchBox.getItemCount();
		for (int i = 0; i < itemCount; i++) {
			String existingItem = (String) searchBox.getItemAt(i);
			if (i == 9) { // keep at most 10 items
				searchBox.removeItemAt(9);
				searchBox.insertItemAt(search, 0);
				return;
			}
			if (existingItem.equals(search)) {
				searchBox.removeItemAt(i);
				searchBox.insertItemAt(search, 0);
				searchBox.setSelectedIndex(0);
				return;
			}
		}
		searchBox.insertItemAt(search, 0);
	}

	/**
	 * Without whole-word matching, the text gets a '*' on each side that lacks one: foo becomes
	 * *foo*, and *foo also becomes *foo*. With whole-word matching the text passes unchanged. It
	 * needs non-empty text, which search checks before calling.
	 */
	private WildcardPattern createQuery(String pattern) {
		boolean ignoreCase = !caseSensitiveBox.isSelected();
		if (!wholeWordBox.isSelected()) {
			if (pattern.charAt(0) != '*') {
				pattern = "*" + pattern;
			}
			if (pattern.charAt(pattern.length() - 1) != '*') {
				pattern = pattern + "*";
			}
		}

		return new WildcardPattern(pattern, ignoreCase, false);
	}

	/**
	 * Reads the editor, so it returns typed text the box has not yet committed; any value that is
	 * not a String gives the empty string.
	 */
	public String getSearchText() {
		Object selectedItem = searchBox.getEditor().getItem();
		return selectedItem instanceof String ? (String) selectedItem : "";
	}
}
