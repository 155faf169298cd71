package de.fenmedor.gui.controls;

import com.jgoodies.validation.ValidationResultModel;

import de.fenmedor.model.elems.IConfiguration;

/**
 * Description: Abstract base implementation of a {@link Control}.
 * Holds a validation result model and an {@link de.fenmedor.model.elems.IConfiguration}.
 */
public abstract class AbstractControl implements FormControl, ConfigControl
{
	protected CompositeValidationResultModel	validationModel;

	protected IConfiguration					configuration;

	/* (non-Javadoc)
	 * @see Control#getValidationResultModel()
	 */
	public ValidationResultModel getValidationResultModel()
	{
		return this.validationModel;
	}

	/* (non-Javadoc)
	 * @see Control#setValidationResultModel(CompositeValidationResultModel)
	 */
	public void setValidationResultModel(CompositeValidationResultModel model)
	{
		this.validationModel = model;
	}

	/* (non-Javadoc)
	 * @see Control#setConfiguration(de.fenmedor.model.elems.IConfiguration)
	 */
	public void setConfiguration(IConfiguration configuration)
	{
		this.configuration = configuration;
	}

	/* (non-Javadoc)
	 * @see Control#getConfiguration()
	 */
	public IConfiguration getConfiguration()
	{
		return configuration;
	}

	/* (non-Javadoc)
	 * @see Control#refresh()
	 */
	public final void refresh()
	{
		// The no-argument refresh always passes null, meaning no particular property; subclasses
		// treat null as "refresh everything".
		refresh(null);
	}
}
