/*
 * Forwards a click to the attachment dialog's cancel method and ignores the event; the dialog is
 * fixed at construction.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class CancelListener implements ActionListener {

    private AttachmentDialog adapteeAttachmentDialog;

    CancelListener(AttachmentDialog dialog) {
        adapteeAttachmentDialog = dialog;
    }

    public final void actionPerformed(ActionEvent e) {
        adapteeAttachmentDialog.cancel();
    }
}
