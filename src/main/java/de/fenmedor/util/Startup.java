/*
 * Drives the startup display. splash shows a licence-dependent image in a centred borderless
 * window, setStatus replaces its label text and logs how long the previous step took, and
 * closeSplash removes the window and runs queued tasks on the event thread. The splash window,
 * label and timings are static and shared by all instances, while the deferred task queue belongs
 * to each instance. Further methods pick a look and feel by platform, adjust menu selection
 * colours and set the tooltip dismiss delay.
 */
package de.fenmedor.util;

import com.jgoodies.looks.Options;

import de.fenmedor.AppUtils;
import de.fenmedor.LicenceStatus;
import de.fenmedor.ResourceLoader;
import de.fenmedor.gui.GuiUtilities;
import de.fenmedor.gui.swing.DecisiveLabel;
import de.fenmedor.i18n.I18N;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.plaf.ColorUIResource;

public class Startup {
	private static double splashWidth = 500;
	private static double splashHeight = 325;
	/**
	 * Tooltip dismiss delay in milliseconds: 1000*60 keeps tooltips for one minute.
	 */
	private static int dismissDelay = 1000*60;

	// tasks to run after splash screen is gone
	private final List deferredTasks = new ArrayList();  // of Runnable
	
	private static long lastStepTime;
	private static long splashStartTime = 0;
	private final static Cursor waitCursor = Cursor
			.getPredefinedCursor(Cursor.WAIT_CURSOR);
	private final static Toolkit toolkit = Toolkit.getDefaultToolkit();
	private static JWindow splashWindow;
	private static JLabel splashLabel;
	/**
	 * runDeferredTasks gives this frame the default cursor back after all deferred tasks and then
	 * clears the field.
	 */
	private static JFrame waitFrame = null;

	private static boolean splashShown = false;
	private static Logger logger = Logger.getLogger(Startup.class.getPackage().getName());

	public static void centerWindow(final Window window) {
		final Dimension screen = toolkit.getScreenSize();
		// Centres by halving the free space: a 500x353 window on a 1920x1080 screen lands at (710,
		// 363), since integer division drops the half pixel.
		final int winX = (screen.width - window.getWidth()) / 2;
		final int winY = (screen.height - window.getHeight()) / 2;
		window.setLocation(winX, winY);
	}

	public static void splash() {
		// The flag is static, so later calls from any instance return at once and the window and
		// timings are set up only on the first call.
		if (splashShown) return;
		splashShown = true;
		
		Icon icon = null;

			// The licence checks run in order and the first that holds picks the image; if none
			// holds, the last image is used.
			if (LicenceStatus.isOlap()) {
				icon = loadIcon("de/fenmedor/resources/images/splash-bi-modeler.png");
			} else if (LicenceStatus.isProcess()) {
				icon = loadIcon("de/fenmedor/resources/images/splash-process-modeler.png");
			} else if (LicenceStatus.isProcessOlap()) {
				icon = loadIcon("de/fenmedor/resources/images/splash-process-bi-modeler.png");
			} else if (LicenceStatus.isStarter()) {
				icon = loadIcon("de/fenmedor/resources/images/splash-starter.png");
			} else if (LicenceStatus.isResellerBmm()) {
				icon = loadIcon("de/fenmedor/resources/images/splash-bmm.png");
			} else {
				icon = loadIcon("de/fenmedor/resources/images/splash-modeler.png");
			}

		splashLabel = Startup.createSplashLabel(icon);
			
		splashStartTime = System.currentTimeMillis();
		lastStepTime = splashStartTime;

		if (splashWindow != null) {
			splashWindow.setVisible(false);
			splashWindow.dispose();
		}
		splashWindow = new JWindow();
		splashWindow.getContentPane().add(splashLabel, BorderLayout.CENTER);
		splashWindow.pack();
		centerWindow(splashWindow);
		splashWindow.addMouseListener(new MouseAdapter() {
			// Post-decrement compares the old value: the first click sees 1 and beeps, the second
			// sees 0 and hides the window, and later clicks see negative values and beep.
			int clicksBeforeHide = 1;
			public void mouseClicked(MouseEvent e) {
				if (clicksBeforeHide-- == 0) {
					splashWindow.setVisible(false);
				} else {
					Toolkit.getDefaultToolkit().beep();
				}
			}
		});
		splashWindow.setCursor(waitCursor);
		splashWindow.setVisible(true);
	}

	/**
	 * setzt label des splash screens bzw. gibt in konsole aus
	 *
	 */
	public void setStatus(String msg) {
		// Reads splashLabel, so splash must have run first; the log line times the step whose
		// message is being replaced.
		logger.fine(splashLabel.getText() + " took " +
			(System.currentTimeMillis() - lastStepTime) + "ms .");
		splashLabel.setText(msg);
		splashLabel.repaint();
		lastStepTime = System.currentTimeMillis();
	}

