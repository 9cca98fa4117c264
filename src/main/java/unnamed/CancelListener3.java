package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

//
// Listener for Cancel pushbutton.
//
final class CancelListener3 implements ActionListener {
    //~ Instance fields ------------------------------------------------------------------------------------------------

    private PkcsSettingsDialog dialog;

    //~ Constructors ---------------------------------------------------------------------------------------------------

    CancelListener3(PkcsSettingsDialog dialog) {
        this.dialog = dialog;
    }

    //~ Methods --------------------------------------------------------------------------------------------------------

    public final void actionPerformed(ActionEvent event) {
        dialog.confirmed = false;
        dialog.setVisible(false);
    }
}
