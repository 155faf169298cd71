/*
 * Builds a menu of recently used files from a '#'-separated setting, turning each stored path into
 * a load action labelled with its position, file name and full path. checkInputFile lets a caller
 * confirm that a chosen path still exists and is readable, and otherwise drops it from the recent
 * list through the owning dialogue.
 */
package de.fenmedor;

import de.fenmedor.actions.DecisiveMenu;
import de.fenmedor.actions.IDecisiveAction;
import de.fenmedor.i18n.I18N;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.JOptionPane;

/**
 * Menu of the most recently used files.
 */
class FileDialogueRecentMenu extends DecisiveMenu {

        final FileDialogue outer;

    FileDialogueRecentMenu(FileDialogue dialogue, String name) {
      super(name);
      outer=dialogue;
    }

        @Override
        public List buildItems(Object[] context) {
            // Builds at most maxRecentFiles actions, numbered from 1, labelled "n name  [full
            // path]".
            List actions = new ArrayList(outer.maxRecentFiles);

            String filenames = AppSettings.getRecentFilenames();
            // StringTokenizer treats a run of '#' as one delimiter, so empty entries are skipped
            // rather than counted.
            StringTokenizer st = new StringTokenizer(filenames, "#");

            int i = 1;
            // With a stored "/a/x.txt#/b/y.txt" and a maximum of 5, the labels become "1 x.txt
            // [/a/x.txt]" and "2 y.txt  [/b/y.txt]". Stored entries beyond the maximum are
            // ignored.
            while (i <= outer.maxRecentFiles && st.hasMoreTokens()) {
                String filename = st.nextToken();
                
                IDecisiveAction action = recentAction(filename);
                actions.add(action);

                File f = new File(filename);
                action
                .setName(String.valueOf(i++) + " " + f.getName()
                        + "  [" + filename + "]");
            }
            return actions;
        }

        /**
         * For a missing or unreadable file this warns the user and also removes the entry from the
         * stored recent list.
         */
        boolean checkInputFile(String filename) {
            File f = new File(filename);
            if (f.exists() && f.canRead())
                return true;
            else {
                JOptionPane.showMessageDialog(null,
                        I18N.get("Errors").getString(
                        "FileDialogue.wrong_input_file"),
                        I18N.get("Errors").getString(
                        "FileDialogue.wrong_input_file.title"),
                        JOptionPane.WARNING_MESSAGE, null);
                // Removal happens only after the modal warning is dismissed.
                outer.removeRecentFile(filename);
                return false;
            }
        }

        private IDecisiveAction recentAction(String filename) {
            return new LoadFileAction(this, filename);
        }
    }
