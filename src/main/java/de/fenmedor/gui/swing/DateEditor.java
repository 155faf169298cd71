package de.fenmedor.gui.swing;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.JFormattedTextField;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;
import javax.swing.text.DateFormatter;
import javax.swing.text.DefaultFormatterFactory;

/**
 * A single-line editor for a JSpinner using the SpinnerDateModel.
 * @see JSpinner
 * @see SpinnerDateModel
 */
class DateEditor extends JSpinner.DefaultEditor
{
    private static String datePattern(Locale loc) {
        // This reads a JDK-internal resource bundle; tmp[8] is the pattern that joins a date and a
        // time pattern.
        String[] tmp = loadBundle("sun.text.resources.LocaleElements", loc).getStringArray("DateTimePatterns");
        // SHORT + 4 picks the short time pattern, so the result is short time and short date
        // joined by tmp[8].
        Object[] args = {tmp[DateFormat.SHORT], tmp[DateFormat.SHORT + 4]};
        return MessageFormat.format(tmp[8], args);
    }
    private static ResourceBundle loadBundle(final String baseName, final Locale locale){
		// The lookup runs privileged so it works under a security manager.
		return (ResourceBundle)AccessController.doPrivileged(new PrivilegedAction() {
			final String bName = baseName;
			final Locale bLoc = locale; 
			public Object run() {
				return ResourceBundle.getBundle(bName,bLoc);
			}
		});
    }
    
    /**
     * Construct a <code>DateEditor</code> for the spinner, assigning the new
     * instance as one of the <code>ChangeListener</code>s attached to the
     * spinner, and setting the input mask to the short date and time pattern
     * of the spinner's locale.
     *
     * @param spinner the spinner to create a <code>DateEditor</code> for
     * @throws IllegalArgumentException if the spinners model is not an
     *    instance of <code>SpinnerDateModel</code>
     */
    public DateEditor(JSpinner spinner) {
        this(spinner, datePattern(spinner.getLocale()));
    }


    /**
     * Construct a <code>DateEditor</code> for the spinner, assigning the new
     * instance as one of the <code>ChangeListener</code>s attached to the
     * spinner and setting the input mask to <code>pattern</code>.
     *
     * @param spinner the spinner to create a <code>DateEditor</code> for
     * @param pattern the <code>SimpleDateFormat</code> pattern used to set
     *    the input mask and to interpet the users input
     * @throws NullPointerException if <code>pattern</code> is <code>null</code>
     * @throws IllegalArgumentException if the spinners model is not an
     *    instance of <code>SpinnerDateModel</code>
     * @see SimpleDateFormat
     */
    public DateEditor(JSpinner spinner, String pattern) {
        this(spinner, new SimpleDateFormat(pattern, spinner.getLocale()));
    }


    /**
     * Construct a <code>DateEditor</code> for the spinner, assigning the new
     * instance as one of the <code>ChangeListener</code>s attached to the
     * spinner and setting the text fields format to <code>format</code>.
     *
     * @param spinner the spinner to create a <code>DateEditor</code> for
     * @param format the format used to parse and format the text field
     * @throws IllegalArgumentException if the spinners model is not an
     *    instance of <code>SpinnerDateModel</code>
     */
    private DateEditor(JSpinner spinner, DateFormat format) {
        super(spinner);
        // The model is checked before the formatter is built, because it is cast to
        // SpinnerDateModel below.
        if (!(spinner.getModel() instanceof SpinnerDateModel)) {
            throw new IllegalArgumentException("model not a SpinnerDateModel");
        }
        SpinnerDateModel model = (SpinnerDateModel)spinner.getModel();
        // This formatter reads and writes its bounds from the model, so the text field and the
        // spinner share the same limits.
        DateFormatter formatter = new DateFormatterModel(model, format);
        DefaultFormatterFactory factory = new DefaultFormatterFactory(formatter);
        JFormattedTextField ftf = getTextField();
        ftf.setEditable(true);
        ftf.setFormatterFactory(factory);
        try {
            // The width comes from formatting the start and end dates; null bounds are not handled
            // here.
            String maxString = formatter.valueToString(model.getStart());
            String minString = formatter.valueToString(model.getEnd());
            ftf.setColumns(Math.max(maxString.length(), minString.length()));
        }
        catch (ParseException e) {
            // the column count is left unchanged
        }
    }
}
