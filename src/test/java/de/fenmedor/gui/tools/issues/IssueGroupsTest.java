package de.fenmedor.gui.tools.issues;

import static org.junit.Assert.assertTrue;

import de.fenmedor.methods.validation.ValidatorService;
import de.fenmedor.model.ModelFixture;
import de.fenmedor.model.elems.IssueGroup;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

/**
 * The issues list is built from the issue tree file: every kind of validation result needs its
 * group there, or its issues are never listed.
 */
public class IssueGroupsTest {

    @Test
    public void theIssueTreeHasAGroupForEveryKindOfValidation() throws Exception {
        ModelFixture fixture = new ModelFixture();
        // Opens the same tree resource the issues list is built from.
        IssueGroup root = (IssueGroup) fixture.projectFactory.open("de/fenmedor/resources/issues.xml");

        Set types = new HashSet();
        List groups = root.findElementsByClass(IssueGroup.class);
        for (Object group : groups) {
            types.add(((IssueGroup) group).getType());
        }
        // Each validator type needs a group of exactly that type. The message lists the types
        // found, so a missing one shows at once.
        for (String type : ValidatorService.VALIDATOR_TYPES) {
            assertTrue(type + " in " + types, types.contains(type));
        }
    }
}
