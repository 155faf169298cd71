package de.fenmedor.gui;

import com.jgoodies.looks.HeaderStyle;

import de.fenmedor.actions.IActionRegistry;
import de.fenmedor.actions.IDecisiveAction;
import de.fenmedor.gui.swing.StyledButton;
import de.fenmedor.i18n.I18N;
import de.fenmedor.util.LogConfigurator;
import de.fenmedor.util.StringUtil2;
import de.norvovio.isp.krueger.export.ExportService;
import de.norvovio.isp.krueger.export.ExportServiceFactory;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;

import org.jgraph.JGraph;

/**
 * Static methods that provide some common functionality.
 */
public final class GuiUtilities {

    // --- members --------------------------------

    public static final Color BACKGROUND = new Color(212, 208, 200);
    /** colour of a new input manipulator curve */
    public static final Color DEFAULT_COLOR = new Color(0, 0, 130);
    private static final Color BORDER_COLOR = new Color(158, 158, 158);
    private static final Color PLACEHOLDER_COLOR = Color.GRAY;
    private static final Color DISABLED_COLOR = new Color(128, 128, 128);

    public static final Color DEFAULT_GRAY = new Color(204, 204, 204);

    /*
     * Note: the private members are initialized in the static initializer.
     */
    private static final Color LIGHT_BACKGROUND;

    private static final Color MID_GRAY;

    private static Logger LOGGER;

    private static final Color NAVY;

    private static final Color LIGHT_GRAY_228;

    private static final Color GRAY;

    private static final Color LIGHT_GRAY;

    private static final Color NEAR_BLACK;

    private static final Cursor DEFAULT_CURSOR;

    private static final Cursor RESIZE_CURSOR;

    private static final Cursor BUSY_CURSOR;

    private static Font DEFAULT_FONT;

    private static final Color PANEL_BACKGROUND;

    static {
        // The property is read without a default, so an unset user.language throws here and the
        // class fails to initialize; only "ja", "zh" and "cn" switch to the 12 pt Dialog font, every
        // other language gets 11 pt Verdana.
        String language = System.getProperty("user.language");
        if (language.equals("ja") || language.equals("zh") || language.equals("cn")) {
            DEFAULT_FONT = new Font("Dialog", Font.PLAIN, 12);
        } else {
            DEFAULT_FONT = new Font("Verdana", Font.PLAIN, 11);
        }

        LIGHT_BACKGROUND = new Color(250, 250, 250);
        MID_GRAY = new Color(158, 158, 158);
        LOGGER = Logger.getLogger(GuiUtilities.class.getPackage().getName());
        NAVY = new Color(0, 0, 130);
        LIGHT_GRAY_228 = new Color(228, 228, 228);
        GRAY = Color.GRAY;
        LIGHT_GRAY = Color.LIGHT_GRAY;
        NEAR_BLACK = new Color(1, 1, 1);

        DEFAULT_CURSOR = new Cursor(Cursor.DEFAULT_CURSOR);
        RESIZE_CURSOR = new Cursor(Cursor.SE_RESIZE_CURSOR);
        BUSY_CURSOR = new Cursor(Cursor.WAIT_CURSOR);

        // A throwaway StyledButton is built just to read its background, so this class needs the
        // look and feel and StyledButton to be loadable when it is first touched.
        PANEL_BACKGROUND = new StyledButton().getBackground();
    }

    // --- constructor ----------------------------

    /** declare uninstantiable. */
    private GuiUtilities(){

	super();
    }

    // --- public methods -------------------------

    /**
     * This font should be used by ALL swing elements to get unified look.
     * 
     * @return default font, may never be null.
     */
    public static final Font getDefaultFont(){

	return DEFAULT_FONT;
    }

    /**
     * @return a variation of {@link #getDefaultFont()} using the specified
     *         size.
     */
    public static final Font deriveFontSize(final float size){
	return getDefaultFont().deriveFont(size);
    }

    /**
     * @return a variation of {@link #getDefaultFont()} using the specified size
     *         and style
     */
    public static final Font deriveFontStyle(final int style, final float size){
	return getDefaultFont().deriveFont(style, size);
    }

