/*
 * Handles the Cancel button of the library settings dialog by marking it unconfirmed and hiding
 * it, the same outcome as Escape.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

//
// Listener for Cancel pushbutton.
//
final class PkcsCancelListener implements ActionListener {
    //~ Instance fields ------------------------------------------------------------------------------------------------

    private PkcsSettingsDialog dialog;

    //~ Constructors ---------------------------------------------------------------------------------------------------

    PkcsCancelListener(PkcsSettingsDialog dialog) {
        this.dialog = dialog;
    }

    //~ Methods --------------------------------------------------------------------------------------------------------

    public final void actionPerformed(ActionEvent event) {
        // Hiding the modal dialog makes showDialog's setVisible(true) return; with confirmed false
        // it skips saving and returns false.
        dialog.confirmed = false;
        dialog.setVisible(false);
    }
}
