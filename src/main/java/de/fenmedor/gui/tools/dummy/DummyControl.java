/*
 * Shows a named file from a base directory inside a scroll pane, using the first form that exists:
 * an XML-encoded Swing bean, an image, or a text or HTML page. setAbstraction clears and refills
 * one panel, and getPresentation always returns the same scroll pane wrapping it.
 */
package de.fenmedor.gui.tools.dummy;

import de.fenmedor.gui.controls.AbstractControl;
import de.fenmedor.gui.swing.DecisiveLabel;
import de.fenmedor.i18n.I18N;

import java.awt.BorderLayout;
import java.awt.Component;
import java.beans.XMLDecoder;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

class DummyControl extends AbstractControl {
	final static private String[] imageExtensions = { ".png", ".gif", ".jpg" };

	/**
	 * The empty entry tries the path unchanged, after the .txt and .html forms.
	 */
	final static private String[] textExtensions = { ".txt", ".html", "" };
	private String baseDir;
	private String fileName;
	final private JComponent panel = new JPanel(new BorderLayout());
	final private JScrollPane scrollPane = new JScrollPane(panel);
	private Logger logger = Logger.getLogger(getClass().getPackage().getName());

	public DummyControl(String baseDir) {
		this.baseDir = baseDir;
	}

	public Object getAbstraction() {
		return fileName;
	}

	public void setAbstraction(Object abstraction) {
		fileName = (String) abstraction;
		// With name "start", the loops try start.png, start.gif and start.jpg, then start.txt,
		// start.html and plain start; a name already ending in one of these extensions is tried as
		// is for that extension.
		String path = baseDir + File.separator + fileName;
		panel.removeAll();
		// An existing .xml file ends the search even when it cannot be opened, leaving the panel
		// empty.
		if (path.endsWith(".xml") && new File(path).exists()) {
			java.lang.Object bean = null;
			try {
				XMLDecoder decoder = new XMLDecoder(new FileInputStream(path));
				bean = decoder.readObject();
				panel.add((Component) bean, BorderLayout.CENTER);
			} catch (FileNotFoundException er) {
				logger.warning(I18N.get("Errors").getString(
						"couldnt.load.bean.{0}", path));
			}
			logger.finest("found bean: " + path);
			return;
		}
		for (int i = 0; i < imageExtensions.length; i++) {
			String imagePath = path.endsWith(imageExtensions[i]) ? path
					: path + imageExtensions[i];
			if (new File(imagePath).exists()) {
				panel.add(new DecisiveLabel(new ImageIcon(imagePath)),
						BorderLayout.CENTER);
				logger.finest("found image: " + imagePath);
				// The panel's children changed, so it is revalidated and repainted.
				refresh(null);
				return;
			}
		}
		for (int i = 0; i < textExtensions.length; i++) {
			String textPath = path.endsWith(textExtensions[i]) ? path : path
					+ textExtensions[i];
			if (new File(textPath).exists()) {
				try {
					panel.add(new JEditorPane("file:" + textPath),
							BorderLayout.CENTER);
					refresh(null);
					logger.finest("found text: " + textPath);
					return;
				} catch (IOException er) {
					logger
							.log(
									Level.WARNING,
									I18N
											.get("Errors")
											.getString(
													"DummyControl.couldnt.read.{0}",
													textPath), er);
				}
			}
		}
		// Reached when no candidate exists or every text candidate failed to load; the panel stays
		// empty.
		logger.warning(I18N.get("GUI").getString("DummyControl.NOT_found___3")
				+ path);
	}

	public JComponent getPresentation() {
		return scrollPane;
	}

	public void dispose() {
	}

	public void refresh(Object object) {
		panel.revalidate();
		panel.repaint();
	}
}
