package de.fenmedor.gui.tools.bugs;

import de.fenmedor.gui.tools.SheetTool;

import javax.swing.JButton;

/**
 * Supplies the report sheet with project data and the send button.
 */
public interface BugReportSource extends SheetTool {
    // serverfilename and filecontens to send files if wanted
    public String getProjectFileName ();
    public String getProjectFileContents ();
    
    public JButton getSendButton();
}
