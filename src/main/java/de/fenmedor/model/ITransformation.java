package de.fenmedor.model;

import de.fenmedor.gui.tools.chart.data.ChartData;
import de.fenmedor.model.elems.Element2;

import java.util.Date;

/**
 * A transformation of a series: shifts the values of the series it is applied to, following its
 * shift logic, and carries author, date and the exception values.
 */
public interface ITransformation extends Element2 {

	/**
	 * Copy flag, set from the selected state of a control.
	 */
	boolean getCopy();

	void setCopy(boolean selected);

	double[] getShiftLogic();

	void setShiftLogic(double[] shiftLogic);

	void transform(ChartData cd);

	void transform(ChartData cd, boolean onlyCurrent);

	void absoluteTransform(ChartData cd);

	String getAuthor();

	void setAuthor(String author);

	/**
	 * The date is set as a Date but read back as text.
	 */
	String getDate();

	void setDateAsDate(Date date);

	/**
	 * The exception values, held as chart data of their own.
	 */
	ChartData getExceptions();
}
