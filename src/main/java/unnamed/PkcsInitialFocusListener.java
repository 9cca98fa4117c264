/*
 * Chooses where keyboard focus starts once the library settings dialog has finished opening.
 */
package unnamed;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

//
// Listener for opened window.
//
final class PkcsInitialFocusListener extends WindowAdapter {
    //~ Instance fields ------------------------------------------------------------------------------------------------

    private PkcsSettingsDialog dialog;

    //~ Constructors ---------------------------------------------------------------------------------------------------

    PkcsInitialFocusListener(PkcsSettingsDialog dialog) {
        this.dialog = dialog;
    }

    //~ Methods --------------------------------------------------------------------------------------------------------

    //
    // Window finished to open.
    //
    @Override
    public final void windowOpened(WindowEvent e) {
        String fileName = (String) dialog.fileCombo.getSelectedItem();

        // With a library already selected focus goes to the PIN field; with no selection or an
        // empty one it goes to Browse, so the library can be picked first.
        if ((fileName != null) && (fileName.length() != 0))
            dialog.pinField.requestFocus();
        else
            dialog.browseButton.requestFocus();
    }
}