	/**
	 * versteckt splash screen und fuehrt deferred tasks aus
	 *
	 */
	public void closeSplash() {
		if (splashWindow != null) {
			splashWindow.setVisible(false);
			splashWindow.dispose();
		}
		if (splashLabel != null) {
			// Clearing the icon drops the label's reference to the splash image; the label object
			// itself remains in the static field.
			splashLabel.setIcon(null);
		}
		logger.fine("splash was active for " +
			(System.currentTimeMillis() - splashStartTime) +
			"ms .");
		
		// An error from the deferred tasks is logged at WARNING rather than passed to the caller.
		try {
			runDeferredTasks();
		} catch (Throwable t) {
			logger.log(Level.WARNING, "error in unsplash method: {0}", t);
		}
	}
	
	private void runDeferredTasks() {
		Runnable[] deferred = new Runnable[0];
		
		int invocationRounds = 0;
		int currentTaskCount;
		// Rounds repeat until a round ends with an empty queue, so tasks added while earlier ones
		// run are executed in a following round.
		do {
			invocationRounds++;
			
			// copy and clear the current queue
			synchronized (deferredTasks) {
				currentTaskCount = deferredTasks.size();
				// toArray reuses the previous array when it is large enough, so only the first
				// currentTaskCount slots are read.
				deferred = (Runnable[]) deferredTasks.toArray(deferred);
				for (int i=0; i<currentTaskCount; i++) {
					final Runnable r = deferred[i];
					logger.fine("deferred tasks("+invocationRounds+") "+r);
				}
				// The queue is cleared while still locked, and the tasks run after the lock is
				// released, so new entries go to the next round.
				deferredTasks.clear();
			}
			for (int i=0; i<currentTaskCount; i++) {
				try {
					final long start = System.currentTimeMillis();
					logger.fine("deferred invocation of " + deferred[i] + " ...");
					// invokeAndWait runs each task on the event dispatch thread and blocks until
					// it finishes, so tasks run one after another in queue order; a failing task
					// is logged and the next one still runs.
					SwingUtilities.invokeAndWait(deferred[i]);
					logger.fine("deferred invocation of " + deferred[i] +
							" took " + (System.currentTimeMillis() - start) + "ms");
				} catch (Throwable t) {
					logger.log(Level.WARNING, "deferred invocation error of " +
							deferred[i], t);
				}
			}
			synchronized (deferredTasks) {
				currentTaskCount = deferredTasks.size();
			}
		} while (currentTaskCount > 0);
		if (waitFrame != null) {
			waitFrame.setCursor(Cursor.getPredefinedCursor(
			Cursor.DEFAULT_CURSOR));
		waitFrame = null;
		}
	}
	
	public static Icon loadIcon(String name) {
		// read image data into memory buffer
		byte[] imageData = new byte[512000];
		int byteCount = 0;
		BufferedInputStream buf = new BufferedInputStream(ResourceLoader.getResourceStream(name));
		try {
			// Reads chunks of the size available() reports into one buffer until it reports zero;
			// on an IOException the icon is built from an empty byte array instead.
			while (true) {
				int howMany = buf.available();
				int thisRead = buf.read(imageData,byteCount, howMany);
				byteCount += thisRead;
				if (howMany ==0) break;
			}
		} catch (IOException ioe) {
			logger.fine("couldn't read splash screen: "+ioe.getMessage());
			imageData= new byte[0];
		}
		return new ImageIcon(imageData);
	}

	public void applyPlatformLookAndFeel() {
		// Windows XP, Vista and 7 get the Windows setup, Mac gets only system properties, and
		// every other platform gets the JGoodies Windows look.
		if (AppUtils.isWindowsXp() || AppUtils.isWindowsVista() || AppUtils.isWindows7()) {
			applyWindowsLook();
		} else
		if (AppUtils.isMac()) {
			applyMacLook();
		}
		else {
			applyJGoodiesLook();
		}
	}
	
	private static void applyWindowsLook() {
		logger.fine("Setting Windows XP properties");
		UIManager.put("Application.useSystemFontSettings",Boolean.TRUE);
		UIManager.put("Application.useSystemFontSettings",Boolean.TRUE);
		try {
			// For a Japanese user language the JDK's system look is used; otherwise the class
			// named by the JGoodies Options is used.
			if (System.getProperty("user.language").equals("ja")) {
				UIManager.setLookAndFeel(
						UIManager.getSystemLookAndFeelClassName());
			} else {
				UIManager.setLookAndFeel(
					Options.getSystemLookAndFeelClassName());
			}
		} catch (Exception e) {
			logger.log(Level.CONFIG,
					I18N.get("Errors").getString("Startup.winxp.init.error"),
					e);
		}
		fixMenuSelectionColors();
	}
	
