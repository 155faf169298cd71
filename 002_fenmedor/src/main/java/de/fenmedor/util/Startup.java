/*
 * Shows a startup splash window, reports startup progress on it, then removes it and runs queued
 * tasks on the Swing event thread. splash() builds a label whose image depends on the current
 * licence and puts it in a centred JWindow. updateStatus() replaces the label text and logs how
 * long the previous step took. hideSplash() disposes the window and drains deferredTasks. The
 * splash window, label and timing values are static, so splash() must run before updateStatus().
 * setupLookAndFeel() and setTooltipDelay() configure Swing separately from the splash.
 */
package de.fenmedor.util;

import com.jgoodies.looks.windows.WindowsLookAndFeel;

import de.fenmedor.LicenceCommands;
import de.fenmedor.Resources;
import de.fenmedor.gui.ColorScheme;
import de.fenmedor.gui.swing.SplashLabel;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.licence.LicenceManager;

import java.awt.BorderLayout;
import java.awt.Color;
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

public class Startup {

    /**
     * Kept as doubles so the gap computed in createSplashLabel uses floating-point division before
     * it is truncated.
     */
    private static double splashWidth = 422, splashHeight = 273;
    /**
     * Sixty seconds, in milliseconds, before a visible tooltip is hidden.
     */
    private static int tooltipDismissDelay = 60000;

    /**
     * Each access is synchronized on the list itself, and runDeferredTasks empties it; the list
     * belongs to the instance, unlike the static splash state.
     */
    private final List deferredTasks = new ArrayList();
    /**
     * Set by splash() and by each updateStatus() call, so each log line measures one status step.
     */
    private static long lastStepTime;
    private static long splashStartTime = 0;
    private static final Cursor waitCursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
    private static final Toolkit toolkit = Toolkit.getDefaultToolkit();
    private static JWindow splashWindow;

    private static JLabel splashLabel;

    private static JFrame busyFrame = null;
    /**
     * Makes splash() run only once per JVM; later calls return at once, even after hideSplash().
     */
    private static boolean splashShown = false;
    private static Logger logger = Logger.getLogger(Startup.class.getPackage().getName());

    /**
     * The window must already have its size, e.g. after pack(). With a 1920x1080 screen and a
     * 422x298 window, the location is (749, 391).
     */
    public static void centerOnScreen(Window w) {
        Dimension d = toolkit.getScreenSize();
        w.setLocation((d.width - w.getWidth()) / 2, (d.height - w.getHeight()) / 2);
    }

