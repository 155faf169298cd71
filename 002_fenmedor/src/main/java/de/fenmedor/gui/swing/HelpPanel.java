/*
 * Shows the application help in a single shared window that is created lazily by getInstance. The
 * constructor first tries to load a JavaHelp help set whose name is built from the edition name
 * and a help-set suffix. If loading works, a JHelp viewer fills the panel. If not, a read-only
 * JEditorPane inside a scroll pane is used instead. Both paths call buildUi, which puts the panel
 * into its own frame. showPage records the requested page and navigates only while the window is
 * shown, and toggleVisible shows that recorded page when it opens the window.
 */
package de.fenmedor.gui.swing;

import components.OpenStart;

import de.fenmedor.LicenceFeatures;
import de.fenmedor.Resources;
import de.fenmedor.gui.layout.IApplicationFrame;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.licence.LicenceManager;
import de.fenmedor.util.ErrorReporter;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.help.HelpSet;
import javax.help.JHelp;
import javax.help.SwingHelpUtilities;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class HelpPanel extends javax.swing.JPanel
{
	/**
	 * Frame that hosts this panel. It is hidden rather than disposed, so the single instance keeps
	 * reusing it.
	 */
	private JFrame frame = new javax.swing.JFrame();
	private JEditorPane editorPane = null;
	private JHelp helpViewer = null;
	/**
	 * Starts as the empty string, so a toggleVisible before any showPage call goes through
	 * showPage's empty-ID branch instead of its null check.
	 */
	private String currentPage = null;
	/**
	 * Mirrors whether the frame is shown. The F1 handlers and the window-closing handler reset it,
	 * so the next toggleVisible opens the frame again instead of closing it.
	 */
	private boolean visible = false;
	private static HelpPanel instance;

	private HelpPanel(final boolean pForLicenceCheck)
	{
		this.currentPage = "";
		if (pForLicenceCheck)
		{
			// The help set name has the form prefix_edition_suffix.hs, so edition "Pro" with
			// suffix "en" ends in "_Pro_en.hs".
			this.helpViewer = this
					.createHelpViewer("FenmedorModeler_" + LicenceManager.getEditionName()
							+ "_" + LicenceFeatures.getHelpSetSuffix() + ".hs");
		}
		// helpViewer is still null here when help-set mode was not requested, or when both the
		// edition-specific and the default help set failed to load.
		if (this.helpViewer != null)
		{
			this.add(helpViewer);
			buildUi();
			// Runs after buildUi, so this 400x800 size replaces the size that pack derived from
			// the 250x800 preferred size.
			this.frame.setSize(400, 800);
			this.frame.setLocation(0, 0);
		}
		else
		{
			this.editorPane = createEditorPane();
			final JScrollPane scrollPane = new JScrollPane(editorPane);
			scrollPane
					.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
			scrollPane
					.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			add(scrollPane);
			buildUi();
		}
	}

	/**
	 * Always asks for help-set mode. Because the method is static synchronized, concurrent first
	 * callers still create only one instance.
	 */
	public static synchronized HelpPanel getInstance()
	{
		return HelpPanel.obtainInstance(true);
	}

	/**
	 * The flag only matters on the first call; every later call returns the existing instance,
	 * whatever flag it passes.
	 */
	private static synchronized HelpPanel obtainInstance(
			final boolean pForLicenceCheck)
	{
		if (instance == null)
		{
			instance = new HelpPanel(pForLicenceCheck);
		}
		return instance;
	}
	
	/**
	 * Shows the page with the given ID of the installed help set, or the page
	 * at the given URL when no help set is loaded. Returns false if that page
	 * could not be loaded.
	 */
	public boolean showPage(final String pID)
	{
		if (pID != null)
		{
			// A non-empty ID is only recorded here; actually showing it is left to the visible
			// branch below or to a later toggleVisible.
			if (!pID.equals(""))
			{
				this.currentPage = pID;
			}
			else
			{
				{
					try
					{
						// The generated page goes into a temporary file so the editor pane can
						// load it through setPage with a file URL.
						final File outfile = File
								.createTempFile("oleshtml", "html");
						BufferedWriter bw = new BufferedWriter(new FileWriter(
								outfile));
						bw.write("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3.org/TR/html4/loose.dtd\">"
								+ "<html><head><title>Oles Hilfe</title></head>"
								+ "<body><h1>Hilfeseite</h1>"
								+ "<a href=\"http://www.helpsite.example/\">oleslink</a> "
								+ "<a href=\"file://C:\\ScaleNet.pdf\">olesdateilink</a> "
								+ "<a href=mailto:\"ole.berg@vendor.example\"> Mail an Ole</a>"
								+ "<h3>Die Hilfe-Methode muss noch evtl. Pfade bekommen, um die Dateien laden zu k\u00ef\u00bf\u00bdnnen, aber sonst... fertig.</h3></body></html>");
						// Flushed so the content is on disk before setPage reads the file.
						bw.flush();

						final URL url = outfile.toURI().toURL();
						if (url != null)
						{
							try
							{
								editorPane.setPage(url);
							}
							catch (IOException e)
							{
								System.out
										.println("Attempted to read a bad URL: "
												+ url);
							}
						}
						else
						{
							System.out.println("Couldn't find file.");
						}
					}
					catch (Exception e)
					{
						System.out.println("Couldn't create html.");
					}
				}
			}
			// While the window is hidden, nothing is loaded; a null ID skips this block and the
			// method returns true.
			if (this.visible)
			{
				if (this.helpViewer != null)
				{
					try
					{
						// In viewer mode the ID is a map ID of the help set. If it is unknown, the
						// viewer falls back to the "no_help_available_html" page, and only a
						// failure of that fallback as well is silent apart from the console
						// output.
						this.helpViewer.setCurrentID(pID);
					}
					catch (Exception e)
					{
						try
						{
							this.helpViewer.setCurrentID("no_help_available_html");
						}
						catch (Exception e2)
						{
							System.out.println("Help Page " + this.currentPage
									+ " not found");
						}
						System.out.println("Help Page " + this.currentPage
								+ " not found");
					}
				}
				else
				{
					try
					{
						// In editor-pane mode the stored page must be a complete URL. An ID such
						// as "intro", which has no scheme, raises MalformedURLException and makes
						// the method return false.
						this.editorPane.setPage(new URL(this.currentPage));
					}
					catch (MalformedURLException e)
					{
						System.out
								.println("Could not create URL from: "
										+ this.currentPage);
						return false;
					}
					catch (IOException e)
					{
						System.out
								.println("Attempted to read a bad URL/ID: "
										+ this.currentPage);
						return false;
					}
				}
				this.frame.repaint();
			}
		}
		return true;
	}

	public boolean toggleVisible()
	{
		this.visible = !this.visible;
		// The page is loaded before setVisible, so the frame opens with its content already in
		// place. The return value is the new visibility.
		if (visible) this.showPage(currentPage);
		this.frame.setVisible(this.visible);
		return visible;
	}

	private JHelp createHelpViewer(final String hsName)
	{
		// Help Viewer
		try
		{
			final String decisiveUI = "de.fenmedor.gui.swing.DecisiveHelpExternalLinkCVUI";
			// The content viewer UI class is set by name before JHelp is created, so the new
			// viewer picks it up.
			SwingHelpUtilities.setContentViewerUI(decisiveUI);
			// The help set is looked up with the application's class loader, so .hs files on the
			// application classpath are found.
			final ClassLoader loader = IApplicationFrame.class
					.getClassLoader();
			final URL hsURL = HelpSet.findHelpSet(loader, hsName);
			final HelpSet hs = new HelpSet(loader, hsURL);
			this.helpViewer = new JHelp(hs);
			this.helpViewer.addKeyListener(new KeyListener()
			{

				@Override
				public void keyTyped(final KeyEvent e)
				{
				}

				@Override
				public void keyReleased(final KeyEvent e)
				{
					// Releasing F1 inside the viewer closes help, and the visible flag is cleared
					// together with the frame.
					if (e.getKeyCode() == KeyEvent.VK_F1)
					{
						HelpPanel.this.visible = false;
						HelpPanel.this.frame.setVisible(false);
					}
				}

				@Override
				public void keyPressed(final KeyEvent e)
				{
				}
			});
		}
		catch (final Exception e1)
		{
			// Any failure with the edition-specific help set leads to one retry with the default
			// edition name. If that also fails, the result is null and the constructor falls back
			// to the editor pane.
			this.helpViewer = null;
			System.out.println("API Help Set not found - Create one for this version");
			try
			{
				final ClassLoader loader = IApplicationFrame.class.getClassLoader();
				final URL hsURL = HelpSet.findHelpSet(loader, "FenmedorModeler_" + LicenceManager.defaultEditionName
						+ "_" + LicenceFeatures.getHelpSetSuffix() + ".hs");
				final HelpSet hs = new HelpSet(loader, hsURL);
				this.helpViewer = new JHelp(hs);
			}
			catch (final Exception e2)
			{
				System.out.println("API Help Set not found");
			}
		}
		return helpViewer;
	}

	private JEditorPane createEditorPane()
	{
		final JEditorPane result = new JEditorPane();
		result.addKeyListener(new KeyListener()
		{
			
			@Override
			public void keyTyped(final KeyEvent e)
			{
			}
			
			@Override
			public void keyReleased(final KeyEvent e)
			{
				if (e.getKeyCode() == KeyEvent.VK_F1)
				{
					HelpPanel.this.visible = false;
					HelpPanel.this.frame.setVisible(false);
				}
			}
			
			@Override
			public void keyPressed(final KeyEvent e)
			{
			}
		});
		result.setEditable(false);
		result.addHyperlinkListener(new HyperlinkListener()
		{
			public void hyperlinkUpdate(final HyperlinkEvent e)
			{
				// Only clicks (ACTIVATED events) are handled, not hover enter or exit. The link's
				// raw href text is handed to OpenStart.Launch, and failures are shown through
				// ErrorReporter with the localized message on a new line.
				if (e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED))
				{
					try
					{
						String link = e.getDescription();
						try
						{
							OpenStart.Launch(link);
						}
						catch (final Exception exc)
						{
							ErrorReporter.getInstance().showMessage(
									"DecisiveHtmlView.could_not_open_hyperlink_{0}",
									new Object[] { "\n"
											+ exc.getLocalizedMessage() });
						}
					}
					catch (final Exception ex)
					{
						ErrorReporter.getInstance().showMessage(
								"DecisiveHtmlView.could_not_open_hyperlink_{0}",
								new Object[] { "\n"
										+ ex.getLocalizedMessage() });
					}
				}
			}
		});
		return result;
	}

	/**
	 * Performs some more initialization, the user interface is generated
	 */
	private void buildUi()
	{
		URL iconUrl = Resources
				.getResourceUrl("de/fenmedor/resources/images/fenmedor.gif");
		this.frame.setIconImage(Toolkit.getDefaultToolkit().getImage(iconUrl));
		this.frame.setTitle(I18N.get("Glossary").getString("Help"));
		// HIDE_ON_CLOSE keeps the frame alive, so the singleton can show it again later.
		frame.setDefaultCloseOperation(javax.swing.JFrame.HIDE_ON_CLOSE);
		frame.setPreferredSize(new Dimension(250, 800));
		frame.setMinimumSize(new Dimension(100, 100));
		frame.setLocation(0, 0);
		// A 1x1 GridLayout makes the single child, either the viewer or the scroll pane, fill the
		// whole panel and therefore the frame.
		this.setLayout(new GridLayout(1, 1));
		this.frame.add(this);
		this.frame.addWindowListener(new WindowListener()
		{

			@Override
			public void windowOpened(final WindowEvent e)
			{
			}

			@Override
			public void windowIconified(final WindowEvent e)
			{
			}

			@Override
			public void windowDeiconified(final WindowEvent e)
			{
			}

			@Override
			public void windowDeactivated(final WindowEvent e)
			{
			}

			@Override
			public void windowClosing(final WindowEvent e)
			{
				// Closing the window from its title bar keeps the visible flag in sync with the
				// frame.
				HelpPanel.this.visible = false;
				HelpPanel.this.frame.setVisible(false);
			}

			@Override
			public void windowClosed(final WindowEvent e)
			{
			}

			@Override
			public void windowActivated(final WindowEvent e)
			{
			}

		});
		frame.pack();
	}

}
