// Stand-in for the OpenStart launcher library: not served from Maven Central; only the members this program calls.
package components;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Opens a web or file link, a mail address or a local file with the desktop's default program.
 */
public class OpenStart {

    private OpenStart() {
    }

    /**
     * @param target a URL ("http:", "https:", "file:", ...), a mail address ("mailto:...") or a
     *               path of a local file
     * @throws IOException when the desktop cannot open it
     */
    public static void Launch(String target) throws IOException {
        if (!Desktop.isDesktopSupported()) {
            throw new IOException("no desktop to open " + target);
        }
        Desktop desktop = Desktop.getDesktop();
        File file = new File(target);
        if (file.exists()) {
            desktop.open(file);
            return;
        }
        URI uri;
        try {
            uri = new URI(target);
        } catch (URISyntaxException e) {
            throw new IOException("cannot open " + target, e);
        }
        if ("mailto".equalsIgnoreCase(uri.getScheme())) {
            desktop.mail(uri);
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            desktop.open(new File(uri));
        } else if (uri.getScheme() != null) {
            desktop.browse(uri);
        } else {
            throw new IOException("no such file: " + target);
        }
    }
}
