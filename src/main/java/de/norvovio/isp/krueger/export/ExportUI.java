package de.norvovio.isp.krueger.export;

import java.awt.Component;
import java.awt.Graphics;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Iterator;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;
import javax.swing.plaf.basic.BasicFileChooserUI;

import org.jgraph.JGraph;

/**
 * ExportUI provides a list of ExportServices for different export formats(e.g. 
 * SVG and JPG) and the dialog to save an image by using the selected export 
 * format. 
 * <p> 
 * The file chooser dialog will be cached for extended usage.
 * This is a static class because the file chooser dialog should be 
 * instanced only once for optimal usage. 
 * <p> 
 */
public class ExportUI
{

	final static public int PRINT = 0;
	final static public int PAINT = 1;
	
	static JFileChooser fileChooser = new JFileChooser();

	private static ResourceBundle i18n;
	
	private static FileFilter selectedFileFilter;
	private static ExportFileFilter svgFileFilter;	
	private static ExportFileFilter jpgFileFilter;	
		
	private static boolean svgActive = true;
	
	static {
		// Only the registered export formats are offered; the chooser has no "All files" entry.
		fileChooser.setAcceptAllFileFilterUsed(false);
		
		Iterator it = ExportServiceFactory.getExportServices();
		ExportService service;
		while(it.hasNext())
		{
			service = (ExportService) it.next();
			if (service instanceof SVGExportService )
			{
				svgFileFilter = new ExportFileFilter(service);
				fileChooser.addChoosableFileFilter(svgFileFilter);
			}
			else if (service instanceof JPGExportService )
			{
				jpgFileFilter = new ExportFileFilter(service);
				fileChooser.addChoosableFileFilter(jpgFileFilter);
			}
			else
			{
				fileChooser.addChoosableFileFilter(new ExportFileFilter(service));
			}
			// This runs on every pass of the loop. The JPEG filter is chosen as the default if one
			// was registered, and null otherwise.
			selectedFileFilter = jpgFileFilter;
			
			// keeps the file name's extension in line with the selected filter
			fileChooser.addPropertyChangeListener(new PropertyChangeListener() {
				private final String 	EMPTY_STRING = "",
			    						DOT_STRING = ".";
			        
				String fileName = EMPTY_STRING;
				BasicFileChooserUI ui;
				    
				public void propertyChange(PropertyChangeEvent evt) {
					
					String propertyName = evt.getPropertyName();
					
					if(ui == null) { // get UI reference 
						// Any chooser UI other than BasicFileChooserUI has no access to the typed
						// name, so syncing is turned off.
						if(!(fileChooser.getUI() instanceof BasicFileChooserUI)) {
							return;
			            }
			            ui = (BasicFileChooserUI) fileChooser.getUI();
					}
			      
					if(propertyName.equals(JFileChooser.FILE_FILTER_CHANGED_PROPERTY)) {
			        	
						// store filename:
						String textField = ui.getFileName();
						
						// A name that already starts with the stored base plus a dot keeps that
						// base. Otherwise the base becomes the text before the first dot, for
						// example "a.b.jpg" becomes "a".
						if (!textField.startsWith(fileName+DOT_STRING)) {
							if (textField.indexOf(DOT_STRING) != -1)
								fileName = textField.substring(0, textField.indexOf(DOT_STRING));
							else
								fileName = textField;
			            }
						
			            setFileName();
					}
			        
					if(propertyName.equals(JFileChooser.SELECTED_FILE_CHANGED_PROPERTY)) {
						
						if (fileChooser.getSelectedFile() == null) {
			              return;
			            }
			            String file = fileChooser.getSelectedFile().getName();
			            if (file.indexOf(DOT_STRING) != -1)
			              fileName = file.substring(0, file.indexOf(DOT_STRING));
			            else
			              fileName = file;
			            setFileName();
					}
				}
	        
				private void setFileName() {
					ExportFileFilter filter = (ExportFileFilter)fileChooser.getFileFilter();
			        // This cast assumes that every choosable filter is an ExportFileFilter, which
			        // the setAcceptAllFileFilterUsed(false) call ensures.
			        final String s = fileName+DOT_STRING+filter.getExportService().getSuffix();

			        // move this into the event thread queue:
			        Runnable r = new Runnable() {
			        	public void run() {
			        		try {ui.setFileName(s);} catch(Exception e) {}
			        	}
			        	
			        };
			        try {
						SwingUtilities.invokeLater(r);
			        } catch(Exception e) { e.printStackTrace(); }	
				}
			});
		}
		
		i18n = ResourceBundle.getBundle("de.norvovio.isp.krueger.export.resources.ui", Locale.getDefault());
	}

