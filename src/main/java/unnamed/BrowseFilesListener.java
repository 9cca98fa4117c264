/*
 * Forwards a button click, with its event, to the attachment dialog's handleBrowse and keeps no
 * other state.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class BrowseFilesListener implements ActionListener {

    private AttachmentDialog adapteeAttachmentDialog;

    BrowseFilesListener(AttachmentDialog dialog) {
        adapteeAttachmentDialog = dialog;
    }
    
    public final void actionPerformed(ActionEvent e) {
        adapteeAttachmentDialog.handleBrowse(e);
    }
}