    public static void splash() {

        if (splashShown) {
            return;
        }
        splashShown = true;

        Icon icon = null;

        String version = LicenceManager.currentLicence();

        if (LicenceManager.licenceOlap.equals(version)) {
            icon = loadIcon("de/fenmedor/resources/images/splash-olap-modeler.png");
        } else if (LicenceManager.licenceProcess.equals(version)) {
            icon = loadIcon("de/fenmedor/resources/images/splash-process-modeler.png");
        } else if (LicenceManager.licenceProcessOlap.equals(version)) {
            icon = loadIcon("de/fenmedor/resources/images/splash-process-olap-modeler.png");
        } else {
            icon = loadIcon("de/fenmedor/resources/images/splash-modeler.png");
        }

        splashLabel = createSplashLabel(icon);
        splashStartTime = System.currentTimeMillis();
        lastStepTime = splashStartTime;
        // Never true under the splashShown guard, but it would dispose an older window before
        // replacing the reference.
        if (splashWindow != null) {
            splashWindow.setVisible(false);
            splashWindow.dispose();

        }

        splashWindow = new JWindow();
        splashWindow.getContentPane().add(splashLabel, BorderLayout.CENTER);
        splashWindow.pack();
        centerOnScreen(splashWindow);
        splashWindow.addMouseListener(new MouseAdapter() {
            // Counts down per click: the first click beeps and sets the count to 0, and the second
            // click hides the window.
            int clicks = 1;

            public void mouseClicked(MouseEvent e) {
                // be nice, let the lazy user get the splash off his screen
                if (clicks-- == 0) {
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
     * Needs splash() to have created splashLabel first. The logged time belongs to the text that
     * was shown before this call.
     */
    public void updateStatus(String text) {
        logger.fine(splashLabel.getText() + " took " + (System.currentTimeMillis() - lastStepTime) + "ms .");
        splashLabel.setText(text);
        splashLabel.repaint();
        lastStepTime = System.currentTimeMillis();
    }

    /**
     * Leaves splashShown set, so splash() will not show the window again.
     */
    public void hideSplash() {
        if (splashWindow != null) {
            splashWindow.setVisible(false);
            splashWindow.dispose();
        }

        if (splashLabel != null) {
            // Drops the label's reference to the splash image.
            splashLabel.setIcon(null);
        }

        logger.fine("splash was active for " + (System.currentTimeMillis() - splashStartTime) + "ms .");
        try {
            runDeferredTasks();
        } catch (Throwable t) {
            logger.log(Level.WARNING, "error in unsplash method: {0}", t);
        }
    }

    /**
     * Each pass copies and clears the queue under the lock, then runs the copied tasks outside it,
     * so a running task can queue more tasks. Passes repeat until the queue stays empty. Tasks go
     * through SwingUtilities.invokeAndWait, which refuses the event dispatch thread, so hideSplash
     * must be called from another thread. A failing task is logged and does not stop the tasks
     * after it.
     */
    private void runDeferredTasks() {

        Runnable r[] = new Runnable[0];
        int size;
        int pass = 0;

        do {
            pass++;
            synchronized (deferredTasks) {
                size = deferredTasks.size();
                // The zero-length array only supplies the element type; toArray returns a new
                // array sized to the list.
                r = (Runnable[]) deferredTasks.toArray(r);
                for (int i = 0; i < size; i++) {
                    Runnable runnable = r[i];
                    logger.fine("deferred tasks(" + pass + ") " + runnable);
                }
                deferredTasks.clear();
            }
            for (int i = 0; i < size; i++) {
                try {
                    long startDeferred = System.currentTimeMillis();
                    logger.fine("deferred invocation of " + r[i] + " ...");
                    SwingUtilities.invokeAndWait(r[i]);
                    logger.fine("deferred invocation of " + r[i] + " took " + (System.currentTimeMillis() - startDeferred) + "ms");
                } catch (Throwable t) {
                    logger.log(Level.WARNING, "deferred invocation error of " + r[i], t);
                }
            }
            // Re-reads the size so that tasks added by the tasks just run start another pass.
            synchronized (deferredTasks) {
                size = deferredTasks.size();
            }

        } while (size > 0);

        // Resets the wait cursor only if a frame was recorded in busyFrame, then forgets that
        // frame.
        if (busyFrame != null) {
            busyFrame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            busyFrame = null;
        }
    }

    /**
     * Reads the whole resource into a fixed 512000-byte buffer, using available() as the chunk
     * size, and decodes the bytes as an image. The resource must fit in that buffer.
     */
    public static Icon loadIcon(String resourceName) {

        byte[] imageBytes = new byte[512000];

        BufferedInputStream splashInput = new BufferedInputStream(Resources.openResourceStream(resourceName));
        int totalBytesRead = 0;
        int availableBytes;

        try {
            // Stops when available() reports 0; a zero-length read at that point adds 0 to the
            // total.
            do {
                availableBytes = splashInput.available();
                totalBytesRead += splashInput.read(imageBytes, totalBytesRead, availableBytes);
            } while (availableBytes > 0);
        } catch (IOException e) {
            // ignore this here, let the image be blank
            logger.fine("couldn't read splash screen: " + e.getMessage());
            // An empty array gives an icon with no image, so startup goes on without a splash
            // picture.
            imageBytes = new byte[0];
        }
        return new ImageIcon(imageBytes);
    }

    public void setupLookAndFeel() {
        // XP and Vista builds get the XP settings, Mac builds only get system properties, and
        // every other build uses the JGoodies Windows look and feel.
        if (LicenceCommands.isWinXpOnly() || LicenceCommands.isWinVistaOnly()) {
            setupWindowsXpProperties();
        } else if (LicenceCommands.isMacOnly()) {
            setupMacProperties();
        } else {
            setupWindowsLookAndFeel();
        }
    }

    private static void setupWindowsXpProperties() {
        logger.fine("Setting Windows XP properties");
        try {
            // im japanischen Locale wird das System-Look-and-Feel verwendet
            if (!System.getProperty("user.language").equals("ja")) {
                UIManager.setLookAndFeel(new WindowsLookAndFeel());
            } else {
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            }
        } catch (Exception exc) {
            logger.log(Level.CONFIG, I18N.get("Errors").getString("Startup.winxp.init.error"), exc);
        }

        // Use the system font
        UIManager.put("Application.useSystemFontSettings", Boolean.TRUE);
        UIManager.put("Application.useSystemFontSettings", Boolean.TRUE);
        // Only on Vista, selected menu items get a blue foreground.
        if (System.getProperty("os.name").startsWith("Windows Vista")) {
            UIManager.put("MenuItem.selectionForeground", Color.BLUE);
        }
    }

    private static void setupMacProperties() {
        logger.fine("Setting Mac X aqua properties");
        System.setProperty("com.apple.mrj.application.apple.menu.about.name", I18N.get("GUI").getString("ApplicationFrame.APP_TITLE_SHORT"));
        System.setProperty("com.apple.macos.useScreenMenuBar", "true");
        System.setProperty("apple.awt.showGrowBox", "true");
    }

    private static void setupWindowsLookAndFeel() {
        try {
            UIManager.setLookAndFeel(new WindowsLookAndFeel());
        } catch (Exception exc) {
            logger.log(Level.CONFIG, I18N.get("Errors").getString("Startup.winxp.init.error"), exc);
        }
    }

    private static JLabel createSplashLabel(final Icon value) {
        final SplashLabel x = new SplashLabel();
        x.setOpaque(true);

        x.setText(I18N.get("GUI").getString("Startup.initializing.label"));
        int verticalTextPosition = SwingConstants.BOTTOM;
        int horizontalTextPosition = SwingConstants.CENTER;
        int verticalAlignment = SwingConstants.BOTTOM;
        int horizontalAlignment = SwingConstants.CENTER;
        Border labelMargin = BorderFactory.createEmptyBorder(0, 0, 10, 0);
        x.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(ColorScheme.getBorderColor()), labelMargin));
        x.setVerticalTextPosition(verticalTextPosition);
        x.setHorizontalTextPosition(horizontalTextPosition);
        x.setVerticalAlignment(verticalAlignment);
        x.setHorizontalAlignment(horizontalAlignment);
        x.setIcon(value);
        x.revalidate();

        double imageWidth = Startup.splashWidth;
        double imageHeight = Startup.splashHeight;

        // Derives the gap between image and text from the image size: 422 / sqrt(2) - 273 is about
        // 25.4, truncated to 25.
        int iconTextGap = (int) ((imageWidth) / Math.sqrt(2) - imageHeight);
        x.setIconTextGap(iconTextGap);

        // Fixes preferred, minimum and maximum size to 422 x 298, so the packed splash window is
        // always this size.
        Dimension splashSize = new Dimension((int) imageWidth, (int) imageHeight + iconTextGap);
        x.setPreferredSize(splashSize);
        x.setMinimumSize(splashSize);
        x.setMaximumSize(splashSize);

        return x;
    }

    /**
     * Affects every tooltip in the application, because ToolTipManager is shared.
     */
    public void setTooltipDelay() {
        // increase the tooltip lifetime.
        ToolTipManager.sharedInstance().setDismissDelay(tooltipDismissDelay);
    }

}
