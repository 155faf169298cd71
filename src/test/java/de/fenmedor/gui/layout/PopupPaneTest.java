package de.fenmedor.gui.layout;

import static org.junit.Assert.assertNull;

import de.fenmedor.methods.ComponentLookup;
import de.fenmedor.model.ModelFixture;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;

/**
 * Job: a tool detached into a popup pane is shown when its role is selected; the pane is started
 * as the composition config starts it, with the roles of its tools.
 */
public class PopupPaneTest {

    /** The first selection names a role that none of the pane's tools has. */
    @Test
    public void selectingARoleWithoutAToolShowsNothing() {
        Map children = new HashMap();
        children.put("ComponentFactory", ModelFixture.stub(ComponentLookup.class));
        Properties properties = new Properties();
        properties.setProperty("Role", "Popup");
        properties.setProperty("Popup.TOOL_ROLES", "Chart");
        PopupPane pane = new PopupPane();
        pane.compose(children);
        pane.parametrize(properties);
        pane.initialize();

        pane.selectTool("Table");

        assertNull(pane.getCurrentTool());
    }
}
