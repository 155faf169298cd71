package org.jdesktop.swingx;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.jdesktop.swingx.auth.LoginEvent;
import org.jdesktop.swingx.auth.LoginListener;

/**
 * The login service of this program's login panel: authenticates a whole connection profile
 * instead of a user name, password and server. Subclasses do the authentication and keep the
 * exception of a failed one.
 */
public abstract class LoginService {
    /**
     * Copy-on-write lets a listener remove itself while fire iterates over it.
     */
    private final List<LoginListener> listeners = new CopyOnWriteArrayList<LoginListener>();
    private SwingWorker<Boolean, Void> loginThread;
    private String server;

    public abstract boolean authenticate(ConnectionProfile profile) throws Exception;

    /** The exception of the last failed authentication, or null. */
    public Exception getException() {
        return null;
    }

    /**
     * Authenticates the profile on a worker thread and tells the listeners on the event thread.
     */
    public void startAuthentication(final ConnectionProfile profile) throws Exception {
        if (profile != null) {
            // A null profile keeps the previous server and is still passed to authenticate.
            this.server = profile.server;
        }
        // Fired before the worker starts; off the event thread it is only queued.
        fire(0, null);
        this.loginThread = new SwingWorker<Boolean, Void>() {
            @Override
            protected Boolean doInBackground() throws Exception {
                return authenticate(profile);
            }

            @Override
            protected void done() {
                // cancel(true) still ends in done; listeners then get loginCanceled, never
                // loginFailed.
                if (isCancelled()) {
                    fire(3, null);
                    return;
                }
                try {
                    fire(get() ? 1 : 2, null);
                } catch (Exception e) {
                    // get wraps the failure of authenticate in an ExecutionException; the cause is
                    // unwrapped so listeners see the original exception.
                    fire(2, e.getCause() != null ? e.getCause() : e);
                }
            }
        };
        this.loginThread.execute();
    }

    public void cancelAuthentication() {
        if (this.loginThread != null) {
            // Interrupts the running worker; listeners are told through done.
            this.loginThread.cancel(true);
        }
    }

    public String getServer() {
        return this.server;
    }

    public void addLoginListener(LoginListener listener) {
        this.listeners.add(listener);
    }

    public void removeLoginListener(LoginListener listener) {
        this.listeners.remove(listener);
    }

    /**
     * Kinds: 0 started, 1 succeeded, 2 failed, anything else canceled.
     */
    private void fire(final int kind, final Throwable cause) {
        // Re-posts itself so listeners always run on the event thread.
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    fire(kind, cause);
                }
            });
            return;
        }
        final LoginEvent event = new LoginEvent(this, cause);
        for (LoginListener l : this.listeners) {
            switch (kind) {
            case 0: l.loginStarted(event); break;
            case 1: l.loginSucceeded(event); break;
            case 2: l.loginFailed(event); break;
            default: l.loginCanceled(event);
            }
        }
    }
}
