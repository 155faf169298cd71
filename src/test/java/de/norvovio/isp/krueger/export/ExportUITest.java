/*
 * Opens the export dialog for a blue panel and drives its file chooser from the test thread,
 * selecting the EPS filter and a file name without suffix. It then waits until the EPS file is
 * fully written.
 */
package de.norvovio.isp.krueger.export;

import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The export dialog the diagram and chart menus open (run under Xvfb). */
public class ExportUITest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Job: EPS export of a diagram: the user picks the EPS format and a file name without suffix. */
	@Test(timeout = 60000)
	public void writesTheChosenFormatToTheChosenFile() throws Exception {
		final JPanel diagram = new JPanel();
		diagram.setBackground(Color.BLUE);
		diagram.setSize(160, 90);
		// invokeLater runs the dialog on the event thread and keeps the test thread free to poll
		// for the chooser and drive it.
		SwingUtilities.invokeLater(() -> {
			try {
				ExportUI.exportDialog(diagram, null, "diagram");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		while (!ExportUI.fileChooser.isShowing()) {
			Thread.sleep(100);
		}
		// The target has no suffix, yet the file expected is diagram.eps, so the chosen filter
		// must supply the suffix.
		final File target = new File(tmp.getRoot(), "diagram");
		SwingUtilities.invokeAndWait(() -> {
			for (FileFilter filter : ExportUI.fileChooser.getChoosableFileFilters()) {
				if ("eps".equals(((ExportUI.ExportFileFilter) filter).getExportService().getSuffix())) {
					ExportUI.fileChooser.setFileFilter(filter);
				}
			}
			ExportUI.fileChooser.setSelectedFile(target);
			ExportUI.fileChooser.approveSelection();
		});
		File written = new File(tmp.getRoot(), "diagram.eps");
		// Writing may finish after approveSelection returns, so the loop waits for the %EOF
		// trailer; the test timeout ends the wait if the trailer never appears.
		while (!written.isFile() || !new String(Files.readAllBytes(written.toPath()), StandardCharsets.US_ASCII).endsWith("%EOF")) {
			Thread.sleep(100);
		}
		String eps = new String(Files.readAllBytes(written.toPath()), StandardCharsets.US_ASCII);
		assertTrue(eps.startsWith("%!PS-Adobe-3.0 EPSF-3.0"));
		assertTrue(eps, eps.contains("%%BoundingBox:"));
	}
}
