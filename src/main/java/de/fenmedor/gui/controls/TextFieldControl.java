/*
 * Binds a placeholder text field to a bean property and converts between its text and values
 * through a settable Format. getValue parses the text and replaces out-of-range or unparsable
 * input with fixed defaults, while setValue formats an object into the text. Both return early
 * until setFormat has been called.
 */
package de.fenmedor.gui.controls;

import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.swing.PlaceholderTextField;
import de.fenmedor.model.util.DateUtilities;

import java.text.DateFormat;
import java.text.Format;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

public class TextFieldControl extends BeanControl {

	private Format format;

	public TextFieldControl(final Object aModel, final String idProperty,
			final ScreenState2 context) {
		super(aModel, idProperty, new PlaceholderTextField(context), "text");
	}

	public TextFieldControl(final Object m, final String property,
			final AbstractionHolder ah, final ScreenState2 context) {
		super(m, property, new PlaceholderTextField(context), "text", ah);
	}

	@Override
	protected Object getValue() {
		if (this.format == null) {
			return "";
		}

		String text;
		text = (String) super.getValue();
		Object parseObject;
		try {
			parseObject = this.format.parseObject(text);

			if (parseObject instanceof Number) {
				final Number number = (Number) parseObject;
				final double value = number.doubleValue();
				// A number outside these bounds resets the field to the formatted 0 and returns
				// 0.0; for example, 1e19 gives 0.0.
				if (value < -9.223372036854776E18D
						|| 9.223372036854776E18D < value) {
					final Double d = new Double(0);
					setValue(d);
					return d;
				}
			}

			if (parseObject instanceof Date) {
				final Date date = (Date) parseObject;
				// The calendar is shared through DateUtilities, so this is not safe to call from
				// several threads.
				final Calendar cal = DateUtilities.calendar;
				cal.setTime(date);

				final int year = cal.get(Calendar.YEAR);
				// Years outside 1900 to 9900 are clamped to the first date of the limit year, so a
				// parsed year 1850 returns the 1900 date; unlike the number case, the field text
				// is left unchanged.
				if (year < 1900) {
					return DateUtilities.createDate(1900, 0, 1);
				}
				if (year > 9900) {
					return DateUtilities.createDate(9900, 0, 1);
				}
			}

			return parseObject;
		} catch (final ParseException e) {
			// On a parse failure a number format yields 0.0 and a date format a date in 2007; any
			// other format falls through to an empty string.
			if (this.format instanceof NumberFormat) {
				return new Double(0);
			}
			if (this.format instanceof DateFormat) {
				return DateUtilities.createDate(2007, 0, 1);
			}
		}
		return "";
	}

	@Override
	protected void setValue(final Object o) {
		if (o == null) {
			return;
		}
		if (this.format == null) {
			return;
		}
		super.setValue(this.format.format(o));
	}

	public void setFormat(final Format format) {
		this.format = format;
	}

	public Format getFormat() {
		return this.format;
	}

	public void setProperty(final String newId) {
		this.propertyName = newId;
	}

}
