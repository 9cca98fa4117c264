/*
 * Handles the Browse button of the library settings dialog. It opens a file chooser filtered to
 * library extensions, starting in the folder of the library currently selected in the dialog's
 * combo. An approved path that exists becomes the combo's selection, and is appended at the end of
 * the list first if the combo does not hold it yet. A missing file only raises an error message
 * and leaves the combo unchanged.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

//
// Listener for Browse pushbutton.
//
final class BrowseListener implements ActionListener {
    //~ Instance fields ------------------------------------------------------------------------------------------------

    private PkcsSettingsDialog dialog;

    //~ Constructors ---------------------------------------------------------------------------------------------------

    BrowseListener(PkcsSettingsDialog dialog) {
        this.dialog = dialog;
    }

    //~ Methods --------------------------------------------------------------------------------------------------------

    public final void actionPerformed(ActionEvent event) {
        String[] fileExtensions = new String[] { ".dll", ".so", ".dylib" };

        // Create a file chooser
        final JFileChooser fc = new JFileChooser();

        fc
          .addChoosableFileFilter(new ExtensionFileFilter(fileExtensions,
                "PKCS#11 v2.0 or later implementation library (.dll, .so, .dylib)"));

        String dirName = (String) dialog.fileCombo.getSelectedItem();

        // With no selection the name falls back to an empty string; new File("") has no parent, so
        // getParentFile returns null and JFileChooser opens in its default directory.
        if (dirName == null)
            dirName = "";

        fc.setCurrentDirectory(new File(dirName).getParentFile());

        // In response to a button click: show dialog.
        if (fc.showOpenDialog(dialog) == JFileChooser.APPROVE_OPTION) {
            // Get file name from dialog.
            String fileName = fc.getSelectedFile().getAbsolutePath();

            if (!CourtFilingUtils.fileExists(fileName)) {
                CourtFilingUtils.showMessage("File \"" + fileName + "\" non esistente", JOptionPane.ERROR_MESSAGE);
            } else {
                // Clearing the selection first lets the index test below tell whether
                // setSelectedItem found the path in the list: an unknown path leaves the index at
                // -1, and it is then appended and selected.
                dialog.fileCombo.setSelectedIndex(-1);
                dialog.fileCombo.setSelectedItem(fileName);

                if (dialog.fileCombo.getSelectedIndex() < 0) {
                    dialog.fileCombo.insertItemAt(fileName, dialog.fileCombo.getItemCount());
                    dialog.fileCombo.setSelectedItem(fileName);
                }
            }
        }
    }
}
