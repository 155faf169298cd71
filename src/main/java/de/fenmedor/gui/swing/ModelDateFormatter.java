package de.fenmedor.gui.swing;

import java.text.DateFormat;

import javax.swing.SpinnerDateModel;
import javax.swing.text.DateFormatter;

/**
 * Date formatter that reads and writes its minimum and maximum
 * from and to the start and end of a <code>SpinnerDateModel</code>.
 * <br/>
 */
class ModelDateFormatter extends DateFormatter
{
	private final SpinnerDateModel model;
	
	/**
	 * No copy of the range is kept; every minimum and maximum read or write goes straight to the
	 * model.
	 */
	ModelDateFormatter(final SpinnerDateModel model, final DateFormat format) 
	{
		super(format);
		this.model = model;
	}
	
	@Override
	public void setMinimum(final Comparable min) 
	{
		// The cast inside SpinnerDateModel may reject a non-date Comparable; this class adds no
		// check of its own.
		model.setStart(min);
	}
	
	@Override
	public Comparable getMinimum() 
	{
		return model.getStart();
	}
	
	@Override
	public void setMaximum(final Comparable max) 
	{
		model.setEnd(max);
	}
	
	@Override
	public Comparable getMaximum() 
	{
		return model.getEnd();
	}

}
