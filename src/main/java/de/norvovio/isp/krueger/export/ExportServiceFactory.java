package de.norvovio.isp.krueger.export;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

/**
 * Provides different methods to get the best ExportService(s) for your 
 * purposes. 
 * For every concrete export format there is one subclass of ExportService. 
 * This provides an abstraction layer so it isn't necessary to know anything 
 * about the concrete type of an ExportService. Additional services can be
 * registered with ExportServiceFactory.
 * Similar to ImageIO and ImageWriterSpi,
 * ExportServiceFactory reads the list of available services from a resource bundle
 * and instantiates them once.
 */
public class ExportServiceFactory {

	/**
	 * This list is shared by every caller, and registerService changes it with no synchronization.
	 */
	private static final ArrayList services = new ArrayList();
	
	static {
		ResourceBundle bundle = ResourceBundle.getBundle("de.norvovio.isp.krueger.export.resources.services");
		// The "services" entry lists keys separated by whitespace; each key K must also have an
		// entry "K.class" that holds a fully qualified class name.
		StringTokenizer st = new StringTokenizer(bundle.getString("services"));
		while(st.hasMoreTokens()) {
			try {
				// A missing "K.class" key throws MissingResourceException, which is not caught and
				// fails class initialization. A class that is not an ExportService throws
				// ClassCastException.
				services.add((ExportService) Class.forName(bundle.getString(st.nextToken()+".class")).newInstance());
			} catch (InstantiationException e) {
				// A service that cannot be loaded is skipped, and the remaining services still
				// register.
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Register a new ExportService.
	 * @param s the service to register
	 * @return false if the service is already registered; else the result
	 * of adding it to the list
	 */
	public static boolean registerService(ExportService s) {
		// Duplicates are found with equals, which by default compares instances, so a second
		// instance of the same class is still added.
		if(services.contains(s))
			return false;
		else
			return services.add(s);
	}
	
	/**
	 * Get a list of all registered ExportServices.
	 * @return an iterator on a list of all ExportServices
	 */
	public static Iterator getExportServices() {
		// This iterator is over the live list, so calling registerService while iterating makes
		// the iterator fail.
		return services.iterator();
	}
	
	/**
	 * Lock up all compatible ExportServices by file suffix. Use this method if the
	 * file suffix is known. Example: all compatible JPEG writers are necessary for
	 * saving a JPG file.
	 * @param fileSuffix a String representing a file suffix
	 * @return an iterator on a list of all compatible ExportServices
	 * or an empty list if no writer was found
	 * @throws IllegalArgumentException if fileSuffix is null
	 */
	public static Iterator getExportServiceBySuffix(String fileSuffix) {
		
		if(fileSuffix == null)
			throw new IllegalArgumentException();
		
		ArrayList al = new ArrayList();
		
		Iterator it = services.iterator();
		while(it.hasNext()) {
			ExportService es = (ExportService) it.next();
			// The comparison is case-sensitive, so "JPG" does not match "jpg".
			if(fileSuffix.equals(es.getSuffix()))
				al.add(es);
		}
		
		return al.iterator();
	}
	
	/**
	 * Lock up all compatible ExportServices by MIME type. Use this method if the MIME
	 * type is known.
	 * @param MIMEType a String representing a MIME type
	 * @return an iterator on a list of all compatible ExportServices
	 * or an empty list if no writer was found
	 * @throws IllegalArgumentException if MIMEType is null
	 */
	public static Iterator getExportServiceByMIMEType(String MIMEType) {
		
		if(MIMEType == null)
			throw new IllegalArgumentException();
		
		ArrayList al = new ArrayList();
		
		Iterator it = services.iterator();
		while(it.hasNext()) {
			ExportService es = (ExportService) it.next();
			if(MIMEType.equals(es.getMIMEType()))
				al.add(es);
		}
		
		return al.iterator();
	}
	
	/**
	 * Lock up all compatible ExportServices by format name.
	 * @param formatName a String representing a format name
	 * @return an iterator on a list of all compatible ExportServices
	 * or an empty list if no writer was found
	 * @throws IllegalArgumentException if formatName is null
	 */
	public static Iterator getExportServiceByFormatName(String formatName) {
		
		if(formatName == null)
			throw new IllegalArgumentException();
		
		ArrayList al = new ArrayList();
		
		Iterator it = services.iterator();
		while(it.hasNext()) {
			ExportService es = (ExportService) it.next();
			if(formatName.equals(es.getFormatName()))
				al.add(es);
		}
		
		return al.iterator();
	}
	
}
