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
 * Editor for a JSpinner whose model is a SpinnerDateModel.
 *
 * @see SpinnerDateModel
 */
class DateSpinnerEditor extends JSpinner.DefaultEditor
{
    /**
     * Return the default date format string for the given locale.
     * This String can be used with a SimpleDateFormat object to create the
     * DateFormat object used by the editor.
     *
     * @return Default date format string for the given locale
     * @see java.text.SimpleDateFormat
     * @see java.util.Locale
     */
    private static String datePattern(Locale loc)
    {
        // The bundle's DateTimePatterns array is read by fixed position: index 3 and 7 are
        // combined by the pattern at index 8. A bundle without at least nine entries throws
        // ArrayIndexOutOfBoundsException.
        ResourceBundle b = loadBundle("sun.text.resources.LocaleElements", loc);
        String[] dateTimePatterns = b.getStringArray("DateTimePatterns");
        Object[] dateTimeArgs = { dateTimePatterns[3], dateTimePatterns[7] };
        return MessageFormat.format(dateTimePatterns[8], dateTimeArgs);
    }

    // Load the resource bundle in a privileged block.
    private static ResourceBundle loadBundle(final String baseName, final Locale loc)
    {
        // Bundle loading runs inside doPrivileged so that the lookup uses this class's permissions
        // rather than those of its callers.
        return (ResourceBundle)AccessController.doPrivileged(
                new PrivilegedAction() {
                    final private String bundleName = baseName;
                    final private Locale bundleLocale = loc;
                    public Object run() { return ResourceBundle.getBundle(bundleName, bundleLocale); }
                });
    }


    /**
     * Construct a JSpinner editor that supports displaying and editing the value of a
     * JSpinner using a SimpleDateFormat with the default pattern of the spinner's locale.
     * The column width of the text field is set so that the start and end values
     * of the model fit.
     *
     * @param spinner the spinner whose model <code>this</code> editor will monitor
     * @exception IllegalArgumentException if the spinners model is not a <code>SpinnerDateModel</code>
     * @see java.text.SimpleDateFormat
     * @see SpinnerDateModel
     */
    public DateSpinnerEditor(JSpinner spinner)
    { this(spinner, datePattern(spinner.getLocale())); }


    /**
     * Construct a JSpinner editor that supports displaying and editing the value of a
     * JSpinner using a SimpleDateFormat with the given pattern.
     * The column width of the text field is set so that the start and end values
     * of the model fit.
     *
     * @param spinner the spinner whose model <code>this</code> editor will monitor
     * @exception IllegalArgumentException if the spinners model is not a <code>SpinnerDateModel</code>
     * @see java.text.SimpleDateFormat
     * @see SpinnerDateModel
     */
    public DateSpinnerEditor(JSpinner spinner, String dateFormatPattern)
    { this(spinner, new SimpleDateFormat(dateFormatPattern, spinner.getLocale())); }


    /**
     * The formatter range is bound to the model (see ModelDateFormatter), so limits entered
     * through the text field change the model's start and end.
     */
    private DateSpinnerEditor(JSpinner spinner, DateFormat format)
    {
        super(spinner);

        // super(spinner) runs first because Java requires it, so the type check can only follow
        // it.
        if (!(spinner.getModel() instanceof SpinnerDateModel))
        {
            throw new IllegalArgumentException("model not a SpinnerDateModel");
        }

        SpinnerDateModel model = (SpinnerDateModel)spinner.getModel();
        DateFormatter formatter = new ModelDateFormatter(model, format);
        DefaultFormatterFactory factory = new DefaultFormatterFactory(formatter);
        JFormattedTextField ftf = getTextField();
        ftf.setEditable(true);
        ftf.setFormatterFactory(factory);

        try {
            // Start or end may be null for an unbounded model; the column width then depends on
            // how the formatter renders null.
            String maxString = formatter.valueToString(model.getStart());
            String minString = formatter.valueToString(model.getEnd());
            // Width is the longer of the two bound strings, so both limits fit without scrolling.
            ftf.setColumns(Math.max(maxString.length(), minString.length()));
        }
        catch (ParseException e)
        {
            // column width is left unchanged
        }
    }
}
