/*
 * Closes the library settings dialog as a cancel when Escape is pressed; the dialog binds it in
 * createRootPane.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

//
// Listener for Escape keypress.
//
final class EscapeListener implements ActionListener {
    //~ Instance fields ------------------------------------------------------------------------------------------------

    private PkcsSettingsDialog dialog;

    //~ Constructors ---------------------------------------------------------------------------------------------------

    EscapeListener(PkcsSettingsDialog dialog) {
        this.dialog = dialog;
    }

    //~ Methods --------------------------------------------------------------------------------------------------------

    //
    // Escape key listener.
    //
    public final void actionPerformed(ActionEvent e) {
        // The flag is cleared before hiding because hiding releases showDialog, which then reads
        // confirmed and skips saving when it is false.
        dialog.confirmed = false;
        dialog.setVisible(false);
    }
}
