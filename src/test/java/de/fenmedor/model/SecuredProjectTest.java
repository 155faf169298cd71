package de.fenmedor.model;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.fenmedor.model.elems.Project;
import de.fenmedor.model.elems.Signature;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Securing a project as the templates tool does it: a password on the project's signature.
 */
public class SecuredProjectTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Job: a secured project asks for its password and is saved encrypted, not as plain XML. */
    @Test
    public void aSecuredProjectIsSavedEncrypted() throws Exception {
        ModelFixture f = new ModelFixture();
        Project project = f.contextManager.getProject();
        Signature signature = project.getSignature();
        // Before a password is set, the check with null fails; once one is set, null passes as
        // well as the right password, and a wrong one fails.
        assertFalse(signature.passwordCheck(null));

        signature.setPassword("open sesame");
        assertTrue(signature.passwordCheck(null));
        assertTrue(signature.passwordCheck("open sesame"));
        assertFalse(signature.passwordCheck("open simsim"));
        assertTrue(signature.encryptCheck());

        File file = new File(folder.getRoot(), "secured.xml");
        assertTrue(f.projectFactory.save(project, file.getPath()));
        String written = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        assertTrue(written.length() > 0);
        // "<project" opens every plain project file, so its absence shows the content was not
        // written as plain XML.
        assertFalse(written.contains("<project"));
    }
}
