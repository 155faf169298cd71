/*
 * Drives the running program for the GUI tests: start launches Main, and attach finds the newest
 * application frame and reads its role map by reflection into the static fields. The other helpers
 * act on those fields, with item looking only inside frame. A click or button press is queued with
 * invokeLater, so a modal dialog the action opens does not block the test thread. idle then waits
 * for the event queue, and waitForDialog polls for the modal dialog that was opened. Each attach
 * replaces the shared fields, so a test must reassign frame itself to go back to an earlier
 * window.
 */
package de.fenmedor.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import de.fenmedor.AbstractComponent;
import de.fenmedor.Main;
import de.fenmedor.actions.IActionRegistry;
import de.fenmedor.gui.layout.IApplicationFrame;
import de.fenmedor.gui.util.ApplicationFrameUtilities;
import de.fenmedor.i18n.I18N;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * The program started through Main for the tests of its jobs: its frame and roles, and the
 * clicks and dialog answers a user gives (run under Xvfb).
 */
public class RunningProgram {

    /**
     * item searches only this frame's menu bar and content pane.
     */
    public static JFrame frame;

    public static ContextManager2 contextManager;

    public static ProjectStorage storage;

    public static IActionRegistry actions;

    /**
     * The frame's map from role name to component; the three fields above are entries taken from
     * it.
     */
    public static Map roles;

    /** Starts the program (demo edition) and waits for its main window. */
    public static void start() throws Exception {
        // Frames are counted before the start so that attach can see when a new one appears.
        int before = ApplicationFrameUtilities.getApplicationFrames().size();
        Main.main(new String[] { "-no_update" });
        attach(before);
    }

    /** Waits for the window started after there were this many, and takes its roles. */
    public static void attach(int before) throws Exception {
        // Polls up to 600 times at 100 ms, about 60 s. If no new frame appears, the code goes on
        // with whatever frame is last.
        for (int i = 0; i < 600 && ApplicationFrameUtilities.getApplicationFrames().size() == before; i++) {
            Thread.sleep(100);
        }
        List frames = ApplicationFrameUtilities.getApplicationFrames();
        // The last frame in the list is taken as the newest.
        Object appFrame = frames.get(frames.size() - 1);
        // The private children field of AbstractComponent holds the role map the frame was
        // composed with.
        Field children = AbstractComponent.class.getDeclaredField("children");
        children.setAccessible(true);
        roles = (Map) children.get(appFrame);
        contextManager = (ContextManager2) roles.get("ContextManager");
        storage = (ProjectStorage) roles.get("ProjectFactory");
        actions = (IActionRegistry) roles.get("ActionRegistry");
        frame = ((IApplicationFrame) appFrame).getFrame();
        // Waits up to about 60 s more for the window to show, so that the first clicks find its
        // components.
        for (int i = 0; i < 600 && !frame.isShowing(); i++) {
            Thread.sleep(100);
        }
        idle();
    }

    /**
     * invokeAndWait returns only after every event queued before it has run; the short sleep first
     * lets other threads post their events.
     */
    public static void idle() throws Exception {
        Thread.sleep(200);
        SwingUtilities.invokeAndWait(() -> { });
        // once more, for what the events before ran later (OkCancelDialog's OK hides the dialog so)
        SwingUtilities.invokeAndWait(() -> { });
    }

    /** The menu item (or tool bar button) of the action with this key. */
    public static AbstractButton item(final String key) throws Exception {
        // A one-element array lets the lambda hand back its result. The component tree is read on
        // the event thread.
        final AbstractButton[] found = new AbstractButton[1];
        SwingUtilities.invokeAndWait(() -> {
            // The menu bar is searched first; the content pane holds the tool bar buttons.
            found[0] = find(frame.getJMenuBar(), key);
            if (found[0] == null) {
                found[0] = find(frame.getContentPane(), key);
            }
        });
        assertNotNull(key, found[0]);
        return found[0];
    }