	private static void applyMacLook() {
		logger.fine("Setting Mac X aqua properties");
		System.setProperty(
			"com.apple.mrj.application.apple.menu.about.name",
			I18N.get("GUI").getString("ApplicationFrame.APP_TITLE_SHORT"));
		
		// ensures that the menubar goes up into the top of screen
		System.setProperty("com.apple.macos.useScreenMenuBar", "true");
		System.setProperty("apple.awt.showGrowBox", "true");
	}

	private static void applyJGoodiesLook() {
		try {
			// The look builds on the Windows look of the JDK, which only Windows builds of the JDK
			// hold; elsewhere it cannot be loaded and the default look stays.
			UIManager.setLookAndFeel(
					"com.jgoodies.looks.windows.WindowsLookAndFeel");

			// Reached only when the look loaded, so colours are adjusted just for it.
			fixMenuSelectionColors();
		} catch (Exception | LinkageError e) {
			logger.log(Level.CONFIG,
					I18N.get("Errors").getString("Startup.winxp.init.error"),
					e);
		}
	}

	// a white selection foreground of menu items is replaced by blue
	private static void fixMenuSelectionColors() {
		final String k1 = "MenuItem.selectionForeground";
		// Only a ColorUIResource value is checked; a missing key or another value type is left
		// alone. The same test repeats for the radio button and check box menu item keys.
		final Object o1 = UIManager.getDefaults().get(k1);
		if (o1 instanceof ColorUIResource) {
			final ColorUIResource ui = (ColorUIResource) o1;

			if (ui.getRed() == 255 &&
				ui.getGreen() == 255 &&
				ui.getBlue() == 255) {
				UIManager.getDefaults().put(
							k1,
							new ColorUIResource(0x00,0x00,0xFF));
			}
		}
		
		final String k2 = "RadioButtonMenuItem.selectionForeground";
		final Object o2 = UIManager.getDefaults().get(k2);
		if (o2 instanceof ColorUIResource) {
			final ColorUIResource ui = (ColorUIResource) o2;

			if (ui.getRed() == 255 &&
				ui.getGreen() == 255 &&
				ui.getBlue() == 255) {
				UIManager.getDefaults().put(
							k2,
							new ColorUIResource(0x00,0x00,0xFF));
			}
		}
		
		final String k3 = "CheckBoxMenuItem.selectionForeground";
		final Object o3 = UIManager.getDefaults().get(k3);
		if (o3 instanceof ColorUIResource) {
			final ColorUIResource ui = (ColorUIResource) o3;

			if (ui.getRed() == 255 &&
				ui.getGreen() == 255 &&
				ui.getBlue() == 255) {
				UIManager.getDefaults().put(
							k3,
							new ColorUIResource(0x00,0x00,0xFF));
			}
		}
		
	}
	
	private static JLabel createSplashLabel(Icon icon) {
 		DecisiveLabel loading = new DecisiveLabel();
		loading.setOpaque(true);
		loading.setText(I18N.get("GUI").getString("Startup.initializing.label"));
		
		final int vertPos = SwingConstants.BOTTOM;
		final int horPos = SwingConstants.CENTER;
		final int vertAli = SwingConstants.BOTTOM;
		final int horAli = SwingConstants.CENTER;
		final Border emptyBorder = BorderFactory.createEmptyBorder(0, 0, 10, 0);
		loading.setBorder(
			BorderFactory.createCompoundBorder(
				BorderFactory.createLineBorder(GuiUtilities.getMidGray()),
				emptyBorder));
		loading.setVerticalTextPosition(vertPos);
		loading.setHorizontalTextPosition(horPos);
		loading.setVerticalAlignment(vertAli);
		loading.setHorizontalAlignment(horAli);
		loading.setIcon(icon);
		loading.revalidate();
		
		// calculate icon text gap to place text below the image
		{
			// Places the text below the image by a gap derived from the splash size: 500/sqrt(2)
			// is about 353.55, and minus 325 this gives a gap of 28 and a fixed label size of
			// 500x353.
			final double w = splashWidth;
			final double h = splashHeight; // image height

			final double diag = w/Math.sqrt(2);
			final int iconTextGap = (int) ( diag-h);
			final int preferredHeight = (int)h + iconTextGap;

			loading.setIconTextGap(iconTextGap);
			final Dimension d = new Dimension((int)w, preferredHeight);
			loading.setPreferredSize(d);
			loading.setMinimumSize(d);
			loading.setMaximumSize(d);
		}
		return loading;
	}	
	
	public void applyDismissDelay() {
		// Sets the shared ToolTipManager, so the delay applies to every tooltip in the
		// application.
		ToolTipManager.sharedInstance().setDismissDelay(dismissDelay);
	}
}