	/**
	 * Opens a JFileChooser dialog to select the export  
	 * service and to select the target file.
	 * The dialog respects the extension of the target file
	 * and sets this filter automatically. A JFileChooser of
	 * the ExportUI shows only files with the extensions
	 * of the registered ExportServices.
	 * This method is using Swing's 'print' method to create the image.
	 * @param c Component which implements the 'print' method
	 * @param parent Parent component which implements the FileChooser dialog
	 * @throws IOException Exception on IO errors
	 */
	public static void exportDialog(Component c, Component parent) throws IOException {
		exportDialog(c, parent, PRINT, "");
	}
	
	/**
	 * Opens a JFileChooser dialog to select the export  
	 * service and to select the target file.
	 * The dialog respects the extension of the target file
	 * and sets this filter automatically. A JFileChooser of
	 * the ExportUI shows only files with the extensions
	 * of the registered ExportServices.
	 * This method is using Swing's 'print' method to create the image.
	 * @param c Component which implements the 'print' method
	 * @param parent Parent component which implements the FileChooser dialog
	 * @param filenameProposal Proposal for the name on save
	 * @throws IOException Exception on IO errors
	 */
	public static void exportDialog(Component c, Component parent, String filenameProposal) throws IOException {
		exportDialog(c, parent, PRINT, filenameProposal);
	}	
	
