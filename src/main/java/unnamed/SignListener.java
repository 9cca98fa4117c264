/*
 * Handles the Sign button: it confirms and closes the library settings dialog only when the
 * selected library path names an existing file, and otherwise shows an error and keeps the dialog
 * open.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

//
// Listener for Sign pushbutton.
//
final class SignListener implements ActionListener {
    //~ Instance fields ------------------------------------------------------------------------------------------------

    private PkcsSettingsDialog dialog;

    //~ Constructors ---------------------------------------------------------------------------------------------------

    SignListener(PkcsSettingsDialog dialog) {
        this.dialog = dialog;
    }

    //~ Methods --------------------------------------------------------------------------------------------------------

    public final void actionPerformed(ActionEvent event) {
        String fileName = (String) dialog.fileCombo.getSelectedItem();

        // A missing selection becomes an empty name, so the existence check and the error message
        // get a non-null string.
        if (fileName == null)
            fileName = "";

        if (!CourtFilingUtils.fileExists(fileName)) {
            CourtFilingUtils.showMessage("File \"" + fileName + "\" non esistente", JOptionPane.ERROR_MESSAGE);
        } else {
            // confirmed is set before hiding because hiding releases showDialog, which reads it
            // straight away and then saves the settings.
            dialog.confirmed = true;
            dialog.setVisible(false);
        }
    }
}