    /**
     * Whitish default background color ({0xFA, 0xFA, 0xFA}).
     */
    public static final Color getLightBackground(){
	return LIGHT_BACKGROUND;
    }

    public static final Color getPanelBackground(){
	return PANEL_BACKGROUND;
    }

    /**
     * Gray color ({0x9E, 0x9E 0x9E}).
     */
    public static final Color getMidGray(){
	return MID_GRAY;
    }

    public static Color getNavy() {
        return NAVY;
    }

    /**
     * Light gray ({0xE4, 0xE4 0xE4}).
     */
    public static final Color getLightGray228(){
	return LIGHT_GRAY_228;
    }

    public static final Color getGray(){
	return GRAY;
    }

    public static final Color getLightGray(){
	return LIGHT_GRAY;
    }

    public static Color getNearBlack() {
        return NEAR_BLACK;
    }

    /**
     * Map an awt cursor constant to the corresponding predefined cursor.
     * 
     * @param id
     *            cursor constant as defined in {@link java.awt.Cursor}.
     * @return predefined Cursor object for that id, the default cursor for
     *         unsupported ids.
     */
    public static Cursor getCursor(final int id){

	// Only the resize and wait ids have their own cursor; any other id, including valid AWT
	// constants, falls back to the default cursor.
	if (id == Cursor.SE_RESIZE_CURSOR) {
	    return RESIZE_CURSOR;
	} else if (id == Cursor.WAIT_CURSOR) {
	    return BUSY_CURSOR;
	} else {
	    return DEFAULT_CURSOR;
	}
    }

    /**
     * Creates a new <code>JToolBar</code> instance that has always the
     * {@link HeaderStyle#BOTH style set to
     * both}.
     * 
     * @return toolbar.
     */
    public static JToolBar createToolBar(){
	JToolBar result = new JToolBar();
	result.setFloatable(false);
	// The header style only takes effect under a JGoodies look and feel that reads this client
	// property; elsewhere it is ignored.
	result.putClientProperty("jgoodies.headerStyle", HeaderStyle.BOTH);
	return result;
    }