    /**
     * Depth-first search for a button whose action's command key equals key.
     */
    public static AbstractButton find(Component c, String key) {
        if (c instanceof AbstractButton) {
            Action action = ((AbstractButton) c).getAction();
            if (action != null && key.equals(action.getValue(Action.ACTION_COMMAND_KEY))) {
                return (AbstractButton) c;
            }
        }
        // A JMenu keeps its items in its popup, not among its own components, so getMenuComponents
        // is needed to reach them.
        Component[] parts = c instanceof JMenu ? ((JMenu) c).getMenuComponents()
            : c instanceof Container ? ((Container) c).getComponents() : new Component[0];
        for (Component part : parts) {
            AbstractButton b = find(part, key);
            if (b != null) {
                return b;
            }
        }
        return null;
    }

    /** Clicks later on the event thread: the action may open a modal dialog. */
    public static void click(String key) throws Exception {
        final AbstractButton b = item(key);
        // A disabled item fails the test instead of being clicked to no effect.
        assertTrue(key + " disabled", b.isEnabled());
        SwingUtilities.invokeLater(() -> b.doClick());
        idle();
    }

    public static JDialog waitForDialog() throws Exception {
        // Polls up to 100 times at 100 ms, about 10 s, and returns the first showing modal JDialog
        // in Window.getWindows order.
        for (int i = 0; i < 100; i++) {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing() && ((JDialog) w).isModal()) {
                    return (JDialog) w;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no dialog");
    }

    /** Chooses the file; asked whether to open it in a new window, answers no. */
    public static void chooseFile(final File file) throws Exception {
        JDialog dialog = waitForDialog();
        final JFileChooser chooser = (JFileChooser) findOf(dialog, JFileChooser.class);
        assertNotNull("no file chooser", chooser);
        // The selection is approved later on the event thread, because approving closes the
        // chooser's modal dialog.
        SwingUtilities.invokeLater(() -> {
            chooser.setSelectedFile(file);
            chooser.approveSelection();
        });
        idle();
        // The new-window question is expected only while the current project counts as saved.
        if (storage.isSaved()) {
            JDialog question = waitForDialog();
            assertEquals(I18N.get("GUI").getString("FileDialogue.loadAction_newWindow.msg"), messageOf(question));
            pressButton(question, "No");
        }
    }

    /**
     * The button is found by its exact text; if it is missing, the failure message names the text
     * and the dialog title.
     */
    public static void pressButton(JDialog dialog, String text) throws Exception {
        final AbstractButton b = button(dialog, text);
        assertNotNull(text + " in " + dialog.getTitle(), b);
        SwingUtilities.invokeLater(() -> b.doClick());
        idle();
    }

    /** Closes what dialogs the open left (such as an error report of another part). */
    public static void closeDialogs() throws Exception {
        // Twenty rounds at 100 ms, about 2 s, dispose every showing JDialog, modal or not, so
        // dialogs that appear late are caught too.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            for (final Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) {
                    SwingUtilities.invokeAndWait(() -> w.dispose());
                }
            }
        }
        idle();
    }

    /** The texts of the labels the component shows. */
    public static String textOf(Component c) {
        // Collects the text of every JLabel depth-first, one line each.
        StringBuilder text = new StringBuilder();
        if (c instanceof JLabel) {
            text.append(((JLabel) c).getText()).append('\n');
        }
        if (c instanceof Container) {
            for (Component part : ((Container) c).getComponents()) {
                text.append(textOf(part));
            }
        }
        return text.toString();
    }

    public static String messageOf(JDialog dialog) {
        // Returns null when the dialog has no JOptionPane; String.valueOf also turns a message
        // that is not a string into text.
        JOptionPane pane = (JOptionPane) findOf(dialog, JOptionPane.class);
        return pane == null ? null : String.valueOf(pane.getMessage());
    }

    /**
     * Depth-first search for the first button whose text equals text exactly.
     */
    public static AbstractButton button(Component c, String text) {
        if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())) {
            return (AbstractButton) c;
        }
        if (c instanceof Container) {
            for (Component part : ((Container) c).getComponents()) {
                AbstractButton b = button(part, text);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }

    /**
     * The component itself matches first; otherwise its children are searched depth-first, and
     * null means no match.
     */
    public static Component findOf(Component c, Class type) {
        if (type.isInstance(c)) {
            return c;
        }
        if (c instanceof Container) {
            for (Component part : ((Container) c).getComponents()) {
                Component found = findOf(part, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
