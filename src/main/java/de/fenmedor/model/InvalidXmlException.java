/*
 * Collects XML parse problems in three lists as they are reported and turns them into one
 * localized report when the message is requested. The add methods store each exception and
 * remember the first non-empty public and system id found on a SAXParseException. getMessage then
 * writes a count summary, those ids and one entry for each problem: warnings first, then errors,
 * then fatal errors. clear empties the lists and the ids so that the same instance can collect
 * problems again.
 */
package de.fenmedor.model;

import de.fenmedor.i18n.I18N;
import de.fenmedor.model.util.ModelUtilities;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.xml.sax.SAXParseException;

/**
 * This exception represents an invalid XML document
 * and can carry a disposition of all the relevant error 
 * and warning exceptions.
 */
public class InvalidXmlException extends Exception
{
	/**
	 * The format strings and labels are read from the 'Errors' bundle once, when the class is
	 * loaded.
	 */
	private static final String SUMMARY_FORMAT =
		I18N.get("Errors").getString("InvalidXMLException.warnings_{0}_errors_{1}_fatal_errors_{2}");
		
	private static final String PROBLEM_FORMAT =
		I18N.get("Errors").getString("InvalidXMLException.{0}_at_line_{1}_column_{2}");
	
	private static final String ERROR_LABEL =
		I18N.get("Errors").getString("InvalidXMLException.error");
		
	private static final String WARNING_LABEL =
		I18N.get("Errors").getString("InvalidXMLException.warning");
		
	private static final String FATAL_ERROR_LABEL =
		I18N.get("Errors").getString("InvalidXMLException.fatal_error");

	private final List warnings    = new java.util.ArrayList();
	private final List errors      = new java.util.ArrayList();
	private final List fatalErrors = new java.util.ArrayList();
	private String publicId;
	private String systemId;

	/**
	 * Reset all collected fatal errors, errors and warnings.
	 */
	public void clear()
	{
		warnings   .clear();
		errors     .clear();
		fatalErrors.clear();
		
		this.publicId = null;
		this.systemId = null;
	}
	
	public void addWarning(Exception ex)
	{
		recordIds(ex);
		
		warnings.add(ex);
	}
	
	public void addError(Exception ex)
	{
		// An error whose message contains this schema-location attribute text is dropped entirely:
		// it is not counted, not listed and adds no ids.
		boolean skipped = ex.getMessage().indexOf(
						 "cvc-complex-type.3.2.2: Attribute 'xsi:noNamespaceSchemaLocation'") >= 0;
								 
		if(!skipped)
		{
			recordIds(ex);
			
			errors.add(ex);
		}
	}
	
	public void addFatalError(Exception ex)
	{
		recordIds(ex);
		
		fatalErrors.add(ex);
	}
	
	private void recordIds(Exception ex)
	{
		if(ex instanceof SAXParseException)
		{
			// Each id is set only while it is still empty, so the first exception that carries it
			// wins and later ones do not overwrite it.
			if(ModelUtilities.isEmptyString(publicId))
			{
				this.publicId = ((SAXParseException) ex).getPublicId();
			}
			
			if(ModelUtilities.isEmptyString(systemId))
			{
				this.systemId = ((SAXParseException) ex).getSystemId();
			}
		}
	}
	
	/**
	 * The message of this exception is composed of the
	 * disposition of the errors and warnings.
	 * 
	 * @see java.lang.Throwable#getMessage()
	 */
	@Override
	public String getMessage()
	{
		StringBuffer msg = new StringBuffer();
		
		appendSummary(msg);

		appendProblems(msg, WARNING_LABEL,     warnings);
		appendProblems(msg, ERROR_LABEL,       errors);
		appendProblems(msg, FATAL_ERROR_LABEL, fatalErrors);
		
		return msg.toString();
	}

	private void appendSummary(StringBuffer msg)
	{
		// Example: one warning, two errors and no fatal errors fill the format with 1, 2 and 0.
		msg.append(MessageFormat.format(SUMMARY_FORMAT,
									new Object[]{
										new Integer(warnings.size()),
										new Integer(errors.size()),
										new Integer(fatalErrors.size())}));
		msg.append('\n');
		
		if(!ModelUtilities.isEmptyString(publicId))
		{
			msg.append('\n');
			msg.append(I18N.get("Errors").getString("InvalidXMLException.publicID_{0}", publicId));
		}
		
		if(!ModelUtilities.isEmptyString(systemId))
		{
			msg.append('\n');
			msg.append(I18N.get("Errors").getString("InvalidXMLException.systemID_{0}", systemId));
		}
		// The blank line written here separates the summary block from the first problem entry,
		// which starts with its own newline.
		msg.append('\n');
	}

	private void appendProblems(StringBuffer msg, String label, List problems)
	{
		for(Iterator it=problems.iterator(); it.hasNext();)
		{
			// getMessage requires every stored exception to be a SAXParseException, since the line
			// and column of each entry are read from it.
			SAXParseException ex = (SAXParseException)it.next();

			appendProblem(msg, label, ex);
		}
	}

	private void appendProblem(StringBuffer msg, String label,
			SAXParseException ex)
	{
		msg.append('\n');
		msg.append(MessageFormat.format(PROBLEM_FORMAT, new Object[] {
				label,    
				new Integer(ex.getLineNumber()),
				new Integer(ex.getColumnNumber())
		}));
		msg.append("\n   ");
		msg.append(ex.getLocalizedMessage());
		msg.append('\n');
	}

	/**
	 * @return <code>true</code> iff there are some errors
	 *         or warnings to inform the user about.
	 */
	public boolean hasProblems()
	{
		// Dropped errors are never stored, so they cannot make this true.
		return !warnings.isEmpty() || !errors.isEmpty() || !fatalErrors.isEmpty();
	}
}