    /**
     * Renders comp into an image file whose format is chosen by fileType; which == 0 uses print(),
     * any other value uses paint(). failHandling == 2 suppresses the confirm dialog when the image
     * is too big.
     */
    public static void exportImage(final Component comp,
	    final String address, final String fileType, final int which,
	    int failHandling) throws IOException{

	final File file = new File(address);
	final File parent = file.getParentFile();
	// An unwritable parent directory ends the export with an IOException.
	if (parent != null && !parent.canWrite()) {
	    throw new IOException("Directory is not writable: " + parent);
	}

	JScrollPane scrollpane = null;
	Component c = comp;
	// For a scroll pane the view is exported rather than the visible viewport, so the whole
	// content is drawn, not just the scrolled part.
	if (comp instanceof JScrollPane) {
	    scrollpane = (JScrollPane) comp;
	    c = ((JScrollPane) comp).getViewport().getView();
	}
	ExportService service = (ExportService) ExportServiceFactory
		.getExportServiceBySuffix(fileType).next();
	int width = c.getWidth();
	int height = c.getHeight();

	// strange dimensions cause probably problems

	if (width == 0 || height == 0) {
	    LOGGER.fine("The diagram has bad dimension, so that"
		    + " the image saved is not useful!!!");
	    // A zero width or height is replaced by 100x100, and the component itself is resized, so
	    // the change is visible after the export.
	    c.setSize(100, 100);
	    width = height = 100;
	}

	Graphics g = service.createGraphics(width, height);
	// A null Graphics means the service could not allocate an image of this size.
	if (g == null) {
	    // Component is too big to be exported
	    if (scrollpane != null) {
		if (failHandling == 2) {
		    LogConfigurator.getErrorHandler().errorMessage(
			    "GUIUtilities.cannotSaveImage");
		    return;
		}
		if (JOptionPane.showConfirmDialog(null, I18N.get("Errors")
			.getString("GUIUtilities.imageTooBig"), "Information",
			JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
		    // They really want image export, use viewport to
		    // have the correct content
		    c = scrollpane.getViewport();
		    // The retry draws the viewport into a fixed 3000x3000 image, so only the visible part
		    // is exported, clipped or padded to that size.
		    g = service.createGraphics(3000, 3000);
		} else {
		    return;
		}

	    } else {
		JOptionPane.showMessageDialog(null,
			I18N.get("Errors").getString(
				"GUIUtilities.imageCannotBeSaved"), "",
			JOptionPane.ERROR_MESSAGE);
		return;
	    }

	}
	if (which == 0) {
	    c.print(g);
	} else {
	    c.paint(g);
	}
	service.write(file);
    }

    /**
     * Checks if the given object denotes a string with an invalid character.
     * Invalid characters have a Unicode greater than 65533 or an ascii code
     * less than 0x20 (with exception of line feed (ascii code 10), carriage
     * return (ascii code 13) and horizontal tab (ascii code 9)).
     * 
     * @param o
     *            Object to check (may be string)
     * @param alert
     *            whether the user is notified about an invalid character
     * @return <code>true</code> if the check failed
     */
    public static boolean checkInvalidCharacters(final Object o,
	    final boolean alert){

	boolean foundInvalidCharacters = false;
	// Non-strings and null are never invalid and return false without logging.
	if ((o != null) && (o instanceof String)) {

	    // is the String in the object invalid?
	    // (invalid == it contains a character with
	    // a Unicode greater than 65533
	    // or an ascii code less than 20h,
	    // except tabulators, line feeds and
	    // carriage returns

	    String s = (String) o;
	    // Stays true only while every invalid character found is a control character; a single
	    // char above 65533 selects the Unicode message instead.
	    boolean xmlonly = true;

	    // traverses the String and remembers the last invalid character
	    char temp = '0';
	    for (int i = 0; i < s.length(); i++) {

		// A Java char cannot exceed 65535, so this catches only 0xFFFE and 0xFFFF.
		if (s.charAt(i) > 65533) {
		    LOGGER.fine("Invalid Unicode found : " + s);
		    foundInvalidCharacters = true;
		    temp = s.charAt(i);
		    xmlonly = false;
		} else {
		    if (s.charAt(i) < 32 && s.charAt(i) != '	'
			    & s.charAt(i) != '\n' & s.charAt(i) != '\r') {
			LOGGER.fine("Invalid Xml character found: " + s);
			foundInvalidCharacters = true;
			temp = s.charAt(i);
		    }
		}
	    }

	    // If a String with an invalid character is found
	    // the user is notified
	    String invalidcharacter = new String(new char[] { temp });

	    if ((foundInvalidCharacters == true) && (alert == true)) {
		if (xmlonly) {
		    LogConfigurator
			    .getErrorHandler()
			    .userError(
				    "GuiUtilities.invalid_xml_character_found_in_{0}",
				    invalidcharacter);

		} else {
		    LogConfigurator.getErrorHandler().userError(
			    "GuiUtilities.invalid_unicode_character_found_in_{0}",
			    invalidcharacter);
		}
	    }
	}
	return foundInvalidCharacters;
    }

    public static KeyListener createUndoKeyListener(
	    final ScreenState2 screenState){
	// Ctrl+Z and Ctrl+S hand focus to the parent; any key without Ctrl re-enables the undo action,
	// since the text may have changed.
	return new KeyAdapter() {

	    private final ScreenState2 state = screenState;

	    @Override
	    public void keyPressed(final KeyEvent e){

		// CTRL+Z and CTRL+S move the focus to the parent component
		if (e.isControlDown()) {

		    Object comp = e.getSource();

		    switch (e.getKeyCode()) {
		    case KeyEvent.VK_Z:
		    case KeyEvent.VK_S:
			// The parent is cast to JComponent without a check, so a non-JComponent parent makes
			// this throw.
			if (comp instanceof javax.swing.JComponent) {
			    javax.swing.JComponent n = (JComponent) ((JComponent) comp)
				    .getParent();

			    n.grabFocus();
			}
			break;
		    }

		} else {
		    // get the registry to access the actions

		    IActionRegistry reg = state.getActionRegistry();
		    if (reg != null) {
			// The undo action is assumed to be registered; if the registry lacks it, this throws.
			IDecisiveAction undo = reg
				.getAction("ContextManager.undo");
			// the undo action is enabled again if the content of the
			// textfield has changed
			if (undo.isEnabled() != true) {
			    undo.setEnabled(true);
			}
		    }
		}

	    }
	};
    }

    public static Point getCaretLocation(final JTextArea comp){

	return new Point(getCaretX(comp), getCaretY(comp));
    }

    // ---- Private methods -------------

    private static int getCaretX(final JTextArea comp){

	FontMetrics fm = comp.getFontMetrics(comp.getFont());
	int spot = comp.getCaretPosition();
	String taken = comp.getText();
	int caretX = 0; // totaliser
	// The loop runs down to index 0 or the previous line break. With caret 3
	// on "abc", 'c', 'b' and 'a' are summed.
	int index = spot - 1; // we dont count the character at the caret
	// location

	while (index >= 0 && !StringUtil2.isLineBreakAt(taken, index)) {
	    char c = taken.charAt(index);
	    caretX += fm.charWidth(c);
	    index--;
	}
	return caretX;
    }

    private static int getCaretY(final JTextArea x){

	FontMetrics fm = x.getFontMetrics(x.getFont());
	int lineHeight = fm.getHeight();
	String taken = x.getText();
	// Y is one line height plus one per line counted in the text up to the caret: 3
	// counted lines at 15 px give 60.
	int caretY = lineHeight; // we count at least one line
	int spot = x.getCaretPosition();
	int lines = StringUtil2.countLines(taken.substring(0, spot));
	caretY += lineHeight * lines;
	return caretY;
    }

    /**
     * Converts a string e.g. "#FFCC66" to a corresponding color.
     * 
     * @param hexString
     *            Has to be a 7 digit hex string including #
     * @return Color Color representing hexString, null if hexString == null or
     *         an exception occured
     */
    public static Color colorFromHex(final String hexString){

	// Null, empty or blank input returns null without logging.
	if (hexString == null || hexString.trim().length() == 0) {
	    return null;
	}

	LOGGER.log(Level.FINE, "GUIUtilities.getColorFromHexString = "
		+ hexString);

	Color color = null;

	try {
	    // Color.decode also accepts "0x" prefixes and octal. Any decode failure is logged at INFO
	    // and null is returned.
	    color = Color.decode(hexString);
	} catch (Exception e) {
	    LOGGER.log(Level.INFO, I18N.get("Errors").getString(
		    "GUIUtilities.getColorFromHexString_Exception_{0}",
		    e.getMessage()));
	    // color remains null
	}

	return color;
    }

    /**
     * Divides the coordinates of a point by a scale factor.
     * 
     * @param c
     *            Point to scale, changed in place
     * @param scale
     *            scalefactor
     */
    public static void scalePoint(final Point c, final float scale){

	// Division truncates toward zero: 7 / 2.0f stores 3. A scale of 0 gives infinity, which casts
	// to Integer.MAX_VALUE.
	c.x = (int) (c.x / scale);
	c.y = (int) (c.y / scale);
    }

    /**
     * Finds a JGraph in a container.
     * 
     * @param component
     *            Container
     * @return JGraph if there is any, else null
     */
    public static JGraph findGraph(Container component){
        JGraph result = null;
        if (component instanceof JGraph) {
            result = (JGraph) component;
        } else if (component instanceof JPanel
                && component.getComponentCount() == 1) {
            Component child = component.getComponent(0);
            if (child instanceof JScrollPane) {
                child = ((JScrollPane) child).getViewport().getView();
            }
            if (child instanceof JGraph) {
                result = (JGraph) child;
            }
        }
        return result;
    }


    public static Color getBorderColor() {
        return BORDER_COLOR;
    }

    /** colour of the hint text an empty field shows */
    public static Color getPlaceholderColor() {
        return PLACEHOLDER_COLOR;
    }

    public static Color getDisabledColor() {
        return DISABLED_COLOR;
    }
}