	/**
	 * Opens a JFileChooser dialog to select the export  
	 * service and to select the target file.
	 * The dialog respects the extension of the target file
	 * and sets this filter automatically. A JFileChooser of
	 * the ExportUI shows only files with the extensions
	 * of the registered ExportServices.
	 * @param c Component which implements the 'paint' or 'print' method
	 * @param parent Parent component which implements the FileChooser dialog
	 * @param method Drawing method used to create the image.
	 * @param filenameProposal Proposal for the name on save
	 * @throws IOException Exception on IO errors
	 * @see PRINT
	 * @see PAINT
	 */	
	public static void exportDialog(Component c, Component parent, int method, String filenameProposal) throws IOException {
		
		if(method != PRINT && method != PAINT)
			throw new IllegalArgumentException();
		
		// The SVG filter is only offered for JGraph components, and this has to run before the
		// dialog opens.
		resetFiltersForSVG(c);
		
		// ask for settings and output stream
		int returnVal;
		boolean write;
		while(true) {
			fileChooser.setSelectedFile(new File(filenameProposal));
			fileChooser.setFileFilter(selectedFileFilter);			
			returnVal = fileChooser.showSaveDialog(parent);
			if(returnVal == JFileChooser.APPROVE_OPTION) {
				write = true;
				ExportFileFilter filter = (ExportFileFilter)fileChooser.getFileFilter();
				File file = fileChooser.getSelectedFile();
				// If the name does not end with the selected filter's suffix, the suffix is
				// appended.
				if(!filter.accept(file))
					file = new File(file.getPath()+"."+filter.getExportService().getSuffix());
				if(file.exists()) {
					returnVal = JOptionPane.showConfirmDialog(null, i18n.getString("FILE_EXISTS"), "Export", JOptionPane.YES_NO_OPTION);
					// If the user declines to overwrite, the loop opens the dialog again.
					write = returnVal == JOptionPane.OK_OPTION;
				}
				if(write) {
					
					ExportService service = filter.getExportService();
					Graphics g = service.createGraphics(c.getWidth(), c.getHeight());
					
					/* check if the export service returned null,
					 * this occurs when the requested image size 
					 * can't be processed */
					if(g == null) {
						// Only a German language setting shows the German text; every other
						// language gets English.
						String lan = System.getProperty("user.language");
						boolean isDe = "de".equals(lan);
						if(!(parent instanceof JScrollPane)) {
							String msg = isDe ? "Die Grafik kann nicht gespeichert werden" : "The image can not be saved";
			        		JOptionPane.showMessageDialog(null, msg, "", JOptionPane.ERROR_MESSAGE);
			        		return;
						}
						String msg = isDe ? "Die Grafik ist zu gross und nicht mehr darstellbar."+
											"Wollen Sie stattdessen den sichtbaren Bereich speichern?" :
											"The image is too big and can not be saved."+
											"Do you want to save the visible area instead?";
						int answer = JOptionPane.showConfirmDialog(null, msg, "Information", JOptionPane.YES_NO_OPTION);
						if(answer != JOptionPane.OK_OPTION)
							return;
						// The fallback exports only the visible viewport and uses its size. A null
						// result from this second call stops the export with a message.
						c = ((JScrollPane)parent).getViewport();
						g = service.createGraphics(c.getWidth(), c.getHeight());
						if(g == null) {
							String err = isDe ? "Die Grafik kann nicht gespeichert werden" : "The image can not be saved";
							JOptionPane.showMessageDialog(null, err, "", JOptionPane.ERROR_MESSAGE);
							return;
						}
					} 					
					
					// draw image
					if(method == PRINT)
						c.print(g);
					else
						c.paint(g);
					// A FileNotFoundException shows a message and reopens the dialog; any other
					// IOException is passed to the caller.
					try {
						// write image
						service.write(file);
						return;
					} catch (FileNotFoundException e) {
						// this occurs when a file is used but write access is denied
						JOptionPane.showMessageDialog(fileChooser, e.getLocalizedMessage());
					}
				}
			} else
				return;
		}
	}
	
	/**
	 * Resets file filters for svg
	 */
	private static void resetFiltersForSVG(Component c) {
		
		// The current filter is captured before any filters are added or removed.
		FileFilter curFilter = fileChooser.getFileFilter();  
		
		if(c instanceof JGraph) { 		
			if(!svgActive) {
				fileChooser.addChoosableFileFilter(svgFileFilter);
				svgActive = true;
				if(curFilter != null)
					fileChooser.addChoosableFileFilter(curFilter);
			}
		} else {
			if(svgActive) {

				// The SVG filter is moved off the selection before it is removed, so the chooser
				// keeps a valid export filter.
				if(curFilter == svgFileFilter) {
					fileChooser.setFileFilter(jpgFileFilter);
				}
						
				fileChooser.removeChoosableFileFilter(svgFileFilter);
				svgActive = false;						
			}
		}	
	}
	
	/* 
	 * This class is an additional file filter for the JFilerChooser
	 * It is based on an export service object.
	 */
	public static class ExportFileFilter extends FileFilter {
		private ExportService service;
		public ExportFileFilter(ExportService service) {
			this.service = service;
		}
		public ExportService getExportService() {
			return service;
		}
		public boolean accept(File f) {
			String ext = service.getSuffix();
			// Directories always pass, so the user can browse into them. The file name is
			// lowercased, so a suffix in upper case still matches, as long as the service suffix
			// itself is lowercase.
			return f.isDirectory() || f.getName().toLowerCase().endsWith("."+ext);
		}
		public String getDescription() {
			return service.getDescription();
		}
	}
}
