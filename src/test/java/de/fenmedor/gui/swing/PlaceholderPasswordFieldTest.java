package de.fenmedor.gui.swing;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.layout.IApplicationFrame;

import java.lang.reflect.Proxy;

import org.junit.Test;

/**
 * Job: the password fields of the templates tool hint at what to enter while they are empty; the
 * frame in full screen mode shows the hint inside the field.
 */
public class PlaceholderPasswordFieldTest {

    /** A screen state whose application frame is in full screen mode; nothing else is asked. */
    private static ScreenState2 fullScreen() {
        final Object frame = Proxy.newProxyInstance(IApplicationFrame.class.getClassLoader(),
                new Class[] { IApplicationFrame.class },
                (proxy, method, args) -> method.getName().equals("isFullScreen") ? Boolean.TRUE : null);
        return (ScreenState2) Proxy.newProxyInstance(ScreenState2.class.getClassLoader(),
                new Class[] { ScreenState2.class },
                (proxy, method, args) -> method.getName().equals("getApplicationFrame") ? frame : null);
    }

    @Test
    public void theHintOfAnEmptyFieldIsReadableAndATypedPasswordIsMasked() {
        PlaceholderPasswordField field = new PlaceholderPasswordField(fullScreen());

        assertFalse(field.echoCharIsSet());

        field.setText("secret");

        assertTrue(field.echoCharIsSet());
    }
}
