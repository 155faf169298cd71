package de.fenmedor.gui.tools.hyperlink;

import static org.junit.Assert.assertEquals;

import de.fenmedor.gui.ScreenState2;
import de.fenmedor.model.elems.Project;

import java.awt.Component;
import java.awt.Container;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import org.junit.Test;

/**
 * Hyperlinks: the sheet turns what the user typed into a tagged link.
 */
public class HyperlinkControlTest {

    /** An implementation of the interface whose methods do nothing and return empty values. */
    private static Object nothing(Class<?> type) {
        // Interface return types get another such proxy, so chained calls never meet null, and
        // Project gets a real one. Primitive return types other than boolean and int would get
        // null, which cannot be unboxed, so the interfaces handed in must not need them.
        return Proxy.newProxyInstance(HyperlinkControlTest.class.getClassLoader(), new Class[] { type },
                (proxy, method, args) -> {
                    Class<?> r = method.getReturnType();
                    if (r == Project.class) {
                        return new Project(); // the sheet is opened in a project
                    }
                    if (r.isInterface()) {
                        return nothing(r);
                    }
                    if (r == boolean.class) {
                        return false;
                    }
                    if (r == int.class) {
                        return 0;
                    }
                    return null;
                });
    }

    /**
     * Depth first, parent before its children, so the first found is the first in component order.
     */
    private static void collect(Container c, Class<?> type, List found) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                found.add(child);
            }
            if (child instanceof Container) {
                collect((Container) child, type, found);
            }
        }
    }

    private HyperlinkControl control;
    private JTabbedPane tabs;

    private JTextField field(int tab) {
        List fields = new ArrayList();
        collect((Container) tabs.getComponentAt(tab), JTextField.class, fields);
        return (JTextField) fields.get(0);
    }

    private void open() {
        control = new HyperlinkControl((HyperlinkTags) nothing(HyperlinkTags.class),
                (ScreenState2) nothing(ScreenState2.class), true);
        List found = new ArrayList();
        collect((Container) control.getPresentation(), JTabbedPane.class, found);
        tabs = (JTabbedPane) found.get(0);
    }

    /** Job: a web address typed in the sheet becomes a link tag with the http prefix. */
    @Test
    public void aWebAddressBecomesALink() {
        open();
        field(0).setText("example.org");
        assertEquals("<link>http://example.org</link>", control.getResult());
    }

    /** Job: a link named by the toggle, whose address is edited afterwards, takes the edited address. */
    @Test
    public void anAddressEditedAfterNamingItIsTaken() {
        open();
        List buttons = new ArrayList();
        collect((Container) tabs.getComponentAt(0), AbstractButton.class, buttons);
        AbstractButton toggle = (AbstractButton) buttons.get(0);
        field(0).setText("example.org");
        // After the first click the field holds the name, and after the second the address again.
        // The result joins address and name with a comma.
        toggle.doClick();
        field(0).setText("Home");
        toggle.doClick();
        field(0).setText("example.com");
        assertEquals("<link>http://example.com,Home</link>", control.getResult());
    }

    @Test
    public void anAddressWithItsOwnSchemeKeepsIt() {
        open();
        // The http prefix is added only when the text has no scheme of its own.
        field(0).setText("https://example.org/a");
        assertEquals("<link>https://example.org/a</link>", control.getResult());
    }

    @Test
    public void aMailAddressBecomesAMailTagAndEmptyFieldsGiveNothing() {
        open();
        tabs.setSelectedIndex(1);
        // An empty field gives an empty result, not an empty tag.
        assertEquals("", control.getResult());
        field(1).setText("someone@example.org");
        assertEquals("<mail>someone@example.org</mail>", control.getResult());
    }

    /** A file becomes the file tag that the description panes and the HTML export turn into a link. */
    @Test
    public void aFileBecomesAFileTag() {
        open();
        tabs.setSelectedIndex(2);
        field(2).setText("/tmp/report.pdf");
        assertEquals("<file>/tmp/report.pdf</file>", control.getResult());
    }
}
