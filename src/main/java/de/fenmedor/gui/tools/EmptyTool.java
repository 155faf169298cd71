package de.fenmedor.gui.tools;

import de.fenmedor.Lifecycle;
import de.fenmedor.gui.ToolScreen;
import de.fenmedor.gui.swing.DecisiveLabel;
import de.fenmedor.i18n.I18N;
import de.fenmedor.model.elems.AbstractModelElement;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.visitors.ElementVisitor2;

import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.event.ChangeListener;

/**
 * A tool displaying no element. 
 * 
 */
public class EmptyTool implements SheetTool, Lifecycle {
	protected Logger logger = Logger.getLogger(getClass().getPackage().getName());

	/**
	 * The not specified tool indicating that no mode is selected at the moment.
	 */
	public final static SheetTool NO_TOOL = new EmptyTool(
			"NOTOOL", I18N.get("GUI").getString("EmptyTool.undefined"));

	/**
	 * The not specified element used if no other element is eligible as a selection.
	 */
	public final static Element2 NO_SELECTION = new AbstractModelElement() {
		@Override
		public void accept(final ElementVisitor2 visitor) {
		}

		public String getId() {
			return "NOSELECTION";
		}

		@Override
		public String getName() {
			return I18N.get("GUI")
					.getString("EmptyTool.undefined");
		}
	};

	/**
	 * Specifies the role of this tool.
	 */
	private String toolId;
	/**
	 * The information to be displayed instead of any tool related representation.
	 */
	private String info;
	/**
	 * The title label presented by this tool.
	 */
	private DecisiveLabel header;

	/**
	 * The role identifying the pane this tool is plugged in.
	 */
	private String paneRole = "";

	public EmptyTool(String toolId, String info) {
		this.toolId = toolId;
		this.info = info;
		// The header text is looked up under "<toolId>.TITLE".
		this.header = new DecisiveLabel(I18N.get("GUI").getString(toolId+".TITLE"));

		// Guarded so the argument array is only built when FINEST is enabled.
		if(logger.isLoggable(Level.FINEST)) {
			logger.log(Level.FINEST, "Empty tool with {0} info attribute ", new Object[] {info});
		}
	}

	public String getName() {
		return paneRole;
	}

	public void setName(String name) {
	  paneRole = name;
	}

	public void compose(final Map children) {
	}

	public void parametrize(final Properties parameters) {
	}

	public void initialize() {
	}

	/**
	 * Does never anything.
	 */
	public void refresh() {
	}

	/**
	 * Does never anything.
	 */
	public void reset() {
	}

	/**
	 * Does never anything.
	 */
	public void updateView() {
	}

	/**
	 * There is no sheet to be created.
     * @return no sheet
	 */
	public ISheet createSheet(final Object element) {
		return null;
	}

    public void setAbstraction(final Object abstraction) {
    }

	/**
	 * There is no sheet to be created.
     * @return no sheet
	 */
	public ISheet createSheetView(final Object abstraction) {
		return null;
	}

	/**
	 * Does never anything.
	 */
	public void select(Object abstraction) {
	}

	/**
	 * Returns an empty array, as there is no sheet displayed.
     * @return no sheets
 	 */
	public ISheet[] getSheets() {
		// A new empty array on each call, never null.
		return new ISheet[] {};
	}

	/**
	 * Returns null, as there is no sheet selected.
     * @return the active sheet which is none
	 */
	public ISheet getActiveSheet() {
		return null;
	}

    public ToolScreen getParentPane() {
    	return null;
	}

	/**
	 * There is no sheet controlling an element selection.
	 */
	public void setSelection(final Object selection) {
	}

	public Object getSelection() {
		// Returns the placeholder instead of null, so callers always get an element.
		return NO_SELECTION;
	}

	public void addSelectionListener(final ChangeListener listener) {
	}

	/**
	 * Returns null as there is no abstraction maintained by this tool.
	 * 
     * @return the current abstraction which is none 
	 */
	public Object getAbstraction() {
		return null;
	}

	public JComponent getPresentation() {
		// Always the header label, even though there is no sheet.
		return header;
	}

	public String getTitle() {
	  return "";
	}

	public String getRole() {
		return toolId;
	}

	/**
	 * Returns the given key unchanged.
	 */
	public Object lookup(final Object key) {
		return key;
	}

}
