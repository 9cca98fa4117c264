/*
 * Forwards a click, with its event, to the attachment dialog's handleConfirm; the listener holds
 * only the dialog reference.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ConfirmListener implements ActionListener {

    private AttachmentDialog adapteeAttachmentDialog;

    ConfirmListener(AttachmentDialog dialog) {
        adapteeAttachmentDialog = dialog;
    }
    
    public final void actionPerformed(ActionEvent e) {
        adapteeAttachmentDialog.handleConfirm(e);
    }
}
